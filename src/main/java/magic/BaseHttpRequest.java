/*
 * Runs one HTTP exchange with Apache HttpClient and turns every failure into an HttpException with
 * an error code. Each execute creates its own DefaultHttpClient, applies any ProxyConfig proxy and
 * both timeouts, and builds the request through createHttpRequest: GET here, POST in subclasses.
 * It then adds the stored headers, records the chosen response headers and saves cookies after a
 * 200. The entity goes to the EntityCallback before the connection manager is shut down. Cookies
 * and response headers build up across executes on the same instance.
 */
package magic;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class BaseHttpRequest implements ExecutableRequest {
    protected URI uri;
    protected EntityCallback callback;
    /**
     * Timeouts are in milliseconds: 20 * 1000 gives 20 seconds.
     */
    protected int connectTimeout = 20 * 1000;
    protected int socketTimeout = 20 * 1000;
    private String charset = "UTF-8";
    private Map<String, String> requestHeaders;
    private Map<String, String> cookies;
    private Map<String, String> responseHeaders;
    /**
     * When null, only the "errno" response header is captured.
     */
    private List<String> headerNames = null;
    public BaseHttpRequest() {
    }

    public BaseHttpRequest(List<String> headerNames) {
        this.headerNames = headerNames;
    }

    @Override
    public void execute() throws HttpException {
        doExecute();
    }

    /**
     * setCallback must be called first; a null callback throws NullPointerException, which the
     * generic catch reports as 20107.
     */
    private void doExecute() throws HttpException {
        HttpClient client = null;
        try {
            client = new DefaultHttpClient();
            // A proxy is used only when both host and port are set; port 0 means no proxy.
            if (ProxyConfig.proxyHost != null
                    && ProxyConfig.proxyPort != 0) {
                HttpHost proxy = new HttpHost(ProxyConfig.proxyHost,
                        ProxyConfig.proxyPort);
                client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                        proxy);
            }
            client.getParams().setParameter(
                CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeout);
             client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
             socketTimeout);
            try {
                final HttpRequestBase request = createHttpRequest();
                applyHeaders(request);
                final HttpResponse response = client.execute(request);

                // Headers are read before the status check, so they are available even when a
                // non-200 status is thrown.
                readResponseHeaders(response);

                final int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != 200) {

                    // The HTTP status itself becomes the error code, for example 404.
                    throw new HttpException(statusCode, "server response exception");
                }

                // Cookies are stored only for 200 responses.
                saveCookies(client);

                try {
                    // The callback must consume the entity here, because the finally block shuts
                    // down the connection.
                    callback.onEntity(response.getEntity());
                } catch (IOException ex) {
                    throw new HttpException(20102,
                        "receive response data exception", ex);
                }
            } catch (HttpException ex) {
                throw ex;
            } catch (ClientProtocolException ex) {
                throw new HttpException(20101, "client protocol exception", ex);
            } catch (ConnectTimeoutException ex) {
                throw new HttpException(20103, "client protocol exception", ex);
            } catch (SocketTimeoutException ex) {
                throw new HttpException(20104, "client protocol exception", ex);
            } catch (Exception ex) {
                throw new HttpException(20107, "unknow exception", ex);
            } catch (Throwable ex) {
                throw new HttpException(20107, "unknow exception", ex);
            }
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
    }
    protected void applyHeaders(HttpRequestBase request) {
        if (this.requestHeaders != null) {
            for (Map.Entry<String, String> header : this.requestHeaders.entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }
        }
    }
    protected HttpRequestBase createHttpRequest() throws UnsupportedEncodingException {
        return new HttpGet(this.uri);
    }

    /**
     * Null values are ignored; the same name again replaces the earlier value.
     */
    public void addHeader(String name, String value) {
        if (value != null) {
            if(this.requestHeaders == null){
                this.requestHeaders = new HashMap<String, String>(); 
            }
            this.requestHeaders.put(name, value);
        }
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    @Override
    public String getCharset() {
        return this.charset;
    }

    @Override
    public void setCallback(EntityCallback callback) {
        this.callback = callback;
    }

    protected void saveCookies(final HttpClient client) {
        // The cast holds because doExecute always passes a DefaultHttpClient.
        final CookieStore store = ((DefaultHttpClient) client)
            .getCookieStore();
        if (store != null) {
            final List<Cookie> cookies = store.getCookies();
            if (cookies != null) {
                if (this.cookies == null) {
                    this.cookies = new HashMap<String, String>();
                }
                for (final Cookie c : cookies) {
                    // A later cookie with the same name overwrites the earlier value.
                    this.cookies.put(c.getName(), c.getValue());
                }
            }
        }
    }

    /**
     * Null until a 200 response whose cookie store has been read.
     */
    public Map<String, String> getCookies() {
        return this.cookies;
    }

    protected void readResponseHeaders(HttpResponse httpResponse) {
        if (this.responseHeaders == null) {
            this.responseHeaders = new HashMap<String, String>();
        }
        if (headerNames != null) {
            for (String name : headerNames) {
                Header header = httpResponse.getFirstHeader(name);
                if (header != null) {
                    // The key is the header name as the server sent it, which may differ in case
                    // from the requested name.
                    this.responseHeaders.put(header.getName(), header.getValue());
                }
            }
        } else {
            Header header = httpResponse.getFirstHeader("errno");
            if (header != null) {
                this.responseHeaders.put(header.getName(), header.getValue());
            }
        }
    }
    
    public Map<String, String> getResponseHeaders(){
        return this.responseHeaders;
    }
}
