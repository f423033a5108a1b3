/*
 * Singleton receiver for ACTION_CLOSE_SYSTEM_DIALOGS. When the reason extra is homekey,
 * recentapps, lock or assist, it asks FloatIconManager to dismiss the float page and then show the
 * icon; other reasons and actions are only logged. register and unregister catch any Throwable and
 * log it only in debug builds, so a failed registration leaves no other trace.
 */
package magic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.qihoo.magic.floatwin.service.FloatIconManager;

/**
 * 监听home 按键广播
 *
 */
public class HomeKeyReceiver extends BroadcastReceiver {

    private static final String TAG = "floatwin";

    private static HomeKeyReceiver instance;

    /**
     * Created lazily, and synchronized so concurrent first calls share one instance.
     */
    public static synchronized HomeKeyReceiver getInstance() {
        if (instance == null) {
            instance = new HomeKeyReceiver();
        }
        return instance;
    }

    /**
     * The filter holds only the close-system-dialogs action, so onReceive sees no other broadcasts
     * from this registration.
     */
    public void register(Context context) {
        IntentFilter intent = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        try {
            context.registerReceiver(this, intent);
        } catch (Throwable e) {
            if (DebugSwitch.debug) {
                Log.d(TAG, e.toString());
            }
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which the
     * catch absorbs.
     */
    public void unregister(Context context) {
        try {
            context.unregisterReceiver(this);
        } catch (Throwable e) {
            if (DebugSwitch.debug) {
                Log.d(TAG, e.toString());
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (DebugSwitch.debug) {
            Log.d(TAG, "onReceive: action: " + action);
        }
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
            // The reason extra tells the causes apart, and only the four strings below trigger
            // dismissal.
            String reason = intent.getStringExtra("reason");
            if (DebugSwitch.debug) {
                DebugLog.log(TAG, "reason: " + reason);
            }
            if ("homekey".equals(reason)) { //短按Home键
                if (DebugSwitch.debug) {
                    DebugLog.log(TAG, "短按 Home");
                }
                dismissFloatWindows(context);
            } else if ("recentapps".equals(reason)) { //长按Home键 或者 activity切换键
                if (DebugSwitch.debug) {
                    DebugLog.log(TAG, "长按Home键 或者 activity切换键");
                }
                dismissFloatWindows(context);
            } else if ("lock".equals(reason)) { //锁屏
                if (DebugSwitch.debug) {
                    DebugLog.log(TAG, "锁屏");
                }
                dismissFloatWindows(context);
            } else if ("assist".equals(reason)) { // samsung 长按Home键
                if (DebugSwitch.debug) {
                    DebugLog.log(TAG, "samsung 长按Home键");
                }
                dismissFloatWindows(context);
            }
        }
    }

    /**
     * Does nothing for a null context. The page dismissal is sent before the show-icon message.
     */
    private void dismissFloatWindows(Context context) {
        if (context != null) {
            FloatIconManager.sendDismissPageMsg(context);
            FloatIconManager.sendShowIconMsg(context);
        }
    }
}
