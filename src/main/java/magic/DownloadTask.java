package magic;

import android.content.Context;

import com.dralerio.helper.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * HTTP GET of one file into a local path, reporting the response headers, progress and errors to
 * its callback. A failed attempt is retried as many times as given.
 */
public class DownloadTask {
    private static final String TAG = "DownloadTask";

    public interface DownloadCallback {
        void onResponseHeaders(HttpResponse response);

        void onProgress(long completedSize, long totalSize);

        void onError(int errorCode, String errorMsg);
    }

    private final String url;
    private final String localPath;
    private final DownloadCallback callback;
    private final String md5;
    private final long size;
    private final int retries;

    public DownloadTask(Context context, String url, String localPath, DownloadCallback callback, String md5, long size, int retries) {
        this.url = url;
        this.localPath = localPath;
        this.callback = callback;
        this.md5 = md5;
        this.size = size;
        this.retries = retries;
    }

    public boolean execute(HttpClient client) {
        return execute(client, url) >= 0;
    }

    /** @return the bytes received, or a negative error code (-1 network, -2 HTTP status, -3 MD5). */
    public int execute(HttpClient client, String url) {
        int result = -1;
        for (int attempt = 0; attempt <= retries; attempt++) {
            result = download(client, url);
            if (result >= 0) {
                break;
            }
        }
        return result;
    }

    private int download(HttpClient client, String url) {
        File file = new File(localPath);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        HttpGet get = new HttpGet(url);
        FileOutputStream out = null;
        InputStream in = null;
        try {
            HttpResponse response = client.execute(get);
            callback.onResponseHeaders(response);
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            if (status != 200 || entity == null) {
                get.abort();
                callback.onError(-2, "HTTP " + status);
                return -2;
            }
            long total = entity.getContentLength() > 0 ? entity.getContentLength() : size;
            in = entity.getContent();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                callback.onProgress(done, total);
            }
            out.flush();
            if (md5 != null && md5.length() > 0 && !md5.equalsIgnoreCase(FileUtils.computeMd5(localPath))) {
                callback.onError(-3, "md5 mismatch");
                return -3;
            }
            return (int) done;
        } catch (Exception e) {
            get.abort();
            Log.w(TAG, "download failed: " + url, e);
            callback.onError(-1, String.valueOf(e.getMessage()));
            return -1;
        } finally {
            FileUtils.closeQuietly(in);
            FileUtils.closeQuietly(out);
        }
    }
}
