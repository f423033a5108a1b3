/*
 * Picks a fingerprint authenticator for the device. The system-service implementation is tried
 * first when the ROM check passes. If it is skipped or its constructor throws, the choice falls
 * back by API level and then by device checks. Null is returned when nothing matches.
 */
package magic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class AuthFactory {
    public static FingerprintAuthenticator createAuth(Context context) {
        // No preferences are attached, so the OTA6 workaround flag is never read or stored.
        SharedPreferences sp = null;
        // With sp null this is false, so only the ROM check gates the first attempt.
        boolean xfingerprintIssue = sp != null && sp.getBoolean("pref_360os_ota6", false);
        Throwable throwable = null;

        FingerprintAuthenticator auth = null;

        if (isFeatureEnabled() && !xfingerprintIssue) {
            try {
                auth = new SystemFingerprintAuth(context);
            } catch (Throwable e) {
                throwable = e;
            }
        }

        if (sp != null && throwable != null) {
            sp.edit().putBoolean("pref_360os_ota6", true).apply();
        }

        if (auth == null) {
            // API 23 or later takes precedence over the device checks, so the device-specific
            // classes are chosen only on older releases.
            if (isApi23OrLater()) {
                auth = new Api23FingerprintAuth(context);
            } else if (isOtherDevice()) {
                auth = new SamsungFingerprintAuth(context);
            } else if (isSpecialDevice()) {
                auth = new SpecialDeviceFingerprintAuth(context);
            }
        }

        return auth;
    }

    private static boolean isFeatureEnabled() {
        return RomChecker.is360Rom();
    }

    private static boolean isApi23OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static boolean isSpecialDevice() {
        return DeviceUtils.isMx5();
    }

    private static boolean isOtherDevice() {
        return DeviceUtils.isSamsung();
    }
}
