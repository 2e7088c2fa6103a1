/*
 * Turns the call lifecycle events from PhoneCallReceiver into log entries and start or stop
 * requests to CallRecorderService. Each callback puts a fixed label in place of an empty number.
 * It then sends an intent only when the master "enable_record" setting and the matching incoming
 * or outgoing setting are both true. Start intents carry the label and the call type, incoming
 * or outgoing, while stop intents carry only the action. Ringing and outgoing start also
 * read and fill a contact-name cache kept in shared preferences.
 */
package com.dallavan.callrecorder.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dallavan.callrecorder.data.AppLog;
import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.service.CallRecorderService;

public class CallReceiver extends PhoneCallReceiver {

    private static final String TAG = "RecorderLog";
    /**
     * These labels replace an empty or null number, so a hidden caller is still logged and passed
     * to the service with a readable value; onOutgoingCallStarted compares against OUTGOING_LABEL
     * to skip the contact lookup.
     */
    public static final String INCOMING_LABEL = "Incoming";
    public static final String OUTGOING_LABEL = "Outgoing";

    @Override
    protected void onIncomingCallReceived(Context context, String number) {
        String displayLabel = number;

        // Ringing starts no recording; it only resolves a contact name, and with an empty number
        // nothing is looked up and only the label is logged.
        if (TextUtils.isEmpty(displayLabel)) {
            displayLabel = INCOMING_LABEL;
        } else {
            SharedPreferences sharedPref = AppUtils.getContactNamePreferences(context);
            // The cache is read with the raw number as key, and a null result, meaning no entry,
            // falls through to a contacts lookup.
            String contactName = sharedPref.getString(number, null);
            if (contactName == null) {
                contactName = AppUtils.getContactName(context, number);
                if (!TextUtils.isEmpty(contactName)) {
                    // A found name is stored under the number in the form that CallRecorderService
                    // reads for "record from"; apply() writes it asynchronously.
                    String key = AppUtils.formatPhoneNumber(number, AppUtils.getCountryIso(context));
                    sharedPref.edit().putString(key, contactName).apply();
                }
            }
        }

        AppLog.log(TAG, "onIncomingCallReceived " + displayLabel);
    }

    @Override
    protected void onIncomingCallAnswered(Context context, String number) {
        String displayLabel = number;

        if (TextUtils.isEmpty(displayLabel)) displayLabel = INCOMING_LABEL;

        AppLog.log(TAG, "onIncomingCallAnswered " + displayLabel);

        // Both the master switch and the incoming switch must be true, and a setting that was
        // never stored counts as false, so recording stays off until both are set.
        if (AppUtils.getPreferences(context).getBoolean("enable_record", false) && AppUtils.getPreferences(context).getBoolean("enable_record_incoming", false)) {
            Intent recIntent = new Intent(context, CallRecorderService.class);
            recIntent.setAction("action_start_record");
            recIntent.putExtra("extra_phone_number", displayLabel);
            recIntent.putExtra("extra_call_type", CallRecord.TYPE_INCOMING);
            context.startService(recIntent);
        }
    }

    @Override
    protected void onIncomingCallEnded(Context context, String number) {
        String displayLabel = number;

        if (TextUtils.isEmpty(displayLabel)) displayLabel = INCOMING_LABEL;

        AppLog.log(TAG, "onIncomingCallEnded " + displayLabel);

        // The stop request checks the same two settings as onIncomingCallAnswered and carries no
        // number, so the service is told only to stop.
        if (AppUtils.getPreferences(context).getBoolean("enable_record", false) && AppUtils.getPreferences(context).getBoolean("enable_record_incoming", false)) {
            Intent recIntent = new Intent(context, CallRecorderService.class);
            recIntent.setAction("action_stop_record");
            context.startService(recIntent);
        }
    }

    @Override
    protected void onOutgoingCallStarted(Context context, String number) {
        String displayLabel = number;

        if (TextUtils.isEmpty(displayLabel)) displayLabel = OUTGOING_LABEL;

        AppLog.log(TAG, "onOutgoingCallStarted " + displayLabel);

        if (AppUtils.getPreferences(context).getBoolean("enable_record", false) && AppUtils.getPreferences(context).getBoolean("enable_record_outgoing", false)) {
            // The name cache is used only when a real number is known, since the label would never
            // match a contact; unlike ringing, this lookup runs only when outgoing recording is
            // enabled.
            if (!displayLabel.equals(OUTGOING_LABEL)) {
                SharedPreferences sharedPref = AppUtils.getContactNamePreferences(context);
                String contactName = sharedPref.getString(displayLabel, null);
                if (contactName == null) {
                    contactName = AppUtils.getContactName(context, displayLabel);
                    if (!TextUtils.isEmpty(contactName)) {
                        String key = AppUtils.formatPhoneNumber(displayLabel, AppUtils.getCountryIso(context));
                        sharedPref.edit().putString(key, contactName).apply();
                    }
                }
            }
            Intent recIntent = new Intent(context, CallRecorderService.class);
            recIntent.setAction("action_start_record");
            recIntent.putExtra("extra_phone_number", displayLabel);
            recIntent.putExtra("extra_call_type", CallRecord.TYPE_OUTGOING);
            context.startService(recIntent);
        }
    }

    @Override
    protected void onOutgoingCallEnded(Context context, String number) {
        String displayLabel = number;

        if (TextUtils.isEmpty(displayLabel)) displayLabel = OUTGOING_LABEL;

        AppLog.log(TAG, "onOutgoingCallEnded " + displayLabel);

        // The stop request checks the same settings as onOutgoingCallStarted.
        if (AppUtils.getPreferences(context).getBoolean("enable_record", false) && AppUtils.getPreferences(context).getBoolean("enable_record_outgoing", false)) {
            Intent recIntent = new Intent(context, CallRecorderService.class);
            recIntent.setAction("action_stop_record");
            context.startService(recIntent);
        }
    }

    @Override
    protected void onMissedCall(Context context, String number) {
        // A missed call never reached the answered state, so nothing is recording; only calls with
        // a known number are logged.
        if (!TextUtils.isEmpty(number)) AppLog.log(TAG, "onMissedCall " + number);
    }
}
