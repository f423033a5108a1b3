/*
 * Keeps the guide consent in shared preferences: the guide counts as needed while the stored guide
 * version is null or empty, and markAgreed writes the consent flag plus a fixed version, which
 * turns isGuideNeeded false.
 */
package com.qihoo.magic.splash;

import android.text.TextUtils;

import com.qihoo360.mobilesafe.ipcpref.Pref;

public final class GuidePrefs {
    static boolean isFirstRun() {
        return isGuideNeeded();
    }

    public static boolean isGuideNeeded() {
        return TextUtils.isEmpty(Pref.getDefaultSharedPreferences().getString("show_guide_version", null));
    }

    public static void markAgreed(final boolean agreed) {
        saveUserExperience(agreed);
        Pref.getDefaultSharedPreferences().edit().putString("show_guide_version", "1.0.0.1016").apply();
    }

    public static void saveUserExperience(final boolean agreed) {
        Pref.getDefaultSharedPreferences().edit().putBoolean("user_experience_plan", agreed).apply();
    }
}
