/*
 * Stand-in for the space engine's native hook library (path redirection, dex and ABI fixes of a
 * space app's process), which cannot run on a JVM: every call has no effect and no path is redirected.
 */
package com.dralerio.droidplugin.hook;

import com.dralerio.droidplugin.client.PluginPackageInfo;

public class NativeHookFactory {

    public static void nativeSetClientName(String packageName) {
    }

    public static void initDex2OatPath(PluginPackageInfo info) {
    }

    public static void setPluginSoDir(String dir) {
    }

    public static void installHookSpecific(String packageName) {
    }

    public static void nativeHookSetup(String packageName) {
    }

    public static void hookDexFile() {
    }

    public static void HookNativeSetup() {
    }

    public static void installHook(String packageName, String dataDir, String storageRoot, String tag, String[] allowedDirs) {
    }

    public static void installHookUI(String packageName, String dataDir, String storageRoot, String tag, String[] allowedDirs) {
    }

    /**
     * Null: the path is not redirected.
     */
    public static String nativeReplacePath(String path) {
        return null;
    }
}
