package com.qihoo.magic.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dralerio.helper.Log;

import java.io.File;
import java.io.FileOutputStream;

import magic.FileUtils;
import magic.HttpClientFactory;
import magic.UpdateDownloader;

/**
 * Downloads files for the browser. Request type 2 ({url, destPath}) downloads on a worker thread and
 * reports type-2 statuses on the main thread: progress {0, done, total, url, destPath}, or an error
 * {code, url, destPath}.
 */
public class FileDownloadService extends Service {
    private static final String TAG = "FileDownloadService";

    public interface DownloadCallback {
        void onDownloadStatus(int type, Object[] data);
    }

    public class DownloadBinder extends Binder {
        public FileDownloadService getService() {
            return FileDownloadService.this;
        }
    }

    private final IBinder binder = new DownloadBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    public void handleRequest(final int type, final Object[] data, final DownloadCallback callback) {
        if (type != 2 || data == null || data.length < 2) {
            return;
        }
        final String url = (String) data[0];
        final String path = (String) data[1];
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url, path, callback);
            }
        }, TAG).start();
    }

    private void download(final String url, final String path, final DownloadCallback callback) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        long done = -1;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            done = HttpClientFactory.download(HttpClientFactory.newClient(HttpClientFactory.getProxyHost(this)), url, out,
                    new UpdateDownloader.ProgressListener() {
                        private long lastPercent = -1;

                        @Override
                        public void onProgress(long completed, long total) {
                            long percent = total > 0 ? completed * 100 / total : -1;
                            // the final status is sent below, once the file is closed
                            if (percent != lastPercent && completed != total) {
                                lastPercent = percent;
                                report(callback, 0, completed, total, url, path);
                            }
                        }
                    });
        } catch (Exception e) {
            Log.w(TAG, "download failed: " + url, e);
        } finally {
            FileUtils.closeQuietly(out);
        }
        if (done > 0) {
            report(callback, 0, done, done, url, path);
        } else {
            file.delete();
            report(callback, -1, url, path);
        }
    }

    private void report(final DownloadCallback callback, final Object... status) {
        if (callback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onDownloadStatus(2, status);
            }
        });
    }
}
