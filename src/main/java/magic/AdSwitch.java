package magic;

import com.qihoo360.mobilesafe.ipcpref.Pref;

/**
 * The home-grid ad switches, kept in the default prefs. The ad cell is off unless
 * "ad_switch_enabled" is set; its close button shows unless "ad_close_button_enabled" is false.
 */
public class AdSwitch {

    private static final String KEY_ENABLED = "ad_switch_enabled";
    private static final String KEY_CLOSE_BUTTON = "ad_close_button_enabled";

    private static final AdSwitch INSTANCE = new AdSwitch();

    public static AdSwitch getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return Pref.getDefaultSharedPreferences().getBoolean(KEY_ENABLED, false);
    }

    public boolean isCloseButtonEnabled() {
        return Pref.getDefaultSharedPreferences().getBoolean(KEY_CLOSE_BUTTON, true);
    }
}
