// Stand-in for the maker's cross-promotion library's MoreAppsDialog: plain dialogs and store pages; promoted apps (native ads) never fill.
package com.dallavan.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.util.Map;
import java.util.WeakHashMap;

/*
 * The more-apps dialog offers the app's store page (where the store lists the maker's other apps)
 * and a Close button, which tells the close listener registered for the hosting activity. The
 * static helpers show the buy-pro and permission dialogs.
 */
public class MoreAppsDialog extends DialogFragment {
    private static final String TAG = "MoreAppsDialog";
    private static final Map<Activity, CloseListener> closeListeners = new WeakHashMap<>();

    public static void registerCloseListener(Activity activity, CloseListener listener) {
        closeListeners.put(activity, listener);
    }

    /**
     * Requests the native ads that would promote apps in the dialog; they never fill here, so the
     * other arguments, which tune the request, have nothing to act on.
     */
    public static void loadNativeAds(Activity activity, String adUnitId, int count, int option,
                                     boolean flag1, boolean flag2) {
        Log.d(TAG, "no fill for " + adUnitId);
    }

    public static void show(FragmentManager fragmentManager) {
        new MoreAppsDialog().show(fragmentManager, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = requireActivity();
        return new AlertDialog.Builder(activity)
                .setTitle("More apps")
                .setMessage("Find more apps from us in the store.")
                .setPositiveButton("Store", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage(activity, activity.getPackageName());
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CloseListener listener = closeListeners.get(activity);
                        if (listener != null)
                            listener.onClose();
                    }
                })
                .create();
    }

    /**
     * OK opens the pro app's store page. The last argument picks among the real library's dialog
     * styles; there is one style here.
     */
    public static void showBuyProDialog(final Activity activity, final String proPackage, int style) {
        new AlertDialog.Builder(activity)
                .setTitle("Pro version")
                .setMessage("Get the pro version: no ads, more features.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage(activity, proPackage);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Settings opens the app's details screen for a result with requestCode; Leave runs
     * leaveListener.
     */
    public static void showPermissionDialog(final Activity activity, final int requestCode,
                                            DialogInterface.OnClickListener leaveListener) {
        new AlertDialog.Builder(activity)
                .setTitle("Permissions required")
                .setMessage("The app can't work without its permissions. Grant them in the app's settings.")
                .setCancelable(false)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivityForResult(intent, requestCode);
                    }
                })
                .setNegativeButton("Leave", leaveListener)
                .show();
    }

    private static void openStorePage(Activity activity, String packageName) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }
}
