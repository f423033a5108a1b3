package com.qihoo.magic.ad;

import com.qihoo360.mobilesafe.ipcpref.Pref;

/**
 * Per-position ad switch (2 launch splash, 3 home-grid app ad, launch overlay positions), kept in
 * the prefs file "ad_policy" under "position_&lt;n&gt;"; closed unless set.
 */
public class AdPolicy {
    private static final String PREF_NAME = "ad_policy";

    public static boolean isAdEnabled(int position) {
        return Pref.getSharedPreferences(PREF_NAME).getBoolean("position_" + position, false);
    }
}
