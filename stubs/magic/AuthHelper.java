/*
 * Stand-in for the vendor permission-guide SDK. A guide is adapted on the vendors whose ROMs the
 * app has guide texts for (read from Build.MANUFACTURER). A guide type's status is 1 (granted) when
 * the device reports the permission granted (5 overlay, 24 usage access); otherwise it is what the
 * user did through the guide, kept in the preferences the app provides: 0 until the guide is
 * started, then 6 (guided). Starting a guide opens the app's system details page.
 */
package magic;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.os.RemoteException;
import android.provider.Settings;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AuthHelper {
    private static final List<String> ADAPTED_VENDORS = Arrays.asList(
            "xiaomi", "huawei", "honor", "oppo", "vivo", "meizu", "samsung", "gionee", "letv");
    private static final String PREFS_NAME = "auth_guide_sdk";
    private static final int STATUS_GRANTED = 1;
    private static final int STATUS_GUIDED = 6;

    public interface SharedPrefProvider {
        SharedPreferences getSharedPreferences(Context context, String name);
    }

    public interface BroadcastRegistrar {
        void sendBroadcast(Context context, Intent intent);

        void registerReceiver(BroadcastReceiver receiver, IntentFilter filter);
    }

    public interface SuggestCallback {
        void onSuggest(int type, int authCode, String extra);
    }

    public interface AuthCallback {
        boolean isAvailable();

        byte[] requestData(String url, List<String> params, long timeout);
    }

    private final Context context;
    private final SharedPrefProvider prefProvider;

    public AuthHelper(Context context, boolean debug, SharedPrefProvider prefProvider,
                      BroadcastRegistrar registrar, SuggestCallback suggestCallback,
                      AuthCallback authCallback) {
        this.context = context;
        this.prefProvider = prefProvider;
    }

    public boolean isAdapted() {
        String vendor = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        return ADAPTED_VENDORS.contains(vendor);
    }

    public int queryStatus(int type) {
        if ((type == 5 && Settings.canDrawOverlays(context)) || (type == 24 && isUsageAccessGranted())) {
            return STATUS_GRANTED;
        }
        return prefs().getInt("status_" + type, 0);
    }

    private boolean isUsageAccessGranted() {
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public void startAuthGuide(int type) throws RemoteException {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        prefs().edit().putInt("status_" + type, STATUS_GUIDED).apply();
    }

    private SharedPreferences prefs() {
        return prefProvider.getSharedPreferences(context, PREFS_NAME);
    }
}
