package magic;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs short jobs on one shared background thread.
 */
public class DaemonHandler {

    private static Handler handler;

    private static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("DaemonHandler");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    public static void post(Runnable runnable) {
        getHandler().post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        getHandler().postDelayed(runnable, delayMillis);
    }
}
