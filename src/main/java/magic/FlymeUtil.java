package magic;

import android.os.Build;

public class FlymeUtil {
    public static int getActivityTitleRes() {
        return isFlyme() ? R.string.acc_guide_activity_title_adapt_flyme : R.string.acc_guide_activity_title;
    }

    private static Boolean isFlyme() {
        return Build.DISPLAY.contains("Flyme")||Build.DISPLAY.contains("flyme");
    }
}
