package magic;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Listeners are held weakly, and collected ones are dropped only while notifyRefresh walks the
 * list.
 */
public class RefreshListenerRegistry {
    private static final List<WeakReference<RefreshListener>> listeners = new ArrayList<WeakReference<RefreshListener>>();

    public static void clearListeners() {
        synchronized (RefreshListenerRegistry.class) {
            listeners.clear();
        }
    }

    public static void notifyRefresh() {
        synchronized (RefreshListenerRegistry.class) {
            final Iterator<WeakReference<RefreshListener>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                final WeakReference<RefreshListener> listener = iterator.next();

                // A cleared reference means the listener was collected; remove it and go on.
                final RefreshListener target = listener == null ? null : listener.get();
                if (target == null) {
                    iterator.remove();
                    continue;
                }

                target.onRefresh();
            }
        }
    }
}
