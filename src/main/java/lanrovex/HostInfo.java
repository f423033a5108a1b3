package lanrovex;

import android.content.Context;

import com.dralerio.droidplugin.PluginApplication;

/**
 * The host's identity in a space app's process. The system knows only the host package, so the
 * contexts made for a space app report the host package name to it.
 */
public class HostInfo {
    private static String packageName;

    public static String getOriginalPackageName() {
        return PluginApplication.getAppContext().getPackageName();
    }

    public static void setPackageName(String name) {
        packageName = name;
    }

    /**
     * Makes the base context of a component of pkg report the host package to the system.
     */
    public static void bindPackage(Context base, String pkg) {
        String host = packageName != null ? packageName : getOriginalPackageName();
        BroadcastBuilder.mBasePackageName.set(base, host);
        BroadcastBuilder.mOpPackageName.set(base, host);
    }

    public static void onApplicationCreated(Context base, String pkg) {
        bindPackage(base, pkg);
    }
}
