package com.dralerio.droidplugin.client;

import android.content.Context;

import com.dralerio.droidplugin.PluginApplication;

/**
 * Where this process stands: the host's main process, or a stub process running a space app (a
 * client process, which has a virtual pid).
 */
public class ClientEnvironment {

    public static boolean isClientProcess() {
        return DockerClient.getInstance() != null && DockerClient.hasVirtualPid();
    }

    /**
     * DockerClient keeps the client's process name in its package name field and the package name
     * in its process name field (DockerClient.doInit).
     */
    public static String getClientProcessName() {
        return DockerClient.getPackageName();
    }

    public static String getClientPackageName() {
        return DockerClient.getProcessName();
    }

    public static int getClientUid() {
        return DockerClient.uid;
    }

    public static Object getActivityThread() {
        return DockerClient.getActivityThread();
    }

    /**
     * In a client process the name of the space app's process it runs, else the host's own.
     */
    public static String getCurrentProcessName() {
        return isClientProcess() ? getClientProcessName() : PluginApplication.getCurrentProcessName();
    }

    public static Context getHostContext() {
        return PluginApplication.getAppContext();
    }
}
