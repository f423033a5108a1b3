/*
 * Singleton that loads the news-source settings and decides whether news should be shown. init and
 * refresh both reread newssrc_config.json through JsonLoader. shouldShowNews combines the enable
 * flag, the NewsGuard block, a non-empty URL, the time window and the once-per-day limit. That
 * limit reads shownToday, which only markShownToday updates.
 */
package magic;

import android.text.TextUtils;
import android.util.Log;

import com.qihoo.magic.ReleaseConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsSrcManager {
    /**
     * Read once when the class loads, so later changes to ReleaseConfig.forceInternational leave
     * the extra logging unchanged.
     */
    private static final boolean DEBUG = ReleaseConfig.forceInternational;
    private static final String TAG = DEBUG ? "NewsSrcConfig" : NewsSrcManager.class.getSimpleName();

    private static volatile NewsSrcManager instance;

    private NewsSrcData newsSrcData;
    private boolean shownToday = false;

    private NewsSrcManager() {
    }

    public static NewsSrcManager getInstance() {
        if (instance == null) {
            synchronized (NewsSrcManager.class) {
                if (instance == null) {
                    instance = new NewsSrcManager();
                }
            }
        }

        return instance;
    }

    public void init() {
        loadConfig();
    }

    public void refresh() {
        loadConfig();
    }

    private void loadConfig() {
        JSONObject joRoot = JsonLoader.load("newssrc_config.json");

        if (DEBUG) {
            if (joRoot != null) {
                try {
                    Log.d(TAG, "load: " + joRoot.toString(2));
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            } else {
                Log.d(TAG, "load: joRoot is null");
            }
        }
        // A failed load keeps the previously parsed settings.
        if (joRoot != null) {
            this.newsSrcData = NewsSrcData.parse(joRoot);
        }
        if (DEBUG) {
            Log.d(TAG, "load: mNewsSrcData = " + newsSrcData);
        }
    }

    private boolean isSourceEnabled() {
        return newsSrcData != null && newsSrcData.isEnabled();
    }

    private boolean isOneTimePerDay() {
        return newsSrcData != null && newsSrcData.isOneTimePerDay();
    }

    private boolean isWithinTimeWindow() {
        long startTime = newsSrcData != null ? newsSrcData.getStartTime() : -1;
        long endTime = newsSrcData != null ? newsSrcData.getEndTime() : -1;

        // Seconds, matching the config. For example, startTime -1 with endTime 1000 allows any
        // time up to second 1000.
        long curTimestamp = System.currentTimeMillis() / 1000;

        return (startTime < 0 || curTimestamp >= startTime) && (endTime < 0 || curTimestamp <= endTime);
    }

    private boolean isShownToday() {
        return shownToday;
    }

    public void markShownToday() {
        // Sets the flag from whether the time stored under this key falls today. clearShownToday
        // writes that key, so the flag changes only when this method is called afterwards.
        shownToday = TimeUtils.isToday(TimePrefs.getTime("p_n_t_s_t"));
    }

    public void clearShownToday() {
        TimePrefs.saveTime("p_n_t_s_t");
    }

    public boolean shouldShowNews() {
        return isSourceEnabled()
                && !NewsGuard.isBlocked()
                && !TextUtils.isEmpty(getSourceUrl())
                && isWithinTimeWindow()
                && (!isOneTimePerDay() || !isShownToday());
    }

    public String getSourceUrl() {
        return newsSrcData != null ? newsSrcData.getSrcUrl() : null;
    }

    public String getTitle() {
        return LocaleUtils.isChineseLocale() ? (newsSrcData != null ? newsSrcData.getTitleCn() : "今日爆点")
                : (newsSrcData != null ? newsSrcData.getTitleEn() : "News");
    }
}
