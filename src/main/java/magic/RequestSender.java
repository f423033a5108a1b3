package magic;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;

/**
 * Sends one payload either as a UDP datagram to dnsServer or as an HTTP POST to url. In async mode
 * the datagram is tried first and then raced against the POST.
 */
public class RequestSender {
    /**
     * Shared by all instances. Only an async construction creates it, and async sends depend on
     * that.
     */
    private static ExecutorService executor = null;

    private int connectTimeout = 0;
    private int readTimeout = 0;
    private String url = null;
    private String dnsServer = null;
    private boolean async = false;
    private Map<String, String> headers = null;

    /**
     * FutureTask that aborts its registered HTTP post as soon as the wrapped datagram call
     * finishes with reply data.
     */
    class HttpTask extends FutureTask<HttpResult> {
        HttpPost post = null;

        HttpTask(Callable<HttpResult> callable) {
            super(callable);
        }

        void setPost(HttpPost httppost) {
            post = httppost;
        }

        @Override
        protected void done() {
            // post is null when the datagram call finished before sendHttp registered it. In that
            // case nothing is aborted.
            try {
                if (post != null) {
                    HttpResult reply = get();
                    if (reply != null && reply.data != null) {
                        post.abort();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class DnsTask implements Callable {
        byte[] payload = null;

        DnsTask(byte[] data) {
            payload = data;
        }

        @Override
        public Object call() {
            return execute();
        }

        public HttpResult execute() {
            return sendDns(payload);
        }
    }

    RequestSender(String url, String dnsServer, boolean async) {
        this.url = url;
        this.dnsServer = dnsServer;
        this.async = async;

        if (this.async && executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * In async mode this waits up to 500 ms for a datagram reply. Example: a reply at 120 ms is
     * returned and no POST is sent. With no reply by 500 ms, the POST starts; a reply at 800 ms
     * then aborts it.
     */
    HttpResult send(byte[] payload) {
        boolean dns = false;
        HttpTask task = null;
        HttpResult httpResult = null;
        if (async) {
            DnsTask dnsTask = new DnsTask(payload);

            task = new HttpTask(dnsTask);

            executor.submit(task);
            dns = true;

            try {
                httpResult = task.get(500, TimeUnit.MILLISECONDS);
                // A datagram call that ended without data rules that path out, so the POST runs
                // with no abort hook.
                if (httpResult == null || httpResult.data == null) {
                    httpResult = null;
                    dns = false;
                } else {
                    return httpResult;
                }
            } catch (TimeoutException e) {

            } catch (Exception e) {
                // A failure inside the datagram call surfaces here as an exception from get.
                dns = false;
            }
        } else {
            dns = false;
        }

        // dns stays true only after the 500 ms timeout. The datagram call is then still pending
        // and may abort the POST.
        if (dns) {
            httpResult = sendHttp(payload, task);
        } else {
            httpResult = sendHttp(payload, null);
        }

        if (httpResult == null || httpResult.data == null) {
            if (dns) {
                try {
                    // Waits until the pending datagram call ends; its socket timeout is 5 s.
                    HttpResult dnsResult = task.get();
                    if (dnsResult != null && dnsResult.data != null) {
                        httpResult = dnsResult;
                    }
                } catch (Exception e) {

                }
            }
        }

        return httpResult;
    }

    /**
     * Always returns a non-null result. data is set only when a 200 response is read in full.
     */
    private HttpResult sendHttp(byte[] httpBody, HttpTask task) {
        HttpResult result = null;
        ByteArrayOutputStream baos = null;
        InputStream is = null;
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance("");

        // A value of zero leaves the client's default timeout in place.
        if (connectTimeout > 0) {
            HttpConnectionParams
                    .setConnectionTimeout(httpClient.getParams(), connectTimeout);
        }
        if (readTimeout > 0) {
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), readTimeout);
        }

        HttpPost httpPost = new HttpPost(url);

        if (headers != null && !headers.isEmpty()) {
            Iterator<String> headerNames = headers.keySet().iterator();
            while (headerNames.hasNext()) {
                String headerName = headerNames.next();
                String headerValue = headers.get(headerName);
                // Headers with null or empty values are left out.
                if (!TextUtils.isEmpty(headerValue)) {
                    httpPost.setHeader(headerName, headerValue);
                }
            }
        }
        HttpEntity data = new ByteArrayEntity(httpBody);
        httpPost.setEntity(data);

        // Registered before execute, so a datagram reply arriving mid-request can abort this POST.
        if (task != null) {
            task.setPost(httpPost);
        }

        // Created before the request, so any failure, an abort included, still returns an object
        // whose data is null.
        result = new HttpResult();
        try {
            HttpResponse httpResp = httpClient.execute(httpPost);
            StatusLine s = httpResp.getStatusLine();
            int statusCode = s.getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity entity = httpResp.getEntity();

                try {
                    is = entity.getContent();
                    baos = new ByteArrayOutputStream();
                    byte[] bytes = new byte[8192];
                    int readed = 0;
                    // read returns -1 at end of stream; the loop also stops on a 0-byte read.
                    while ((readed = is.read(bytes)) > 0) {
                        baos.write(bytes, 0, readed);
                    }
                    result.data = baos.toByteArray();
                    result.code = 0;
                } catch (Throwable t) {

                } finally {
                    // A failure while reading leaves data null and code at its default.
                    if (baos != null) {
                        baos.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                }
            } else {
                // Any status other than 200 is reported as -1000 with no data.
                result.code = -1000;
            }
        } catch (Exception e) {

        } catch (Error r) {

        } finally {
            // The client is closed on every path.
            httpClient.close();
        }
        return result;
    }

    /**
     * Returns null on any failure: host lookup, send, a null payload, or no reply within 5 s.
     */
    private HttpResult sendDns(byte[] dnsData) {
        HttpResult result = null;
        DatagramSocket ds = null;
        try {
            InetAddress nds_address = InetAddress.getByName(dnsServer);
            ds = new DatagramSocket();
            // Port 53 is the standard DNS port; the payload is sent unchanged as one datagram.
            DatagramPacket dp = new DatagramPacket(dnsData, dnsData.length, nds_address, 53);
            ds.setSoTimeout(5000);
            ds.send(dp);

            // Replies longer than this buffer are truncated to its size.
            int packetSize = 1472;
            byte[] packet = new byte[packetSize];
            DatagramPacket dp2 = new DatagramPacket(packet, packetSize);
            ds.receive(dp2);

            int size = dp2.getLength();
            byte[] data = dp2.getData();
            result = new HttpResult();
            // Copies only the received length, because the buffer may be larger than the reply.
            result.data = new byte[size];
            for (int i = 0; i < size; i++) {
                result.data[i] = data[i];
            }

            // The socket is closed here on success and in the catch on failure.
            ds.close();
        } catch (Exception e) {
            if (ds != null) {
                ds.close();
            }
        }
        return result;
    }
}
