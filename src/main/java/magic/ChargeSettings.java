package magic;

import android.content.Context;

/**
 * Charge-screen settings of the charge SDK, in the prefs file "charge_settings". The startup
 * count is how the SDK stores the screen's on/off state: more than 2 means on. The screen's parts
 * are on unless turned off: news (1 = news), weather (1 = shown), the promotion pendant, the
 * full-charge reminder (charge mode 1); the charging guard is off unless turned on.
 */
public class ChargeSettings {

    public static int getStartupCount(Context context) {
        return context.getSharedPreferences("charge_settings", Context.MODE_PRIVATE).getInt("startup_count", 0);
    }

    private static android.content.SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("charge_settings", Context.MODE_PRIVATE);
    }

    public static int getNewsSetting(Context context) {
        return prefs(context).getInt("news_setting", 1);
    }

    public static int getWeatherMode(Context context) {
        return prefs(context).getInt("weather_mode", 1);
    }

    public static boolean isPendantEnabled(Context context) {
        return prefs(context).getBoolean("pendant_enabled", true);
    }

    public static int getChargeMode(Context context) {
        return prefs(context).getInt("charge_mode", 1);
    }

    public static boolean isGuardEnabled(Context context) {
        return prefs(context).getBoolean("guard_enabled", false);
    }
}
