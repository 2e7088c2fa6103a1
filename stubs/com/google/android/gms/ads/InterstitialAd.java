// Stand-in for Google Play services' InterstitialAd: a full-screen ad that never fills here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/*
 * loadAd answers with no fill on the main looper, to the listener set by then (callers may set it
 * after loadAd).
 */
public class InterstitialAd {
    private AdListener adListener;
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d("InterstitialAd", "no fill for " + adUnitId);
                if (adListener != null)
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    /**
     * Never, as no ad fills here.
     */
    public boolean isLoaded() {
        return false;
    }

    /**
     * There is never a loaded ad, so nothing is shown.
     */
    public void show() {
    }
}
