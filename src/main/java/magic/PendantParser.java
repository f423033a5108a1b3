/*
 * Turns a pendant configuration into a list of APKs to fetch, and saves or restores such a list as
 * JSON. parseConfig reads text from a stream chosen for the product id and looks up the pendant2
 * object. Depending on its type, it fills a PendantConfig from the local or web child, and both
 * branches pass the config to PendantPrefs.applyCloudData. Only type 1 yields APKs; types 0 and 2
 * and any read or parse failure leave the result null. toJson and parseWaitList write and read the
 * same keys: name, md5, url, version and filesize.
 */
package magic;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.qihoo.magic.ReleaseConfig;

public class PendantParser {

    public static List<ApkInfo> parseConfig(String productId, Context context) {
        InputStream is = null;
        String str = null;
        // A failure opening or reading the stream is logged only when forceInternational is set,
        // and it leaves str null, so the method returns null. The stream is closed in every case.
        try {
            is = StreamSelector.openPreferredStream(context, productId);
            str = StreamUtils.readString(is);
            if (ReleaseConfig.forceInternational) {
                Log.d("pendant", "parser: str = " + str);
            }
        } catch (Throwable e) {
            if (ReleaseConfig.forceInternational) {
                Log.e("pendant", "parser: ", e);
            }
        } finally {
            StreamUtils.closeQuietly((Closeable) is);
        }

        List<ApkInfo> apkList = null;
        if (str != null) {
            try {
                JSONObject jsonObject = new JSONObject(str);
                JSONObject targetObj = jsonObject.optJSONObject("pendant2");
                if (targetObj != null) {
                    if (ReleaseConfig.forceInternational) {
                        Log.d("pendant", "parser: targetObj = " + targetObj.toString(2));
                    }

                    PendantConfig config = new PendantConfig();
                    config.enabled = targetObj.optBoolean("enabled");
                    config.startTime = targetObj.optLong("start_time");
                    config.endTime = targetObj.optLong("end_time");
                    config.type = targetObj.optInt("type");
                    config.name = targetObj.optString("name");
                    config.iconUrl = targetObj.optString("icon_url");
                    // A JSON error or a bad filesize inside parseLocalApks is caught below, which
                    // leaves apkList null.
                    if (config.type == 1) {
                        apkList = parseLocalApks(context, config, targetObj.optJSONObject("local"));
                    } else if (config.type == 0 || config.type == 2) {
                        parseWebConfig(config, targetObj.optJSONObject("web"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return apkList;
    }

    /**
     * Returns null when the local object is missing and an empty list when it has no apks array.
     * Each kept APK is stored as files/<name>.apk, and entries without a name, md5 or filesize are
     * skipped.
     */
    private static List<ApkInfo> parseLocalApks(Context context, PendantConfig config, JSONObject localObj) {
        if (localObj != null) {
            config.installType = localObj.optInt("install_type");
            config.title = localObj.optString("title");
            config.hit = localObj.optString("hit");
            config.click = localObj.optString("click");
            config.packageName = localObj.optString("package_name");
            config.depend = localObj.optString("depend");

            JSONArray apks = localObj.optJSONArray("apks");
            List<ApkInfo> apkList = new ArrayList<ApkInfo>();
            if (apks != null) {
                String apkDir = context.getFilesDir().getAbsolutePath();
                for (int i = 0; i < apks.length(); ++i) {
                    JSONObject item = apks.optJSONObject(i);
                    if (item != null) {
                        String name = item.optString("name");
                        String md5 = item.optString("md5");
                        String url = item.optString("url");
                        String version = item.optString("version");
                        // The filesize is trimmed and then parsed with Integer.parseInt, so " 2048
                        // " gives 2048. A non-numeric or out-of-int-range value throws and ends
                        // the whole parse in parseConfig.
                        String filesize = item.optString("filesize").trim();
                        String others = item.optString("others");
                        boolean invalidArgs = TextUtils.isEmpty(name) | TextUtils.isEmpty(md5)
                                | TextUtils.isEmpty(filesize) | TextUtils.isEmpty(name);
                        if (!TextUtils.isEmpty(name) && !invalidArgs) {
                            ApkInfo apk = new ApkInfo(name, apkDir + File.separator + name + ".apk", url, md5, Integer.parseInt(filesize), version, null);
                            apkList.add(apk);
                        }
                    }
                }
            }

            // The config is passed on only after its local fields have been set from the JSON.
            PendantPrefs.applyCloudData(config);
            return apkList;
        }
        return null;
    }

    private static void parseWebConfig(PendantConfig config, JSONObject webObj) {
        if (ReleaseConfig.forceInternational) {
            Log.d("pendant", "parseWeb: cloudData = " + config.iconUrl + ", targetObj = " + webObj);
        }
        // A missing web object leaves the config's web fields unset and skips applyCloudData.
        if (webObj != null) {
            config.webUrl = webObj.optString("web_url");
            config.packageName = webObj.optString("package_name");
            PendantPrefs.applyCloudData(config);
        }
    }

    /**
     * Reads back a wait list written by toJson; each APK is again stored as files/<name>.apk.
     * Returns null when the text does not parse.
     */
    public static List<ApkInfo> parseWaitList(String json, Context context) {
        try {
            JSONArray array = new JSONArray(json);
            List<ApkInfo> apkList = new ArrayList<ApkInfo>();
            String apkDir = context.getFilesDir().getAbsolutePath();
            for (int i = 0; i < array.length(); ++i) {
                // getJSONObject throws for an element that is not an object, which turns into a
                // null result. Missing fields become empty strings, and a missing filesize becomes
                // 0.
                JSONObject item = array.getJSONObject(i);
                String name = item.optString("name");
                apkList.add(new ApkInfo(name, apkDir + File.separator + name + ".apk", item.optString("url"),
                        item.optString("md5"), item.optInt("filesize"), item.optString("version"), null));
            }
            return apkList;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Writes one object per APK with the five keys that parseWaitList reads. A put failure is
     * printed, and the partly filled object is still added.
     */
    public static String toJson(@NonNull List<ApkInfo> apkList) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < apkList.size(); ++i) {
            ApkInfo ai = apkList.get(i);
            JSONObject obj = new JSONObject();
            String name = ai.getName();
            String md5 = ai.getMd5();
            String url = ai.getUrl();
            String version = ai.getVersion();
            long filesize = ai.getSize();
            try {
                obj.put("name", name);
                obj.put("md5", md5);
                obj.put("url", url);
                obj.put("version", version);
                obj.put("filesize", filesize);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(obj);
        }
        return array.toString();
    }
}
