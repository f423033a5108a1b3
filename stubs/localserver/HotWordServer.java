/*
 * Stand-in for the hot-word server (http://hotword.example): GET /hotwords?lang=&channel= answers
 * the list [{title, word, order}] for the locale (a Chinese list for zh, else an English one; 13
 * words: two pages of six), in a shuffled order that "order" puts right;
 * GET /search?q= answers a small page echoing the query.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

public final class HotWordServer implements HttpHandler {

    private static final String[] CHINESE = {"天气", "新闻", "电影", "音乐", "游戏", "体育", "美食", "旅游", "读书", "汽车", "健康", "科技", "时尚"};
    private static final String[] ENGLISH = {"weather", "news", "movies", "music", "games", "sports", "recipes", "travel", "books", "cars", "health", "science", "fashion"};
    private static volatile int requests;

    public static void start() throws IOException {
        requests = 0;
        LocalServer.route("hotword.example", "/", new HotWordServer());
    }

    /** How many hot-word lists were asked for. */
    public static int requests() {
        return requests;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> q = LocalServer.fields(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/hotwords")) {
                requests++;
                String[] words = String.valueOf(q.get("lang")).startsWith("zh") ? CHINESE : ENGLISH;
                JSONArray list = new JSONArray();
                for (int i = words.length - 1; i >= 0; i--) {
                    list.put(new JSONObject().put("title", words[i]).put("word", words[i]).put("order", i));
                }
                LocalServer.reply(exchange, 200, "application/json", list.toString().getBytes("UTF-8"));
            } else if (path.equals("/search")) {
                String html = "<html><head><title>" + q.get("q") + "</title></head><body>Results for " + q.get("q") + "</body></html>";
                LocalServer.reply(exchange, 200, "text/html", html.getBytes("UTF-8"));
            } else {
                LocalServer.reply(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
