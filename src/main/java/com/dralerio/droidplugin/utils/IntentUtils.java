package com.dralerio.droidplugin.utils;

import android.content.Intent;

import com.dralerio.helper.Log;

/**
 * Extra readers that give null instead of throwing on an extra that cannot be unparcelled.
 */
public class IntentUtils {

    public static String[] getStringArrayExtra(Intent intent, String name) {
        try {
            return intent.getStringArrayExtra(name);
        } catch (RuntimeException e) {
            Log.w("IntentUtils", "bad extra " + name, e);
            return null;
        }
    }

    public static String getStringExtra(Intent intent, String name) {
        try {
            return intent.getStringExtra(name);
        } catch (RuntimeException e) {
            Log.w("IntentUtils", "bad extra " + name, e);
            return null;
        }
    }
}
