package magic;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 将开屏广播转变为开屏事件的Dispatcher
 * 
 * @see magic.ScreenStateMonitor.ScreenOnListener
 */
public final class ScreenOnDispatcher {

	/**
	 * Weakly held; a listener must be referenced elsewhere to stay registered. Adding the same
	 * object again is ignored. Dead entries are pruned on every add, remove and dispatch.
	 */
	private static final ArrayList<WeakReference<ScreenStateMonitor.ScreenOnListener>> listeners = new ArrayList<WeakReference<ScreenStateMonitor.ScreenOnListener>>();

	/**
	 * 添加开屏事件监听器
	 * 
	 * @param listener 开屏事件监听器
	 */
	public static final void addListener(ScreenStateMonitor.ScreenOnListener listener) {
		synchronized (listeners) {
			pruneListeners();
			
			for (WeakReference<ScreenStateMonitor.ScreenOnListener> r : listeners) {
				if (r.get() == listener) {
					return;
				}
			}
			
			listeners.add(new WeakReference<ScreenStateMonitor.ScreenOnListener>(listener));
		}
	}

	/**
	 * 移除开屏事件监听器
	 * 
	 * @param listener 开屏事件监听器
	 */
	public static final void removeListener(ScreenStateMonitor.ScreenOnListener listener) {
		synchronized (listeners) {
			pruneListeners();
			
			for (int i = listeners.size() - 1; i >= 0; i--) {
				WeakReference<ScreenStateMonitor.ScreenOnListener> r = listeners.get(i);
				
				if (r.get() == listener) {
					listeners.remove(i);
					
					break;
				}
			}
		}
	}

	/*package*/ static final void dispatchScreenOn(Context context, Intent intent) {
		// Listeners run under the lock on the receiver's thread, over a copy of the list (one may
		// register or unregister from its callback), before the local broadcast goes
		// out.
		synchronized (listeners) {
			pruneListeners();
			
			for (WeakReference<ScreenStateMonitor.ScreenOnListener> r : new ArrayList<WeakReference<ScreenStateMonitor.ScreenOnListener>>(listeners)) {
				ScreenStateMonitor.ScreenOnListener l = r.get();
				
				if (l != null) {
					l.onScreenOn(intent);
				}
			}
		}

		// Sent after all listeners have run. A local broadcast reaches only receivers in this
		// process.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.qihoo360.mobilesafe.api.SCREEN_ON"));
	}

	/**
	 * The caller must hold the listeners lock. The walk goes backwards so removals don't shift
	 * indices not yet visited.
	 */
	private static final void pruneListeners() {
		for (int i = listeners.size() - 1; i >= 0; i--) {
			WeakReference<ScreenStateMonitor.ScreenOnListener> r = listeners.get(i);
			
			if (r.get() == null) {
				listeners.remove(i);
			}
		}
	}
}
