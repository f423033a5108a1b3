package com.qihoo.magic.clean;

import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.util.HashSet;
import java.util.Set;

/**
 * Packages the memory clean must not stop, kept as a string set in the default preferences.
 */
public class WhiteListManager {
    private static final String KEY_WHITE_LIST = "clean_white_list";
    private static WhiteListManager instance;

    public static synchronized WhiteListManager getInstance() {
        if (instance == null) {
            instance = new WhiteListManager();
        }
        return instance;
    }

    /** A copy; never null. */
    public synchronized Set<String> getPackages() {
        return new HashSet<>(Pref.getDefaultSharedPreferences().getStringSet(KEY_WHITE_LIST, new HashSet<String>()));
    }

    public synchronized void addPackage(String pkg) {
        Set<String> packages = getPackages();
        if (packages.add(pkg)) {
            save(packages);
        }
    }

    public synchronized void removePackage(String pkg) {
        Set<String> packages = getPackages();
        if (packages.remove(pkg)) {
            save(packages);
        }
    }

    private void save(Set<String> packages) {
        Pref.getDefaultSharedPreferences().edit().putStringSet(KEY_WHITE_LIST, packages).commit();
    }
}
