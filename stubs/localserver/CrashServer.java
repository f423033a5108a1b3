/*
 * Stand-in for the crash server (crash.example): POST /upload?…&file=&md5=&length= takes one
 * report file as the body and answers {"errno":0} when the body's MD5 and length match the
 * fields (errno 1 otherwise); POST /event takes one event. It keeps what it took for tests.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrashServer implements HttpHandler {
    /** Fields of each report file taken, with its text under "body". */
    public static final List<Map<String, String>> REPORTS = new CopyOnWriteArrayList<Map<String, String>>();
    public static final List<Map<String, String>> EVENTS = new CopyOnWriteArrayList<Map<String, String>>();

    public static void start() throws Exception {
        LocalServer.route("crash.example", "/", new CrashServer());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = WeatherServer.query(exchange.getRequestURI().getRawQuery());
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            body.write(buffer, 0, n);
        }
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())) {
            LocalServer.reply(exchange, 405, "application/json", new byte[0]);
        } else if (path.equals("/event")) {
            EVENTS.add(fields);
            LocalServer.reply(exchange, 200, "application/json", "{\"errno\":0}".getBytes("UTF-8"));
        } else if (path.equals("/upload")) {
            byte[] data = body.toByteArray();
            String md5;
            try {
                md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
            } catch (Exception e) {
                throw new IOException(e);
            }
            boolean ok = md5.equals(fields.get("md5")) && String.valueOf(data.length).equals(fields.get("length"));
            if (ok) {
                fields.put("body", new String(data, "UTF-8"));
                REPORTS.add(fields);
            }
            LocalServer.reply(exchange, 200, "application/json", ("{\"errno\":" + (ok ? 0 : 1) + "}").getBytes("UTF-8"));
        } else {
            LocalServer.reply(exchange, 404, "application/json", new byte[0]);
        }
    }
}
