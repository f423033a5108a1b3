package com.qihoo.magic.ad;

import com.qihoo360.mobilesafe.ipcpref.Pref;

/**
 * Ad configuration switches, kept in the prefs file "ad_policy": "ads_enabled" (news tab with the
 * ad-carrying portal; off unless set) and "float_icon_default" (float icon on before the user
 * chooses; on unless set).
 */
public class AdConfig {

    public static boolean isEnabled() {
        return Pref.getSharedPreferences("ad_policy").getBoolean("ads_enabled", false);
    }

    public static boolean isFloatIconDefaultEnabled() {
        return Pref.getSharedPreferences("ad_policy").getBoolean("float_icon_default", true);
    }
}
