/*
 * Reports a 360 ROM when the ro.build.uiversion system property starts with "360"; a missing
 * property counts as not.
 */
package magic;

/**
 * 检测rom的辅助类
 */
public class RomChecker {
	
	
	/**
	 * 判断当前rom是否是360rom
	 */
	public static boolean is360Rom(){
		String version = SystemPropertyUtils.getSystemProperty("ro.build.uiversion");
		if(version == null){
			return false;
		}else{
			return version.startsWith("360");
		}
	}

}
