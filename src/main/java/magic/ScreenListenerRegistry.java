package magic;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One weak list serves all five events. Each notify walks it under the class lock and prunes
 * collected listeners.
 */
public class ScreenListenerRegistry {
    private static final List<WeakReference<ScreenListener>> listeners = new ArrayList<WeakReference<ScreenListener>>();

    public static void addListener(ScreenListener listener) {
        // Inserted at the front, so the newest listener hears each event first.
        listeners.add(0, new WeakReference<ScreenListener>(listener));
    }

    public static void clearListeners() {
        listeners.clear();
    }

    /**
     * The five notify methods repeat the same loop. Change them together so pruning and ordering
     * stay the same.
     */
    public static void notifyScreenOn() {
        synchronized (ScreenListenerRegistry.class) {
            final Iterator<WeakReference<ScreenListener>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                final WeakReference<ScreenListener> listener = iterator.next();

                // Removing through the iterator is the only way to drop entries while walking the
                // ArrayList without an exception.
                if (listener == null || listener.get() == null) {
                    iterator.remove();
                    continue;
                }

                // A listener that registers from here changes the list mid-walk, and the next step
                // can throw ConcurrentModificationException.
                listener.get().onScreenOn();
            }
        }
    }

    public static void notifyScreenOff() {
        synchronized (ScreenListenerRegistry.class) {
            final Iterator<WeakReference<ScreenListener>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                final WeakReference<ScreenListener> listener = iterator.next();

                if (listener == null || listener.get() == null) {
                    iterator.remove();
                    continue;
                }

                listener.get().onScreenOff();
            }
        }
    }

    public static void notifyUserPresent() {
        synchronized (ScreenListenerRegistry.class) {
            final Iterator<WeakReference<ScreenListener>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                final WeakReference<ScreenListener> listener = iterator.next();

                if (listener == null || listener.get() == null) {
                    iterator.remove();
                    continue;
                }

                listener.get().onUserPresent();
            }
        }
    }

    public static void notifyTimeTick() {
        synchronized (ScreenListenerRegistry.class) {
            final Iterator<WeakReference<ScreenListener>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                final WeakReference<ScreenListener> listener = iterator.next();

                if (listener == null || listener.get() == null) {
                    iterator.remove();
                    continue;
                }

                listener.get().onTimeTick();
            }
        }
    }

    public static void notifyBootCompleted() {
        synchronized (ScreenListenerRegistry.class) {
            final Iterator<WeakReference<ScreenListener>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                final WeakReference<ScreenListener> listener = iterator.next();

                if (listener == null || listener.get() == null) {
                    iterator.remove();
                    continue;
                }

                listener.get().onBootCompleted();
            }
        }
    }
}
