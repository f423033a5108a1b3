package magic;

import java.util.Calendar;

/** The part of the day now: a word for the large date line, AM/PM for the small one. */
public class DateHelper {

    public static String getDayPeriod() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour < 5) {
            return "凌晨";
        } else if (hour < 8) {
            return "早上";
        } else if (hour < 11) {
            return "上午";
        } else if (hour < 13) {
            return "中午";
        } else if (hour < 18) {
            return "下午";
        }
        return "晚上";
    }

    public static String getDayPeriodSmall() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12 ? "AM" : "PM";
    }
}
