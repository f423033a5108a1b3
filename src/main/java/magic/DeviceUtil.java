package magic;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.lang.reflect.Method;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 一些设备相关的方法
 *
 */
public class DeviceUtil {
    private static final String TAG = DeviceUtil.class.getSimpleName();

    /**
     * 获取应用的uid
     */
    public static int getUid( Context context ) {
        return android.os.Process.myUid();
    }

    public static String getApplicationName( Context context ) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = context.getApplicationInfo();
            return applicationInfo.loadLabel(packageManager).toString();
        } catch ( Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getSystemProperty(String key) {
        String ret = null;
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class);
            Object oret = get.invoke(SystemProperties, key);
            if (oret != null && oret instanceof String) {
                ret = (String) oret;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    public static boolean isPackageInstalled(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            PackageInfo info = null;
            try {
                info = pm.getPackageInfo(pkgName, 0);
            } catch (Exception e) {
                info = null;
            }
            if (info != null) {
                return true;
            }
        }
        return false;
    }

    public static String getPackageStringResource(Context context, String name, String pkg) {
        Context ctx = null;
        try {
            ctx = context.createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String res = null;
        if (ctx != null) {
            try {
                Resources resources = ctx.getResources();
                int id = resources.getIdentifier(name, "string", pkg);
                res = resources.getString(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    public static String getImei(Context op) {
        if (op != null) {
            TelephonyManager tm = (TelephonyManager) op.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                try {
                    if (tm.getDeviceId() != null) return tm.getDeviceId();
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
        }
        return "APP_DEFAULT_IMEI";
    }

    private static String getSerialNumber() {
        String serialNumber = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serialNumber = (String) get.invoke(c, "ro.serialno");
        } catch (Exception e) {
        }
        return serialNumber;
    }

    public static String getDeviceId(Context op) {
        String imei = getImei(op);
        String android_id = Settings.System.getString(op.getContentResolver(), "android_id");
        String serialNumber = getSerialNumber();
        return Md5Util.md5HexOfString(imei + android_id + serialNumber);
    }

    private static byte[] encryptDes(String strEncrypt, String skey) {
        try {
            SecureRandom sr = new SecureRandom();
            byte[] rawKey = Md5Util.md5Hex(skey.getBytes()).getBytes();
            DESKeySpec dks = new DESKeySpec(rawKey);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key, sr);
            byte data[] = strEncrypt.getBytes();
            return cipher.doFinal(data);
        } catch (Exception e) {
        }
        return null;
    }

    // Sends a status report with device identifiers to the stats server
    public static void reportStatus(Context op, String sendId, String appName, String appId,String
            status, String costTime) {
        HttpClient hc = null;
        try {
            JSONObject jRoot = new JSONObject();
            jRoot.put("mid", getDeviceId(op));
            jRoot.put("imei", getImei(op));
            jRoot.put("time", (System.currentTimeMillis() / 1000));
            jRoot.put("who", "-1");
            jRoot.put("appid", appId);
            jRoot.put("money", "-1");
            jRoot.put("status", status);
            jRoot.put("costtime", costTime);

            hc = HttpClientFactory.newClient(HttpClientFactory.getProxyHost(op));
            String param = new String(Base64.encode(encryptDes(jRoot.toString(), "DES_KEY_PLACEHOLDER"), 0x3));
            String url = "http://s.stats.example/hd/s.htm?p=app&hdid=20160118&param=" + param;
            httpGet(hc, url);
        } catch (Exception e) {
        } finally {
            if (hc != null) {
                try {
                    hc.getConnectionManager().shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String httpGet(HttpClient hc, String url) {
        String res = null;
        HttpGet get = new HttpGet(url);
        int result = -1;
        try {
            HttpResponse response = hc.execute(get);
            result = response.getStatusLine().getStatusCode();
            if (result == 200) {
                res = EntityUtils.toString(response.getEntity());
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
            res = null;
        }
        return res + "result : " + result;
    }

    public static String getApkPath(Context context, String pkg)  {
        String apkPath = null;

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            ApplicationInfo info = pi.applicationInfo;
            apkPath = info.publicSourceDir;
        } catch (Exception e) {
            Log.e(TAG,"",e);
            apkPath = null;
        }

        return apkPath;
    }
}
