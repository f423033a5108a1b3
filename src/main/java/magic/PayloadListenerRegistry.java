package magic;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Weak registry: collected listeners are pruned lazily during dispatch.
 */
public class PayloadListenerRegistry {
    private static final List<WeakReference<PayloadListener>> listeners = new ArrayList<WeakReference<PayloadListener>>();

    public static synchronized void addListener(PayloadListener listener) {
        listeners.add(0, new WeakReference<PayloadListener>(listener));
    }

    public static synchronized void clearListeners() {
        listeners.clear();
    }

    public static void dispatchPayload(IntPayload payload) {
        synchronized (PayloadListenerRegistry.class) {
            final Iterator<WeakReference<PayloadListener>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                final WeakReference<PayloadListener> listener = iterator.next();

                // Removing cleared references keeps dead entries from piling up across dispatches.
                final PayloadListener target = listener == null ? null : listener.get();
                if (target == null) {
                    iterator.remove();
                    continue;
                }

                target.onPayload(payload);
            }
        }
    }
}
