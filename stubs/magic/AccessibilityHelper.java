/*
 * Stand-in for the vendor ROM accessibility adapter library: its generic adapter ("BaseRom").
 * Automating ROM permission pages cannot run here, so no ROM is adapted and no action is automated;
 * the permission table holds only the states recorded through handleCallback.
 */
package magic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.qihoo360.mobilesafe.lib.adapter.service.ActionCallback;
import com.qihoo360.mobilesafe.lib.adapter.service.PermissionCallback;
import com.qihoo360.mobilesafe.lib.adapter.service.ServiceAdapter;

import java.util.ArrayList;

public class AccessibilityHelper {
    private final PermissionTable table;
    private final Context context;

    public AccessibilityHelper(Context context) {
        this.context = context;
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

    public static boolean isAccessibilityEnabled(Context context) {
        return AccessibilityChecker.isAccessibilityServiceEnabled(context);
    }

    /** Whether this app is an enabled notification listener. */
    public static boolean getNlResult(Context context) {
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        return listeners != null && listeners.contains(context.getPackageName() + "/");
    }

    /** Reads the permission states again; the generic adapter keeps what was recorded. */
    public void reload() {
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

    /** No step can be automated here: the callback hears of the start and a failed finish. */
    public boolean handleAction(int code, ServiceAdapter.Callback callback) {
        callback.onStart();
        callback.onFinish(false);
        return false;
    }

    /** Opens the system page where the user sets the permission by hand. */
    public boolean handleAction(int code, ActionCallback callback) {
        return openAccessibilitySettings(context);
    }

    public boolean isActionSupported(boolean refresh, int code) {
        return false;
    }

    /** Asks the user to enable the service: opens the accessibility settings. */
    public void requestServiceEnable(Activity activity, ServiceAdapter.Callback callback) {
        callback.onStart();
        callback.onFinish(openAccessibilitySettings(activity));
    }

    /** Asks the system to uninstall each package; the user confirms each one. */
    public void uninstallApps(Activity activity, ArrayList<String> packages, ServiceAdapter.Callback callback) {
        callback.onStart();
        for (String pkg : packages) {
            activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", pkg, null)));
        }
        callback.onFinish(true);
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
