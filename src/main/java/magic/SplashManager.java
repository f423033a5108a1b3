package magic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.qihoo.magic.BrowserActivity;
import com.qihoo.magic.DockerApplication;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.util.HashMap;
import java.util.Map;

/**
 * The own splash records by position (903 launch splash, 904 launch overlay). The store is empty
 * unless a record is put in it; shows and skips are counted in prefs.
 */
public class SplashManager {
    private static final String PREF_NAME = "splash_records";

    private static volatile SplashManager instance;

    private final Map<Integer, SplashAdRecord> records = new HashMap<Integer, SplashAdRecord>();

    public static SplashManager getInstance() {
        if (instance == null) {
            synchronized (SplashManager.class) {
                if (instance == null) {
                    instance = new SplashManager();
                }
            }
        }
        return instance;
    }

    public synchronized void put(int position, SplashAdRecord record) {
        records.put(position, record);
    }

    /** The record to show at this position, or null when there is none. */
    public synchronized SplashAdRecord getOneSplash2(int position) {
        return records.get(position);
    }

    public void markShown2(AdItem item) {
        count("shown_", item);
    }

    public void markSkip2(AdItem item) {
        count("skip_", item);
    }

    /** Opens the record's page in the app's browser. */
    public void onSplashClicked(AdItem item) {
        count("click_", item);
        if (!(item instanceof SplashAdRecord) || TextUtils.isEmpty(((SplashAdRecord) item).url)) {
            return;
        }
        SplashAdRecord record = (SplashAdRecord) item;
        Context context = DockerApplication.getAppContext();
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.setData(Uri.parse(record.url));
        intent.putExtra("title_name", record.name);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.error("SplashManager", "open splash target", e);
        }
    }

    private void count(String kind, AdItem item) {
        if (item == null) {
            return;
        }
        SharedPreferences prefs = Pref.getSharedPreferences(PREF_NAME);
        String key = kind + nameOf(item);
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }

    private static String nameOf(AdItem item) {
        return item instanceof SplashAdRecord && ((SplashAdRecord) item).name != null ? ((SplashAdRecord) item).name : "";
    }
}
