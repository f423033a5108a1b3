package com.dralerio.helper;

import com.dralerio.droidplugin.pm.PluginPackageManagerImpl;

import java.io.File;

/**
 * Install type of the space package an installed APK (Plugin/&lt;pkg&gt;/apk/base.apk) belongs to.
 */
public class FileTypeHelper {
    public final int type;

    private FileTypeHelper(int type) {
        this.type = type;
    }

    public static FileTypeHelper check(File apk) {
        File packageDir = apk.getParentFile() == null ? null : apk.getParentFile().getParentFile();
        return new FileTypeHelper(packageDir == null ? 0
                : PluginPackageManagerImpl.getInstance().getInstallType(packageDir.getName()));
    }
}
