package com.dralerio.droidplugin.client;

/**
 * This process as the core sees it.
 */
public class ClientProcess {
    public static int currentPid = android.os.Process.myPid();
}
