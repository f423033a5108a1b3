package magic;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Listeners are held weakly, newest first. Both dispatch methods share the TimeListenerRegistry
 * class lock.
 */
public class ResultListenerRegistry {
    private static final List<WeakReference<ResultListener>> listeners = new ArrayList<WeakReference<ResultListener>>();

    public static void addListener(ResultListener listener) {
        synchronized (TimeListenerRegistry.class) {
            listeners.add(0, new WeakReference<ResultListener>(listener));
        }
    }

    public static void clearListeners() {
        synchronized (TimeListenerRegistry.class) {
            listeners.clear();
        }
    }

    /**
     * Every live listener gets the same code and data, and collected ones are removed along the
     * way.
     */
    public static void dispatchResultCode(int resultCode, String data) {
        synchronized (TimeListenerRegistry.class) {
            final Iterator<WeakReference<ResultListener>> iterator = new ArrayList<WeakReference<ResultListener>>(listeners).iterator();
            while (iterator.hasNext()) {
                final WeakReference<ResultListener> listener = iterator.next();

                final ResultListener target = listener == null ? null : listener.get();
                if (target == null) {
                    listeners.remove(listener);
                    continue;
                }

                target.onResultCode(resultCode, data);
            }
        }
    }

    /**
     * Progress values are forwarded as given, with no range check of current against total.
     */
    public static void dispatchProgress(String data, int current, int total) {
        synchronized (TimeListenerRegistry.class) {
            final Iterator<WeakReference<ResultListener>> iterator = new ArrayList<WeakReference<ResultListener>>(listeners).iterator();
            while (iterator.hasNext()) {
                final WeakReference<ResultListener> listener = iterator.next();

                final ResultListener target = listener == null ? null : listener.get();
                if (target == null) {
                    listeners.remove(listener);
                    continue;
                }

                target.onProgress(data, current, total);
            }
        }
    }
}
