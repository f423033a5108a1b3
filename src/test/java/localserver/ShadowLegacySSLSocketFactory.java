package localserver;

import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

/**
 * Host plumbing, not app code: android-all carries the framework's old Apache
 * org.apache.http.conn.ssl.SSLSocketFactory, which the sandbox loads before HttpClient 4.5's and
 * which lacks the socket interface HttpClient 4.5 calls, so every https request of
 * DefaultHttpClient failed on the JVM. Its default factory is answered with a subclass that has
 * that interface, over the JVM's TLS (trust store and host check as for HttpsURLConnection).
 */
@Implements(value = org.apache.http.conn.ssl.SSLSocketFactory.class, isInAndroidSdk = false)
public class ShadowLegacySSLSocketFactory {

    @Implementation
    protected static org.apache.http.conn.ssl.SSLSocketFactory getSocketFactory() {
        try {
            return new Tls();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Tls extends org.apache.http.conn.ssl.SSLSocketFactory implements SchemeLayeredSocketFactory {

        public Tls() throws Exception {
            super((KeyStore) null);
        }

        @Override
        public Socket createSocket(HttpParams params) throws IOException {
            return HttpsURLConnection.getDefaultSSLSocketFactory().createSocket();
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
            return checked((SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, target, port, true), target);
        }

        @Override
        public Socket connectSocket(Socket socket, InetSocketAddress remote, InetSocketAddress local, HttpParams params) throws IOException {
            Socket sock = socket != null ? socket : createSocket(params);
            if (local != null) {
                sock.bind(local);
            }
            sock.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
            sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            return checked((SSLSocket) sock, remote.getHostName());
        }

        @Override
        public boolean isSecure(Socket sock) {
            return true;
        }

        private static Socket checked(SSLSocket sock, String host) throws IOException {
            sock.startHandshake();
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sock.getSession())) {
                sock.close();
                throw new IOException("certificate does not match " + host);
            }
            return sock;
        }
    }
}
