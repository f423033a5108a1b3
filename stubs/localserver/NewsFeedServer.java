/*
 * Stand-in for the news SDK's feed server (http://news.example): GET /list?scene&subscene&channel
 * &page&count answers news items {id, title, url, image} made from the request (three pages per
 * channel, empty after); /article/<id> and /image/<id>.png serve what the items point at;
 * GET /apull?scene answers one app-ad template for an app-ad scene (none for the news scene 6517);
 * GET /report?type&id counts show/click reports per app.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NewsFeedServer implements HttpHandler {

    private static final int PAGES = 3;
    private static final Map<String, Integer> reports = new ConcurrentHashMap<String, Integer>();

    public static void start() throws IOException {
        reports.clear();
        LocalServer.route("news.example", "/", new NewsFeedServer());
    }

    /** How many reports of this type arrived for the app. */
    public static int reports(String type, String id) {
        Integer n = reports.get(type + "/" + id);
        return n == null ? 0 : n;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> q = LocalServer.fields(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            JSONObject reply = new JSONObject();
            if (path.equals("/list")) {
                int page = Integer.parseInt(q.get("page"));
                int count = Integer.parseInt(q.get("count"));
                JSONArray items = new JSONArray();
                for (int i = 0; page < PAGES && i < count; i++) {
                    String id = q.get("scene") + "-" + q.get("channel") + "-" + (page * count + i);
                    items.put(new JSONObject().put("id", id).put("title", "News " + q.get("channel") + " " + (page * count + i + 1))
                            .put("url", "http://news.example/article/" + id).put("image", "http://news.example/image/" + id + ".png"));
                }
                reply.put("items", items);
            } else if (path.equals("/apull")) {
                JSONArray templates = new JSONArray();
                int scene = Integer.parseInt(q.get("scene"));
                if (scene > 0 && scene != 6517) {
                    String id = "app-" + scene;
                    JSONObject app = new JSONObject().put("unique_id", id).put("app_name", "App " + scene)
                            .put("image_url", "http://news.example/image/" + id + ".png")
                            .put("short_desc", "An app for scene " + scene).put("long_desc", "An app recommended for scene " + scene)
                            .put("form_type", 0).put("banner_click", 0);
                    templates.put(new JSONObject().put("app_list", new JSONArray().put(app)));
                }
                reply.put("templates", templates);
            } else if (path.equals("/report")) {
                reports.merge(q.get("type") + "/" + q.get("id"), 1, Integer::sum);
            } else if (path.startsWith("/image/")) {
                LocalServer.reply(exchange, 200, "image/png", LocalServer.png(path));
                return;
            } else if (path.startsWith("/article/")) {
                String html = "<html><head><title>" + path.substring(9) + "</title></head><body>Article " + path.substring(9) + "</body></html>";
                LocalServer.reply(exchange, 200, "text/html", html.getBytes("UTF-8"));
                return;
            } else {
                LocalServer.reply(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            LocalServer.reply(exchange, 200, "application/json", reply.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
