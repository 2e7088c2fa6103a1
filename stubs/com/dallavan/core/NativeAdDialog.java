// Stand-in for the maker's ad library's NativeAdDialog: a plain exit dialog whose native ad never fills.
package com.dallavan.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.FrameLayout;

import com.dallavan.core.ads.NativeAdLoader;

/*
 * show asks whether to leave; OK runs the positive listener, Cancel just closes the dialog. With
 * ads on, a native ad is requested into a frame inside the dialog, which stays empty.
 */
public class NativeAdDialog {
    private final Activity activity;
    private final String adUnitId;
    private final boolean showAd;
    private final PositiveListener positiveListener;

    private NativeAdDialog(Builder builder) {
        activity = builder.activity;
        adUnitId = builder.adUnitId;
        showAd = builder.showAd;
        positiveListener = builder.positiveListener;
    }

    public void show() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setMessage("Do you want to exit?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (positiveListener != null)
                            positiveListener.onPositive();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        if (showAd) {
            FrameLayout adContainer = new FrameLayout(activity);
            new NativeAdLoader(activity).setContainer(adContainer).setAdUnitId(adUnitId).build().load();
            dialog.setView(adContainer);
        }
        dialog.show();
    }

    public interface PositiveListener {
        void onPositive();
    }

    public static class Builder {
        private final Activity activity;
        private String adUnitId;
        private boolean showAd;
        private PositiveListener positiveListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder adunitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public Builder setShowAd(boolean showAd) {
            this.showAd = showAd;
            return this;
        }

        public Builder setPositiveListener(PositiveListener positiveListener) {
            this.positiveListener = positiveListener;
            return this;
        }

        public NativeAdDialog build() {
            return new NativeAdDialog(this);
        }
    }
}
