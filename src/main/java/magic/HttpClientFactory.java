package magic;

import android.content.Context;
import android.net.Proxy;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 生成 {@link HttpClient} 对象，并设置相关默认参数
 * <p>
 * Also download clients with a given timeout, and a plain GET of a URL into a stream.
 */
public class HttpClientFactory {

    private final static Object lock = new Object();
    private static Locale defaultLocale = Locale.getDefault();
    private static String userAgent = null;

    /**
     * 创建不需要HTTPS的HttpClient
     *
     * @param proxy HTTP代理服务器（可以为null）
     */
    public static HttpClient newClient(HttpHost proxy) {
        return newClient(proxy, null, 0, null);
    }

    /**
     * @param proxy Proxy (maybe null)
     * @param sslScheme HTTPS scheme
     * @param defaultPort HTTPS port
     * @param factory SSL Connection Socket Factory
     */
    private static HttpClient newClient(HttpHost proxy, String sslScheme,
            int defaultPort, SocketFactory factory) {
        return createClient(proxy, sslScheme, defaultPort, factory, 0);
    }

    private static HttpClient createClient(HttpHost proxy, String sslScheme,
            int defaultHttpsPort, SocketFactory factory, int transferTimeoutInMs) {
        int transferLimit;

        if (transferTimeoutInMs / 1000 > 0) {
            transferLimit = transferTimeoutInMs;
            Log.d("HttpEngine", "Set transfer response timeout(ms):" + transferTimeoutInMs);
        } else {
            transferLimit = 30000;
        }

        String userAgent = getUserAgent();
        // Initialize HttpClient
        HttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUserAgent(httpParams, userAgent);
        ConnManagerParams.setMaxTotalConnections(httpParams, 10);
        ConnManagerParams.setTimeout(httpParams, 5000);
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000); // 5 seconds
        HttpConnectionParams.setSoTimeout(httpParams, transferLimit);
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        ConnRouteParams.setDefaultProxy(httpParams, proxy);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        if(!TextUtils.isEmpty(sslScheme))
            schemeRegistry.register(new Scheme(sslScheme, factory, defaultHttpsPort));

        DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams,
                schemeRegistry), httpParams);

        // Remember to recycle client.
        return client;
    }

    /**
     * 获取代理服务器信息，如果当前无法拨号上网或者没有设置代理，则返回null
     */
    public static HttpHost getProxyHost(Context ctx) {
        String proxy = Proxy.getDefaultHost();
        int port = Proxy.getDefaultPort();

        if (null != proxy && proxy.length() > 0) {
            return new HttpHost(proxy, port);
        } else {
            return null;
        }
    }

    public synchronized static String getUserAgent() {
        if (userAgent != null) {
            return userAgent;
        }

        Locale locale;
        synchronized (lock) {
            locale = defaultLocale;
        }
        StringBuilder buffer = new StringBuilder();

        /* Device model, the user agent within HTTP request header is limited to ASCII character. */
        String model = Build.MODEL;
        if (model.length() > 0) {
            buffer.append(model);
        }
        buffer.append("; ");

        /* Android version */
        String version = Build.VERSION.RELEASE;
        if (version.length() > 0) {
            buffer.append(version);
        } else {
            // default to "1.0"
            buffer.append("1.0");
        }
        buffer.append("; ");

        /* Android build ID */
        String display = Build.DISPLAY;
        if (display.length() > 0) {
            if (display.length() > 48) {
                buffer.append(display.substring(0, 48));
                buffer.append("...");
            } else {
                buffer.append(display);
            }
        }
        buffer.append("; ");

        /* Languages */
        String language = locale.getLanguage();
        if (language != null) {
            buffer.append(language.toLowerCase());
            String country = locale.getCountry();
            if (country != null) {
                buffer.append("-");
                buffer.append(country.toLowerCase());
            }
        } else {
            // default to "en"
            buffer.append("en");
        }

        userAgent = buffer.toString();
        buffer = new StringBuilder();
        for (int i = 0; i < userAgent.length(); i++) {
            char ch = userAgent.charAt(i);
            if (ch >= 0x20 && ch <= 0x7E) {
                buffer.append(ch);
            }
        }
        userAgent = buffer.toString();
        return userAgent;
    }

    /** Parameters with the app's user agent and the system proxy of the current network. */
    public static HttpParams createParams(Context context) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUserAgent(params, getUserAgent());
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        ConnManagerParams.setTimeout(params, 5000);
        ConnManagerParams.setMaxTotalConnections(params, 10);
        ConnRouteParams.setDefaultProxy(params, getProxyHost(context));
        return params;
    }

    /** A client over the given parameters whose connect and read timeouts are timeoutMs. */
    public static HttpClient createClient(HttpParams params, int timeoutMs) {
        HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
        HttpConnectionParams.setSoTimeout(params, timeoutMs);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
    }

    public static HttpClient newClient(HttpHost proxy, int timeoutMs) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUserAgent(params, getUserAgent());
        ConnRouteParams.setDefaultProxy(params, proxy);
        return createClient(params, timeoutMs);
    }

    /**
     * GETs url into out.
     *
     * @return the bytes written; 0 or less on failure (HTTP status other than 200, I/O error)
     */
    public static long download(HttpClient client, String url, OutputStream out, UpdateDownloader.ProgressListener listener) {
        HttpGet get = null;
        InputStream in = null;
        try {
            get = new HttpGet(url);
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
                get.abort();
                return -1;
            }
            long total = entity.getContentLength();
            in = entity.getContent();
            byte[] buffer = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (listener != null) {
                    listener.onProgress(done, total);
                }
            }
            out.flush();
            return done;
        } catch (Exception e) {
            if (get != null) {
                get.abort();
            }
            return -1;
        } finally {
            FileUtils.closeQuietly(in);
        }
    }
}
