/*
 * Static getters and setters over FloatPrefs keys for the floating icon: enabled flag, red dot,
 * display mode, style, page-open flag and last home-press time. Defaults come from AdConfig,
 * compat mode, FloatIconMode.ONLY_LAUNCHER and IconStyle.LOGO.
 */
package magic;

import android.content.Context;

import com.qihoo.magic.ad.AdConfig;

public final class FloatWinPrefs {

    /**
     * Read once when the class loads.
     */
    private static final boolean defaultFloatIconEnabled = AdConfig.isFloatIconDefaultEnabled();

    /**
     * In compat mode the fallback passed to FloatPrefs is false instead of the AdConfig default.
     */
    public static boolean isFloatIconEnabled(Context context) {
        boolean defaultValue = defaultFloatIconEnabled;
        if (ScreenUtil.isCompatMode(context)) {
            defaultValue = false;
        }
        return FloatPrefs.getBoolean(FloatPrefs.PrefKey.FLOAT_ICON_ENABLED, defaultValue);
    }

    public static void setFloatIconEnabled(boolean enabled) {
        FloatPrefs.putBoolean(FloatPrefs.PrefKey.FLOAT_ICON_ENABLED, enabled);
    }

    public static void setFloatIconRedDot(boolean redDot) {
        FloatPrefs.putBoolean(FloatPrefs.PrefKey.FLOAT_ICON_RED_DOT, redDot);
    }

    public static boolean isFloatIconRedDot() {
        return FloatPrefs.getBoolean(FloatPrefs.PrefKey.FLOAT_ICON_RED_DOT, false);
    }

    public static int getFloatIconMode() {
        return FloatPrefs.getInt(FloatPrefs.PrefKey.FLOAT_ICON_MODE, FloatIconMode.ONLY_LAUNCHER.getValue());
    }

    public static void setFloatIconMode(int iconMode) {
        FloatPrefs.putInt(FloatPrefs.PrefKey.FLOAT_ICON_MODE, iconMode);
    }

    /**
     * An unset mode counts as only-launcher, matching getFloatIconMode's default.
     */
    public static boolean isOnlyLauncherMode() {
        int modeValue = FloatPrefs.getInt(FloatPrefs.PrefKey.FLOAT_ICON_MODE, FloatIconMode.ONLY_LAUNCHER.getValue());
        return FloatIconMode.ONLY_LAUNCHER.getValue() == modeValue;
    }

    public static int getFloatIconStyle() {
        return FloatPrefs.getInt(FloatPrefs.PrefKey.FLOAT_ICON_STYLE, IconStyle.LOGO.getValue());
    }

    public static void setFloatIconStyle(int iconStyle) {
        FloatPrefs.putInt(FloatPrefs.PrefKey.FLOAT_ICON_STYLE, iconStyle);
    }

    public static void setFloatPageOpen(boolean isOpen) {
        FloatPrefs.putBoolean(FloatPrefs.PrefKey.PREF_IS_FLOAT_PAGE_OPEN, isOpen);
    }

    public static void recordHomePressed() {
        FloatPrefs.putLong(FloatPrefs.PrefKey.HOME_PRESSED, System.currentTimeMillis());
    }

    /**
     * Milliseconds left in a 5000 ms window after the last home press. Pressed 1200 ms ago gives
     * 3800, and 6000 ms ago gives 0. A clock moved back by 2000 ms gives 3000 because of Math.abs.
     * With no stored press the time is 0, the difference is huge, and the result is 0.
     */
    public static long getHomePressedRemaining() {
        long lastPressedTime = FloatPrefs.getLong(FloatPrefs.PrefKey.HOME_PRESSED, 0l);
        long diffTime = Math.abs(System.currentTimeMillis() - lastPressedTime);
        if (diffTime <= 5000) {
            return 5000 - diffTime;
        }
        return 0;
    }
}
