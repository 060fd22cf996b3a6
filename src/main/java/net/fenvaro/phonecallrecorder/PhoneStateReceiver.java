package net.fenvaro.phonecallrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import net.fenvaro.phonecallrecorder.utils.Utils;

/**
 * Listens for phone state and outgoing call broadcasts. It starts the recording service when a
 * call rings or goes off-hook and the service is not running.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    private static final String TAG = "PhoneStateReceiver";

    @Override public void onReceive(Context context, Intent intent) {

        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            String state = bundle.getString(TelephonyManager.EXTRA_STATE);
            String incomingNumber = bundle.getString(
                    TelephonyManager.EXTRA_INCOMING_NUMBER);

            // IDLE is ignored. RINGING and OFFHOOK start the service when it is not running.
            if (!TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {

                    if (!Utils.isPhoneCallRecordServiceStarted(context)) {
                        Log.d(TAG, "onReceive EXTRA_STATE_RINGING PhoneCallRecordService not Started");
                        context.startService(new Intent(context, PhoneCallRecordService.class));
                    }

                } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {

                    if (!Utils.isPhoneCallRecordServiceStarted(context)) {
                        Log.d(TAG, "onReceive EXTRA_STATE_OFFHOOK PhoneCallRecordService not Started");
                        context.startService(new Intent(context, PhoneCallRecordService.class));
                    }
                }
            }
        }

        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) { //呼出
            String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        }
    }
}
