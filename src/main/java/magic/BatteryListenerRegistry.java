package magic;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds listeners weakly, so registering never keeps a listener alive. Callers must hold their own
 * reference.
 */
public class BatteryListenerRegistry {
    private static final List<WeakReference<BatteryListener>> listeners = new ArrayList<WeakReference<BatteryListener>>();

    public static void addListener(BatteryListener listener) {
        synchronized (BatteryListenerRegistry.class) {
            // Inserting at index 0 means the newest listener is notified first.
            listeners.add(0, new WeakReference<BatteryListener>(listener));
        }
    }

    public static void clearListeners() {
        synchronized (BatteryListenerRegistry.class) {
            listeners.clear();
        }
    }

    public static void notifyBatteryChanged(BatteryInfo info) {
        synchronized (BatteryListenerRegistry.class) {
            final Iterator<WeakReference<BatteryListener>> iterator = new ArrayList<WeakReference<BatteryListener>>(listeners).iterator();
            while (iterator.hasNext()) {
                final WeakReference<BatteryListener> listener = iterator.next();

                // Entries whose listener was collected are pruned here, and only during a notify.
                final BatteryListener target = listener == null ? null : listener.get();
                if (target == null) {
                    listeners.remove(listener);
                    continue;
                }

                // This runs under the class lock, over a copy, so a listener may add or clear
                // registrations here.
                target.onBatteryChanged(info);
            }
        }
    }

    public static void notifyPowerConnected() {
        synchronized (BatteryListenerRegistry.class) {
            final Iterator<WeakReference<BatteryListener>> iterator = new ArrayList<WeakReference<BatteryListener>>(listeners).iterator();
            while (iterator.hasNext()) {
                final WeakReference<BatteryListener> listener = iterator.next();

                final BatteryListener target = listener == null ? null : listener.get();
                if (target == null) {
                    listeners.remove(listener);
                    continue;
                }

                target.onPowerConnected();
            }
        }
    }

    public static void notifyPowerDisconnected() {
        synchronized (BatteryListenerRegistry.class) {
            final Iterator<WeakReference<BatteryListener>> iterator = new ArrayList<WeakReference<BatteryListener>>(listeners).iterator();
            while (iterator.hasNext()) {
                final WeakReference<BatteryListener> listener = iterator.next();

                final BatteryListener target = listener == null ? null : listener.get();
                if (target == null) {
                    listeners.remove(listener);
                    continue;
                }

                target.onPowerDisconnected();
            }
        }
    }
}
