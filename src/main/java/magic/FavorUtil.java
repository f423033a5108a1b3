package magic;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.qihoo.magic.favor.FavorableCommentActivity;
import com.qihoo360.mobilesafe.ipcpref.Pref;

/**
 * The rating prompt. favor_state: 0 never shown, 1 closed once, 2 closed twice, 3 rated. It first
 * shows 3 days after the first check, once more 7 days after it was first closed, then never.
 */
public class FavorUtil {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String KEY_STATE = "favor_state";
    private static final String KEY_FIRST_TIME = "favor_first_time";
    private static final String KEY_ACTIVE_TIME = "favor_active_time";

    private static SharedPreferences prefs() {
        return Pref.getSharedPreferences(null);
    }

    public static boolean shouldShowFavor() {
        long now = System.currentTimeMillis();
        int state = prefs().getInt(KEY_STATE, 0);
        if (state == 0) {
            long first = prefs().getLong(KEY_FIRST_TIME, 0);
            if (first == 0) {
                prefs().edit().putLong(KEY_FIRST_TIME, now).apply();
                return false;
            }
            return now - first >= 3 * DAY;
        }
        if (state == 1) {
            return now - prefs().getLong(KEY_ACTIVE_TIME, now) >= 7 * DAY;
        }
        return false;
    }

    public static void openCommentActivity(Activity activity) {
        activity.startActivity(new Intent(activity, FavorableCommentActivity.class));
    }

    public static void setFavorState(int state) {
        prefs().edit().putInt(KEY_STATE, state).apply();
    }

    public static void saveActiveTime() {
        prefs().edit().putLong(KEY_ACTIVE_TIME, System.currentTimeMillis()).apply();
    }
}
