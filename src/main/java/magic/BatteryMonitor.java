package magic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.qihoo360.chargescreensdk.SdkConfig;

/** Tells the battery listeners each battery change and each power (dis)connection. */
public class BatteryMonitor {
    private static BroadcastReceiver receiver;
    private static BatteryInfo batteryInfo;

    public static synchronized void register(BatteryListener listener) {
        BatteryListenerRegistry.addListener(listener);
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        batteryInfo = toBatteryInfo(intent);
                        BatteryListenerRegistry.notifyBatteryChanged(batteryInfo);
                    } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                        BatteryListenerRegistry.notifyPowerConnected();
                    } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                        BatteryListenerRegistry.notifyPowerDisconnected();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            SdkConfig.getContext().registerReceiver(receiver, filter);
        }
    }

    static BatteryInfo toBatteryInfo(Intent intent) {
        BatteryInfo info = new BatteryInfo();
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        info.level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / (scale > 0 ? scale : 100);
        info.status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        info.plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        info.temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        return info;
    }

    /** The last battery state seen, or null before the first. */
    public static BatteryInfo getBatteryInfo() {
        return batteryInfo;
    }
}
