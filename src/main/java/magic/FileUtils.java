package magic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * File helpers of the download code: file MD5, network speed class and the text timestamps kept
 * next to config files ("name.timestamp", a decimal number on one line).
 */
public class FileUtils {

    /** Lower-case hex MD5 of the file, or null when it cannot be read. */
    public static String computeMd5(String path) {
        byte[] digest = HashUtil.digestFile("MD5", new File(path));
        return digest != null ? HashUtil.toHex(digest) : null;
    }

    /** Wi-Fi, or a mobile network of 3G speed or better. */
    public static boolean isFastNetwork(Context context) {
        NetworkInfo info = NetworkUtils3.getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            default:
                return true;
        }
    }

    /** Reads a timestamp written by {@link #writeTimestamp}; 0 when absent or unreadable. */
    public static long readLong(InputStream in) {
        try {
            String line = new BufferedReader(new InputStreamReader(in)).readLine();
            return line != null ? Long.parseLong(line.trim()) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Writes files/&lt;path&gt;.timestamp. */
    public static void writeTimestamp(Context context, String path, long timestamp) {
        FileOutputStream out = null;
        try {
            File file = new File(context.getFilesDir(), path + ".timestamp");
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            out.write(String.valueOf(timestamp).getBytes());
        } catch (Exception e) {
            com.dralerio.helper.Log.w("FileUtils", "write timestamp failed: " + path, e);
        } finally {
            FileUtils3.closeQuietly(out);
        }
    }
}
