package magic;

/** The battery's time texts: time left until full, and time spent trickle charging. */
public class TimeText {

    public static String formatRemain(int hours, int minutes) {
        return String.format("预计%d小时%d分钟充满", hours, minutes);
    }

    public static String formatRemainSmall(int hours, int minutes) {
        return String.format("%d:%02d后充满", hours, minutes);
    }

    public static String formatElapsed(long millis) {
        return String.format("涓流保养 %d分钟", millis / 60000L);
    }

    public static String formatElapsedSmall(long millis) {
        return String.format("%d分钟", millis / 60000L);
    }
}
