package magic;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The charge screen's clock and date texts, for the time now. */
public class TimeFormatter {

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date());
    }

    public static String getClockTime() {
        return now("HH:mm");
    }

    public static String getMonthDay() {
        return now("M月d日");
    }

    public static String getWeekday() {
        return now("EEEE");
    }

    /** A log time stamp. */
    public static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
    }
}
