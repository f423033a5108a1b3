package magic;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadPoster {
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private static Object lock = new Object();

    /**
     * Returns false when the main looper can no longer accept the runnable.
     */
    public static final boolean postToMainThread(final Runnable runnable) {
        return mainHandler.post(runnable);
    }

    public static boolean postDelayed(Runnable runnable, long delayMillis) {
        return mainHandler.postDelayed(runnable, delayMillis);
    }
}
