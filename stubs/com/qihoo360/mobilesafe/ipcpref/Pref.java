/*
 * Stand-in for the vendor cross-process preferences library (com.qihoo360.mobilesafe.ipcpref):
 * the app runs in one process, so this is the app context's plain SharedPreferences
 * (change listeners fire as usual).
 */
package com.qihoo360.mobilesafe.ipcpref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dralerio.droidplugin.PluginApplication;

public class Pref {

    public static SharedPreferences getDefaultSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(PluginApplication.getAppContext());
    }

    /** A named preferences file; null names the default one. */
    public static SharedPreferences getSharedPreferences(String name) {
        if (name == null) {
            return getDefaultSharedPreferences();
        }
        return PluginApplication.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
