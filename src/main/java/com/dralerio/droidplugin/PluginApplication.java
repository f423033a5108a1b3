package com.dralerio.droidplugin;

import android.app.Application;
import android.content.Context;

public class PluginApplication extends Application {

    private static PluginApplication sAppContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sAppContext = this;
    }

    public static PluginApplication getAppContext() {
        return sAppContext;
    }

    /** The app runs in one process: the main process, named as the package. */
    public static String getProcessName() {
        return sAppContext != null ? sAppContext.getPackageName() : null;
    }

    public static String getCurrentProcessName() {
        return getProcessName();
    }
}
