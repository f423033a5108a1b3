package magic;

import android.content.Context;

/**
 * Screen checks of the floating icon. No device runs the app in a compatibility mode here.
 */
public class ScreenUtil {

    public static boolean isCompatMode(Context context) {
        return false;
    }
}
