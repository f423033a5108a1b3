package com.qihoo.magic;

import android.content.Intent;

import com.dralerio.droidplugin.PluginApplication;
import com.qihoo.msdocker.report.MSReporter;

import magic.LogcatManager;
import magic.FloatWinManager;
import magic.NewsSrcManager;
import magic.ScreenReceiver;
import magic.ApullAdConfig;
import magic.MultiFuncManager;
import magic.NewsSrcManager;
import magic.PendantHolder;

public class DockerApplication extends PluginApplication {

    private FloatWinManager floatWinManager;

    @Override
    public void onCreate() {
        super.onCreate();
        com.dralerio.droidplugin.client.DockerClient.init(-1);
        MSReporter.init(this);
        NewsSrcManager.getInstance().init();
        LogcatManager.init();
        new ScreenReceiver().register(this);
        floatWinManager = new FloatWinManager(this);
        floatWinManager.start();
        ApullAdConfig.getInstance().checkForUpdate();
        PendantHolder.init(this);
        MultiFuncManager.getInstance().loadCards();
        startService(new Intent(this, GuideInstallPackageService.class));
    }

    /** No plugin process: everything runs in the main process. */
    public static boolean isPluginProcess() {
        return false;
    }

    public static String getPluginDefaultPackageName() {
        return null;
    }
}
