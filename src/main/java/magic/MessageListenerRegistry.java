package magic;

import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessageListenerRegistry {
    private static final List<WeakReference<MessageListener>> listeners = new ArrayList<WeakReference<MessageListener>>();

    public static void addListener(MessageListener listener) {
        // Newest listener first. The reference is weak, so the caller must keep the listener
        // alive.
        synchronized (TimeListenerRegistry.class) {
            listeners.add(0, new WeakReference<MessageListener>(listener));
        }
    }

    public static void clearListeners() {
        synchronized (TimeListenerRegistry.class) {
            listeners.clear();
        }
    }

    public static void dispatchMessage(Message message) {
        // Locks on TimeListenerRegistry.class, so message and time dispatches never run at the
        // same time.
        synchronized (TimeListenerRegistry.class) {
            final Iterator<WeakReference<MessageListener>> iterator =
                    new ArrayList<WeakReference<MessageListener>>(listeners).iterator();
            while (iterator.hasNext()) {
                final WeakReference<MessageListener> listener = iterator.next();

                final MessageListener target = listener == null ? null : listener.get();
                if (target == null) {
                    listeners.remove(listener);
                    continue;
                }

                target.onMessage(message);
            }
        }
    }
}
