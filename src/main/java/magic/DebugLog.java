package magic;

public class DebugLog {

    public static void log(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    public static void log(String tag, String format, Object... args) {
        Logger.debug(tag, String.format(format, args));
    }

    public static void logError(String tag, String msg, Throwable t) {
        Logger.error(tag, msg, t);
    }
}
