package magic;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class MessageDispatch {

    /**
     * Main-looper handler that forwards its messages to a weakly held callback.
     */
    public static class MessageHandler<T extends MessageCallback> extends Handler {
        private final WeakReference<T> callback;

        public MessageHandler(T callback) {
            super(Looper.getMainLooper());
            this.callback = new WeakReference<>(callback);
        }

        @Override
        public void handleMessage(Message msg) {
            T target = callback.get();
            if (target != null) {
                target.handleMessage(msg);
            }
        }
    }
}
