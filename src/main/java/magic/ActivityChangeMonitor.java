package magic;

import android.util.Log;

import com.qihoo.magic.DebugConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * <p>监测前台activity变化的监控器</p>
 *
 */
public final class ActivityChangeMonitor {
	private static final boolean debug = DebugConfig.DEBUG;
	/**
	 * Listeners are held weakly, so a registered object that nothing else references can be
	 * collected. Dead entries are pruned on every register, unregister and notify.
	 */
	private static final ArrayList<WeakReference<ActivityChangeListeners.ActivityChangeListener>> listeners = new ArrayList<WeakReference<ActivityChangeListeners.ActivityChangeListener>>();
	
	/**
	 * 注册监听器
	 * 
	 * @param listener 要注册的监听对象
	 */
	public static final void register(final ActivityChangeListeners.ActivityChangeListener listener) {
		synchronized (listeners) {
			pruneDeadListeners();
			
			// Compared by identity, so registering the same object twice keeps a single entry.
			for (WeakReference<ActivityChangeListeners.ActivityChangeListener> r : listeners) {
				if (r.get() == listener) {
					// 同一个对象已注册, 不重复添加
					if (debug) {
						Log.d("ActivityChangeMonitor","register: size = " + getListenerCount());
					}
					return;
				}
			}
			
			listeners.add(new WeakReference<ActivityChangeListeners.ActivityChangeListener>(listener));
		}
		
		if (debug) {
			Log.d("ActivityChangeMonitor","register: size = " + getListenerCount());
		}
		
		// Reached only after a new entry is added, so the poller is started each time a new
		// listener registers.
		if (ActivityChangeMonitor.listeners.size() > 0) {
			TopActivityMonitor.getInstance().start();
		}
	}
	
	/**
	 * 注销监听器
	 * 
	 * @param listener 需要注销的监听器
	 */
	public static final void unregister(final ActivityChangeListeners.ActivityChangeListener listener) {
		synchronized (listeners) {
			pruneDeadListeners();
			
			for (int i = listeners.size() - 1; i >= 0; i--) {
				WeakReference<ActivityChangeListeners.ActivityChangeListener> r = listeners.get(i);
				
				if (r.get() == listener) {
					listeners.remove(i);
					
					break;
				}
			}
		}
		
		if (debug) {
			Log.d("ActivityChangeMonitor","unregister: size = " + getListenerCount());
		}
		
		// Stops polling once no entry remains, including when every listener was collected and
		// pruned above.
		if (listeners.size() == 0) {
			TopActivityMonitor.getInstance().stop();
		}
	}
	
	/**
	 * 通知所有注册的观察者
	 * 
	 * @param packageName 最新的前台activity的包名
	 * @param className 最新的前台activity的类名
	 * @param uid 附带的uid
	 */
	public static final void notifyActivityChanged(String packageName, String className, int uid) {
		if (debug) {
			Log.d("ActivityChangeMonitor","notify: activityName = " + className);
		}
		
		synchronized (listeners) {
			pruneDeadListeners();
			
			for (WeakReference<ActivityChangeListeners.ActivityChangeListener> r : new ArrayList<WeakReference<ActivityChangeListeners.ActivityChangeListener>>(listeners)) {
				ActivityChangeListeners.ActivityChangeListener l = r.get();

				if (l != null) {
					if (debug) {
						Log.d("ActivityChangeMonitor","notify: listener is not null, size = " + getListenerCount());
					}
					
					// Callbacks run on the caller's thread while the list lock is held.
					l.onActivityChanged(packageName, className, uid);
				}
			}
		}
	}
	
	/**
	 * 获取当前注册的监听器数目<br>
	 * 含被GC后留下的空记录
	 * 
	 * @return 所有已注册的监听器数目, 包括被GC后留下的<code>null</code>
	 */
	public static final int getListenerCount() {
		return listeners.size();
	}
	
	/**
	 * The caller must hold the listeners lock. The walk goes backwards so removals don't shift
	 * indices not yet visited.
	 */
	private static final void pruneDeadListeners() {
		for (int i = listeners.size() - 1; i >= 0; i--) {
			WeakReference<ActivityChangeListeners.ActivityChangeListener> r = listeners.get(i);
			
			if (r.get() == null) {
				// 已被GC回收的, 清理掉
				listeners.remove(i);
			}
		}
	}
}
