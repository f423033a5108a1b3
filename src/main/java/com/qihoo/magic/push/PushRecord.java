package com.qihoo.magic.push;

import com.qihoo360.mobilesafe.ipcpref.Pref;

/**
 * When the push notice and the promotion dialog were last shown (ms, in prefs).
 */
public class PushRecord {
    private static final String KEY_NOTIFY_SHOWN = "push_notify_shown_time";
    private static final String KEY_DIALOG_SHOWN = "push_dialog_shown_time";

    public static void onNotifyShown() {
        Pref.getDefaultSharedPreferences().edit().putLong(KEY_NOTIFY_SHOWN, System.currentTimeMillis()).apply();
    }

    public static void onDialogShown() {
        Pref.getDefaultSharedPreferences().edit().putLong(KEY_DIALOG_SHOWN, System.currentTimeMillis()).apply();
    }

    static long getDialogShownTime() {
        return Pref.getDefaultSharedPreferences().getLong(KEY_DIALOG_SHOWN, 0);
    }
}
