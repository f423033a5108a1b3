/*
 * Downloads one update package described by an AppDownloadInfo into an Update folder under the
 * app's files directory, then verifies it. downloadUpdate reuses a file already present if its MD5
 * matches. Otherwise it picks an HTTP client by attempt and network type and runs a DownloadTask,
 * which calls back into this object for headers and progress. The result is checked against the
 * APK signature when one is given, or else against the MD5. startDownload is the first attempt;
 * downloadUpdate(true) is a second one using the longer-timeout client.
 */
package magic;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.magic.xposek.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class UpdateDownloader implements DownloadTask.DownloadCallback {
    private final Context context;
    private final String updateDir;
    private final ArrayList<File> tempFiles = new ArrayList<File>();
    /**
     * Set only when the signature or MD5 check fails and never cleared, so a value can remain from
     * an earlier call.
     */
    public String errorMessage;
    private AppDownloadInfo updateItem;
    private boolean forceUpdate = false;
    private UpdateDownloader.ProgressListener progressListener;
    private String packageName;
    private final String filesDir;

    public UpdateDownloader(Context context, AppDownloadInfo item) {
        this.context = context;

        updateItem = item;

        // A plain file sitting at the Update name is deleted and replaced by a directory, so later
        // paths resolve inside it.
        File dir = new File(this.context.getFilesDir(), "Update");
        if (!dir.exists())
            dir.mkdirs();
        else if (!dir.isDirectory()) {
            dir.delete();
            dir.mkdirs();
        }
        updateDir = dir.getAbsolutePath();
        filesDir = this.context.getFilesDir().getAbsolutePath();
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public void setProgressListener(UpdateDownloader.ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public String getDownloadPath() {
        // Uses only the last path segment of the package name as the file name inside the update
        // directory.
        File updateFile = getUpdateFile(updateItem.getPackageName());
        return updateFile.getAbsolutePath();
    }

    public boolean startDownload() {
        return downloadUpdate(false);
    }

    public boolean downloadUpdate(boolean secondChance) {
        packageName = updateItem.getPackageName();
        String url = updateItem.getUrl();
        String md5 = updateItem.getMd5();
        long fileSize = updateItem.getFileSize();
        // path and tempFile both come from the package name, so the final and temp locations start
        // from the same string.
        String path = updateItem.getPackageName();
        String tempFile = updateItem.getPackageName();
        String signature = updateItem.getSignature();
        File file = resolveFile(path);
        if (file == null) {
            return false;
        }
        // The resolved file is replaced by its counterpart in the update directory; null means the
        // name had no usable last segment, as with an empty package name.
        file = getUpdateFile(path);
        if (file == null) {
            return false;
        }
        File temp = resolveFile(tempFile);
        if (temp == null) {
            return false;
        }
        recordPaths(packageName, file.getAbsolutePath(), temp.getAbsolutePath());

        // An existing file is reused only if its MD5 equals the expected value exactly; any
        // mismatch deletes it so the download starts from scratch.
        if (file.exists()) {
            String downloadedMd5 = FileUtils.computeMd5(file.getAbsolutePath());
            if (!TextUtils.isEmpty(downloadedMd5) && downloadedMd5.equals(md5)) {
                reportResult(packageName, fileSize, file.getAbsolutePath(), temp.getAbsolutePath(), 1);
                notifyState();
                if (progressListener != null)
                    progressListener.onProgress(100, 100);
                return true;
            } else {
                file.delete();
            }
        }

        final String localPath = file.getAbsolutePath();
        HttpClient client = null;
        // The second attempt uses the dedicated longer-timeout client and ignores the network
        // type.
        if (secondChance) {
            client = createHttpClient(HttpClientFactory.getProxyHost(context));
        } else {
            // First attempt: 10 s connect timeout on Wi-Fi, 30 s otherwise; a forced update
            // without Wi-Fi returns false without downloading.
            boolean isWifiAvailable = HttpUtil.isWifiConnected(context);
            int connectTimeout = 0;
            if (isWifiAvailable)
                connectTimeout = 10 * 1000;
            else if (forceUpdate)
                return false;
            else
                connectTimeout = 30 * 1000;

            client = HttpClientFactory.newClient(HttpClientFactory.getProxyHost(context), connectTimeout);
        }

        DownloadTask downloadTask = new DownloadTask(context, url, localPath, this, null, fileSize, 0);

        boolean result = false;
        if (forceUpdate) {
            // Forced updates use the variant that returns a received count, where any value of 0
            // or more counts as success; the other path returns a boolean directly.
            int received = downloadTask.execute(client, url);
            result = received >= 0;
        } else {
            result = downloadTask.execute(client);
        }
        if (result) {
            if (!TextUtils.isEmpty(signature)) {
                File dir = new File(context.getFilesDir(), "Update");
                // When a signature is expected, a non-null path from PluginHelper.getCachedPlugin
                // is moved over localPath, so the signature check below reads that file.
                String parsedPath = PluginHelper.getCachedPlugin(context, localPath, dir, "tb_app");
                if (parsedPath != null) {
                    File tmpfile = new File(parsedPath);
                    tmpfile.renameTo(new File(localPath));
                }
                if (!PackageArchiveUtils.hasSignature(context, localPath, signature)) {
                    errorMessage = context.getString(R.string.apk_sign_invalid);
                    return false;
                }
                return true;
            } else {
                String downloadedMd5 = FileUtils.computeMd5(localPath);
                // Without a signature the MD5 is compared ignoring case; an empty computed digest
                // counts as a mismatch.
                if (!TextUtils.isEmpty(downloadedMd5) && downloadedMd5.equalsIgnoreCase(md5))
                    return true;
                else {
                    errorMessage = context.getString(R.string.apk_md5_invalid);
                    return false;
                }
            }
        }

        return false;
    }

    private File resolveFile(String path) {
        // Paths starting with the separator are taken as absolute; others resolve under the files
        // directory.
        if (path.startsWith(File.separator))
            return new File(path);
        return new File(filesDir, path);
    }

    private File getUpdateFile(String filename) {
        File f = new File(filename);
        // Keeps only the last name segment, so a value like a/b.apk becomes b.apk in the update
        // directory; an empty name gives null.
        filename = f.getName();
        f = !TextUtils.isEmpty(filename) ? new File(updateDir, filename) : null;
        return f;
    }

    public interface ProgressListener {
        void onProgress(long completedSize, long totalSize);
    }

    @Override
    public void onResponseHeaders(HttpResponse response) {
        // extract server time
        long servertime = 0;
        if (response != null) {
            Header dateHeader = response.getFirstHeader("Date");
            if (dateHeader != null) {
                String dateValue = dateHeader.getValue();
                if (!TextUtils.isEmpty(dateValue)) {
                    // Locale.US lets the English day and month names in the HTTP Date header parse
                    // under any device locale; the time is turned from milliseconds into seconds,
                    // and a parse failure leaves it at 0.
                    SimpleDateFormat utcFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
                    try {
                        Date date = utcFormat.parse(dateValue);
                        if (date != null) {
                            servertime = date.getTime() / 1000;
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {

    }

    private long lastProgressTime;

    @Override
    public void onProgress(long completedSize, long totalSize) {

        reportProgress(packageName, completedSize);

        long when = System.currentTimeMillis();
        // Calls notifyState at most once every 300 ms; Math.abs also lets it fire after the clock
        // moves backwards. The listener below still gets every update.
        if (Math.abs(when - lastProgressTime) > 300) {
            lastProgressTime = when;
            notifyState();
        }

        if (progressListener != null)
            progressListener.onProgress(completedSize, totalSize);
    }

    private void notifyState() {
    }

    private void reportProgress(String packageName, long completedSize) {
    }

    private void reportResult(String packageName, long totalSize, String address, String tempPath, int result) {
    }

    private void recordPaths(String addPackageName, String localPath, String tempPath) {
    }

    /**
     * Builds the client for second attempts: a connect timeout of 1000 * 20 * 6 = 120000 ms, a 20
     * s read timeout, stale connection checks, an 8192-byte socket buffer and the given proxy as
     * default route.
     */
    private static HttpClient createHttpClient(HttpHost proxyHost) {
        String userAgent = HttpClientFactory.getUserAgent();
        HttpParams params = new BasicHttpParams();

        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        ConnRouteParams.setDefaultProxy(params, proxyHost);

        HttpConnectionParams.setConnectionTimeout(params, 1000 * 20 * 6);
        HttpConnectionParams.setSoTimeout(params, 1000 * 20);
        // Set the specified user agent and register standard protocols.
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUserAgent(params, userAgent);
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only plain http on port 80 is registered, so this client has no scheme for https URLs.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        ConnManagerParams.setTimeout(params, 5000);//从连接池中获得连接的超时时间，而非连接上的超时时间
        // The pool holds at most 10 connections in total across all routes.
        ConnManagerParams.setMaxTotalConnections(params, 10);
        final ClientConnectionManager manager =
                new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(manager, params);
    }

}
