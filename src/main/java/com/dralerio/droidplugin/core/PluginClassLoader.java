/*
 * Loads plugin classes from a dex path. When the upper-cased device manufacturer is in a fixed
 * list, it searches its own dex before the usual parent-first delegation. It also exposes a shared
 * map of class loaders keyed by string, which this class never reads.
 */
package com.dralerio.droidplugin.core;

import android.os.Build;

import com.dralerio.helper.Log;

import dalvik.system.DexClassLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Special class to load plugin application classes for supported vendors
 */
public class PluginClassLoader extends DexClassLoader {

    /**
     * Compared against the upper-cased manufacturer, so entries must be upper case.
     */
    private static final List<String> supportedManufacturers = new ArrayList<String>();

    static {
        supportedManufacturers.add("QIKU");
    }


    /**
     * Public and unsynchronised; callers own its contents.
     */
    public static Map<String,ClassLoader> loaderCache = new HashMap<>();

    private static final String logTag = PluginClassLoader.class.getSimpleName();

    public PluginClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
    }

    @Override
    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        Class clazz = null;
        // True only when the manufacturer is non-null and listed.
        if (!(Build.MANUFACTURER == null || !supportedManufacturers.contains(Build.MANUFACTURER.toUpperCase()))) {
            try {
                Log.d(logTag, "class name :" + className);
                // Searches only this loader's dex, so a plugin class shadows a parent class of the
                // same name. A miss throws, is swallowed, and falls through.
                clazz = findClass(className);
                if (clazz != null) {
                    return clazz;
                }

            } catch (ClassNotFoundException ignored) {
            }
        }

        // Used on unlisted devices and after a local miss.
        return super.loadClass(className, resolve);
    }

}
