package magic;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import magic.ScreenStateMonitor.ScreenOffListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 将灭屏广播转变为灭屏事件的Dispatcher
 * 
 * @see ScreenOffListener
 */
public final class ScreenOffDispatcher {

	/**
	 * Weakly held; a listener must be referenced elsewhere to stay registered. Adding the same
	 * object again is ignored.
	 */
	private static final ArrayList<WeakReference<ScreenOffListener>> listeners = new ArrayList<WeakReference<ScreenOffListener>>();

	public static final void addListener(ScreenOffListener listener) {
		synchronized (listeners) {
			pruneListeners();
			
			for (WeakReference<ScreenOffListener> r : listeners) {
				if (r.get() == listener) {
					return;
				}
			}
			
			listeners.add(new WeakReference<ScreenOffListener>(listener));
		}
	}

	public static final void removeListener(ScreenOffListener listener) {
		synchronized (listeners) {
			pruneListeners();
			
			for (int i = listeners.size() - 1; i >= 0; i--) {
				WeakReference<ScreenOffListener> r = listeners.get(i);
				
				if (r.get() == listener) {
					listeners.remove(i);
					
					break;
				}
			}
		}
	}

	/*package*/ static final void dispatchScreenOff(Context context, Intent intent) {
		// Listeners run under the lock on the receiver's thread, over a copy of the list (one may
		// register or unregister from its callback), before the local broadcast goes
		// out.
		synchronized (listeners) {
			pruneListeners();
			
			for (WeakReference<ScreenOffListener> r : new ArrayList<WeakReference<ScreenOffListener>>(listeners)) {
				ScreenOffListener l = r.get();
				
				if (l != null) {
					l.onScreenOff(intent);
				}
			}
		}

		// Sent after all listeners have run. A local broadcast reaches only receivers in this
		// process.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.qihoo360.mobilesafe.api.SCREEN_OFF"));
	}

	/**
	 * The caller must hold the listeners lock. The walk goes backwards so removals don't shift
	 * indices not yet visited.
	 */
	private static final void pruneListeners() {
		for (int i = listeners.size() - 1; i >= 0; i--) {
			WeakReference<ScreenOffListener> r = listeners.get(i);
			
			if (r.get() == null) {
				listeners.remove(i);
			}
		}
	}
}
