package magic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

import com.qihoo.magic.DockerApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hosts a tiny ScreenModeView overlay whose layout changes tell full screen (landscape) from
 * normal, and passes each change of mode on to the listeners.
 */
public class ScreenModeMonitor {
    private static final List<ScreenModeListener> listeners = new CopyOnWriteArrayList<>();
    private static ScreenModeView probe;
    private static ScreenMode mode = ScreenMode.NORMAL;

    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int value = intent.getIntExtra("BC_EXTRA_KEY_SCREEN_MODE", ScreenMode.NORMAL.ordinal());
            ScreenMode newMode = value == ScreenMode.FULL_SCREEN.ordinal() ? ScreenMode.FULL_SCREEN : ScreenMode.NORMAL;
            if (newMode != mode) {
                mode = newMode;
                for (ScreenModeListener l : listeners) {
                    l.onScreenModeChange(newMode);
                }
            }
        }
    };

    public static synchronized void start() {
        if (probe != null) {
            return;
        }
        Context context = DockerApplication.getAppContext();
        probe = new ScreenModeView(context);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1, FloatWinTypeUtil.getWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        try {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(probe, params);
        } catch (Exception e) {
            probe = null;
            return;
        }
        ReceiverUtil.registerReceiver(context, null, receiver, "BC_ACTION_SCREEN_MODE_CHANGED");
    }

    public static synchronized void stop() {
        if (probe == null) {
            return;
        }
        Context context = DockerApplication.getAppContext();
        ReceiverUtil.unregisterReceiver(context, receiver);
        UiUtils.removeViewFromWindow(context, probe);
        probe = null;
        mode = ScreenMode.NORMAL;
    }

    public static void registerListener(ScreenModeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregisterListener(ScreenModeListener listener) {
        listeners.remove(listener);
    }

    public static boolean isFullScreenMode() {
        return mode == ScreenMode.FULL_SCREEN;
    }
}
