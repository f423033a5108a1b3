/*
 * Provides a Handler that keeps its MainPageHost target through a weak reference, forwarding
 * messages to it only while it is still reachable.
 */
package magic;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class HandlerHolder {
	
	public static class WeakRefHandler<T extends MainPageHost> extends Handler{
		public WeakReference<T> target;
		
		public WeakRefHandler(T t){
			target = new WeakReference<T>(t);
		}
		
		@Override
		public void handleMessage(Message msg) {
			T t = target.get();
			if(t != null){
				t.handleMessage(msg);
			}
			super.handleMessage(msg);
		}
	}

}
