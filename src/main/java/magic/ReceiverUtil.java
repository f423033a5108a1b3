package magic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Registers broadcast receivers; a receiver already registered is skipped and unregistering one
 * that is not registered does nothing.
 */
public class ReceiverUtil {
    private static final Set<BroadcastReceiver> registered =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<BroadcastReceiver, Boolean>()));

    public static void registerReceiver(Context context, String scheme, BroadcastReceiver receiver, String... actions) {
        if (context == null || receiver == null || !registered.add(receiver)) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        context.registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null || !registered.remove(receiver)) {
            return;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered with this context
        }
    }
}
