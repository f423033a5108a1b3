package magic;

import android.content.Intent;

/**
 * 屏幕状态的监测器
 *
 */
public final class ScreenStateMonitor {
	/**
	 * Written by ScreenReceiver. It stays false until register runs.
	 */
	public static boolean screenOn = false;
		
	/**
	 * 开屏监听器
	 */
	public interface ScreenOnListener {
		void onScreenOn(Intent intent);
	}
	
	/**
	 * 灭屏监听器
	 */
	public interface ScreenOffListener {
		void onScreenOff(Intent intent);
	}

	/**
	 * 监听开屏操作
	 * 
	 * @param listener 开屏监听器
	 */
	public static final void addScreenOnListener(ScreenOnListener listener) {
		// The dispatcher holds listeners weakly, so the caller must keep its own reference or
		// events stop arriving.
		ScreenOnDispatcher.addListener(listener);
	}

	/**
	 * 取消开屏监听操作
	 * 
	 * @param listener 开屏监听器
	 */
	public static final void removeScreenOnListener(ScreenOnListener listener) {
		ScreenOnDispatcher.removeListener(listener);
	}

	/**
	 * 监听灭屏操作
	 * 
	 * @param listener 灭屏监听器
	 */
	public static final void addScreenOffListener(ScreenOffListener listener) {
		ScreenOffDispatcher.addListener(listener);
	}

	/**
	 * 取消灭屏监听操作
	 * 
	 * @param listener 灭屏监听器
	 */
	public static final void removeScreenOffListener(ScreenOffListener listener) {
		ScreenOffDispatcher.removeListener(listener);
	}
}
