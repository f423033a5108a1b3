/*
 * Stand-in for the crash SDK's uploader: POSTs each file of a report directory to the crash
 * server (http://crash.example/upload), with the product, version, name and key the callback
 * gives, the caller's extra fields, and the file's name, MD5 and length. upload() answers 0 when
 * the server took every file (errno 0), else the first error.
 */
package magic;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;

public class CrashUploader {
    static final String UPLOAD_URL = "http://crash.example/upload";

    private final CrashCallback callback;
    private final File dir;
    private final Object extra;

    public CrashUploader(Context context, CrashCallback callback, File dir, Object extra) {
        this.callback = callback;
        this.dir = dir;
        this.extra = extra;
    }

    public int upload() {
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return -1;
        }
        for (File file : files) {
            if (file.isFile()) {
                int result = uploadFile(file);
                if (result != 0) {
                    return result;
                }
            }
        }
        return 0;
    }

    private static byte[] read(File file) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void add(Uri.Builder uri, String key, String value) {
        if (value != null) {
            uri.appendQueryParameter(key, value);
        }
    }

    @SuppressWarnings("unchecked")
    private int uploadFile(File file) {
        try {
            byte[] body = read(file);
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
            Uri.Builder uri = Uri.parse(UPLOAD_URL).buildUpon();
            add(uri, "product", callback.getProductName());
            add(uri, "version", callback.getVersion());
            add(uri, "name", callback.getName());
            add(uri, "key", callback.getKey());
            Map<String, String> params = callback.getUploadParams(0, null, null);
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    add(uri, e.getKey(), e.getValue());
                }
            }
            if (extra instanceof Map) {
                for (Map.Entry<String, String> e : ((Map<String, String>) extra).entrySet()) {
                    add(uri, e.getKey(), e.getValue());
                }
            }
            add(uri, "dir", dir.getName());
            add(uri, "file", file.getName());
            add(uri, "md5", md5);
            add(uri, "length", String.valueOf(body.length));
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return connection.getResponseCode();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(reply.toString("UTF-8")).getInt("errno");
        } catch (Exception e) {
            return -1;
        }
    }
}
