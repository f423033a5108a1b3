package magic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qihoo.magic.DebugConfig;
import com.qihoo.magic.DockerApplication;

/**
 * Singleton that polls the top component on the main looper about once a second while the screen
 * is on, and reports each change to ActivityChangeMonitor.
 */
final public class TopActivityMonitor implements ScreenStateMonitor.ScreenOffListener, ScreenStateMonitor.ScreenOnListener {

    private static final String TAG = TopActivityMonitor.class.getSimpleName();
    private static final boolean debug = DebugConfig.DEBUG;

    private static volatile TopActivityMonitor instance = null;

    private final TopActivityPoller pollTask = new TopActivityPoller();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private long pollIntervalMs = 1000;
    /**
     * Read and written only inside the poller, which always runs on the main looper.
     */
    private ComponentName lastComponent;

    private TopActivityMonitor() {

    }

    public static TopActivityMonitor getInstance() {
        if (instance == null) {
            synchronized (TopActivityMonitor.class) {
                if (instance == null) {
                    instance = new TopActivityMonitor();
                }
            }
        }
        return instance;
    }

    void start() {
        context = DockerApplication.getAppContext();

        ScreenStateMonitor.addScreenOnListener(this);
        ScreenStateMonitor.addScreenOffListener(this);
        handler.post(pollTask);
    }

    void stop() {
        ScreenStateMonitor.removeScreenOnListener(this);
        ScreenStateMonitor.removeScreenOffListener(this);
        handler.removeCallbacks(pollTask);
    }

    @Override
    public void onScreenOff(Intent intent) {
        // Polling pauses while the screen is off; onScreenOn restarts it at once.
        handler.removeCallbacks(pollTask);
    }

    @Override
    public void onScreenOn(Intent intent) {
        handler.removeCallbacks(pollTask);
        handler.post(pollTask);
    }

    private class TopActivityPoller implements Runnable {

        @Override
        public void run() {
            try {
                ComponentName topApp = TopActivityFinder.getTopComponent(context);
                // Reports only on change; ComponentName equality compares both package and class.
                if (topApp != null && !topApp.equals(lastComponent)) {

                    if (debug) {
                        Log.d(TAG, "topApp:" + topApp);
                    }

                    if (lastComponent != null) {
                        TopActivityFinder.setPreviousPackage(lastComponent.getPackageName());
                    }


                    // The uid is always -1 from this source.
                    ActivityChangeMonitor.notifyActivityChanged(topApp.getPackageName(), topApp.getClassName(), -1);

                    lastComponent = topApp;
                }
                // Removing first collapses extra posts from start or screen-on into one pending
                // poll.
                handler.removeCallbacks(pollTask);
                handler.postDelayed(pollTask, pollIntervalMs);
            } catch (Exception ignored) {

            }
        }
    }
}
