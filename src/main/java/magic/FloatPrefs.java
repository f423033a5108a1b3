package magic;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.magic.DockerApplication;

/**
 * Settings and state of the floating icon, one prefs file "float_win" keyed by the enum names.
 */
public class FloatPrefs {

    public enum PrefKey {
        FLOATICON_X, FLOATICON_Y, FLOATICON_X_LAND, FLOATICON_Y_LAND, ONCE_NEW, FIRST_NOTIFICATION,
        SECOND_NEW, AUTO_HIDE_FULL_SCREEN, FLOAT_ICON_ENABLED, FLOAT_ICON_MODE, FLOAT_ICON_STYLE,
        FLOAT_ICON_RED_DOT, HOME_PRESSED, INSTALL_TIME, PREF_IS_FLOAT_PAGE_OPEN, TYPE_DEBUG_MODE
    }

    private static SharedPreferences prefs() {
        return DockerApplication.getAppContext().getSharedPreferences("float_win", Context.MODE_PRIVATE);
    }

    public static int getInt(PrefKey key, int defValue) {
        return prefs().getInt(key.name(), defValue);
    }

    public static void putInt(PrefKey key, int value) {
        prefs().edit().putInt(key.name(), value).apply();
    }

    public static boolean getBoolean(PrefKey key, boolean defValue) {
        return prefs().getBoolean(key.name(), defValue);
    }

    public static void putBoolean(PrefKey key, boolean value) {
        prefs().edit().putBoolean(key.name(), value).apply();
    }

    public static long getLong(PrefKey key, long defValue) {
        return prefs().getLong(key.name(), defValue);
    }

    public static void putLong(PrefKey key, long value) {
        prefs().edit().putLong(key.name(), value).apply();
    }

    /** Whether the one-time tip of this key was shown (it is stored as false once shown). */
    public static boolean getFlag(PrefKey key) {
        return !getBoolean(key, true);
    }
}
