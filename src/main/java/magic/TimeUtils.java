package magic;

import java.util.Calendar;

public class TimeUtils {

    /** Local midnight of today, in ms. */
    public static long getTodayStartMillis() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Whether the time (ms) falls on today's local date. */
    public static boolean isToday(long timeMillis) {
        long start = getTodayStartMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(start);
        c.add(Calendar.DAY_OF_MONTH, 1);
        return timeMillis >= start && timeMillis < c.getTimeInMillis();
    }

    /** The first-run day, in days since the epoch. */
    public static int getStartDay() {
        return FeatureSwitch.getDayIndex();
    }
}
