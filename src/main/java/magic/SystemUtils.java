package magic;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.qihoo.magic.DockerApplication;

/**
 * Whether an overlay window may be shown without the user granting it, and the screen size.
 * The code names no ROM, model or vendor that allows it, so only the SDK rule applies.
 */
public class SystemUtils {

    public static boolean isFloatWinAllowedByRom() {
        return false;
    }

    public static boolean isFloatWinAllowedByModel() {
        return false;
    }

    public static boolean isFloatWinAllowedBySdk() {
        if (FloatWinTypeUtil.isSdkInRange()) {
            return true;
        }
        return Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(DockerApplication.getAppContext());
    }

    public static boolean isFloatWinAllowedByVendor() {
        return false;
    }

    public static int getScreenWidth(Context context) {
        return DeviceUtils.getScreenWidth(context);
    }

    public static int getScreenHeight(Context context) {
        return DeviceUtils.getScreenHeight(context);
    }
}
