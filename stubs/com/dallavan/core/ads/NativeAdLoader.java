// Stand-in for the maker's ad library's NativeAdLoader: native ads never fill here, so the container stays empty.
package com.dallavan.core.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/*
 * load answers with no fill on the main looper and hides the container that the ad would have
 * been put in.
 */
public class NativeAdLoader {
    private ViewGroup container;
    private String adUnitId;

    public NativeAdLoader(Activity activity) {
    }

    public NativeAdLoader setContainer(ViewGroup container) {
        this.container = container;
        return this;
    }

    public NativeAdLoader setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    public NativeAdLoader build() {
        return this;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d("NativeAdLoader", "no fill for " + adUnitId);
                if (container != null)
                    container.setVisibility(View.GONE);
            }
        });
    }
}
