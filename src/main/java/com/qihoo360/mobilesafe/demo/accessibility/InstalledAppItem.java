package com.qihoo360.mobilesafe.demo.accessibility;

import android.graphics.drawable.Drawable;

/**
 * One installed app of the demo's uninstall list.
 */
public class InstalledAppItem {
    private String label;
    private Drawable icon;
    private String packageName;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
