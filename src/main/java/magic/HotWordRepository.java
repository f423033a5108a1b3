package magic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.magic.BrowserActivity;
import com.qihoo.magic.ReleaseConfig;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Hot words of the search box: downloaded from the hot-word server, kept in prefs as the raw list
 * text, and searched through the search page in the in-app browser.
 */
public class HotWordRepository {
    private static final String TAG = "HotWordRepository";
    private static final String HOTWORD_URL = "http://hotword.example/hotwords";
    private static final String SEARCH_URL = "http://hotword.example/search?q=";
    private static final String KEY_HOTWORDS = "hotword_list";

    /** Blocking GET of the latest list; the raw text, or null on any failure. */
    public static String downloadLatestHotWords(Context context) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("lang", Locale.getDefault().toString());
            params.put("channel", String.valueOf(ReleaseConfig.getChannel(context)));
            HttpResponse response = HttpUtil.doGet(context, HOTWORD_URL, params, "UTF-8", null);
            if (response != null && response.getStatusLine().getStatusCode() == 200 && response.getEntity() != null) {
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            }
        } catch (Exception e) {
            Log.w(TAG, "download hot words failed", e);
        }
        return null;
    }

    /** Keeps the text only when it parses to at least one hot word. */
    public static void saveHotWords(String text) {
        List<HotWord> list = HotWord.parseList(text);
        if (list != null && !list.isEmpty()) {
            Pref.getDefaultSharedPreferences().edit().putString(KEY_HOTWORDS, text).apply();
        }
    }

    public static List<HotWord> readSavedHotWords() {
        return HotWord.parseList(Pref.getDefaultSharedPreferences().getString(KEY_HOTWORDS, null));
    }

    /** The search word of a random saved hot word, or null when none is saved. */
    public static String getRandomHotWord() {
        List<HotWord> list = readSavedHotWords();
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list.get(new Random().nextInt(list.size())).searchWord;
    }

    public static void openSearchPage(Context context, String key) {
        try {
            Intent intent = new Intent(context, BrowserActivity.class);
            intent.setData(Uri.parse(SEARCH_URL + URLEncoder.encode(key, "UTF-8")));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "open search page failed: " + key, e);
        }
    }
}
