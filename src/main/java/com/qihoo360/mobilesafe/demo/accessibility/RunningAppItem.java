package com.qihoo360.mobilesafe.demo.accessibility;

import android.graphics.drawable.Drawable;

/**
 * One running process of the demo's running-apps list.
 */
public class RunningAppItem {
    private final Drawable icon;
    private final String label;
    private final String packageName;
    private final int processId;
    private final String processName;

    public RunningAppItem(Drawable icon, String label, String packageName, int processId, String processName) {
        this.icon = icon;
        this.label = label;
        this.packageName = packageName;
        this.processId = processId;
        this.processName = processName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getProcessId() {
        return processId;
    }

    public String getProcessName() {
        return processName;
    }
}
