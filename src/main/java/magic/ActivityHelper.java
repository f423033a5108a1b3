package magic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import com.qihoo360.chargescreensdk.SdkConfig;

/** The charge screen's host side: screen events to the screen listeners, and "activity ready". */
public class ActivityHelper {
    private static BroadcastReceiver receiver;

    public static synchronized void register(ScreenListener listener) {
        ScreenListenerRegistry.addListener(listener);
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Intent.ACTION_SCREEN_ON.equals(action)) {
                        ScreenListenerRegistry.notifyScreenOn();
                    } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        ScreenListenerRegistry.notifyScreenOff();
                    } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                        ScreenListenerRegistry.notifyUserPresent();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            SdkConfig.getContext().registerReceiver(receiver, filter);
        }
    }

    /** Tells the message listeners the host activity is ready (message 3). */
    public static void start() {
        Message message = Message.obtain();
        message.what = 3;
        MessageListenerRegistry.dispatchMessage(message);
    }
}
