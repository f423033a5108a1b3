/*
 * Stand-in for the update SDK's checker. start() asks the update server named in the extra
 * OPT_V5_SERVER (with CLOUD_HDR_PRODUCT_ID, UPDATE_SCENE, the request type and this app's
 * package, version code and name) off the main thread, and hands the files it lists (each to be
 * saved in the app's files folder) to the callback on the main thread; result 0, or -1 when the
 * server could not be asked.
 */
package magic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class UpdateChecker {

    public interface Callback {
        void onStart();

        void onFinished(ArrayList<SilentUpdateMessage> messageList, int resultCode);
    }

    private final Context context;
    private final Callback callback;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean running;
    private volatile boolean stopped;

    public UpdateChecker(Context context, Callback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    /** The files the server lists for this request type (1 check, 2 APK, 3 data files). */
    public static ArrayList<SilentUpdateMessage> query(Context context, int type, HashMap<String, String> extra) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        Uri.Builder uri = Uri.parse(extra.get("OPT_V5_SERVER")).buildUpon()
                .appendQueryParameter("product", extra.get("CLOUD_HDR_PRODUCT_ID"))
                .appendQueryParameter("scene", extra.get("UPDATE_SCENE"))
                .appendQueryParameter("type", String.valueOf(type))
                .appendQueryParameter("pkg", context.getPackageName())
                .appendQueryParameter("vc", String.valueOf(info.versionCode))
                .appendQueryParameter("vn", info.versionName);
        if (extra.containsKey("FORCE_APK_UPDATE_FULL")) {
            uri.appendQueryParameter("force_full", extra.get("FORCE_APK_UPDATE_FULL"));
        }
        URL url = new URL(uri.build().toString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new java.io.IOException("update server answered " + connection.getResponseCode());
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            body.write(buffer, 0, n);
        }
        in.close();
        JSONArray files = new JSONObject(body.toString("UTF-8")).getJSONArray("files");
        File dir = context.getFilesDir();
        ArrayList<SilentUpdateMessage> list = new ArrayList<SilentUpdateMessage>();
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            SilentUpdateMessage m = new SilentUpdateMessage();
            m.packageName = f.getString("packageName");
            m.versionName = f.getString("versionName");
            m.versionCode = f.getInt("versionCode");
            m.fileName = f.getString("fileName");
            m.fileSize = f.getLong("fileSize");
            m.fileMd5 = f.getString("fileMd5");
            m.md5 = m.fileMd5;
            m.patchSize = f.optLong("patchSize");
            m.patchMd5 = f.optString("patchMd5", null);
            m.downloadUrl = new URL(url, f.getString("downloadUrl")).toString();
            m.statusCode = f.optInt("statusCode");
            m.savePath = new File(dir, m.fileName).getPath();
            list.add(m);
        }
        return list;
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
                int result;
                try {
                    list = query(context, type, extra);
                    result = 0;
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

    private void post(Runnable runnable) {
        if (!stopped) {
            main.post(runnable);
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** No further callback is made. */
    public void stop() {
        stopped = true;
        running = false;
    }

    public void release() {
        stop();
    }
}
