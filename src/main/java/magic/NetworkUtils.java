package magic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network state: the active network (else the mobile one), Wi-Fi, and the network kind as bit flags.
 */
public class NetworkUtils {

    /**
     * Obtained from the application context, so the first caller's context is not kept.
     */
    private static ConnectivityManager cachedManager = null;

    private static ConnectivityManager getConnectivityManager(Context ctx) {
        if (cachedManager == null) {
            cachedManager = (ConnectivityManager) ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return cachedManager;
    }

    public static NetworkInfo getActiveNetworkInfo(Context ctx) {
        cachedManager = getConnectivityManager(ctx);
        NetworkInfo info = cachedManager.getActiveNetworkInfo();
        // Falls back to the mobile network info when there is no active network.
        NetworkInfo info2 = cachedManager.getNetworkInfo(0);
        return info == null ? (info2 == null ? null : info2) : info;
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Network kinds as bit flags, tested against the charge screen's masks (SdkConfig). */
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
