// Stand-in for Google Play services' AdListener: the ad callbacks, each doing nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * The ad loaded; named as the app's callers name it.
     */
    public void a() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
