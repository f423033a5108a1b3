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
        // Inserting at index 0 means the newest listener is notified first.
        listeners.add(0, new WeakReference<BatteryListener>(listener));
    }

    public static void clearListeners() {
        listeners.clear();
    }

    public static void notifyBatteryChanged(BatteryInfo info) {
        synchronized (BatteryListenerRegistry.class) {
            final Iterator<WeakReference<BatteryListener>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                final WeakReference<BatteryListener> listener = iterator.next();

                // Entries whose listener was collected are pruned here, and only during a notify.
                if (listener == null || listener.get() == null) {
                    iterator.remove();
                    continue;
                }

                // This runs under the class lock. A listener that adds or clears registrations
                // here can make the next iterator step throw ConcurrentModificationException.
                listener.get().onBatteryChanged(info);
            }
        }
    }

    public static void notifyPowerConnected() {
        synchronized (BatteryListenerRegistry.class) {
            final Iterator<WeakReference<BatteryListener>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                final WeakReference<BatteryListener> listener = iterator.next();

                if (listener == null || listener.get() == null) {
                    iterator.remove();
                    continue;
                }

                listener.get().onPowerConnected();
            }
        }
    }

    public static void notifyPowerDisconnected() {
        synchronized (BatteryListenerRegistry.class) {
            final Iterator<WeakReference<BatteryListener>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                final WeakReference<BatteryListener> listener = iterator.next();

                if (listener == null || listener.get() == null) {
                    iterator.remove();
                    continue;
                }

                listener.get().onPowerDisconnected();
            }
        }
    }
}
