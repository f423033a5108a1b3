package com.qihoo360.mobilesafe.update;

import com.qihoo360.mobilesafe.ipcpref.Pref;

/**
 * The update preferences: whether an update may download without Wi-Fi. apply() stores them
 * where the update service reads them.
 */
public class UpdateSettings {

    private static final String KEY_MOBILE_DATA = "update_allow_mobile_data";

    private final boolean allowMobileData;

    private UpdateSettings(boolean allowMobileData) {
        this.allowMobileData = allowMobileData;
    }

    public static UpdateSettings current() {
        return new UpdateSettings(Pref.getDefaultSharedPreferences().getBoolean(KEY_MOBILE_DATA, false));
    }

    public static void apply(UpdateSettings settings) {
        Pref.getSharedPreferences("update_prefs").edit().putBoolean(KEY_MOBILE_DATA, settings.allowMobileData).apply();
    }
}
