/*
 * Stand-in for the vendor ROM accessibility adapter library: its generic adapter ("BaseRom").
 * Automating ROM permission pages cannot run here, so no ROM is adapted and no action is automated;
 * the permission table holds only the states recorded through handleCallback.
 */
package magic;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.qihoo360.mobilesafe.lib.adapter.service.PermissionCallback;

public class AccessibilityHelper {
    private final PermissionTable table;

    public AccessibilityHelper(Context context) {
        table = new PermissionTable(context);
    }

    /** Opens the system accessibility settings; false when no screen takes the intent. */
    public static boolean openAccessibilitySettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public PermissionTable getState(boolean refresh) {
        return table;
    }

    public boolean performAction(int code) {
        return false;
    }

    public boolean handleAction(int code, PermissionCallback callback) {
        return false;
    }

    public boolean isBitFourSet(boolean refresh, int code) {
        return false;
    }

    public boolean isBitOneSet(boolean refresh, int code) {
        return false;
    }

    public boolean handleCallback(int code, PermissionStatus status) {
        PermissionState state = table.getPermission(code);
        if (state == null) {
            return false;
        }
        state.state = status;
        return true;
    }

    public String getDescription() {
        return "BaseRom";
    }
}
