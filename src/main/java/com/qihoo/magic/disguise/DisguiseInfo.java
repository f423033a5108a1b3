package com.qihoo.magic.disguise;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.qihoo.lanrovex.LanroVex;
import com.qihoo.magic.DockerApplication;
import com.qihoo360.mobilesafe.ipcpref.Pref;

/**
 * One package's disguise, read from the prefs file "disguise_list" (package → "name,tag"): the
 * custom name (label) and the disguise icon (icon), both null when none is set.
 */
public class DisguiseInfo {

    /** The custom name, or null. */
    public String label;
    /** The disguise icon, or null. */
    public Drawable icon;

    private final String packageName;
    private String iconTag;
    protected String defaultName;

    public DisguiseInfo(String packageName) {
        this.packageName = packageName;
        String value = Pref.getSharedPreferences("disguise_list").getString(packageName, null);
        if (value != null) {
            // The tag (a built-in icon name or the package name) holds no comma; the name may.
            int comma = value.lastIndexOf(',');
            if (comma >= 0) {
                label = value.substring(0, comma);
                iconTag = value.substring(comma + 1);
                icon = DisguiseIcons.getIcon(packageName, iconTag);
            }
        }
    }

    public String getPackageName() {
        return packageName;
    }

    /** The app's own label (the package name when the app is unknown). */
    public String getDefaultName() {
        if (defaultName == null) {
            Context context = DockerApplication.getAppContext();
            ApplicationInfo ai = null;
            try {
                ai = context.getPackageManager().getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                ai = LanroVex.pluginManager().getApplicationInfo(packageName, 0);
            }
            defaultName = ai != null ? String.valueOf(ai.loadLabel(context.getPackageManager())) : packageName;
        }
        return defaultName;
    }

    public String getCustomName() {
        return label;
    }

    public void setCustomName(String name) {
        this.label = name;
    }

    public String getIconTag() {
        return iconTag;
    }

    public void setIconTag(String tag) {
        this.iconTag = tag;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
