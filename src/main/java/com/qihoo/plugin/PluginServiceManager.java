package com.qihoo.plugin;

import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the binders the host publishes for space apps (main binders), keyed by name and an
 * optional key (the process name).
 */
public class PluginServiceManager {
    private static final PluginServiceManager instance = new PluginServiceManager();
    private final Map<String, IBinder> binders = new ConcurrentHashMap<>();

    public static PluginServiceManager getInstance() {
        return instance;
    }

    public IBinder getBinder(String name) {
        return getBinder(name, null);
    }

    public IBinder getBinder(String name, String key) {
        return binders.get(name + "/" + key);
    }

    public void addBinder(String name, String key, IBinder binder) {
        binders.put(name + "/" + key, binder);
    }

    public void removeBinder(String name, String key) {
        binders.remove(name + "/" + key);
    }
}
