package com.qihoo.magic.ad;

import com.qihoo360.mobilesafe.ipcpref.Pref;

/** The third-party splash ad gate, kept in the prefs file "ad_policy" under "splash_gate"; closed unless set. */
public class SplashAdGate {

    public static boolean isOpen() {
        return Pref.getSharedPreferences("ad_policy").getBoolean("splash_gate", false);
    }
}
