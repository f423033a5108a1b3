package magic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Registered for PHONE_STATE while the red-envelope handler runs; tells whether a call is ringing
 * or under way.
 */
public class EnvelopePhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public boolean isPhoneBusy2(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }
}
