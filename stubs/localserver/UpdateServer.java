/*
 * Stand-in for the update server (config.example and config-intl.example). GET /safe_update
 * with type 1 (check) or 2 (APK) lists the newest app file when its version code is above the
 * one asked with (none when up to date); type 3 lists the data files (the cloud config, whose
 * pendant node names the newest version). Each entry states the file's name, size, MD5 and a path
 * under /files/ where it is served. Tests may raise the newest
 * version or make the stated MD5 wrong.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;

public class UpdateServer implements HttpHandler {
    public static final String PACKAGE = "com.qihoo.magic.xposed";
    public static volatile int latestVersionCode = 1017;
    public static volatile boolean wrongMd5;
    static final String DATA_FILE = "cloud_config.json";

    public static void start() throws Exception {
        LocalServer.route("config.example", "/", new UpdateServer());
        LocalServer.route("config-intl.example", "/", new UpdateServer());
    }

    static String apkName() {
        return "magic_1.0.0." + latestVersionCode + ".apk";
    }

    /** A file's bytes follow from its name: the name repeated to 20 000 bytes; the cloud config is JSON. */
    static byte[] content(String name) {
        if (name.equals(DATA_FILE)) {
            return ("{\"pendant2\": {\"enabled\": true, \"start_time\": 0, \"end_time\": 4102444800, \"type\": 2,"
                    + " \"name\": \"news " + latestVersionCode + "\", \"icon_url\": \"http://dl.magic.example:8710/icons/tool.png\","
                    + " \"web\": {\"web_url\": \"http://news.example/\", \"package_name\": \"\"}}}").getBytes();
        }
        byte[] unit = name.getBytes();
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) {
            data[i] = unit[i % unit.length];
        }
        return data;
    }

    private static JSONObject entry(String pkg, String versionName, int versionCode, String name) throws Exception {
        byte[] data = content(name);
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        JSONObject e = new JSONObject();
        e.put("packageName", pkg);
        e.put("versionName", versionName);
        e.put("versionCode", versionCode);
        e.put("fileName", name);
        e.put("fileSize", data.length);
        e.put("fileMd5", wrongMd5 ? new StringBuilder(md5).reverse().toString() : md5);
        e.put("patchSize", 0);
        e.put("patchMd5", "");
        e.put("downloadUrl", "/files/" + name);
        e.put("statusCode", 0);
        return e;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            String name = path.substring("/files/".length());
            boolean known = name.equals(apkName()) || name.equals(DATA_FILE);
            LocalServer.reply(exchange, known ? 200 : 404, "application/json", known ? content(name) : new byte[0]);
            return;
        }
        Map<String, String> q = WeatherServer.query(exchange.getRequestURI().getRawQuery());
        if (!path.equals("/safe_update") || !q.containsKey("type") || !q.containsKey("vc")) {
            LocalServer.reply(exchange, 400, "application/json", new byte[0]);
            return;
        }
        JSONArray files = new JSONArray();
        try {
            int type = Integer.parseInt(q.get("type"));
            if (type == 3) {
                files.put(entry("cloud_config", "1.0.0." + latestVersionCode, latestVersionCode, DATA_FILE));
            } else if (PACKAGE.equals(q.get("pkg")) && latestVersionCode > Integer.parseInt(q.get("vc"))) {
                files.put(entry(PACKAGE, "1.0.0." + latestVersionCode, latestVersionCode, apkName()));
            }
            LocalServer.reply(exchange, 200, "application/json", new JSONObject().put("files", files).toString().getBytes("UTF-8"));
        } catch (Exception e) {
            LocalServer.reply(exchange, 400, "application/json", new byte[0]);
        }
    }
}
