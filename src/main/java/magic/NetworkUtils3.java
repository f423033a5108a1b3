package magic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils3 {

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
}
