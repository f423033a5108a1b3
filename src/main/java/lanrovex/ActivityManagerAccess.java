package lanrovex;

import android.app.ActivityManager;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;

/**
 * Reaches the system's activity manager interface: ActivityManager.getService() from O, before that
 * ActivityManagerNative.getDefault().
 */
public class ActivityManagerAccess {

    public static Object getActivityManager()
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (Build.VERSION.SDK_INT >= 26) {
            return ActivityManager.class.getMethod("getService").invoke(null);
        }
        return Class.forName("android.app.ActivityManagerNative").getMethod("getDefault").invoke(null);
    }
}
