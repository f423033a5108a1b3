package magic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/** Network kinds as bit flags, tested against the charge screen's masks (SdkConfig). */
public class NetworkUtils2 {
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE_SLOW = 2;
    public static final int TYPE_MOBILE_FAST = 4;

    /** Set once the charge screen asked for its news. */
    public static int newsRequested = 0;

    /** 0 without a network. */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return TYPE_WIFI;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return TYPE_MOBILE_SLOW;
            default:
                return TYPE_MOBILE_FAST;
        }
    }
}
