package magic;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Its class lock also guards message, string and result dispatches, so a slow listener delays all
 * of them.
 */
public class TimeListenerRegistry {
    private static final List<WeakReference<TimeListener>> listeners = new ArrayList<WeakReference<TimeListener>>();

    public static void addListener(TimeListener listener) {
        synchronized (TimeListenerRegistry.class) {
            listeners.add(0, new WeakReference<TimeListener>(listener));
        }
    }

    public static void clearListeners() {
        synchronized (TimeListenerRegistry.class) {
            listeners.clear();
        }
    }

    public static void dispatchTimeChanged(TimeInfo info) {
        synchronized (TimeListenerRegistry.class) {
            final Iterator<WeakReference<TimeListener>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                final WeakReference<TimeListener> listener = iterator.next();

                // A cleared reference means the listener was collected, so it is dropped here.
                final TimeListener target = listener == null ? null : listener.get();
                if (target == null) {
                    iterator.remove();
                    continue;
                }

                target.onTimeChanged(info);
            }
        }
    }
}
