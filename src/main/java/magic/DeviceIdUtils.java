/*
 * Derives a device identifier by MD5-hashing the IMEI, the android_id setting and the ro.serialno
 * property, concatenated in that order. Each input falls back to a fixed value or an empty string
 * when it cannot be read. The first non-empty result is cached in a static field and returned on
 * later calls, so the inputs are read only once per process.
 */
package magic;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.security.MessageDigest;

public class DeviceIdUtils {

    private static String cachedId;

    public static String getDeviceUniqueId(Context ctx) {
        if (!TextUtils.isEmpty(cachedId)) {
            return cachedId;
        }

        final String imei = getImei(ctx);
        // This fallback is kept when the resolver is null or the lookup throws.
        String androidId = "AVATER_DEFAULT_ANDROID_ID";
        final ContentResolver resolver = ctx.getContentResolver();
        if (resolver != null) {
            try {
                androidId = Settings.System.getString(resolver, "android_id");
            } catch (Exception e) {
                // Ignored.
            }
        }
        // The three parts are concatenated with no separators, and the serial part may be empty.
        String result = md5(imei + androidId + getSerialNumber());
        cachedId = result;
        return result;
    }

    private static final String getImei(Context ctx) {
        final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                // An empty ID, or any exception such as one for a missing phone-state permission,
                // leads to the fixed fallback below.
                if (!TextUtils.isEmpty(tm.getDeviceId())) {
                    return tm.getDeviceId();
                }
            } catch (Exception e) {
                // Ignored.
            }
        }
        return "AVATER_DEFAULT_IMEI";
    }

    @Nullable
    public static String md5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte b[] = md.digest();
            // Each byte becomes two lowercase hex digits: -1 becomes 255, giving "ff", and 10
            // gives "0a", so a 16-byte digest yields 32 characters. Input bytes use the platform
            // default charset, and any exception returns null.
            StringBuilder buf = new StringBuilder();
            for (byte aB : b) {
                int i = aB;
                if (i < 0) {
                    i = i + 256;
                }
                if (i < 16) buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            return buf.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static String getSerialNumber() {
        String serNum = null;
        String serial = "";
        try {
            // SystemProperties is not public API, so it is reached by reflection; the static get
            // ignores the receiver passed to invoke. Any failure or empty value leaves the result
            // as "".
            Class clazz = Class.forName("android.os.SystemProperties");
            if (clazz != null) {
                Method get = clazz.getMethod("get", new Class[]{String.class, String.class});
                if (get != null) {
                    serNum = (String) get.invoke(clazz, new Object[]{"ro.serialno", ""});
                }
            }
        } catch (Exception e) {
            serNum = null;
        }
        if (!TextUtils.isEmpty(serNum)) {
            serial = serNum;
        }
        return serial;
    }
}
