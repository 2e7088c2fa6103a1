/*
 * Starts CallRecorderService again after the phone boots (BOOT_COMPLETED, or QUICKBOOT_POWERON on
 * phones with a quick boot), when recording is enabled in the settings.
 */
package com.dallavan.callrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallavan.callrecorder.data.AppLog;
import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.service.CallRecorderService;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            if (AppUtils.getPreferences(context).getBoolean("enable_record", false)) {
                AppLog.debug("boot: start recorder service");
                context.startService(new Intent(context, CallRecorderService.class));
            }
        }
    }
}
