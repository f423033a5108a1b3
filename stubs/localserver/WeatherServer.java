/*
 * Stand-in for the weather server (weather.example): GET /weather?lat=&lon=&time= answers the
 * weather of that place and hour from a small table, the same answer for the same place and hour.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WeatherServer implements HttpHandler {
    private static final String[] TYPES = {"qing", "yin", "yu", "xue", "wu", "mai"};
    private static final String[] WINDS = {"N 2", "E 3", "S 1", "W 4"};

    public static void start() throws Exception {
        LocalServer.route("weather.example", "/", new WeatherServer());
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return result;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        if (!exchange.getRequestURI().getPath().equals("/weather") || !q.containsKey("time")) {
            LocalServer.reply(exchange, 400, "application/json", new byte[0]);
            return;
        }
        long hour = Long.parseLong(q.get("time")) / 3600000L;
        String place = q.containsKey("lat") ? q.get("lat") + "," + q.get("lon") : "default";
        int seed = Math.abs((place + "@" + hour).hashCode());
        JSONObject json = new JSONObject();
        try {
            json.put("pubTime", new SimpleDateFormat("yyyy-MM-dd HH:00").format(new Date(hour * 3600000L)));
            json.put("temperature", String.valueOf(seed % 35 - 5));
            json.put("wind", WINDS[seed % WINDS.length]);
            json.put("humidity", (30 + seed % 60) + "%");
            json.put("aqi", String.valueOf(20 + seed % 180));
            json.put("type", TYPES[seed % TYPES.length]);
        } catch (Exception e) {
            throw new IOException(e);
        }
        LocalServer.reply(exchange, 200, "application/json", json.toString().getBytes("UTF-8"));
    }
}
