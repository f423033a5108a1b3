package magic;

import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

/**
 * A ROM's permission guide: which permission codes it knows, how to read their state and which
 * settings page opens for each. The base covers the pages every ROM has: usage access (24) and
 * notification access (27); any other code opens the app's details page.
 */
public abstract class BaseAuthGuide {

    public abstract void initialize();

    public abstract boolean isSupported();

    public abstract boolean startAuthGuide(int authCode);

    public abstract boolean canResolveAuthIntent(int authCode);

    public abstract boolean hasPermissionMapping(int authCode);

    public abstract int getPermissionState(int authCode);

    public abstract int resolveAuthState(int authCode);

    public abstract boolean isExcludedCode(int authCode);

    public abstract void release();

    public abstract String getRomName();

    public abstract String getRomFullVersion();

    public abstract int getRomVersionCode();

    private static Intent defaultIntent(int authCode) {
        Intent intent;
        if (authCode == 24) {
            intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        } else if (authCode == 27) {
            intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", DebugConfig.packageName, null));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Opens the code's settings page and tells the guide listener which tip goes with it. */
    protected boolean startDefaultAuthGuide(int authCode, String tipKey) {
        try {
            DebugConfig.context.startActivity(defaultIntent(authCode));
        } catch (Exception e) {
            return false;
        }
        DebugConfig.guideListener.onGuide(2, authCode, tipKey);
        return true;
    }

    protected boolean canResolveUsageAccess() {
        return defaultIntent(24).resolveActivity(DebugConfig.context.getPackageManager()) != null;
    }

    protected boolean canResolveNotificationAccess() {
        return defaultIntent(27).resolveActivity(DebugConfig.context.getPackageManager()) != null;
    }

    /** 1 when usage or notification access is granted, 2 when not; other codes keep their state. */
    protected int resolveDefaultAuthState(int authCode) {
        if (authCode == 24) {
            AppOpsManager ops = (AppOpsManager) DebugConfig.context.getSystemService(android.content.Context.APP_OPS_SERVICE);
            return ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                    DebugConfig.packageName) == AppOpsManager.MODE_ALLOWED ? 1 : 2;
        } else if (authCode == 27) {
            String listeners = Settings.Secure.getString(DebugConfig.context.getContentResolver(),
                    "enabled_notification_listeners");
            return listeners != null && listeners.contains(DebugConfig.packageName + "/") ? 1 : 2;
        }
        return PermissionHelper.getAuthState(authCode);
    }
}
