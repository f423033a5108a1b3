package magic;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StringListenerRegistry {
    private static final List<WeakReference<StringListener>> listeners = new ArrayList<WeakReference<StringListener>>();

    public static void dispatchString(String data) {
        // Shares the TimeListenerRegistry class lock with time, message and result dispatches.
        // Dead weak references are removed in passing.
        synchronized (TimeListenerRegistry.class) {
            final Iterator<WeakReference<StringListener>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                final WeakReference<StringListener> listener = iterator.next();

                final StringListener target = listener == null ? null : listener.get();
                if (target == null) {
                    iterator.remove();
                    continue;
                }

                target.onString(data);
            }
        }
    }
}
