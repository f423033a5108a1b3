package com.qihoo.magic;

import android.content.Intent;

import com.dralerio.droidplugin.PluginApplication;
import com.qihoo.msdocker.report.MSReporter;

import magic.LogcatManager;
import magic.FloatWinManager;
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
        new HomeKeyReceiver().register(this);
        LogcatManager.init();
        new ScreenReceiver().register(this);
        floatWinManager = new FloatWinManager(this);
        floatWinManager.start();
        ApullAdConfig.getInstance().checkForUpdate();
        PendantHolder.init(this);
        MultiFuncManager.getInstance().loadCards();
        startService(new Intent(this, GuideInstallPackageService.class));
        com.qihoo.msdocker.debug.strictmode.StrictModeHelper.enableStrictMode();
        magic.CrashReporter.getInstance(this).initBreakpad();
        com.qihoo360.chargescreensdk.ChargeScreenActivity.init(this);
        // files the update service delivers go to the promotion pendant
        registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                magic.SilentUpdateMessage message = magic.IntentExtras.getParcelableExtraSafe(intent, "KEY_SILENCE_UPDATE_ON_FILE_DOWNLOADED");
                if (message != null) {
                    magic.PendantHolder.addTask(message);
                }
            }
        }, new android.content.IntentFilter("ACTION_SILENCE_UPDATE_ON_FILE_DOWNLOADED"), "com.qihoo.magic.xposed.permission.V5_SDK_BROADCAST", null);
    }

    /** No plugin process: everything runs in the main process. */
    public static boolean isPluginProcess() {
        return false;
    }

    public static String getPluginDefaultPackageName() {
        return null;
    }
}
