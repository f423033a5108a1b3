package magic;

import android.content.Context;
import android.widget.Toast;

/** The full-charge reminder: a notice to unplug, at most once an hour. */
public class ReminderHelper {

    public static void show(Context context) {
        long now = System.currentTimeMillis();
        long last = PreferenceHelper.getLong(context, "NEW_SHAREDPREF_KEY_LAST_FULL_REMINDER", 0);
        if (Math.abs(now - last) < 3600000L) {
            return;
        }
        PreferenceHelper.putLong(context, "NEW_SHAREDPREF_KEY_LAST_FULL_REMINDER", now);
        Toast.makeText(context, "电量已充满，请拔下充电器", Toast.LENGTH_LONG).show();
    }
}
