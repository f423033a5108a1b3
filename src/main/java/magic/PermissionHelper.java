package magic;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The state the permission guides recorded for each permission code (0 when none), kept in the
 * host's preferences file "auth_state".
 */
public class PermissionHelper {

    private static SharedPreferences prefs() {
        return DebugConfig.context.getSharedPreferences("auth_state", Context.MODE_PRIVATE);
    }

    public static int getAuthState(int authCode) {
        return prefs().getInt(String.valueOf(authCode), 0);
    }

    public static void setAuthState(int authCode, int state) {
        prefs().edit().putInt(String.valueOf(authCode), state).apply();
    }
}
