package magic;

import android.content.Context;

import java.io.File;

/**
 * One upgrade alert of the plug-in loader (lanrovex.PluginAlertUtil): type 0 a version change
 * (key and old key "pkg:name:code"), 1 and 2 a patch file with its MD5 and length. Its report is
 * an [ALERT] section; a patch file that exists is copied beside it, so the upload carries it.
 */
public class AlertInfo extends CrashReportSection {
    private final int type;
    private final String key;
    private final String oldKey;
    private final String file;
    private final String md5;
    private final long length;

    public AlertInfo(int type, String key, String oldKey, String file, String md5, long length) {
        this.type = type;
        this.key = key;
        this.oldKey = oldKey;
        this.file = file;
        this.md5 = md5;
        this.length = length;
    }

    @Override
    public void init(Context context, CrashCallback provider) {
    }

    /** The alert's identity: MD5 of its type and key, null without a key. */
    public String getCrashHash(int event, Object message) {
        return key == null ? null : Md5Util.md5HexOfString(type + ":" + key);
    }

    @Override
    public void writeReport(int event, Thread thread, Object message, ReportWriter writer) {
        writer.setFileName("alert_report");
        writer.writeLine("[ALERT]");
        writer.writeLine(formatEntry("type", String.valueOf(type)));
        writer.writeLine(formatEntry("key", key));
        if (oldKey != null) {
            writer.writeLine(formatEntry("old_key", oldKey));
        }
        if (file != null) {
            writer.writeLine(formatEntry("file", file));
            writer.writeLine(formatEntry("md5", String.valueOf(md5)));
            writer.writeLine(formatEntry("length", String.valueOf(length)));
            File patch = new File(file);
            if (patch.isFile()) {
                FileUtils.copyFile(patch, new File(writer.getDirectoryPath(), patch.getName()));
            }
        }
        writer.writeBlankLine();
        writer.flush();
    }
}
