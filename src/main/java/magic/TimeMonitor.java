package magic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.qihoo360.chargescreensdk.SdkConfig;

import java.util.Calendar;

/**
 * Tells the time listeners the time on registering (as the sticky battery state is told), then on
 * each minute tick and on time or zone changes.
 */
public class TimeMonitor {
    private static BroadcastReceiver receiver;

    public static synchronized void register(TimeListener listener) {
        TimeListenerRegistry.addListener(listener);
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    TimeListenerRegistry.dispatchTimeChanged(getTimeInfo());
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            SdkConfig.getContext().registerReceiver(receiver, filter);
        }
        TimeListenerRegistry.dispatchTimeChanged(getTimeInfo());
    }

    /** The time now. */
    public static TimeInfo getTimeInfo() {
        Calendar now = Calendar.getInstance();
        TimeInfo info = new TimeInfo();
        info.month = now.get(Calendar.MONTH) + 1;
        info.day = now.get(Calendar.DAY_OF_MONTH);
        info.hour = now.get(Calendar.HOUR_OF_DAY);
        info.minute = now.get(Calendar.MINUTE);
        info.second = now.get(Calendar.SECOND);
        return info;
    }
}
