/*
 * Keeps a debug-logging switch in shared preferences active for at most 24 hours after it was last
 * enabled. init registers a listener so that each change to the open-state key switches the log
 * flags through applyLogcat. It then applies or clears the stored state once at startup.
 * enableLogcat writes the state with a fresh millisecond timestamp, and disableLogcat and the
 * throttled checkExpiry clear it. release unregisters the listener.
 */
package magic;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.dralerio.helper.Log;
import com.qihoo.magic.ReleaseConfig;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;

public class LogcatManager {

    private static final String TAG = LogcatManager.class.getSimpleName();
    private static long lastCheckTime = 0;
    /**
     * Kept so that release can unregister the same instance; null means that no listener is
     * registered.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    public static void init() {
        SharedPreferences config = Pref.getDefaultSharedPreferences();

        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (sharedPreferences == null || key == null) {
                    return;
                }

                if ("logcat_open_state".equals(key)) {
                    applyLogcat(sharedPreferences.getBoolean("logcat_open_state", false));
                }
            }
        };

        config.registerOnSharedPreferenceChangeListener(prefsListener);
        if (config.getBoolean("logcat_open_state", false)) {
            long openStateTime = config.getLong("logcat_open_time", 0);
            // 24 * 60 * 60 * 1000 = 86,400,000 ms. Because of Math.abs, a timestamp up to a day in
            // the future, such as one left after the clock was set back, still counts as fresh.
            if (Math.abs(System.currentTimeMillis() - openStateTime) < 24 * 60 * 60 * 1000) {
                applyLogcat(true);
            } else {
                // An expired switch is turned off in the preferences instead of only skipping
                // applyLogcat, so the stored state matches what is applied.
                disableLogcat();
            }
        }
    }

    public static void release() {
        if (prefsListener != null) {
            Pref.getDefaultSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefsListener);
            prefsListener = null;
        }
    }

    /**
     * Uses the same 24-hour test as init but only reports the result. A switch that is off is
     * never expired.
     */
    private static boolean isLogcatExpired() {
        boolean logcatExpired = false;

        SharedPreferences config = Pref.getDefaultSharedPreferences();
        if (config.getBoolean("logcat_open_state", false)) {
            long openStateTime = config.getLong("logcat_open_time", 0);
            if (Math.abs(System.currentTimeMillis() - openStateTime) >= 24 * 60 * 60 * 1000) {
                logcatExpired = true;
            }
        }

        return logcatExpired;
    }

    public static void disableLogcat() {
        SharedPreferences config = Pref.getDefaultSharedPreferences();
        SharedPreferences.Editor editor = config.edit();

        editor.putBoolean("logcat_open_state", false);
        editor.apply();
    }

    private static void applyLogcat(boolean enable) {
        ReleaseConfig.setForceInternational(enable);
        Log.setDebugLog(enable);
        Log.setsFileLog(enable);
    }

    /**
     * When logging is already on, only the timestamp is rewritten, which restarts the 24-hour
     * window. Otherwise both the state and the time are written. Either way the same toast is
     * shown.
     */
    public static void enableLogcat(Context ctx) {
        SharedPreferences config = Pref.getDefaultSharedPreferences();

        if (!config.getBoolean("logcat_open_state", false)) {
            SharedPreferences.Editor editor = config.edit();
            editor.putBoolean("logcat_open_state", true);
            editor.putLong("logcat_open_time", System.currentTimeMillis());
            editor.apply();
            Toast.makeText(ctx, R.string.logcat_has_opened, Toast.LENGTH_SHORT).show();
        } else {
            SharedPreferences.Editor editor = config.edit();
            editor.putLong("logcat_open_time", System.currentTimeMillis());
            editor.apply();
            Toast.makeText(ctx, R.string.logcat_has_opened, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs a real check at most once per four hours, and writes only when the switch has expired.
     */
    public static void checkExpiry() {
        if (!isRecentlyChecked()) {
            if (isLogcatExpired()) {
                disableLogcat();
            }
        }
    }

    /**
     * Returns true when the last real check was less than 14,400,000 ms (4 h) ago. Otherwise it
     * records now and returns false. For example, lastCheckTime 0 gives interval = now, so the
     * first call runs. A clock set back gives a negative interval, which also runs the check and
     * resets the stamp.
     */
    private static boolean isRecentlyChecked() {
        long now = System.currentTimeMillis();
        long interval = now - lastCheckTime;

        if (0 < interval && interval < 4 * 60 * 60 * 1000) {
            return true;
        } else {
            lastCheckTime = now;

            return false;
        }
    }
}
