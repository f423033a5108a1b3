package magic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

/**
 * Signature check of a downloaded APK against the signature its config names.
 */
public class PackageArchiveUtils {

    /** True when one of the archive's signing certificates equals signature (hex, any case). */
    public static boolean hasSignature(Context context, String apkPath, String signature) {
        if (TextUtils.isEmpty(signature)) {
            return false;
        }
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (info == null || info.signatures == null) {
            return false;
        }
        for (Signature s : info.signatures) {
            if (s != null && signature.equalsIgnoreCase(s.toCharsString())) {
                return true;
            }
        }
        return false;
    }
}
