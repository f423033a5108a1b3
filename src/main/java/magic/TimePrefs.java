package magic;

import com.qihoo360.mobilesafe.ipcpref.Pref;

/** Points in time stored in the default prefs. */
public class TimePrefs {

    /** The stored time in ms, 0 if unset. */
    public static long getTime(String key) {
        return Pref.getDefaultSharedPreferences().getLong(key, 0);
    }

    /** Stores now. */
    public static void saveTime(String key) {
        Pref.getDefaultSharedPreferences().edit().putLong(key, System.currentTimeMillis()).apply();
    }
}
