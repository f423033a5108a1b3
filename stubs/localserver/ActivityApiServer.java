/*
 * Stand-in for the share-activity server (https://api.example/activity/...) and the image host
 * (http://images.example/...). Request bodies are the app's DES + Base64 transport encoding of a
 * JSON object, decoded with the app's own HttpUtil.desDecrypt; replies are plain JSON. In memory:
 * invitation codes (issued on the test path /activity/test/issue), devices that redeemed one, the
 * shares credited to each code owner and the prize levels already delivered.
 */
package localserver;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import magic.HttpUtil;

public final class ActivityApiServer implements HttpHandler {

    private static final byte[] DES_KEY = "PLACEHOLDER_DES_KEY".getBytes();
    /** Shares needed for prize level i + 1, and the ad-free days it grants. */
    private static final int[] LEVEL_SHARES = {1, 3, 5};
    private static final int[] LEVEL_DAYS = {3, 7, 15};

    private static final Map<String, Integer> usesLeft = new HashMap<String, Integer>();
    private static final Map<String, String> codeOwner = new HashMap<String, String>();
    private static final Set<String> devices = new HashSet<String>();
    private static final Map<String, Integer> shares = new HashMap<String, Integer>();
    private static final Map<String, Long> delivered = new HashMap<String, Long>();

    /** Starts serving, with nothing issued or credited yet. */
    public static synchronized void start() throws Exception {
        usesLeft.clear();
        codeOwner.clear();
        devices.clear();
        shares.clear();
        delivered.clear();
        ActivityApiServer server = new ActivityApiServer();
        LocalServer.route("api.example", "/activity/", server);
        LocalServer.route("images.example", "/", server);
    }

    @Override
    public void handle(HttpExchange exchange) throws java.io.IOException {
        synchronized (ActivityApiServer.class) {
            serve(exchange);
        }
    }

    private static void serve(HttpExchange exchange) throws java.io.IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("images.example".equals(exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", ""))) {
                LocalServer.reply(exchange, 200, "image/png", LocalServer.png(path));
                return;
            }
            if (path.endsWith("/test/issue")) {
                Map<String, String> q = LocalServer.fields(exchange.getRequestURI().getRawQuery());
                String code = "C" + (usesLeft.size() + 1000);
                usesLeft.put(code, Integer.parseInt(q.get("uses")));
                codeOwner.put(code, q.get("qid"));
                LocalServer.reply(exchange, 200, "text/plain", code.getBytes("UTF-8"));
                return;
            }
            byte[] plain = HttpUtil.desDecrypt(Base64.decode(LocalServer.body(exchange), Base64.NO_WRAP), DES_KEY);
            JSONObject req = new JSONObject(new String(plain, "UTF-8"));
            JSONObject res = new JSONObject();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if ("upload".equals(name)) {
                res.put("error", redeem(req.optString("invitation_code"), device(req)));
            } else if ("prizecb".equals(name)) {
                String qid = req.optString("qid", device(req));
                Long old = delivered.get(qid);
                delivered.put(qid, (old == null ? 0 : old) | req.optLong("prize_level"));
                res.put("error", 0);
            } else if ("prize".equals(name)) {
                res.put("error", 0);
                res.put("data", prize(req.optString("qid", device(req))));
            } else if ("login".equals(name) && req.optString("_Q").length() > 0) {
                JSONObject share = new JSONObject();
                share.put("title", "Invite a friend");
                share.put("desc", "Share the app and get ad-free days");
                share.put("icon", "http://images.example/share_icon.png");
                share.put("webUrl", "http://app.example/invite?qid=" + req.optString("qid"));
                res.put("error", 0);
                res.put("data", new JSONObject().put("share", share));
            } else {
                res.put("error", 3000);
            }
            LocalServer.reply(exchange, 200, "application/json", res.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }
    }

    private static String device(JSONObject req) {
        return req.optString("imei") + "|" + req.optString("mac_addr") + "|" + req.optString("cpu_serial");
    }

    private static int redeem(String code, String device) {
        Integer left = usesLeft.get(code);
        if (left == null) {
            return 3003;
        }
        if (left <= 0) {
            return 3007;
        }
        if (!devices.add(device)) {
            return 3005;
        }
        usesLeft.put(code, left - 1);
        String owner = codeOwner.get(code);
        Integer count = shares.get(owner);
        shares.put(owner, count == null ? 1 : count + 1);
        return 0;
    }

    private static JSONObject prize(String qid) throws Exception {
        Integer count = shares.get(qid);
        int number = count == null ? 0 : count;
        Long done = delivered.get(qid);
        JSONArray list = new JSONArray();
        for (int i = 0; i < LEVEL_SHARES.length; i++) {
            if (number >= LEVEL_SHARES[i] && (done == null || (done & (1L << i)) == 0)) {
                list.put(new JSONObject().put("prize_level", i + 1).put("value", LEVEL_DAYS[i]));
            }
        }
        JSONObject data = new JSONObject();
        data.put("banner_url", "http://images.example/prize/banner.png");
        data.put("prize_url", "http://images.example/prize/progress_" + number + ".png");
        data.put("flag", 1);
        data.put("share_number", number);
        data.put("prize_list", list);
        return data;
    }
}
