package magic;

import android.util.Log;

public class Logger {

    /**
     * 记录一般日志信息
     *
     * @param tag 模块名称，通常传递 TAG
     * @param msg 日志消息字符串
     */
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    /** Logs the message formatted with its arguments (String.format). */
    public static void debug(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }

    /**
     * 记录错误信息
     *
     * @param tag 模块名称，通常传递 TAG
     * @param msg 日志消息字符串
     * @param t 异常信息
     */
    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

}
