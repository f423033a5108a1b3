package magic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Keeps the charge screen's clock going while it charges: each refresh arms a dispatch of the
 * time a minute later (as a missed minute tick would), stop disarms it.
 */
public class TimeUpdater {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            TimeListenerRegistry.dispatchTimeChanged(TimeMonitor.getTimeInfo());
        }
    };

    public static void refresh(Context context) {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 60000L);
    }

    public static void stop(Context context) {
        handler.removeCallbacks(tick);
    }
}
