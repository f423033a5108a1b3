package com.dralerio.droidplugin.hook;

import android.content.Context;

/**
 * Switch of the hooks a space app's process installs.
 */
public class HookFactory {
    private static HookFactory instance;

    private volatile boolean hookEnable = true;

    public static synchronized HookFactory getInstance() {
        if (instance == null) {
            instance = new HookFactory();
        }
        return instance;
    }

    public void setHookEnable(boolean enable) {
        hookEnable = enable;
    }

    /**
     * No system-service hook is installed by this build.
     */
    public void installHook(Context context, ClassLoader classLoader) {
    }
}
