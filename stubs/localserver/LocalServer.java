/*
 * Stand-in for the servers the app's placeholder hosts name: one HTTP listener on port 80 and one
 * HTTPS listener on port 443 (certificate from the key store named by javax.net.ssl.trustStore) of
 * the address the hosts file gives those hosts (127.0.0.1), handing each request to the handler
 * registered for its Host header and path prefix (404 for others). The JVM reaches it through
 * -Djdk.net.hosts.file (pom); tests and the start example start it. Another run on this machine
 * holding the ports is waited for.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LocalServer {

    /** Listeners outlive a test class loader: they are kept in the system properties. */
    private static final String KEY = "localserver.listeners";
    private static final Map<String, HttpHandler> routes = new LinkedHashMap<String, HttpHandler>();

    private LocalServer() {
    }

    /** Routes requests for host whose path starts with prefix to handler, and starts listening. */
    public static synchronized void route(String host, String prefix, HttpHandler handler) throws java.io.IOException {
        routes.put(host + prefix, handler);
        try {
            start(InetAddress.getByName(host));
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }
    }

    private static void start(InetAddress address) throws Exception {
        Object[] old = (Object[]) System.getProperties().get(KEY);
        if (old != null && old[2] == LocalServer.class) {
            return;
        }
        if (old != null) {
            ((HttpServer) old[0]).stop(0);
            ((HttpServer) old[1]).stop(0);
        }
        HttpHandler root = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                dispatch(exchange);
            }
        };
        HttpServer http = null;
        for (int attempt = 0; http == null; attempt++) {
            try {
                http = HttpServer.create(new InetSocketAddress(address, 80), 16);
            } catch (BindException e) {
                // another run on this machine holds the port: wait for it
                if (attempt == 60) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        http.createContext("/", root);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", root);
        http.start();
        https.start();
        System.getProperties().put(KEY, new Object[]{http, https, LocalServer.class});
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
        try {
            store.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void dispatch(HttpExchange exchange) {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "/");
            HttpHandler handler = null;
            synchronized (LocalServer.class) {
                for (Map.Entry<String, HttpHandler> e : routes.entrySet()) {
                    if ((host + path).startsWith(e.getKey())) {
                        handler = e.getValue();
                    }
                }
            }
            if (handler == null) {
                reply(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            } else {
                handler.handle(exchange);
            }
        } catch (Exception e) {
            try {
                reply(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    public static byte[] body(HttpExchange exchange) throws Exception {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Decodes a query string or form body ("a=1&b=2") into its fields. */
    public static Map<String, String> fields(String text) throws Exception {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    /** Writes an answer with the given body (none when empty). */
    public static void reply(HttpExchange exchange, int status, String type, byte[] data) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    /** A small one-colour PNG whose colour follows the given text, so different images differ. */
    public static byte[] png(String text) throws Exception {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(text.hashCode() | 0x404040).getRGB();
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
