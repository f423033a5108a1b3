/*
 * Turns an alert described by Intent extras into an AlertInfo and uploads it as a crash-style
 * report on a background thread. The constructor parses the intent and initialises the AlertInfo
 * with an inner CrashCallback that takes its key from the supplied callback, uses the fixed name
 * "lanrovex_alert" and keeps uploaded files. upload() checks for a crash hash, recreates a
 * timestamped directory under the crash folder, then starts CollectThread. That thread writes the
 * report, sends the directory through CrashUploader and renames it with an "_UPLOAD" suffix.
 */
package magic;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Map;

public class AlertUploader {

    private final AlertInfo alert;
    private final CrashCallback config;
    private final Context context;
    /**
     * Handed to AlertInfo.init and CrashUploader; only getKey delegates to the supplied config,
     * and every other method returns a fixed value, null or does nothing.
     */
    private final CrashCallback crashCallback = new CrashCallback() {

        @Override
        public String getKey() {
            return AlertUploader.this.config.getKey();
        }

        @Override
        public String getName() {
            return "lanrovex_alert";
        }

        @Override
        public boolean keepUploadedFiles() {
            // Makes CollectThread rename the uploaded directory instead of deleting it.
            return true;
        }

        @Override
        public Map<String, String> getExtraInfo(int sidx, Thread td, Object ctx) {
            return null;
        }

        @Override
        public Map<String, String> getUploadParams(int sidx, Thread td, Object ctx) {
            return null;
        }

        @Override
        public void onCollect(int sidx, String issueKey, CollectorMode mode, Thread td, Object ctx) {
        }

        @Override
        public void onCollectFinished(int sidx, Thread td, Object ctx) {
        }

        @Override
        public boolean shouldSkip(int sidx, Thread td, Object ctx) {
            return false;
        }

        @Override
        public void onUsage(int[] previous, int[] runningInfo, int[] thisUsage) {
        }

        // Prefers external storage and falls back to the app's files directory.
        private String buildCrashDir() {
            String externalDir = "";
            // External storage is chosen only when DiskUtils.getAvailableSize() exceeds 10240 and
            // the state string is "mounted"; otherwise externalDir stays empty.
            if (DiskUtils.getAvailableSize() > 10240 && Environment.getExternalStorageState().equals("mounted")) {
                externalDir = Environment.getExternalStorageDirectory().getPath() + "/Examplesoft/" + AlertUploader.this.crashCallback.getName() + File.separator;
            }
            if (!TextUtils.isEmpty(externalDir)) {
                try {
                    final File tempDir = new File(externalDir);
                    if (!tempDir.exists() || !tempDir.isDirectory()) {
                        tempDir.mkdirs();
                    }
                    // Creating and deleting a probe file tests the directory; any exception clears
                    // externalDir so the files directory is used instead.
                    final File tempFile = new File(externalDir, "test");
                    tempFile.createNewFile();
                    tempFile.delete();
                } catch (Exception e) {
                    externalDir = "";
                    e.printStackTrace();
                }
            }
            if (TextUtils.isEmpty(externalDir)) {
                // externalDir is empty at this point, so the result is just the files directory
                // plus a separator.
                externalDir = externalDir + AlertUploader.this.context.getFilesDir() + File.separator;
            }
            // Gives, for example, <external root>/Examplesoft/lanrovex_alert/crash/ or <files
            // dir>/crash/.
            return externalDir + "crash" + File.separator;
        }

        @Override
        public CollectorMode getCollectorMode(int sidx, Thread td, Object ctx) {
            return null;
        }

        @Override
        public String getCrashPath(int sidx, Thread td, Object ctx) {
            // Each call yields a new directory named by the current millisecond time, so the path
            // must be computed once and reused.
            String par = String.valueOf(System.currentTimeMillis());
            return buildCrashDir() + par;
        }
    };

    /**
     * A null intent or invalid extras leave alert null, which makes upload() do nothing.
     */
    public AlertUploader(Context ctx, Intent intent, CrashCallback c) {
        this.context = ctx.getApplicationContext();
        AlertInfo param = intent != null ? parseAlert(intent) : null;
        this.config = c;
        this.alert = param;
        if (this.alert != null) {
            // init receives the inner callback rather than c, so the report uses its name, key and
            // path rules.
            this.alert.init(ctx.getApplicationContext(), this.crashCallback);
        }
    }

    public void upload() {
        if (this.alert != null) {
            // Without a crash hash nothing is written or uploaded.
            if (this.alert.getCrashHash(0, null) == null) {
                Log.i("Alert", "CrashHash is NULL,not Upload!");
                return;
            }
            try {
                CollectThread collect = new CollectThread();
                // The path is computed once here and handed to the thread, since another
                // getCrashPath call would give a different timestamp.
                collect.setPath(this.crashCallback.getCrashPath(0, null, null));
                File file = new File(collect.getPath2());
                try {
                    // Any file or directory already at the path is removed so the report starts
                    // empty; if mkdirs then fails, the thread is never started, but an exception
                    // here is only printed and the thread still starts.
                    if (file.isDirectory()) {
                        FileUtils.delete(file.getAbsolutePath());
                    } else {
                        file.delete();
                    }
                    if (!file.mkdirs()) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                collect.start();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

    }

    /**
     * Needs non-empty name, code and pkg extras and builds ids of the form pkg:name:code. Type 0
     * also builds the old id, types 1 and 2 need a non-empty file extra, and any other type,
     * including -1 when the extra is missing, returns null.
     */
    private static AlertInfo parseAlert(Intent intent) {
        AlertInfo alert = null;
        String name = intent.getStringExtra("name");
        String code = intent.getStringExtra("code");
        String pkg = intent.getStringExtra("pkg");
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(code) || TextUtils.isEmpty(pkg)) {
            Log.i("Alert", "param invalid :name=" + name + ",code=" + code + ",pkg=" + pkg);
        } else {
            int type = intent.getIntExtra("type", -1);
            switch (type) {
                case 0:
                    String oldName = intent.getStringExtra("old_name");
                    String oldCode = intent.getStringExtra("old_code");
                    // For pkg "p", name "n", code "3" the id is "p:n:3"; missing old_name or
                    // old_code appear as "null" through string concatenation.
                    alert = new AlertInfo(type, pkg + ":" + name + ":" + code, pkg + ":" + oldName + ":" + oldCode, null, null, 0);
                    break;
                case 1:
                case 2:
                    String file = intent.getStringExtra("file");
                    String md5 = intent.getStringExtra("md5");
                    long length = intent.getLongExtra("length", 0);
                    if (!TextUtils.isEmpty(file)) {
                        if (new File(file).exists()) {
                            // An md5 extra that is null or not 32 characters long is recomputed
                            // from the file, but only when the file exists; a missing file keeps
                            // the given md5, even null.
                            if (md5 == null || md5.length() != 32) {
                                md5 = com.qihoo.plugin.StringUtils.getFileMd5(new File(file));
                            }
                            Log.i("Alert", "Patch:" + file + ", is exists!");
                        } else {
                            Log.i("Alert", "Patch:" + file + ", is not exists!");
                        }
                        Log.i("Alert", "Patch md5:" + md5);
                        // The AlertInfo is built whether or not the file exists.
                        alert = new AlertInfo(type, pkg + ":" + name + ":" + code, null, file, md5, length);
                        break;
                    }
                    // Reached only for types 1 and 2 with an empty file extra, so alert stays
                    // null.
                    Log.i("Alert", "Patch :" + file);
                    break;
                default:
                    Log.i("Alert", "Alert type :" + type);
                    break;
            }
        }
        return alert;
    }

    /**
     * Writes and uploads the report off the caller's thread; setPath must be called before
     * start().
     */
    private class CollectThread extends Thread {
        private String path;

        private CollectThread() {
        }

        @Override
        public void run() {
            Log.i("Alert", "Alert collect start。。。");
            CrashReportSection.ReportWriter writer = new CrashReportSection.ReportWriter(this.path);
            // alert is non-null here because upload() starts this thread only when it is set.
            AlertUploader.this.alert.writeReport(0, null, null, writer);
            writer.close();
            File f = new File(writer.getDirectoryPath());
            // The upload result is only logged; the directory is renamed or deleted whatever it
            // is.
            int r = new CrashUploader(AlertUploader.this.context, AlertUploader.this.crashCallback, f, null).upload();
            Log.i("Alert", "Alert upload done:" + f + ",result=" + r);
            // keepUploadedFiles returns true in the inner callback, so the directory is moved to a
            // sibling named "<name>_UPLOAD". A failed move is printed and also returns, leaving
            // the directory as it was. The delete below runs only when keepUploadedFiles is false.
            if (AlertUploader.this.crashCallback.keepUploadedFiles()) {
                try {
                    FileUtils.move(f, new File(f.getParentFile(), f.getName() + "_UPLOAD"));
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            FileUtils.delete(f.getAbsolutePath());
        }

        private String getPath2() {
            return this.path;
        }

        private void setPath(String path) {
            this.path = path;
        }
    }
}
