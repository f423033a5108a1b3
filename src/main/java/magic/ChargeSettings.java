package magic;

import android.content.Context;

/**
 * Charge-screen settings of the charge SDK, in the prefs file "charge_settings". The startup
 * count is how the SDK stores the screen's on/off state: more than 2 means on.
 */
public class ChargeSettings {

    public static int getStartupCount(Context context) {
        return context.getSharedPreferences("charge_settings", Context.MODE_PRIVATE).getInt("startup_count", 0);
    }
}
