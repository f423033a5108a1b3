/*
 * Provides the network plumbing for the other classes: connectivity checks, carrier proxy
 * detection, plain GET and POST through a fresh Apache HttpClient, and postJson, which adds DES
 * encryption and Base64 on top of a POST and parses the reply as JSON. doGet and doPost both look
 * up the proxy through getProxyAddress, apply 30-second timeouts, buffer the response body and
 * then shut the client down, so callers read the returned response after the connection is gone.
 * It also reads the WLAN MAC address from sysfs.
 */
package magic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.qihoo.magic.ReleaseConfig;

public final class HttpUtil {
    private static final String TAG = HttpUtil.class.getSimpleName();

    /**
     * Wraps getProxyAddress in an HttpHost on port 80, or returns null when no proxy applies.
     */
    public static HttpHost getProxyHost(Context ctx) {
        String proxy = getProxyAddress(ctx);
        if (!TextUtils.isEmpty(proxy)) {
            return new HttpHost(proxy, 80);
        }
        return null;
    }

    /**
     * Returns an empty string unless the active network is mobile and its extra info names a WAP
     * APN; the name is lowercased first so matching ignores case. cmwap, 3gwap and uniwap share
     * one proxy address and ctwap uses another, while any other mobile APN, Wi-Fi or other network
     * type gives no proxy.
     */
    public static String getProxyAddress(Context ctx) {
        String proxy = "";
        ConnectivityManager conMgr = (ConnectivityManager) ServiceLocator.getSystemService(ctx, Context.CONNECTIVITY_SERVICE);
        // 判断网络连接类型
        NetworkInfo info = conMgr.getActiveNetworkInfo();
        if (info == null) {
            return proxy;
        }
        int type = info.getType();
        if (type == ConnectivityManager.TYPE_MOBILE) {// mobile
            String extra = info.getExtraInfo();
            if (extra != null) {
                extra = extra.toLowerCase();
            } else {
                return proxy;
            }
            if (extra.indexOf("cmwap") != -1 || extra.indexOf("3gwap") != -1 || extra.indexOf("uniwap") != -1) {
                proxy = "10.0.0.172";
            } else if (extra.indexOf("ctwap") != -1) {
                proxy = "10.0.0.200";
            }

        } else if (type == ConnectivityManager.TYPE_WIFI) {// WIFI
            proxy = "";
        }
        return proxy;
    }

    public static HttpResponse doGet(Context ctx, String url, Map<String, String> data, String charset, HttpClient client) {
        Log.i(TAG, "doGet:" + url);
        // A new client is created when none is given. Either way the client is shut down in
        // finally, so a caller-supplied client cannot be reused afterwards.
        if (client == null) {
            client = new DefaultHttpClient();
        }
        HttpResponse res = null;
        HttpGet get = null;
        try {
            StringBuilder sb = new StringBuilder();
            // The '?' is always appended, so with no data the URL ends in a bare '?'.
            sb.append(url).append("?");
            if (data != null && data.size() != 0) {
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    // Values are URL-encoded in the given charset, while keys are appended as-is;
                    // with UTF-8, {q: "a b"} becomes url?q=a+b.
                    sb.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), charset));
                    sb.append("&");
                }
                // Drops the trailing '&' left by the last entry.
                sb.deleteCharAt(sb.length() - 1);
            }
            get = new HttpGet(sb.toString());
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 30000);
            String proxyAddress = getProxyAddress(ctx);
            if (!TextUtils.isEmpty(proxyAddress)) {
                HttpHost httpHost = new HttpHost(proxyAddress, 80);
                ConnRouteParams.setDefaultProxy(params, httpHost);
            }
            get.setParams(params);
            res = client.execute(get);
            // Buffering reads the body into memory now, so it stays readable after the connection
            // manager is shut down in finally.
            res.setEntity(res.getEntity() == null ? null : new org.apache.http.entity.BufferedHttpEntity(res.getEntity()));
        } catch (Exception e) {
            // Any failure aborts the request, logs it and leaves the result null.
            if (get != null) {
                get.abort();
            }
            Log.e(TAG, "", e);
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
        return res;
    }

    /**
     * Serialises reqJson as UTF-8 and, when encryptKey is given, DES-encrypts it and
     * Base64-encodes it without line breaks before posting. The reply body is Base64-decoded and
     * decrypted only when decryptKey is given, then read in the response's charset (or UTF-8) and
     * parsed. JSON and I/O failures return null instead of throwing.
     */
    public static JSONObject postJson(Context ctx, String url, JSONObject reqJson, byte[] encryptKey, byte[] decryptKey) throws ApiException {
        if (ReleaseConfig.DEBUG) {
            Log.d(TAG, "query json request: " + reqJson.toString());
        }
        JSONObject resJson = null;
        try {
            byte[] data = reqJson.toString().getBytes("UTF-8");
            if (encryptKey != null) {
                data = desEncrypt(data, encryptKey);
                data = Base64.encode(data, Base64.NO_WRAP);
            }
            HttpResponse response = doPost(ctx, url, data, null);

            // Whatever ApiException.fromResponse reports is thrown before the body is touched; the
            // callers in ActivityApi turn it into their own failure value.
            ApiException apiError = ApiException.fromResponse(response);
            if (apiError != null) {
                throw apiError;
            }

            String charset = EntityUtils.getContentCharSet(response.getEntity());

            byte[] resData = EntityUtils.toByteArray(response.getEntity());
            if (decryptKey != null) {
                resData = desDecrypt(Base64.decode(resData, Base64.NO_WRAP), decryptKey);
            }

            String json = new String(resData, charset != null ? charset : "UTF-8");
            if (ReleaseConfig.DEBUG) {
                Log.d(TAG, "query json result: " + json);
            }

            resJson = new JSONObject(json);
        } catch (JSONException ex) {
        } catch (IOException ex) {
        }
        // Stays null when the reply is not valid JSON or reading it failed.
        return resJson;
    }

    /**
     * Same request setup and teardown as doGet, with data sent as a raw byte body; returns null on
     * any failure.
     */
    public static HttpResponse doPost(Context ctx, String url, byte[] data, HttpClient client) {
        Log.i(TAG, "doPost:" + url);
        if (client == null) {
            client = new DefaultHttpClient();
        }
        HttpResponse res = null;
        HttpPost post = null;
        try {
            post = new HttpPost(url);
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 30000);
            String proxyAddress = getProxyAddress(ctx);
            if (!TextUtils.isEmpty(proxyAddress)) {
                HttpHost httpHost = new HttpHost(proxyAddress, 80);
                ConnRouteParams.setDefaultProxy(params, httpHost);
            }
            post.setParams(params);
            post.setEntity(new ByteArrayEntity(data));
            res = client.execute(post);
            res.setEntity(res.getEntity() == null ? null : new org.apache.http.entity.BufferedHttpEntity(res.getEntity()));
        } catch (Exception e) {
            if (post != null) {
                post.abort();
            }
            Log.e(TAG, "", e);
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
        return res;
    }

    /**
     * True if any known network reports connected, not only the active one.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] infos = cm.getAllNetworkInfo();
            if (infos != null) {
                for (NetworkInfo ni : infos) {
                    if (ni.isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isWifiConnected(Context context) {
        // Uses the application context; a failure while looking up the Wi-Fi info counts as not
        // connected.
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        try {
            networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } catch (Exception e) {
        }
        return networkInfo != null ? networkInfo.isConnected() : false;
    }

    /**
     * Reads the wlan0 address file. Returns null when the file is absent or unreadable, when it is
     * empty, or when it reports 64 KiB or more available.
     */
    public static String getWlanMacAddress() {
        String macSerial = null;
        String FILE_PATH = "/sys/class/net/wlan0/address";
        File mac = new File(FILE_PATH);
        if (!mac.exists() || !mac.isFile() || !mac.canRead()) {
            return macSerial;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(mac);
            if (fis.available() < 64 * 1024) {
                byte[] m = new byte[fis.available()];
                if (fis.read(m) > 0) {
                    // Uses a single read of the reported size; trim strips surrounding whitespace
                    // such as a trailing newline.
                    macSerial = new String(m);
                    macSerial = macSerial.trim();
                }
            }
        } catch (FileNotFoundException e) {
            if (ReleaseConfig.DEBUG) {
                Log.e(TAG, "", e);
            }
        } catch (IOException e) {
            if (ReleaseConfig.DEBUG) {
                Log.e(TAG, "", e);
            }
        } finally {
            FileUtils.closeQuietly(fis);
        }
        return macSerial;
    }

    /**
     * Uses DES with the provider's default mode and padding. DESKeySpec takes the first 8 key
     * bytes and rejects shorter keys, and any failure, including a short key, returns null.
     */
    public static byte[] desEncrypt(byte[] src, byte[] key) {
        byte[] res = null;
        try {
            SecureRandom sr = new SecureRandom();
            DESKeySpec dks = new DESKeySpec(key);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);
            res = cipher.doFinal(src);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Inverse of desEncrypt with the same key handling; a wrong key or corrupt input ends in null
     * rather than an exception.
     */
    public static byte[] desDecrypt(byte[] src, byte[] key) {
        byte[] res = null;
        try {
            SecureRandom sr = new SecureRandom();
            DESKeySpec dks = new DESKeySpec(key);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, securekey, sr);
            res = cipher.doFinal(src);
        } catch (Exception e) {
        }
        return res;
    }
}
