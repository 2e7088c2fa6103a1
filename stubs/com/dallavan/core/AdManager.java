// Stand-in for the maker's ad library's AdManager: an interstitial over the Play services stand-in, so it never fills.
package com.dallavan.core;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/*
 * load requests an interstitial and, with auto-show on, shows it as soon as it loads; show shows
 * a loaded one. getInstance shares one manager across the app, with makes one per activity.
 */
public class AdManager {
    private static AdManager instance;

    private final InterstitialAd interstitialAd;
    private boolean autoShow = true;

    private AdManager(Context context) {
        interstitialAd = new InterstitialAd(context);
    }

    public static AdManager with(Activity activity) {
        return new AdManager(activity);
    }

    public static synchronized AdManager getInstance(Context context) {
        if (instance == null)
            instance = new AdManager(context.getApplicationContext());
        return instance;
    }

    public AdManager setAdUnitId(String adUnitId) {
        interstitialAd.setAdUnitId(adUnitId);
        return this;
    }

    public AdManager setAutoShow(boolean autoShow) {
        this.autoShow = autoShow;
        return this;
    }

    /**
     * Reloading after a shown ad is closed: no ad is ever shown here, so there is nothing to
     * reload.
     */
    public AdManager setAutoReload(boolean autoReload) {
        return this;
    }

    public void load() {
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (autoShow)
                    interstitialAd.show();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void show() {
        if (interstitialAd.isLoaded())
            interstitialAd.show();
    }
}
