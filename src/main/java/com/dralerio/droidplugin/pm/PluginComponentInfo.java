package com.dralerio.droidplugin.pm;

import android.content.pm.ActivityInfo;

/**
 * A space app's component as the core places it: its process, package and class names.
 */
public class PluginComponentInfo {
    public String processName;
    public String packageName;
    public String name;

    public PluginComponentInfo() {
    }

    public PluginComponentInfo(ActivityInfo info) {
        this.processName = info.processName;
        this.packageName = info.packageName;
        this.name = info.name;
    }

    @Override
    public String toString() {
        return packageName + "/" + name + " in " + processName;
    }
}
