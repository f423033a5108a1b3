package magic;

import android.content.Context;

public class ServiceLocator {
	/**
	 * 通过应用的 Context 获取系统服务
	 * 
	 * @param c
	 * @param name
	 *            服务的名称
	 */
	public static Object getSystemService(Context c, String name) {
		// Always queries the application context rather than c itself.
		return c.getApplicationContext().getSystemService(name);
	}
}
