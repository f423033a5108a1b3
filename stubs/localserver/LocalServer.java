/*
 * Stand-in for the servers the app's placeholder hosts name: one HTTP server on 127.0.0.1:80
 * that hands each request to the handler registered for its Host header (404 for other hosts).
 * The JVM reaches it through -Djdk.net.hosts.file, which maps those hosts to 127.0.0.1; tests and
 * the start example start it.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalServer {
    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<String, HttpHandler>();
    private static HttpServer server;

    /** Serves the host (its name without port) through the handler; starts the server once. */
    public static synchronized void route(String host, HttpHandler handler) throws IOException {
        HOSTS.put(host, handler);
        if (server != null) {
            return;
        }
        for (int attempt = 0; ; attempt++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 16);
                break;
            } catch (BindException e) {
                // another run on this machine holds the port: wait for it
                if (attempt == 60) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String host = exchange.getRequestHeaders().getFirst("Host");
                HttpHandler handler = host == null ? null : HOSTS.get(host.replaceFirst(":\\d+$", ""));
                if (handler == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                try {
                    handler.handle(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /** Writes a 200 answer with the given body. */
    public static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }
}
