package magic;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

/**
 * Small helpers for activities and sizes.
 */
public class ActivityUtils {

    public static int dpToPx(Context context, float dp) {
        return UiUtils.dpToPx(context, dp);
    }

    public static int dip2px(Context context, float dp) {
        return UiUtils.dpToPx(context, dp);
    }

    /** True while the activity is neither finishing nor destroyed. */
    public static boolean isActivityValid(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        return Build.VERSION.SDK_INT < 17 || !activity.isDestroyed();
    }
}
