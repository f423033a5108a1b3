package com.dralerio.helper;

import android.content.Context;

import com.dralerio.droidplugin.PluginApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Wrapper over android.util.Log: v/d/i are written only while debug logging is on, w/e always;
 * while file logging is on every written line is also appended to files/log/app.log.
 */
public class Log {

    private static volatile boolean sDebugLog = false;
    private static volatile boolean sFileLog = false;

    public static void setDebugLog(boolean enable) {
        sDebugLog = enable;
    }

    public static void setsFileLog(boolean enable) {
        sFileLog = enable;
    }

    public static void v(String tag, String msg) {
        if (sDebugLog) {
            android.util.Log.v(tag, msg);
            toFile("V", tag, msg, null);
        }
    }

    public static void d(String tag, String msg) {
        if (sDebugLog) {
            android.util.Log.d(tag, msg);
            toFile("D", tag, msg, null);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (sDebugLog) {
            android.util.Log.d(tag, msg, tr);
            toFile("D", tag, msg, tr);
        }
    }

    public static void d(String tag, String format, Object... args) {
        if (sDebugLog) {
            d(tag, format(format, args));
        }
    }

    public static void i(String tag, String msg) {
        if (sDebugLog) {
            android.util.Log.i(tag, msg);
            toFile("I", tag, msg, null);
        }
    }

    public static void i(String tag, String format, Object... args) {
        if (sDebugLog) {
            i(tag, format(format, args));
        }
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
        toFile("W", tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
        toFile("W", tag, msg, tr);
    }

    public static void w(String tag, String format, Object... args) {
        w(tag, format(format, args));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        toFile("E", tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
        toFile("E", tag, msg, tr);
    }

    public static void e(String tag, String format, Object... args) {
        e(tag, format(format, args));
    }

    public static void e(String tag, String format, Throwable tr, Object... args) {
        e(tag, format(format, args), tr);
    }

    private static String format(String format, Object... args) {
        if (format == null || args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (Exception e) {
            return format;
        }
    }

    private static synchronized void toFile(String level, String tag, String msg, Throwable tr) {
        if (!sFileLog) {
            return;
        }
        Context context = PluginApplication.getAppContext();
        if (context == null) {
            return;
        }
        File dir = new File(context.getFilesDir(), "log");
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(new File(dir, "app.log"), true));
            String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.println(time + " " + level + "/" + tag + ": " + msg);
            if (tr != null) {
                tr.printStackTrace(writer);
            }
        } catch (Exception e) {
            // a log line that cannot be written is dropped
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
