package magic;

import android.content.Context;

/**
 * Kind of the current network: 99 none, 1 Wi-Fi, 2 any other (mobile).
 */
public class NetworkType {

    public static byte getNetworkType(Context context) {
        if (!HttpUtil.isNetworkConnected(context)) {
            return 99;
        }
        if (HttpUtil.isWifiConnected(context)) {
            return 1;
        }
        return 2;
    }
}
