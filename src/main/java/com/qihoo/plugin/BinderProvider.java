/*
 * Supplies BaseProvider's binders: host requests go to PluginServiceManager, plugin requests go to
 * PackageManagerHolder.
 */
package com.qihoo.plugin;

import android.os.IBinder;

import com.dralerio.droidplugin.pm.PackageManagerHolder;

public class BinderProvider extends BaseProvider {

    @Override
    protected IBinder getMainBinder(String name) {
        return PluginServiceManager.getInstance().getBinder(name);
    }

    @Override
    protected IBinder getPluginBinder(String pkg, String name) {
        // With no key in the projection, plugin lookups use the fixed key "v_d".
        return PackageManagerHolder.getInstance().getBinder(pkg, name, "v_d");
    }

    @Override
    protected IBinder getMainBinderWithArgs(String name, String key) {
        return PluginServiceManager.getInstance().getBinder(name, key);
    }

    @Override
    protected IBinder getPluginBinderWithTarget(String pkg, String name, String key) {
        return PackageManagerHolder.getInstance().getBinder(pkg, name, key);
    }
}
