package com.qihoo.magic;

import com.dralerio.droidplugin.PluginApplication;
import com.qihoo.msdocker.report.MSReporter;

import magic.NewsSrcManager;

public class DockerApplication extends PluginApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        com.dralerio.droidplugin.client.DockerClient.init(-1);
        MSReporter.init(this);
        NewsSrcManager.getInstance().init();
        new HomeKeyReceiver().register(this);
    }

    /** No plugin process: everything runs in the main process. */
    public static boolean isPluginProcess() {
        return false;
    }

    public static String getPluginDefaultPackageName() {
        return null;
    }
}
