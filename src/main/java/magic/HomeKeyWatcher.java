/*
 * Turns the system's close-system-dialogs broadcast into listener calls, one for the home key and
 * one for the recent-apps key, chosen by the broadcast's reason extra. register creates the
 * receiver and registers it against the stored context, and unregister releases it. The receiver
 * field is the only state linking the two calls.
 */
package magic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HomeKeyWatcher {

    private final Context context;
    private final HomeKeyListener listener;
    /**
     * Non-null exactly while a receiver created here is registered with context.
     */
    private BroadcastReceiver receiver;

    public HomeKeyWatcher(Context context, HomeKeyListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void register() {
        // Calling register twice registers only one receiver, and a null listener means nothing is
        // registered.
        if (receiver == null && listener != null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                        String reason = IntentExtras.getStringExtraSafe(intent, "reason");
                        // A missing extra or any reason other than the two below is ignored.
                        if (reason != null && listener != null) {
                            if (reason.equals("homekey")) {
                                // 按下Home键
                                listener.onHomeKey();
                            } else if (reason.equals("recentapps")) {
                                // 打开最近任务
                                listener.onRecentApps();
                            }
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
        // Reset so that a later register can create and register a fresh receiver.
        receiver = null;
    }

    public interface HomeKeyListener {
        void onHomeKey();

        void onRecentApps();
    }
}
