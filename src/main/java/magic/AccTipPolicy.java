package magic;

import android.text.TextUtils;

import com.qihoo360.mobilesafe.ipcpref.Pref;

/**
 * When the main screen shows the authority guide icon, and whether its tip bubble was shown.
 * The icon is offered while the permission guides are adapted to this device and the authority
 * repair screen has not yet recorded every guide done ("all_click_time").
 */
public class AccTipPolicy {
    private static final String KEY_TIP_SHOWN = "acc_tip_shown";

    public static boolean shouldShowTip() {
        return AuthGuideHelper.getInstance().checkAdapted()
                && TextUtils.isEmpty(Pref.getDefaultSharedPreferences().getString("all_click_time", null));
    }

    public static boolean isAccTipNotShown() {
        return !Pref.getDefaultSharedPreferences().getBoolean(KEY_TIP_SHOWN, false);
    }

    public static void markAccTipShown() {
        Pref.getDefaultSharedPreferences().edit().putBoolean(KEY_TIP_SHOWN, true).apply();
    }
}
