package magic;

import com.dralerio.droidplugin.PluginApplication;

public class AppProcessInfo {

    /** The app runs in one process: the main one, named as the package. */
    public static String getCurrentProcessName() {
        return PluginApplication.getProcessName();
    }
}
