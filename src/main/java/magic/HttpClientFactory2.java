package magic;

import android.content.Context;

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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Download clients with a given timeout (beside {@link HttpClientFactory}), and a plain GET of a URL
 * into a stream.
 */
public class HttpClientFactory2 {

    /** Parameters with the app's user agent and the system proxy of the current network. */
    public static HttpParams createParams(Context context) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUserAgent(params, HttpClientFactory.getUserAgent());
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        ConnManagerParams.setTimeout(params, 5000);
        ConnManagerParams.setMaxTotalConnections(params, 10);
        ConnRouteParams.setDefaultProxy(params, HttpClientFactory.getProxyHost(context));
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
        HttpProtocolParams.setUserAgent(params, HttpClientFactory.getUserAgent());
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
