/*
 * Calls a public static method by class and method name through reflection with a null receiver;
 * any exception yields null, so null also stands for failure.
 */
package magic;

import java.lang.reflect.Method;

/**
 * 运行时动态调用一个类的一个静态方法
 * 会捕获异常
 */
public class StaticInvoker {


	public static Object invokeStatic(String className, String methodName, Class<?>[] cs, Object... objs) {
		try {
			Class<?> c = Class.forName(className);
			if (null != c) {
				Method method = c.getMethod(methodName, cs);
				if (null != method) {
					method.setAccessible(true);
					return method.invoke(null, objs);
				}
			}
		} catch (Exception e) { // NOSONAR
			return null;
		}
		return null;
	}
	
}
