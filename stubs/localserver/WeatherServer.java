/*
 * Stand-in for the weather server (weather.example): GET /weather?lat=&lon=&time= answers the
 * weather of that place and hour from a small table, the same answer for the same place and hour.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class WeatherServer implements HttpHandler {
    private static final String[] TYPES = {"qing", "yin", "yu", "xue", "wu", "mai"};
    private static final String[] WINDS = {"N 2", "E 3", "S 1", "W 4"};

    public static void start() throws Exception {
        LocalServer.route("weather.example", "/weather", new WeatherServer());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void answer(HttpExchange exchange) throws Exception {
        Map<String, String> q = LocalServer.fields(exchange.getRequestURI().getRawQuery());
        if (!q.containsKey("time")) {
            LocalServer.reply(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        long hour = Long.parseLong(q.get("time")) / 3600000L;
        String place = q.containsKey("lat") ? q.get("lat") + "," + q.get("lon") : "default";
        int seed = Math.abs((place + "@" + hour).hashCode());
        JSONObject json = new JSONObject();
        json.put("pubTime", new SimpleDateFormat("yyyy-MM-dd HH:00").format(new Date(hour * 3600000L)));
        json.put("temperature", String.valueOf(seed % 35 - 5));
        json.put("wind", WINDS[seed % WINDS.length]);
        json.put("humidity", (30 + seed % 60) + "%");
        json.put("aqi", String.valueOf(20 + seed % 180));
        json.put("type", TYPES[seed % TYPES.length]);
        LocalServer.reply(exchange, 200, "application/json", json.toString().getBytes("UTF-8"));
    }
}
