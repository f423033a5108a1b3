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
        synchronized (ScreenListenerRegistry.class) {
            // Inserted at the front, so the newest listener hears each event first.
            listeners.add(0, new WeakReference<ScreenListener>(listener));
        }
    }

    public static void clearListeners() {
        synchronized (ScreenListenerRegistry.class) {
            listeners.clear();
        }
    }

    /**
     * The five notify methods repeat the same loop. Change them together so pruning and ordering
     * stay the same.
     */
    public static void notifyScreenOn() {
        synchronized (ScreenListenerRegistry.class) {
            final Iterator<WeakReference<ScreenListener>> iterator = new ArrayList<WeakReference<ScreenListener>>(listeners).iterator();
            while (iterator.hasNext()) {
                final WeakReference<ScreenListener> listener = iterator.next();

                // The walk is over a copy, so entries are dropped from the list itself.
                final ScreenListener target = listener == null ? null : listener.get();
                if (target == null) {
                    listeners.remove(listener);
                    continue;
                }

                // A listener may register from here: the copy being walked does not change.
                target.onScreenOn();
            }
        }
    }

    public static void notifyScreenOff() {
        synchronized (ScreenListenerRegistry.class) {
            final Iterator<WeakReference<ScreenListener>> iterator = new ArrayList<WeakReference<ScreenListener>>(listeners).iterator();
            while (iterator.hasNext()) {
                final WeakReference<ScreenListener> listener = iterator.next();

                final ScreenListener target = listener == null ? null : listener.get();
                if (target == null) {
                    listeners.remove(listener);
                    continue;
                }

                target.onScreenOff();
            }
        }
    }

    public static void notifyUserPresent() {
        synchronized (ScreenListenerRegistry.class) {
            final Iterator<WeakReference<ScreenListener>> iterator = new ArrayList<WeakReference<ScreenListener>>(listeners).iterator();
            while (iterator.hasNext()) {
                final WeakReference<ScreenListener> listener = iterator.next();

                final ScreenListener target = listener == null ? null : listener.get();
                if (target == null) {
                    listeners.remove(listener);
                    continue;
                }

                target.onUserPresent();
            }
        }
    }

    public static void notifyTimeTick() {
        synchronized (ScreenListenerRegistry.class) {
            final Iterator<WeakReference<ScreenListener>> iterator = new ArrayList<WeakReference<ScreenListener>>(listeners).iterator();
            while (iterator.hasNext()) {
                final WeakReference<ScreenListener> listener = iterator.next();

                final ScreenListener target = listener == null ? null : listener.get();
                if (target == null) {
                    listeners.remove(listener);
                    continue;
                }

                target.onTimeTick();
            }
        }
    }

    public static void notifyBootCompleted() {
        synchronized (ScreenListenerRegistry.class) {
            final Iterator<WeakReference<ScreenListener>> iterator = new ArrayList<WeakReference<ScreenListener>>(listeners).iterator();
            while (iterator.hasNext()) {
                final WeakReference<ScreenListener> listener = iterator.next();

                final ScreenListener target = listener == null ? null : listener.get();
                if (target == null) {
                    listeners.remove(listener);
                    continue;
                }

                target.onBootCompleted();
            }
        }
    }
}
