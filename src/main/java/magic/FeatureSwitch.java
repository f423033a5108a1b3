package magic;

import android.app.AlarmManager;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.qihoo360.mobilesafe.ipcpref.Pref;

/** Feature flags kept in the prefs file "feature_switch"; every flag is off unless set. */
public class FeatureSwitch {
    private static final String PREF_NAME = "feature_switch";

    private static SharedPreferences prefs() {
        return Pref.getSharedPreferences(PREF_NAME);
    }

    /** Stores the first-run day (days since the epoch) once. */
    public static void init() {
        SharedPreferences prefs = prefs();
        if (!prefs.contains("first_day_index")) {
            prefs.edit().putInt("first_day_index", (int) (System.currentTimeMillis() / AlarmManager.INTERVAL_DAY)).apply();
        }
    }

    public static int getDayIndex() {
        return prefs().getInt("first_day_index", (int) (System.currentTimeMillis() / AlarmManager.INTERVAL_DAY));
    }

    /** "HH:mm" as milliseconds after midnight; 0 when absent or malformed. */
    public static long parseTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        try {
            String[] parts = time.trim().split(":");
            long hours = Long.parseLong(parts[0].trim());
            long minutes = parts.length > 1 ? Long.parseLong(parts[1].trim()) : 0;
            return (hours * 60 + minutes) * 60 * 1000;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isNoAdButtonEnabled() {
        return prefs().getBoolean("no_ad_button", false);
    }

    public static boolean isNoAdServiceEnabled() {
        return prefs().getBoolean("no_ad_service", false);
    }

    public static boolean isSafeAccessEnabled() {
        return prefs().getBoolean("safe_access", false);
    }

    /** When on, the ad cell's close button passes the tap to the cell instead of closing. */
    public static boolean isMissClose() {
        return prefs().getBoolean("miss_close", false);
    }

    public static void recordMissClose() {
        SharedPreferences prefs = prefs();
        prefs.edit().putInt("miss_close_count", prefs.getInt("miss_close_count", 0) + 1).apply();
    }

    public static void recordCloseAd() {
        SharedPreferences prefs = prefs();
        prefs.edit().putInt("close_ad_count", prefs.getInt("close_ad_count", 0) + 1)
                .putLong("close_ad_time", System.currentTimeMillis()).apply();
    }
}
