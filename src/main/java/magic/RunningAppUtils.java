package magic;

import java.util.ArrayList;
import java.util.List;

/**
 * Running processes of the space's apps (memory in KB, from ProcessMemoryHelper) and memory
 * figures in MB.
 */
public class RunningAppUtils {

    /** May be null when the engine gives no process list. */
    public static List<ProcessInfo> getRunningApps() {
        return ProcessMemoryHelper.getInstance().getPluginProcessInfos();
    }

    public static List<String> getRunningPackageNames() {
        List<String> names = new ArrayList<>();
        List<ProcessInfo> apps = getRunningApps();
        if (apps != null) {
            for (ProcessInfo info : apps) {
                names.add(info.packageName);
            }
        }
        return names;
    }

    /** Memory used by the space's running apps. */
    public static int getUsedMemoryMb() {
        int kb = 0;
        List<ProcessInfo> apps = getRunningApps();
        if (apps != null) {
            for (ProcessInfo info : apps) {
                kb += info.memory;
            }
        }
        return kb / 1024;
    }

    /** Memory used by this app's own processes. */
    public static int getAppMemoryMb() {
        return ProcessMemoryHelper.getInstance().getTotalMemory() / 1024;
    }
}
