/*
 * Turns raw phone-state broadcasts and new-outgoing-call broadcasts into a small call state
 * machine, reporting each transition through abstract callbacks that subclasses implement. A new
 * receiver instance may handle each broadcast, so the previous state, the call direction and the
 * number are kept in static fields shared by all instances. The outgoing-call broadcast only
 * records the number, and phone-state broadcasts drive the transitions. For example,
 * IDLE→RINGING→OFFHOOK→IDLE gives received, answered and incoming ended, while IDLE→RINGING→IDLE
 * gives received and then missed.
 */
package com.dallavan.callrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public abstract class PhoneCallReceiver extends BroadcastReceiver {

    //Static so the call state is kept between receiver instances

    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Set on RINGING and on a ringing-to-offhook pickup, and cleared when an offhook starts an
     * outgoing call; read at IDLE to choose between the incoming and outgoing end.
     */
    private static boolean incomingCall;
    /**
     * Filled by the outgoing-call broadcast before OFFHOOK or by the ringing number, and cleared
     * at every IDLE so one call's number does not carry into the next.
     */
    private static String phoneNumber;

    @Override
    public void onReceive(Context context, Intent intent) {

        //We listen to two intents.  The new outgoing call only tells us of an outgoing call.
        //We use it to get the number.
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            phoneNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
        } else {
            String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            String incoming_number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

            // Any state string other than offhook or ringing, including idle or a missing extra,
            // stays CALL_STATE_IDLE.
            int state = TelephonyManager.CALL_STATE_IDLE;

            if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr)) {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
                state = TelephonyManager.CALL_STATE_RINGING;
            }

            onCallStateChanged(context, state, incoming_number);
        }
    }

    //Deals with actual events
    private void onCallStateChanged(Context context, int state, String number) {

        //No change, debounce extras
        if (lastState == state) return;

        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                //An incoming call starts ringing

                incomingCall = true;
                phoneNumber = number;
                onIncomingCallReceived(context, number);
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                //Transition of ringing->offhook is the pickup of an incoming call; anything else is an outgoing call
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    // The number saved from the outgoing broadcast is kept unless this broadcast
                    // carries a different non-empty one; the comparison ignores case.
                    if (phoneNumber == null) {
                        //No number known yet, take the one from the broadcast

                        phoneNumber = number;
                    } else if (!TextUtils.isEmpty(number) && !number.equalsIgnoreCase(phoneNumber)) {
                        //Number changed
                        phoneNumber = number;
                    }
                    incomingCall = false;
                    onOutgoingCallStarted(context, phoneNumber);
                } else {
                    incomingCall = true;
                    onIncomingCallAnswered(context, phoneNumber);
                }
                break;

            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle-  this is the end of a call.  What type depends on previous state(s)

                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    //Ring but no pickup-  a miss
                    onMissedCall(context, phoneNumber);
                } else if (incomingCall) {
                    // Reached after an answered incoming call, because a RINGING→IDLE step was
                    // already handled as a miss above.
                    onIncomingCallEnded(context, phoneNumber);
                } else {
                    onOutgoingCallEnded(context, phoneNumber);
                }
                phoneNumber = null;
                break;
        }
        // Updated only after dispatch, so each callback above compared the new state with the
        // previous one; a repeated state returns early and leaves it unchanged.
        lastState = state;
    }

    //Derived classes should override these to respond to specific events
    protected abstract void onIncomingCallReceived(Context context, String number);

    protected abstract void onIncomingCallAnswered(Context context, String number);

    protected abstract void onIncomingCallEnded(Context context, String number);

    protected abstract void onOutgoingCallStarted(Context context, String number);

    protected abstract void onOutgoingCallEnded(Context context, String number);

    protected abstract void onMissedCall(Context context, String number);
}
