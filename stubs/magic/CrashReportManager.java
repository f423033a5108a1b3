/*
 * Stand-in for the crash SDK's manager. registerCallback installs the default uncaught-exception
 * handler: it asks the callbacks whether to report, writes the report (a [CRASH] section with the
 * stack trace, the callback's extra and custom values, then the app's [State] and [SPACE]
 * sections) into the directory the callback names, tells the callbacks it was collected, and
 * hands the exception on to the handler that was there before. sendReport uploads the pending
 * report directories to the crash server and deletes those it took; reportEvent posts one event.
 */
package magic;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrashReportManager {
    private static final String TAG = "CrashReportManager";
    static final String EVENT_URL = "http://crash.example/event";
    private static CrashReportManager instance;

    private final Context context;
    private final List<CrashCallback> callbacks = new CopyOnWriteArrayList<CrashCallback>();
    private final File baseDir;

    private CrashReportManager(Context context) {
        this.context = context.getApplicationContext();
        this.baseDir = new File(this.context.getFilesDir(), "crash_sdk");
    }

    public static synchronized CrashReportManager getInstance(Context context) {
        if (instance == null) {
            instance = new CrashReportManager(context);
        }
        return instance;
    }

    private String dir(String name) {
        File dir = new File(baseDir, name);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    public String getBreakpadDir() {
        return dir("breakpad");
    }

    public String getDumpDir() {
        return dir("dump");
    }

    public String getLogDir() {
        return dir("log");
    }

    public void registerCallback(CrashCallback callback) {
        callbacks.add(callback);
        if (callbacks.size() == 1) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    collect(0, thread, ex);
                    if (previous != null) {
                        previous.uncaughtException(thread, ex);
                    }
                }
            });
        }
    }

    /** Writes the report of one crash for each callback that wants it; the report's directory. */
    String collect(int ctype, Thread thread, Throwable ex) {
        String path = null;
        for (CrashCallback callback : callbacks) {
            try {
                callback.onUncaughtException(ctype, thread, ex);
                if (!callback.isEnabled() || !callback.shouldReport(ctype, thread, ex)) {
                    continue;
                }
                CollectorMode mode = callback.getCollectorMode(ctype, thread, ex);
                path = callback.getCrashFilePath(ctype, thread, ex);
                if (path == null) {
                    continue;
                }
                new File(path).mkdirs();
                CrashReportSection.ReportWriter writer = new CrashReportSection.ReportWriter(path);
                writer.setFileName("crash_report");
                writer.writeLine("[CRASH]");
                writer.writeLine("product=" + callback.getProductName());
                writer.writeLine("version=" + callback.getVersion());
                writer.writeLine("thread=" + (thread != null ? thread.getName() : ""));
                writer.writeLine("time=" + System.currentTimeMillis());
                writeMap(writer, callback.getExtraParams(ctype, thread, ex));
                writeMap(writer, callback.getCustomInfo(ctype, thread, ex));
                StringWriter trace = new StringWriter();
                if (ex != null) {
                    ex.printStackTrace(new PrintWriter(trace));
                }
                writer.writeLine(trace.toString());
                for (CrashReportSection section : new CrashReportSection[]{new StateReporter(), new SpaceInfoReporter()}) {
                    section.init(context, callback);
                    section.writeReport(ctype, thread, ex, writer);
                }
                writer.close();
                callback.onCrashCollected(ctype, path, mode, thread, ex);
            } catch (Throwable t) {
                Log.e(TAG, "collect", t);
            }
        }
        return path;
    }

    private static void writeMap(CrashReportSection.ReportWriter writer, Map<String, String> values) {
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                writer.writeLine(entry.getKey() + "=" + entry.getValue());
            }
        }
    }

    /** Uploads every pending report; 0 when all went, else the last error. */
    public int sendReport(final Map<String, String> custom, boolean synchronous) {
        if (!synchronous) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendReport(custom, true);
                }
            }).start();
            return 0;
        }
        int result = 0;
        CrashCallback callback = callbacks.isEmpty() ? new CrashCallback() { } : callbacks.get(0);
        for (String parent : new String[]{getLogDir(), getDumpDir()}) {
            File[] reports = new File(parent).listFiles();
            if (reports == null) {
                continue;
            }
            for (File report : reports) {
                if (!report.isDirectory()) {
                    continue;
                }
                int r = new CrashUploader(context, callback, report, custom).upload();
                if (r == 0 && !callback.keepUploadedFiles()) {
                    FileUtils.delete(report.getAbsolutePath());
                } else if (r != 0) {
                    result = r;
                }
            }
        }
        return result;
    }

    public int reportEvent(final String key, final String value) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = Uri.parse(EVENT_URL).buildUpon().appendQueryParameter("key", key)
                            .appendQueryParameter("value", value).build().toString();
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                    Log.w(TAG, "event not sent: " + key);
                }
            }
        }).start();
        return 0;
    }
}
