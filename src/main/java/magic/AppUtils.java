/*
 * Groups static helpers used across the app: feedback upload, text-length counting, config line
 * reading, file and stream copying, plugin resource loading, timestamp records in the shared
 * preferences, and device-model checks. The methods are independent of each other. The static
 * model list is filled once by the static block and read only by isSpecialModel. The default
 * preference store is read by sendFeedback and by the three time-record methods. Errors are
 * handled per method: most swallow them and return a fallback, while sendFeedback rethrows every
 * failure unchecked through sneakyThrow.
 */
package magic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.ReleaseConfig;
import com.qihoo.magic.UserPluginHelper;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class AppUtils {

    /**
     * DEBUG follows ReleaseConfig.forceInternational; when it is true, sendFeedback logs the full
     * request parameter map.
     */
    private static final boolean DEBUG = ReleaseConfig.forceInternational;
    private static final String TAG = AppUtils.class.getSimpleName();

    public static void sendFeedback(Context context, String userCheckboxText, String contactInfoText, String finalContent) {
        try {
            // The feedback server's host is a setting; by default this machine.
            String url = String.format("http://%s/%s", Pref.getDefaultSharedPreferences().getString("feedback_host", "localhost"), "/care/upload");
            Map<String, String> params = new HashMap<>();

            // The payload carries the user's text, the device model and fixed version and build
            // strings; it is serialized once below and sent as the "content" parameter.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("content", finalContent);
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("app_version", "1.0.0");
            jsonObject.put("app_build", "1016");

            JSONObject pluginJsonObject = new JSONObject();
            // Each installed plugin becomes a packageName to versionName entry, and the map is
            // embedded as a JSON string rather than as a nested object.
            List<PackageInfo> allInfos = UserPluginHelper.getInstalledPackages(context);
            for (PackageInfo packageInfo : allInfos) {
                pluginJsonObject.put(packageInfo.packageName, packageInfo.versionName);
            }
            jsonObject.put("plugins_info", pluginJsonObject.toString());

            String content = jsonObject.toString();
            params.put("content", jsonObject.toString());
            params.put("project", "magicx");
            params.put("tag", "feedback");
            // verify is the MD5 hex of the project name, the exact content string built above and
            // a fixed suffix. Changing any of the three changes the value, so the content must not
            // be re-serialized differently after this point.
            params.put("verify", Md5Util.md5HexOfString("magicx" + content + "YOUR_FEEDBACK_SALT"));
            params.put("sys", Build.VERSION.RELEASE);

            params.put("umsg", userCheckboxText);
            params.put("contact", contactInfoText);

            if (DEBUG) {
                Log.d(TAG, params.toString());
            }
            // The request is sent as a GET carrying all parameters. A null response gives a null
            // result, which is passed to ResponseParser.parseError like any body.
            org.apache.http.HttpResponse response = HttpUtil.doGet(context, url, params, "UTF-8", null);
            String result = response != null ? org.apache.http.util.EntityUtils.toString(response.getEntity(), "UTF-8") : null;
            Exception exception = ResponseParser.parseError(result);
            // A parsed error is thrown here. Together with every other failure in the block, it
            // reaches the caller through sneakyThrow, so callers can receive checked exceptions
            // such as JSONException that the method does not declare.
            if (exception != null) {
                throw exception;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * 获取文本长度
     */
    public static double getTextLength(String text) {
        // Each character in the CJK range U+4E00 to U+9FA5 counts 1 and any other character counts
        // 0.5, then the total is rounded up. For example, "ab中" gives 0.5 + 0.5 + 1 = 2, and "a中"
        // gives 1.5, which is returned as 2.0.
        double length = 0;
        for (int i = 0; i < text.length(); i++) {
            String temp = text.substring(i, i + 1);
            if (temp.matches("[\u4E00-\u9FA5]")) {
                length++;
            } else {
                length = length + 0.5;
            }
        }
        return Math.ceil(length);
    }

    /**
     * 读取配置文件
     *
     * @param reader 读取流句柄
     * @return 结果
     */
    public static List<String> readLines(Reader reader) {
        // Reading stops at end of stream or at the first empty line, so no line after a blank line
        // is returned; each kept line is trimmed.
        List<String> result = null;
        BufferedReader br = null;
        try {
            result = new ArrayList<>();
            br = new BufferedReader(reader, 1024);
            String line;
            while (true) {
                line = br.readLine();
                if (TextUtils.isEmpty(line)) {
                    break;
                }
                result.add(line.trim());
                Log.d(TAG, "get config: " + line);
            }
        } catch (Exception e) {
            // A read failure discards any lines already collected and yields an empty list; the
            // finally block closes the caller's reader through the BufferedReader that wraps it.
            Log.e(TAG, "read config file failed", e);
            result = new ArrayList<>(0);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    // IGNORE
                }
            }
        }
        // The result is never null: it holds either the lines read or an empty list.
        if (result.size() <= 0) {
            result = new ArrayList<>(0);
        }
        return result;
    }

    /**
     * 从package的intent中获取包名
     */
    public static final String getPackageNameFromIntent(Intent intent) {
        // For data such as "package:com.example.app" this returns "com.example.app". A null
        // intent, missing data, another scheme or a bare "package:" all return null.
        String result = null;
        if (intent != null) {
            final Uri data = intent.getData();
            if (data != null) {
                final String dataString = data.toString();
                if (dataString.startsWith("package:") && dataString.length() > 8) {
                    result = dataString.substring(8);
                }
            }
        }
        return result;
    }

    /**
     * 检查是否为中文
     */
    public static boolean isChineseLocale() {
        // This returns false while the app context is unavailable. Only the language code is
        // compared, so every Chinese region matches.
        Context context = DockerApplication.getAppContext();
        return context != null && context.getResources().getConfiguration().locale.getLanguage().equals("zh");
    }

    /**
     * These model names must match Build.MODEL exactly in isSpecialModel; the static block below
     * fills the list once.
     */
    private static List<String> specialModels = new ArrayList<>();

    static {
        specialModels.add("MT870");
        specialModels.add("XT910");
        specialModels.add("XT928");
        specialModels.add("MT917");
        specialModels.add("Lenovo A60");
    }

    /**
     * 文件复制
     */
    public static void copyFile(String src, String dst) throws IOException {
        InputStream is = null;
        OutputStream os = null;

        // Both streams are closed in finally even when the copy fails. Read and write errors
        // propagate as IOException, while close errors are ignored; an existing dst is
        // overwritten.
        try {
            is = new BufferedInputStream(new FileInputStream(src));
            os = new BufferedOutputStream(new FileOutputStream(dst));

            byte[] buf = new byte[8 * 1024];
            for (int len; (len = is.read(buf)) != -1; ) {
                os.write(buf, 0, len);
            }
            os.flush();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignore) {
                    // IGNORE
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ignore) {
                    // IGNORE
                }
            }
        }
    }

    /**
     * 为微信创建新的data dir
     */
    public static void createPluginDataDir(@NonNull Context context, @NonNull String packageName) {
        // This acts only for one fixed package name, and only when a second fixed package is
        // installed. getApplicationInfo throws when that package is absent, and the catch turns
        // that case into a no-op.
        if ("com.tencent.mm".equals(packageName)) {
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo("de.robv.android.xposed.installer", 0);
                if (applicationInfo != null) {
                    // The directory lies under this app's data directory at
                    // Plugin/<pkg>/data/<pkg>/app_dex. mkdirs also creates any missing parents,
                    // and its result is not checked.
                    File dataDir = new File("/data/data/" + context.getPackageName() + "/"
                        + "Plugin" + "/" + packageName + "/"
                        + "data" + "/" + packageName + "/" + "app_dex");
                    if (!dataDir.exists()) {
                        dataDir.mkdirs();
                    }
                }
            } catch (Exception ignore) {
                // IGNORE, if xposed not installed, skip
            }
        }
    }

    /**
     * 将流写入文件
     */
    public static boolean writeStreamToFile(InputStream inputStream, File outputFile) {
        boolean result = true;
        OutputStream outputStream = null;
        try {
            // Missing parent directories are created; otherwise an existing target is deleted
            // first. The input stream is never closed here, so the caller keeps ownership of it.
            if (!outputFile.getParentFile().exists()) {
                outputFile.getParentFile().mkdirs();
            } else if (outputFile.exists()) {
                outputFile.delete();
            }

            outputStream = new FileOutputStream(outputFile);
            byte[] buffer = new byte[4096];
            int length;
            while ((length = inputStream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, length);
            }
        } catch (Exception ignore) {
            // Any failure, including one in flush or close, sets the result to false, and the
            // partly written file is then deleted below.
            result = false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (Exception ignore) {
                    result = false;
                }
                try {
                    outputStream.close();
                } catch (Exception ignore) {
                    result = false;
                }
            }
        }

        if (!result) {
            outputFile.delete();
        }
        return result;
    }

    /**
     * This builds an AssetManager by reflection, adds the plugin APK to it through addAssetPath,
     * and then constructs Resources with the host's display metrics and configuration. Plugin
     * resources therefore resolve for the host's density and locale. Reflection failures propagate
     * as the declared checked exceptions.
     */
    public static Resources loadPluginResources(Context context, String pluginApkPath) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Class<?> assetManagerClz = Class.forName("android.content.res.AssetManager");
        Object assetManager = assetManagerClz.getConstructor().newInstance();
        Method addPathMethod = assetManagerClz.getDeclaredMethod("addAssetPath", String.class);
        addPathMethod.invoke(assetManager, pluginApkPath);

        Resources superRes = context.getResources();
        Constructor<Resources> resourcesConstructor = Resources.class.getConstructor(assetManager.getClass(), superRes.getDisplayMetrics().getClass(), superRes.getConfiguration().getClass());
        return resourcesConstructor.newInstance(assetManager, superRes.getDisplayMetrics(), superRes.getConfiguration());
    }

    /**
     * 记录首次被观察到的时间
     */
    public static void recordFirstSeen(@Nullable String key) {
        // Null or empty keys are ignored. A timestamp is written only when the key is absent, so
        // the earliest one stays; apply stores it asynchronously.
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences sp = Pref.getDefaultSharedPreferences();
            if (!sp.contains(key)) {
                sp.edit().putLong(key, System.currentTimeMillis()).apply();
            }
        }
    }

    public static void recordCurrentTime(@Nullable String key) {
        // Unlike recordFirstSeen, this overwrites any earlier value stored under the key.
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences sp = Pref.getDefaultSharedPreferences();
            sp.edit().putLong(key, System.currentTimeMillis()).apply();
        }
    }

    public static long getRecordedTime(@Nullable String key) {
        // -1 means either that no key was given or that nothing has been recorded yet. Stored
        // values are epoch milliseconds from recordFirstSeen or recordCurrentTime.
        long result = -1;
        if (!TextUtils.isEmpty(key)) {
            result = Pref.getDefaultSharedPreferences().getLong(key, -1);
        }
        return result;
    }

    public static String formatTimestamp(Long timestamp) {
        // A null timestamp throws when it is unboxed. The output is year/month/day/hour:minute on
        // a 24-hour clock in the default time zone.
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/HH:mm",
            Locale.getDefault());
        return sdf.format(date);
    }

    public static boolean isSpecialModel() {
        boolean result = false;
        String currentModel = Build.MODEL;
        // "vivo" matches anywhere in the model name and is case-sensitive, while entries in the
        // list must match the whole name.
        if (currentModel.contains("vivo")) {
            result = true;
        } else if (specialModels.contains(currentModel)) {
            result = true;
        }
        return result;
    }

    /**
     * 不声明受检异常地重新抛出
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable, checked or not, is thrown
        // unwrapped. The RuntimeException return type is never actually produced; it only lets
        // callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
