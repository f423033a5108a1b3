package magic;

import android.content.Intent;
import android.content.SharedPreferences;

import com.qihoo360.mobilesafe.ipcpref.Pref;

/**
 * Lock state kept in the default prefs: lock mode (again after screen-off, the default, or again
 * on leaving the app), the one-time mode tip, the last unlock time and the unlocked flag.
 */
public class LockHelper {

    private static final String KEY_LOCK_MODE_DEFAULT = "lock_mode_default";
    private static final String KEY_LOCK_DIALOG_ENABLED = "lock_dialog_enabled";
    private static final String KEY_LAST_SET_TIME = "lock_last_set_time";
    private static final String KEY_CHECKED_AFTER_UNLOCK = "checked_after_unlock";

    private static SharedPreferences prefs() {
        return Pref.getSharedPreferences(null);
    }

    public static void updateLastSetTime() {
        prefs().edit().putLong(KEY_LAST_SET_TIME, System.currentTimeMillis()).apply();
    }

    /** Registers the password the setup screen returned (extra_password/_mode/_question/_answer). */
    public static boolean verifyUnlockIntent(Intent data) {
        int mode = data.getIntExtra("extra_mode", 0);
        String password = data.getStringExtra("extra_password");
        String question = data.getStringExtra("extra_question");
        String answer = data.getStringExtra("extra_answer");
        return PasswordManager.getInstance().registerPassword(password, mode, question, answer);
    }

    public static boolean isLockModeDefault() {
        return prefs().getBoolean(KEY_LOCK_MODE_DEFAULT, true);
    }

    public static void setLockModeDefault(boolean screenOffMode) {
        prefs().edit().putBoolean(KEY_LOCK_MODE_DEFAULT, screenOffMode).apply();
    }

    public static boolean isLockDialogEnabled() {
        return prefs().getBoolean(KEY_LOCK_DIALOG_ENABLED, true);
    }

    public static void setLockDialogEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_LOCK_DIALOG_ENABLED, enabled).apply();
    }

    /** In exit mode leaving an app re-arms the lock; in screen-off mode nothing changes. */
    public static void markUnlockChanged(String pkg, String cls) {
        if (!isLockModeDefault()) {
            prefs().edit().putBoolean(KEY_CHECKED_AFTER_UNLOCK, false).apply();
        }
    }
}
