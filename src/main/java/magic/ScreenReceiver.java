package magic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * 监听开屏、灭屏的Broadcast接收器
 * 
 */
public final class ScreenReceiver extends BroadcastReceiver {

	public final void register(final Context context) {
		try {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// isScreenOn is looked up by reflection. On any failure, including a null result, the
			// screen is assumed on.
			Method isScreenOn = PowerManager.class.getDeclaredMethod("isScreenOn");
			ScreenStateMonitor.screenOn = (Boolean) isScreenOn.invoke(powerManager);
		} catch (Throwable e) {
            ScreenStateMonitor.screenOn = true;
		}
		
		IntentFilter filter = new IntentFilter();
		
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		
		try {
			// A failed registration is only logged, so no screen events will ever be dispatched.
			context.registerReceiver(this, filter);
		} catch (Throwable th) {
			Log.e("ScreenReceiver", "register : ", th);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		// Actions other than screen on and off are ignored.
		if (Intent.ACTION_SCREEN_ON.equals(action)) {
			ScreenStateMonitor.screenOn = true;
			
			ScreenOnDispatcher.dispatchScreenOn(context, intent);
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			ScreenStateMonitor.screenOn = false;
			
			ScreenOffDispatcher.dispatchScreenOff(context, intent);
		}
	}
}
