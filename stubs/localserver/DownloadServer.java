/*
 * Stand-in for the download servers that the app's configs name (toolbox, recommend cards,
 * promotion pendant, push notice, install guide): a small HTTP server on 127.0.0.1:8710, the port
 * the fixture URLs name, that answers GET http://<host>:8710/<path> with the bytes of the file
 * <root>/<host>/<path>, or 404 when there is none. The placeholder hosts reach it through
 * -Djdk.net.hosts.file (see README). It counts the requests per host and path.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadServer {

    private final HttpServer server;
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();

    private DownloadServer(final File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8710), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String host = exchange.getRequestHeaders().getFirst("Host");
                host = host == null ? "" : host.replaceFirst(":\\d+$", "");
                String path = exchange.getRequestURI().getPath();
                requests.merge(host + path, 1, Integer::sum);
                File file = new File(new File(root, host), path);
                byte[] body = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())
                        ? Files.readAllBytes(file.toPath()) : null;
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            }
        });
        server.start();
    }

    /** Serves the files under root (one folder per host name). */
    public static DownloadServer start(File root) throws IOException {
        return new DownloadServer(root);
    }

    /** How many requests asked for http://host/path. */
    public int count(String host, String path) {
        Integer n = requests.get(host + path);
        return n == null ? 0 : n;
    }

    public void stop() {
        server.stop(0);
    }
}
