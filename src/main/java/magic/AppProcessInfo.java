package magic;

import com.dralerio.droidplugin.PluginApplication;

/**
 * Name of the process this code runs in.
 */
public final class AppProcessInfo {
    private AppProcessInfo() {
    }

    public static String getCurrentProcessName() {
        return PluginApplication.getCurrentProcessName();
    }
}
