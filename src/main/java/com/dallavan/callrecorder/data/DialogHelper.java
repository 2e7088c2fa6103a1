/*
 * Builds the app's alert dialogs with a shared style. createAlertDialog returns a dialog that has
 * not been shown yet, with an OK button that only dismisses it. showInstallDialog may show a
 * dialog offering to open the store page of a fixed package.
 */
package com.dallavan.callrecorder.data;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

public class DialogHelper {
    /**
     * Returns null when context is null, so the caller must check for null and call show itself.
     * The window animation is applied only when the dialog already has a window.
     */
    public static AlertDialog createAlertDialog(Context context, String title, String message) {
        AlertDialog dialog = null;
        if (context != null) {

            dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.dialog_btn_ok, null)
                    .create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            }
        }
        return dialog;
    }
    public static void showInstallDialog(final Context context) {
        final String app="com.jndwork.weather.forecast.channel.dailyforecast.liveradarmaps";
        // Shows nothing when the package is installed. Otherwise System.currentTimeMillis() % 4 ==
        // 0 lets roughly one call in four through; for example, a time ending in 12 passes and one
        // ending in 13 does not.
        if(!AppUtils.isPackageInstalled(app, context.getPackageManager()) && (System.currentTimeMillis()%4 ==0)){
            LayoutInflater inflater= LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.dialog_spaceforce,null);
            new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                    .setView(view)
                    .setPositiveButton(R.string.dialog_btn_install, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppUtils.openStorePage(context, app);
                        }
                    })
                    .setNegativeButton(R.string.dialog_btn_cancel,null)
                    .show();
        }
    }
}
