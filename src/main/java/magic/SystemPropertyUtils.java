/*
 * Reads a system property by calling android.os.SystemProperties.get(String) through
 * StaticInvoker, returning null whenever the call fails or gives something other than a String.
 */
package magic;

/**
 * 提供系统属性的调用
 */
public final class SystemPropertyUtils {
	
	/**
	 * 调用android.os.SystemProperties.get(String key) 获取系统属性值
	 * @param key
	 * @return 属性key对应的值，如果获取不到，则返回null
	 */
	public static String getSystemProperty(String key){
		try{
			Object result = StaticInvoker.invokeStatic("android.os.SystemProperties", "get", new Class[]{String.class}, key);
			return (result == null || !(result instanceof String)) ? null : (String)result;
		}catch(Exception e){
			return null;
		}
	}

}
