/*
 * Static checks that decide whether the floating window may be shown and whether the screen is in
 * use, plus small layout helpers. Permission is decided from SystemUtils and RomUtils device
 * checks combined with auth-guide status values read from AuthGuideHelper. The dialog manager
 * calls canShowFloatWin and isFloatPermissionGranted to choose which prompt to show.
 * adjustBottomOffset changes a FloatIcon's layout params in place for a fixed set of device
 * models.
 */
package magic;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.dralerio.droidplugin.PluginApplication;
import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.floatwin.view.FloatIcon;

import java.util.List;

public class FloatWinPermissionUtil {

    /**
     * Short-circuits on the first device check that returns true, so the later SystemUtils and
     * RomUtils checks run only when the earlier ones fail.
     */
    public static boolean hasFloatWinPermission() {
        return SystemUtils.isFloatWinAllowedByRom()
                || SystemUtils.isFloatWinAllowedByModel()
                || SystemUtils.isFloatWinAllowedBySdk()
                || SystemUtils.isFloatWinAllowedByVendor()
                || RomUtils.isLenovoK52()
                ;
    }

    /**
     * Only devices matched by the three RomUtils checks depend on the auth-guide status, and they
     * need status 5 to equal exactly 1. Every other device is treated as granted.
     */
    static boolean isFloatPermissionGranted() {
        if (DebugSwitch.debug) {
            Log.d("floatwin", "isFloatWinPermissionOk: isMiUI " + RomUtils.isXiaomi());
            Log.d("floatwin", "isFloatWinPermissionOk: hasFloatPerm " + AuthGuideHelper.getInstance().queryStatus(5));
        }
        if (RomUtils.isXiaomi() || RomUtils.isVivoAbove() || RomUtils.isColorOs3()) {
            return AuthGuideHelper.getInstance().queryStatus(5) == 1;
        } else {
            return true;
        }
    }

    /**
     * Below Lollipop this is always true without any further check. From Lollipop on, it needs
     * either a device match in hasFloatWinPermission or auth-guide status 24 equal to 1.
     */
    public static boolean canShowFloatWin(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                || hasFloatWinPermission()
                || AuthGuideHelper.getInstance().queryStatus(24) == 1;
    }

    /**
     * Returns false for a null context. On API 20 and later it asks isInteractive. If that throws,
     * it returns isScreenOn directly instead of assigning result.
     */
    public static boolean isScreenInteractive(Context context) {
        final boolean result;
        if (context != null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if(Build.VERSION.SDK_INT >= 20){
                try {
                    result = pm.isInteractive();
                } catch (Throwable ignore) {
                    return pm.isScreenOn();
                }
            }else{
                //if sdk < 20
                result = pm.isScreenOn();
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * True when at least one activity resolves the usage-access settings action. Any exception
     * from the package manager query yields false, not a thrown error.
     */
    public static boolean hasUsageAccessSettings(Context context) {
        boolean result = false;
        try {
            Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
            List<ResolveInfo> appResolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);
            if (appResolveInfos.size() > 0) {//此界面是否存在
                result = true;
            }
        } catch (Exception e) {
            result = false;
            if (DebugSwitch.debug) {
                Log.d("floatwin", e.toString());
            }
        }
        return result;
    }

    /**
     * Build.MODEL is compared case-insensitively against a fixed list of model strings, so "mx4"
     * and "MX4" both match.
     */
    public static boolean isMeizuSpecialModel() {
        return Build.MODEL.equalsIgnoreCase("meizu_m9")
                || Build.MODEL.equalsIgnoreCase("m9")
                || Build.MODEL.equalsIgnoreCase("meizu mx")
                || Build.MODEL.equalsIgnoreCase("mx")
                || Build.MODEL.equalsIgnoreCase("m030")
                || Build.MODEL.equalsIgnoreCase("m031")
                || Build.MODEL.equalsIgnoreCase("m032")
                || Build.MODEL.equalsIgnoreCase("m040")
                || Build.MODEL.equalsIgnoreCase("m045")
                || Build.MODEL.equalsIgnoreCase("m351")
                || Build.MODEL.equalsIgnoreCase("m353")
                || Build.MODEL.equalsIgnoreCase("m355")
                || Build.MODEL.equalsIgnoreCase("m356")
                || Build.MODEL.equalsIgnoreCase("MX4");
    }

    public static int getTouchSlop() {
        return ViewConfiguration.get(DockerApplication.getAppContext()).getScaledTouchSlop();
    }

    /**
     * Converts a fixed 184 dp to pixels, so the result scales with screen density.
     */
    public static int getDialogWidthPx(Context context) {
        float dp = 184.0F;

        return UiUtils.dpToPx(context, dp);
    }

    /**
     * Only mutates the passed icon's layout params and returns whether they changed; applying them
     * to the window is left to the caller. For example, in landscape with bottom-right gravity, y
     * = 80 becomes 132 and the method returns true. y = 132 also returns true because the test is
     * <=, while y = 200 is left alone.
     */
    public static boolean adjustBottomOffset(FloatIcon floatIcon) {
        final WindowManager.LayoutParams floatIconLayoutParams = floatIcon.getmParams();

        boolean needRedraw = false;
        // Skipped while a click is recent, so the icon is not moved while the user is interacting
        // with it.
        if (isMeizuSpecialModel() && !ClickTimer.isRecentClick()) {
            final PluginApplication ctx = DockerApplication.getAppContext();
            final int screenW = SystemUtils.getScreenWidth(ctx);
            final int screenH = SystemUtils.getScreenHeight(ctx);
            // Width greater than height is treated as landscape; in portrait the offset is never
            // adjusted.
            if (screenW > screenH) {
                if (floatIconLayoutParams.gravity == (Gravity.BOTTOM | Gravity.RIGHT)) {
                    if (floatIconLayoutParams.y <= 132) {
                        floatIconLayoutParams.y = 132;
                        needRedraw = true;
                    }
                }
            }
        }
        return needRedraw;
    }

}
