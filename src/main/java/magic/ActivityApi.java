/*
 * Talks to a remote activity service: each public method builds a JSON request, adds device
 * identifiers and, when logged in, account credentials, posts it through HttpUtil.postJson
 * encrypted with desKey, and turns the reply's error code and data into a result. Failures come
 * back as null, false or a negative code rather than as exceptions. fetchPrizeInfo and
 * reportPrizeCallback share state through the default preferences. Fetching prizes stores a
 * bitmask of earned prize levels, and reporting sends that mask and then clears it, so a fetch
 * must run before a report has anything to send.
 */
package magic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.qihoo.magic.account.AccountHelper;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityApi {

    /**
     * Prize activity settings. The constructor and saveTo map the four persisted fields to
     * preference keys whose names differ from the field names: bannerUrl goes under pg_gallery_url
     * and prizeUrl under pg_progress_url.
     */
    public static class PrizeInfo {
        public boolean inviteEnabled;
        public int shareNumber;
        public String bannerUrl;
        public String prizeUrl;

        /**
         * Sum of the value fields of the fetched prize list; it is neither read from nor written
         * to preferences.
         */
        public int totalValue;

        public PrizeInfo(SharedPreferences preferences) {
            // With null preferences every field keeps its Java default, so inviteEnabled is false
            // here, while a preferences read with the key missing gives true.
            if (preferences != null) {
                bannerUrl = preferences.getString("pg_gallery_url", null);
                prizeUrl = preferences.getString("pg_progress_url", null);
                inviteEnabled = preferences.getBoolean("pg_invite_enabled", true);
                shareNumber = preferences.getInt("pg_share_num", 0);
            }
        }

        /**
         * preferences must be non-null; apply updates the in-memory values at once and writes to
         * disk in the background.
         */
        public void saveTo(SharedPreferences preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pg_gallery_url", bannerUrl);
            editor.putString("pg_progress_url", prizeUrl);
            editor.putBoolean("pg_invite_enabled", inviteEnabled);
            editor.putInt("pg_share_num", shareNumber);
            editor.apply();
        }
    }

    public static class ShareInfo {
        public String title;
        public String description;
        public String iconUrl;
        public Bitmap iconBitmap;
        public String webUrl;

        /**
         * A share is usable only when title, description and web URL are non-empty and the icon
         * bitmap was actually loaded; having an iconUrl alone does not count.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(title)
                    && !TextUtils.isEmpty(description)
                    && iconBitmap != null
                    && !TextUtils.isEmpty(webUrl);
        }
    }

    private static void addAccountInfo(Context ctx, JSONObject jsonObject) throws JSONException {
        // Credentials are added only for a logged-in user; otherwise the request carries the
        // device fields alone.
        if (AccountHelper.isLoggedIn(ctx)) {
            jsonObject.put("qid", AccountHelper.getUserId());
            jsonObject.put("_Q", AccountHelper.getToken());
            jsonObject.put("_T", AccountHelper.getUserName());
        }
    }

    private static void addDeviceInfo(Context ctx, JSONObject jsonObject) throws JSONException {
        // org.json drops a key whose value is null, so a missing MAC address leaves mac_addr out
        // of the request instead of sending it empty.
        jsonObject.put("mac_addr", HttpUtil.getWlanMacAddress());
        jsonObject.put("imei", DeviceUtil.getDeviceId(ctx));
        jsonObject.put("cpu_serial", RomUtils.getCpuSerial());
    }

    // return : -1 : general failed , -2 : api error
    public static int submitInvitationCode(Context ctx, String code) {
        int retcode = -1;
        try {
            JSONObject jsonObject = new JSONObject();
            addDeviceInfo(ctx, jsonObject);
            jsonObject.put("invitation_code", code);
            jsonObject = HttpUtil.postJson(ctx, "https://api.example/activity/upload", jsonObject, desKey, null);
            if (jsonObject != null) {
                // The server's error field is returned as-is; a null reply, or a reply without
                // that field, leaves -1.
                retcode = jsonObject.optInt("error", -1);
            }
        } catch (ApiException e) {
            retcode = -2;
        } catch (Exception e) {
        }
        return retcode;
    }

    public static boolean reportPrizeCallback(Context ctx) {
        SharedPreferences preferences = Pref.getDefaultSharedPreferences();
        // Reads the mask stored by fetchPrizeInfo. The value is -1 when nothing was stored and 0
        // when no prize qualified, and both skip the request.
        long prizeLevels = preferences.getLong("prize_callback_prize_level", -1);
        if (prizeLevels > 0) {
            try {
                JSONObject jsonObject = new JSONObject();
                addAccountInfo(ctx, jsonObject);
                addDeviceInfo(ctx, jsonObject);
                jsonObject.put("prize_level", prizeLevels);
                jsonObject = HttpUtil.postJson(ctx, "https://api.example/activity/prizecb", jsonObject, desKey, null);
                if (jsonObject != null) {
                    int retcode = jsonObject.optInt("error", -1);
                    // A non-zero error code returns false before the removal below, keeping the
                    // stored mask so a later call can send it again.
                    if (retcode != 0) {
                        return false;
                    }
                }
            } catch (ApiException e) {
                return false;
            } catch (Exception e) {
            }
        }
        // Reached after a successful report, a null reply, a non-API exception, or when there was
        // nothing to send; in each case the mask is removed and true is returned.
        preferences.edit().remove("prize_callback_prize_level").apply();
        return true;
    }

    /**
     * Posts account and device data and, on error code 0 or 3001, builds a PrizeInfo from the data
     * object; any other code, a missing data object, a null reply or any exception gives null. As
     * side effects, each qualifying prize extends the period passed to addNoAdPeriod, and the
     * prize levels are stored as a bitmask for reportPrizeCallback.
     */
    @SuppressLint("CommitPrefEdits")
    public static PrizeInfo fetchPrizeInfo(Context ctx) {
        SharedPreferences preferences = Pref.getDefaultSharedPreferences();
        try {
            JSONObject jsonParams = new JSONObject();
            addAccountInfo(ctx, jsonParams);
            addDeviceInfo(ctx, jsonParams);
            JSONObject jsonObject = HttpUtil.postJson(ctx, "https://api.example/activity/prize", jsonParams, desKey, null);
            if (jsonObject != null) {
                int retcode = jsonObject.optInt("error", -1);
                if (retcode == 0 || retcode == 3001) {
                    jsonObject = jsonObject.optJSONObject("data");
                    if (jsonObject != null) {
                        PrizeInfo prizeInfo = new PrizeInfo(null);
                        prizeInfo.bannerUrl = jsonObject.optString("banner_url");
                        prizeInfo.prizeUrl = jsonObject.optString("prize_url");
                        // Only a flag of exactly 1 enables invites; a missing flag reads as 0.
                        prizeInfo.inviteEnabled = jsonObject.optInt("flag") == 1;
                        prizeInfo.shareNumber = jsonObject.optInt("share_number", 0); // 分享数量
                        JSONArray array = jsonObject.optJSONArray("prize_list");
                        if (array != null) {
                            // Each qualifying level sets bit level-1, so levels 1 and 3 give 1 + 4
                            // = 5.
                            long prizeLevels = 0;
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.optJSONObject(i);
                                int level = obj.optInt("prize_level", -1);
                                int days = obj.optInt("value", 0);
                                // totalValue counts every entry's value, including entries that
                                // the check below skips.
                                prizeInfo.totalValue += days;
                                if (level > 0 && days > 0) {
                                    // Days are converted to milliseconds; for example, 3 days
                                    // gives 259,200,000 ms.
                                    ApullAppAdManager.getInstance().addNoAdPeriod(days * 24 * 60 * 60 * 1000L); // 免广告
                                    prizeLevels += 1 << (level - 1);
                                }
                            }
                            // commit writes synchronously, so the mask is on disk before the
                            // method returns. Without a prize_list array nothing is stored, and
                            // any earlier mask is left as it was.
                            preferences.edit().putLong("prize_callback_prize_level", prizeLevels).commit();
                        }
                        return prizeInfo;
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Only error code 0 is accepted, and the share block is read from data.share. Any other
     * outcome, including an exception, gives null.
     */
    public static ShareInfo fetchShareInfo(Context ctx) {
        try {
            JSONObject jsonParams = new JSONObject();
            addAccountInfo(ctx, jsonParams);
            JSONObject jsonObject = HttpUtil.postJson(ctx, "https://api.example/activity/login", jsonParams, desKey, null);
            if (jsonObject != null) {
                int retcode = jsonObject.optInt("error", -1);
                if (retcode == 0) {
                    jsonObject = jsonObject.optJSONObject("data");
                    if (jsonObject != null) {
                        jsonObject = jsonObject.optJSONObject("share");
                        if (jsonObject != null) {
                            ShareInfo shareInfo = new ShareInfo();
                            shareInfo.title = jsonObject.optString("title");
                            shareInfo.description = jsonObject.optString("desc");
                            shareInfo.iconUrl = jsonObject.optString("icon");
                            // optString yields an empty string, not null, for a missing key, so
                            // the loader runs whenever a share block exists; ShareInfo.isValid is
                            // what rejects a share whose bitmap did not load.
                            if (shareInfo.iconUrl != null) {
                                shareInfo.iconBitmap = ImageLoader.getInstance().loadBitmap(shareInfo.iconUrl);
                            }
                            shareInfo.webUrl = jsonObject.optString("webUrl");
                            return shareInfo;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * True only for a reply with error code 0; a null reply, any other code and any exception,
     * including ApiException, give false.
     */
    public static boolean collectReward(Context ctx) {
        try {
            JSONObject jsonParams = new JSONObject();
            addAccountInfo(ctx, jsonParams);
            addDeviceInfo(ctx, jsonParams);
            JSONObject jsonObject = HttpUtil.postJson(ctx, "https://api.example/activity/collect", jsonParams, desKey, null);
            if (jsonObject != null) {
                int retcode = jsonObject.optInt("error", -1);
                if (retcode == 0) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Encrypts every request sent by this class; replies are read without decryption because null
     * is passed as the decrypt key. Static fields initialise when the class loads, before any
     * method runs, so declaring it last is fine. Its bytes use the platform default charset.
     */
    private static byte[] desKey = "PLACEHOLDER_DES_KEY".getBytes();
}
