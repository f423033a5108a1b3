/*
 * Stand-in for the update SDK's downloader. start(type) (2 the app's APK, 3 data files) asks the
 * update server for the files of that type, downloads each with progress, and checks it against
 * the MD5 the server stated: statusCode 0 when it matches (the file then replaces the one at its
 * save path), -1 when it does not, -2 when the download failed (nothing is replaced). Callbacks run on the main thread; the
 * result is 0 when every file arrived intact, else -1.
 */
package com.qihoo360.mobilesafe.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;

import magic.SilentUpdateMessage;
import magic.UpdateChecker;

public class UpdateDownloader {

    public interface Callback {
        void onStart();

        void onProgress(ArrayList<SilentUpdateMessage> messageList);

        void onFileDownloaded(SilentUpdateMessage message);

        void onFinished(ArrayList<SilentUpdateMessage> messageList, int resultCode);
    }

    private final Context context;
    private final Callback callback;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean running;
    private volatile boolean stopped;

    public UpdateDownloader(Context context, Callback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    public void start(final int type, Object unused, final HashMap<String, String> extra, Object unused2) {
        running = true;
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStart();
                    }
                });
                ArrayList<SilentUpdateMessage> list = null;
                int result = -1;
                try {
                    list = UpdateChecker.query(context, type, extra);
                    result = 0;
                    for (SilentUpdateMessage message : list) {
                        if (stopped) {
                            break;
                        }
                        download(message, list);
                        if (message.statusCode < 0) {
                            result = -1;
                        }
                        final SilentUpdateMessage done = message;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFileDownloaded(done);
                            }
                        });
                    }
                } catch (Exception e) {
                    result = -1;
                }
                final ArrayList<SilentUpdateMessage> found = list;
                final int code = result;
                post(new Runnable() {
                    @Override
                    public void run() {
                        running = false;
                        callback.onFinished(found, code);
                    }
                });
            }
        }).start();
    }

    private void download(SilentUpdateMessage message, final ArrayList<SilentUpdateMessage> list) {
        File file = new File(message.savePath);
        File part = new File(message.savePath + ".part");
        file.getParentFile().mkdirs();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(message.downloadUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(part);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            message.downloadedSize = 0;
            while ((n = in.read(buffer)) > 0 && !stopped) {
                out.write(buffer, 0, n);
                digest.update(buffer, 0, n);
                message.downloadedSize += n;
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onProgress(list);
                    }
                });
            }
            in.close();
            out.close();
            String md5 = String.format("%032x", new BigInteger(1, digest.digest()));
            message.statusCode = md5.equalsIgnoreCase(message.fileMd5) && part.renameTo(file) ? 0 : -1;
        } catch (Exception e) {
            message.statusCode = -2;
        }
        part.delete();
    }

    private void post(Runnable runnable) {
        if (!stopped) {
            main.post(runnable);
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** The download stops and no further callback is made. */
    public void stop() {
        stopped = true;
        running = false;
    }

    public void release() {
        stop();
    }
}
