/*
 * Stand-in for the download servers that the app's configs name (toolbox, recommend cards,
 * promotion pendant, push notice, install guide): GET http://<host>/<path> answers with the bytes
 * of the file <root>/<host>/<path>, or 404 when there is none. Each host folder under root is
 * routed here through LocalServer. It counts the requests per host and path.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadServer implements HttpHandler {

    private final File root;
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();

    private DownloadServer(File root) {
        this.root = root;
    }

    /** Serves the files under root (one folder per host name). */
    public static DownloadServer start(File root) throws Exception {
        DownloadServer server = new DownloadServer(root);
        for (File host : root.listFiles()) {
            LocalServer.route(host.getName(), "/", server);
        }
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        requests.merge(host + path, 1, Integer::sum);
        File file = new File(new File(root, host), path);
        if (file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            LocalServer.reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else {
            LocalServer.reply(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
        }
    }

    /** How many requests asked for http://host/path. */
    public int count(String host, String path) {
        Integer n = requests.get(host + path);
        return n == null ? 0 : n;
    }
}
