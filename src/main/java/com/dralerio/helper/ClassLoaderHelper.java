package com.dralerio.helper;

import java.io.File;

import dalvik.system.PathClassLoader;

/**
 * Class loaders for a space app's code.
 */
public class ClassLoaderHelper {

    /**
     * The loader a space app's loader delegates to: the host's own.
     */
    public static ClassLoader getParentClassLoader(String processName) {
        return ClassLoaderHelper.class.getClassLoader();
    }

    /**
     * A path loader over the host's code and the app's APK. The optimized directory is chosen by
     * the runtime.
     */
    public static PathClassLoader createPathClassLoader(String hostCodePath, String apkPath, String optimizedDirectory,
                                                        String libraryPath, ClassLoader parent) {
        return new PathClassLoader(hostCodePath + File.pathSeparator + apkPath, libraryPath, parent);
    }
}
