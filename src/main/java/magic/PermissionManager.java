/*
 * Admits the process uid only when one of its packages is signed with a signature listed by
 * AuthConfig, and throws SecurityException otherwise. checkUid remembers the last accepted
 * package-and-uid string, so repeating the check for that pair skips the signature lookup. With
 * DebugConfig.DEBUG set, no check is made. The first call needs AuthConfig.init to have stored the
 * app context.
 */
package magic;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.util.List;

public class PermissionManager {

    private static final boolean debug = DebugConfig.DEBUG;
    private static final String TAG = debug ? "PermissionManager" : PermissionManager.class.getSimpleName();
    /**
     * Holds the package name followed by the uid, such as "com.a10123" for package "com.a" and uid
     * 10123; only one pair is remembered.
     */
    private static String lastAllowedPackage = "";
    private static PackageManager packageManager;

    public static void checkUid(int uid) {
        if (packageManager == null) {
            packageManager = AuthConfig.getAppContext().getPackageManager();
        }
        if (!debug) {
            String[] pkgNames = packageManager.getPackagesForUid(uid);
            // A uid with no packages falls through to the exception.
            if (pkgNames != null && pkgNames.length > 0) {
                for (String pkg_name : pkgNames) {
                    if (lastAllowedPackage.equals(pkg_name + uid)) {
                        return;
                    }
                    if (hasAllowedSignature(packageManager, pkg_name, AuthConfig.getAllowedSignatures())) {
                        lastAllowedPackage = pkg_name + uid;
                        return;
                    }
                }
            }
            throw new SecurityException(uid + " is forbidden access Examplesoft!");
        }
    }

    /**
     * Compares each signature's hex form, ignoring case, with every allowed string and returns
     * true on any match. Any Throwable, such as an unknown package, returns false.
     */
    private static boolean hasAllowedSignature(PackageManager pm, String packageName, List<String> allowedSignatures) {
        try {
            Signature[] sigs = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            boolean ok;
            if (sigs == null) {
                ok = false;
            } else {
                String lastValue = "";
                ok = false;
                for (Signature sig : sigs) {
                    String hex = HexUtils.toHex(sig.toByteArray());
                    for (String allowed : allowedSignatures) {
                        if (allowed.equalsIgnoreCase(hex)) {
                            ok = true;
                            lastValue = hex;
                            break;
                        }
                        lastValue = hex;
                    }
                }
                // With an empty allowed list nothing matches and lastValue stays empty.
                if (!ok) {
                    Log.e(TAG, "check permission failed at " + packageName + " " + lastValue);
                }
            }
            return ok;
        } catch (Throwable t) {
            if (DebugConfig.DEBUG) {
                Log.e(TAG, "check permission failed at " + packageName);
            }
            return false;
        }
    }
}
