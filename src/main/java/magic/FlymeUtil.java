package magic;

import android.os.Build;

public class FlymeUtil {
    public static int getActivityTitleRes() {
        int activity_title = isFlyme() ? R.string.acc_guide_activity_title_adapt_flyme : R.string.acc_guide_activity_title;
        return activity_title;
    }

    private static Boolean isFlyme() {
        return Build.DISPLAY.contains("Flyme")||Build.DISPLAY.contains("flyme");
    }
}
