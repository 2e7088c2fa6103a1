/*
 * Base for the app's fragments that keeps the attached context, prepares a full-screen ad on
 * attach, and tracks the dialog most recently shown through showDialog. onAttach must run before
 * showAd can show anything, and onPause may close the tracked dialog depending on a stored
 * preference.
 */
package com.dallavan.callrecorder.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.core.AdManager;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

public abstract class BaseFragment extends Fragment {
    protected AlertDialog alertDialog = null;

    protected Context context = null;
    protected com.dallavan.core.AdManager adManager = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        // Auto reload is switched off and load is called right away, once per attach, so showAd
        // depends on this call.
        this.adManager = com.dallavan.core.AdManager.getInstance(this.context).setAdUnitId(getResources().getString(R.string.admob_full_ad_id)).setAutoReload(false);
        this.adManager.load();
    }

    protected final void showAd() {
        if (this.adManager != null) this.adManager.show();
    }

    @Override
    public Context getContext() {
        return context != null ? context : super.getContext();
    }

    @Override
    public void onPause() {
        SharedPreferences prefs = AppUtils.getPreferences(getActivity());
        // The tracked dialog is closed on pause only when the app lock preference is on. A missing
        // preference counts as off, and the dialog then stays open.
        if (prefs.getBoolean("enable_app_lock", false) && alertDialog != null
                && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onPause();
    }

    public void showDialog(AlertDialog.Builder builder) {
        // Only the newest dialog is kept in alertDialog, so onPause can close just that one.
        alertDialog = builder.create();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        alertDialog.show();
    }

    public void goBack() {
        requireActivity().getSupportFragmentManager().popBackStack();
    }
}
