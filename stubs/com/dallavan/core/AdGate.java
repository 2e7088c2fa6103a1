// Stand-in for the maker's ad library's AdGate: the app is never ad-free, and no exit ad ever fills.
package com.dallavan.core;

import android.app.Activity;

public class AdGate {
    /**
     * Only the paid app is ad-free, and this one is unpaid.
     */
    public static boolean isAdFree() {
        return false;
    }

    /**
     * Returns whether an exit ad was shown: never, as no ad fills here.
     */
    public static boolean showExitAd(Activity activity) {
        return false;
    }
}
