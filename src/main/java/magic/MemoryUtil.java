package magic;

import android.app.ActivityManager;
import android.content.Context;

import com.qihoo.magic.DockerApplication;

/**
 * Device memory in MB, from ActivityManager.MemoryInfo.
 */
public class MemoryUtil {

    private static ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager am = (ActivityManager) DockerApplication.getAppContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info;
    }

    public static int getTotalMemory() {
        return (int) (getMemoryInfo().totalMem / (1024 * 1024));
    }

    public static int getAvailableMemory() {
        return (int) (getMemoryInfo().availMem / (1024 * 1024));
    }
}
