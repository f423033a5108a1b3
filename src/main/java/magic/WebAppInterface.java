/*
 * Exposes device, package and app-version details plus a small stored counter to JavaScript in a
 * WebView, through methods marked @JavascriptInterface so page scripts can call them. List results
 * are serialized into JSON array strings because the bridge passes only strings and primitives.
 * Intent URIs sent by the page are parsed with Intent.parseUri, either to test whether an activity
 * resolves them or to start them. A "userInfo" SharedPreferences file, opened once in the
 * constructor, holds the phone number and draw count that the lottery methods read and write.
 */
package magic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.dralerio.droidplugin.utils.PackageManagerWrapper;
import com.qihoo.magic.FeedbackActivity;

import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebAppInterface {
    /**
     * Upper bound applied to every draw count that setDrawLotteryTime stores.
     */
    private final int maxCount = 5;
    Context context;
    private SharedPreferences prefs;

    public WebAppInterface(Context context) {
        this.context = context;
        // These preferences are the only state shared across calls; the phone number read here is
        // never written by this class.
        this.prefs = this.context.getSharedPreferences("userInfo",
                Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public String getModel() {
        return Build.MODEL;
    }

    @JavascriptInterface
    public String getInstalledPackages() {
        JSONArray result = new JSONArray();
        try {
            // Any exception from the wrapper is swallowed, so the page receives whatever was
            // collected so far, or "[]".
            List<PackageInfo> installs = new PackageManagerWrapper(context).getInstalledPackages(0);
            for (PackageInfo packageInfo : installs) {
                result.put(packageInfo.packageName);
            }
        } catch (Exception e) {
        }
        return result.toString();
    }

    @JavascriptInterface
    public String getPackageInfo() {
        JSONArray result = new JSONArray();
        try {
            List<PackageInfo> installs = new PackageManagerWrapper(context).getInstalledPackages(0);
            for (PackageInfo packageInfo : installs) {
                JSONObject jo = new JSONObject();
                // Each element is an object such as {"package":"...","versionCode":12}, so the
                // page can compare installed versions.
                jo.put("package", packageInfo.packageName);
                jo.put("versionCode", packageInfo.versionCode);
                result.put(jo);
            }
        } catch (Exception e) {
        }
        return result.toString();
    }

    @JavascriptInterface
    public String getSupportAbis() {
        // A set is used because CPU_ABI normally reappears in SUPPORTED_ABIS; duplicates collapse,
        // and the output order is the set's iteration order, not device preference.
        HashSet set = new HashSet();
        set.add(Build.CPU_ABI);
        set.add(Build.CPU_ABI2);
        // The SUPPORTED_* arrays are read only above API 21; at 21 and below just the two legacy
        // fields are reported.
        if (Build.VERSION.SDK_INT > 21) {
            for (String abi : Build.SUPPORTED_ABIS) {
                set.add(abi);
            }
            for (String abi : Build.SUPPORTED_32_BIT_ABIS) {
                set.add(abi);
            }
            for (String abi : Build.SUPPORTED_64_BIT_ABIS) {
                set.add(abi);
            }
        }
        JSONArray result = new JSONArray();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            String abi = (String) iterator.next();
            result.put(abi);
        }
        return result.toString();
    }

    @JavascriptInterface
    public int getVersionCode() {
        // Returns 0 if the package lookup fails.
        int ver = 0;
        try {
            ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        return ver;
    }

    @JavascriptInterface
    public String getVersionName() {
        // Returns an empty string if the package lookup fails.
        String ver = "";
        try {
            ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return ver;
    }

    @JavascriptInterface
    public boolean isExist(String uri) {
        Boolean isExist = false;
        // Null or empty input yields false; otherwise the result is true only when parsing
        // succeeds and some activity resolves the intent.
        if (!TextUtils.isEmpty(uri)) {
            isExist = true;
            try {
                Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);

                ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
                if (info == null) {
                    isExist = false;
                }
            } catch (URISyntaxException e) {
                isExist = false;
            }
        }
        return isExist;
    }

    @JavascriptInterface
    public void openFeedBack() {
        Intent intent = new Intent(context, FeedbackActivity.class);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void openIntent(String uri) {
        if (!TextUtils.isEmpty(uri)) {
            try {
                Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                // The BROWSABLE category is added and the explicit component and selector are
                // cleared, so the intent is resolved only by action, data and categories. Any
                // failure is silently dropped.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    intent.setSelector(null);
                }
                context.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    @JavascriptInterface
    public String getDrawLotteryPhoneNumber() {
        return prefs.getString("number", "");
    }

    @JavascriptInterface
    public String getDrawLotteryMID() {
        return DeviceIdUtils.getDeviceUniqueId(context);
    }

    @JavascriptInterface
    public int getDrawLotteryTime() {
        return prefs.getInt("count", 0);
    }

    @JavascriptInterface
    public void setDrawLotteryTime(String time) {
        if (!TextUtils.isEmpty(time)) {
            // A non-numeric string makes parseInt throw NumberFormatException back to the caller.
            int count = Integer.parseInt(time);
            // Worked values: "23" gives 23 % 10 = 3, stored as 3; "8" is capped to 5; "10" is not
            // above 10, stays 10, then is capped to 5.
            if (count > 10) {
                count = count % 10;
            }
            // commit() writes synchronously before returning.
            prefs.edit().putInt("count", count > maxCount ? maxCount : count).commit();
        }
    }

    /** True when url is on the host of startUrl, the page the app opened; only such pages get the bridge. */
    public static boolean isOnHostOf(String startUrl, String url) {
        // If neither URL has a host, both hosts are null and TextUtils.equals returns true.
        return startUrl != null && url != null
                && TextUtils.equals(Uri.parse(startUrl).getHost(), Uri.parse(url).getHost());
    }
}
