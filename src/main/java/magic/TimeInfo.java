package magic;

import org.json.JSONObject;

public class TimeInfo {
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;

    public String toJson() {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "month", month);
        JsonUtil.put(json, "day", day);
        JsonUtil.put(json, "hour", hour);
        JsonUtil.put(json, "minute", minute);
        JsonUtil.put(json, "second", second);
        return json.toString();
    }

    /**
     * Seconds are ignored, so 10:15:03 and 10:15:59 on the same day compare equal. No year is
     * stored.
     */
    public boolean isSameTime(TimeInfo time) {
        return time != null && this.minute == time.minute && this.month == time.month
                && this.day == time.day && this.hour == time.hour;
    }
}
