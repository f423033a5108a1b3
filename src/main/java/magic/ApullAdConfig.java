package magic;

import android.app.AlarmManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.magic.ReleaseConfig;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.qihoo360.mobilesafe.ipcpref.PrefExecutor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the ad settings read from apull_ad_config.conf. One shared instance is built on first use
 * and loads the config in its constructor.
 */
public class ApullAdConfig {
    private static ApullAdConfig instance;
    private static final String TAG = ApullAdConfig.class.getSimpleName();

    /**
     * This is the newer of the file and asset timestamps, taken at construction and at each
     * reload. It is compared later by isConfigUpdated.
     */
    private long lastModified = -1;
    private boolean enabled = true;
    private int delay = 0;
    private List<Integer> cids = new ArrayList<>();
    private List<BlackTime> blackTimes = new ArrayList<>();


    private ApullAdConfig() {
        lastModified = getLastModified();
        FeatureSwitch.init();
        loadConfig();
    }

    public static ApullAdConfig getInstance() {
        // The lock is taken on every call, so no volatile field is needed for the singleton.
        synchronized (ApullAdConfig.class) {
            if (instance == null) {
                instance = new ApullAdConfig();
            }
        }

        return instance;
    }

    private void loadConfig() {
        JSONObject config = readConfigFile();
        if (config != null) {
            try {
                // getBoolean throws if "enabled" is missing. Then enabled keeps its earlier value
                // (true at first) and nothing after it here runs.
                this.enabled = config.getBoolean("enabled");
                // 判断本地开关开启
                if (config.optBoolean("localEnabled", true)) {
                    boolean enableAd = Pref.getDefaultSharedPreferences().getBoolean("ad_enable", false);
                    this.enabled = enableAd || this.enabled;
                    // 本地开关打开
                    if (!enableAd && this.enabled) {
                        Pref.getDefaultSharedPreferences().edit().putBoolean("ad_enable", true).apply();
                    }
                }
                // delay, cids and time windows are only read when ads end up enabled.
                if (this.enabled) {
                    this.delay = config.optInt("delay", 0);
                    parseCids(config);
                    parseBlackTimes(config);
                }
            } catch (JSONException e) {
                if (ReleaseConfig.forceInternational) {
                    Log.w(TAG, "parse ad info failed!!!");
                }
            }
        }
    }

    /**
     * Returns null for an empty file or any failure, including a missing file and bad JSON. The
     * stream is closed in every case, including the early return.
     */
    private static JSONObject readConfigFile() {
        InputStream input = null;

        try {
            input = StreamSelector.openPreferredStream(com.qihoo.magic.DockerApplication.getAppContext(), "apull_ad_config.conf");
            String adConfigStr = StreamUtils.readString(input);
            if (TextUtils.isEmpty(adConfigStr)) {
                return null;
            }
            return new JSONObject(adConfigStr);
        } catch (Throwable e) {
            if (ReleaseConfig.forceInternational) {
                Log.e(TAG, e.getMessage(), e);
            }
            return null;
        } finally {
            StreamUtils.closeQuietly(input);
        }
    }

    /**
     * Entries that are not objects, or that have no "cid", are skipped. Because -1 is the skip
     * marker, a channel of -1 can never be listed. Duplicates are kept.
     */
    private void parseCids(@NonNull JSONObject config) {
        JSONArray cidArray = config.optJSONArray("cids");
        if (cidArray != null) {
            for (int index = 0; index < cidArray.length(); ++index) {
                JSONObject cid = cidArray.optJSONObject(index);
                if (cid != null) {
                    int cidValue = cid.optInt("cid", -1);
                    if (cidValue != -1) {
                        cids.add(cidValue);
                    }
                }
            }
        }
    }

    private void parseBlackTimes(@NonNull JSONObject config) {
        JSONArray timeArray = config.optJSONArray("timeZone");
        if (timeArray != null) {
            for (int index = 0; index < timeArray.length(); ++index) {
                BlackTime time = BlackTime.parse(timeArray.optJSONObject(index));
                if (time != null) {
                    blackTimes.add(time);
                }
            }
        }
    }

    /**
     * The config counts as changed when either the file or the asset copy is newer.
     */
    private long getLastModified() {
        return Math.max(StreamSelector.getFileTimestamp(com.qihoo.magic.DockerApplication.getAppContext(), "apull_ad_config.conf"),
                StreamSelector.getAssetTimestamp(com.qihoo.magic.DockerApplication.getAppContext(), "apull_ad_config.conf"));
    }

    /**
     * The check and reload run on the PrefExecutor thread, not on the caller's thread.
     */
    public void checkForUpdate() {
        PrefExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isConfigUpdated()) {
                    if (com.qihoo.magic.ReleaseConfig.forceInternational) {
                        Log.d(TAG, "Config file is updated, reloading...");
                    }
                    reload();
                }
            }
        });
    }

    private boolean isConfigUpdated() {
        // Only a strictly newer timestamp triggers a reload.
        return getLastModified() > lastModified;
    }

    /**
     * The lists are cleared first so a reload replaces the entries instead of appending
     * duplicates.
     */
    private synchronized void reload() {
        lastModified = getLastModified();
        clearLists();
        loadConfig();
    }

    private void clearLists() {
        blackTimes.clear();
        cids.clear();
    }

    public synchronized boolean canShowAd() {
        if (!enabled || isInNoAdPeriod()) {
            return false;
        }

        // This counts whole UTC days since the epoch. For example, 1,728,000,000 ms / 86,400,000 =
        // day 20. If FeatureSwitch holds day 18 and delay is 3, the gap of 2 is below 3, so no ad
        // is shown. A delay of 0 never blocks.
        int dayIndex = (int) (System.currentTimeMillis() / AlarmManager.INTERVAL_DAY);
        if (Math.abs(dayIndex - FeatureSwitch.getDayIndex()) < delay) {
            return false;
        }

        int ck = com.qihoo.magic.ReleaseConfig.getChannel(com.qihoo.magic.DockerApplication.getAppContext());
        for (Integer i : cids) {
            // i is unboxed here, so this compares values, not Integer references.
            if (i == ck) {
                return false;
            }
        }

        long zeroMillis = getTodayStartMillis();
        final int BUFFER_TIME = 0;
        // This is the milliseconds since local midnight; at 09:30 it is 34,200,000. Window bounds
        // from FeatureSwitch.parseTime must use the same scale. Both ends are exclusive.
        long duration = Math.abs((zeroMillis - System.currentTimeMillis()));
        for (BlackTime t : blackTimes) {
            if (duration - BUFFER_TIME > t.startTime
                    && duration + BUFFER_TIME < t.endTime) {
                return false;
            }
        }

        return true;
    }

    /**
     * Uses the default time zone, so "today" follows the device's local clock.
     */
    private static long getTodayStartMillis() {
        Calendar c = java.util.Calendar.getInstance();

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis();
    }

    /**
     * 是否在免广告期
     *
     * @return true：在免广告期，否则不在免广告期
     */
    public boolean isInNoAdPeriod() {
        return ApullAppAdManager.getInstance().isNoAdPeriod();
    }

    private static final class BlackTime {
        private long startTime;
        private long endTime;

        /**
         * If black is null, both bounds stay 0, which is an empty window that can never match.
         */
        private BlackTime(JSONObject black) throws JSONException {
            if (black != null) {
                String start = black.optString("start", null);
                String end = black.optString("end", null);
                this.startTime = FeatureSwitch.parseTime(start);
                this.endTime = FeatureSwitch.parseTime(end);
            }
        }

        /**
         * Returns null for a null entry or a parse error, so the caller just skips it.
         */
        private static BlackTime parse(JSONObject black) {
            if (black != null) {
                try {
                    return new BlackTime(black);
                } catch (JSONException e) {
                    if (ReleaseConfig.forceInternational) {
                        Log.w(TAG, "parse black time failed!!!");
                    }
                }
            }

            return null;
        }
    }
}
