/*
 * Downloads one APK described by an ApkInfo into an Update folder inside the app's files directory
 * and checks the result against the expected MD5. download() first reuses a leftover copy whose
 * checksum already matches. Otherwise it deletes that copy and runs a DownloadTask through an
 * HttpClient whose timeout depends on network speed. The class is also the task's callback:
 * filePath, set at the start of download(), labels progress reports, which are passed on to the
 * optional listener.
 */
package magic;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

public class ApkUpdateDownloader implements DownloadTask.DownloadCallback {

    public interface ProgressListener {
        void onProgress(long pos, long total);
    }

    private final Context context;
    private final String updateDir;
    private final String filesDir;
    private ProgressListener listener;
    /**
     * Wall-clock time in milliseconds of the last throttled state refresh in onProgress.
     */
    private long lastUpdateTime;
    private ApkInfo task;
    private final ArrayList<File> files = new ArrayList<>();
    private String filePath;

    public ApkUpdateDownloader(final Context context, ApkInfo task) {
        this.context = context;
        this.task = task;

        // If Update exists as a plain file it is deleted and recreated as a directory, so later
        // File(updateDir, name) paths point inside a folder.
        File dir = new File(context.getFilesDir(), "Update");
        if (!dir.exists()) {
            dir.mkdirs();
        } else if (!dir.isDirectory()) {
            dir.delete();
            dir.mkdirs();
        }

        this.updateDir = dir.getAbsolutePath();
        this.filesDir = context.getFilesDir().getAbsolutePath();
    }

    /**
     * Gives the Update copy's path, for example files/Update/foo.apk for a task path ending in
     * foo.apk. A path with an empty last segment makes getUpdateFile return null, so the task path
     * must end in a file name.
     */
    public String getLocalPath() {
        String localPath = task.getPath();
        File tmpFile = getUpdateFile(localPath);
        return tmpFile.getAbsolutePath();
    }

    public boolean download() {
        filePath = task.getPath();
        final String url = task.getUrl();
        final String md5 = task.getMd5();
        final long size = task.getSize();

        // 获取源文件路径
        String localPath = task.getPath();

        File localFile = resolveFile(localPath);
        if (localFile == null) {
            return false;
        }

        // 获取下载目录下的目标文件路径
        File tmpFile = getUpdateFile(localPath);
        if (tmpFile == null) {
            return false;
        }

        String targetPath = task.getPath();
        File targetFile = resolveFile(targetPath);
        if (targetFile == null) {
            return false;
        }
        notifyStart(filePath, tmpFile.getAbsolutePath(), targetFile.getAbsolutePath());

        // A leftover copy whose MD5 matches is reported finished with state 1 and counts as
        // success without any network access. Any other leftover is deleted so the download starts
        // from no file.
        if (tmpFile.exists()) {
            final String oldMd5 = FileUtils.computeMd5(tmpFile.getAbsolutePath());
            if (!TextUtils.isEmpty(oldMd5) && oldMd5.equals(md5)) {
                if (localFile != null) {
                    notifyFinish(filePath, size, tmpFile.getAbsolutePath(),
                            targetFile.getAbsolutePath(), 1);
                    refreshState();
                }
                return true;
            } else {
                tmpFile.delete();
            }
        }

        // 下载URL到updateDir下
        String tmpPath = tmpFile.getAbsolutePath();
        final int timeout;
        // Fast networks get a 10 second timeout and others 30 seconds, both given in milliseconds
        // to the client factory.
        if (FileUtils.isFastNetwork(context)) {
            timeout = 10 * 1000;
        } else {
            timeout = 30 * 1000;
        }
        HttpClient client = HttpClientFactory.createClient(HttpClientFactory.createParams(context), timeout);
        DownloadTask dt = new DownloadTask(context, url, tmpPath, this, md5, size, 0);
        boolean ok = dt.execute(client);
        // Success needs both a completed task and a fresh checksum of the written file that
        // matches the expected MD5 ignoring case; otherwise the method returns false.
        if (ok) {
            final String newMd5 = FileUtils.computeMd5(tmpPath);
            if (!TextUtils.isEmpty(newMd5) && newMd5.equalsIgnoreCase(md5)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Absolute paths are used as they are; relative ones are taken under the app's files
     * directory, so foo.apk becomes filesDir/foo.apk.
     */
    private File resolveFile(String path) {
        if (path.startsWith(File.separator)) {
            return new File(path);
        } else {
            return new File(filesDir, path);
        }
    }

    private File getUpdateFile(String path) {
        String name = new File(path).getName();
        if (!TextUtils.isEmpty(name)) {
            return new File(updateDir, name);
        }
        return null;
    }

    /**
     * Parses the HTTP Date header in RFC 1123 form with Locale.US, so English day and month names
     * parse whatever the device locale, and divides the milliseconds by 1000 to get seconds. A
     * missing or unparsable header leaves serverTime at 0.
     */
    @Override
    public void onResponseHeaders(HttpResponse resp) {
        long serverTime = 0;
        if (resp != null) {
            Header h = resp.getFirstHeader("Date");
            if (h != null) {
                String d = h.getValue();
                if (!TextUtils.isEmpty(d)) {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
                        Date dateServerTime;
                        dateServerTime = sdf.parse(d);
                        if (dateServerTime != null) {
                            serverTime = dateServerTime.getTime() / 1000;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    private void refreshState() {
    }

    @Override
    public void onProgress(long pos, long total) {
        notifyProgress(filePath, pos);

        // Refreshes at most once per 300 ms: with the last refresh at 1000, a report at 1250 skips
        // it and one at 1400 runs it. Math.abs lets a clock set backwards still trigger a refresh.
        long now = System.currentTimeMillis();
        if (Math.abs(now - lastUpdateTime) > 300) {
            lastUpdateTime = now;
            refreshState();
        }
        if (listener != null) {
            listener.onProgress(pos, total);
        }
    }

    @Override
    public void onError(int errorCode, String msg) {

    }

    private void notifyProgress(final String productId, final long pos) {
    }

    private void notifyStart(final String productId, final String srcPath,
                             final String extractPath) {
    }

    private void notifyFinish(final String productId, final long size,
                              final String srcPath, final String extractPath, final int state) {
    }
}
