package magic;

import android.text.TextUtils;
import android.util.Log;

import com.qihoo360.mobilesafe.ipcpref.PrefExecutor;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the "enabled" flag from no_ad_cloud_config.json. It defaults to true when the file is
 * missing or unreadable.
 */
public class ApullNoAdConfig {
    private final static String TAG = ApullNoAdConfig.class.getSimpleName();

    /**
     * volatile is required for the double-checked locking in getInstance.
     */
    private volatile static ApullNoAdConfig instance;

    private long lastModified = -1;
    private boolean enabled = true;

    public static ApullNoAdConfig getInstance() {
        if (instance == null) {
            synchronized (ApullNoAdConfig.class) {
                if (instance == null) {
                    instance = new ApullNoAdConfig();
                }
            }
        }

        return instance;
    }

    private ApullNoAdConfig() {
        lastModified = getLastModified();
        parseConfig();
    }

    private void parseConfig() {
        JSONObject config = readConfigFile();
        if (config != null) {
            try {
                // A missing or non-boolean "enabled" keeps the previous value.
                this.enabled = config.getBoolean("enabled");
            } catch (JSONException e) {
                if (com.qihoo.magic.ReleaseConfig.forceInternational) {
                    Log.w(TAG, "parse no ad info failed!!!");
                }
            }
        }
    }

    private static JSONObject readConfigFile() {
        InputStream input = null;

        try {
            input = StreamSelector.openPreferredStream(com.qihoo.magic.DockerApplication.getAppContext(), "no_ad_cloud_config.json");
            String adConfigStr = StreamUtils.readString(input);
            if (TextUtils.isEmpty(adConfigStr)) {
                return null;
            }
            return new JSONObject(adConfigStr);
        } catch (Throwable e) {
            if (com.qihoo.magic.ReleaseConfig.forceInternational) {
                Log.e(TAG, e.getMessage(), e);
            }
            return null;
        } finally {
            StreamUtils.closeQuietly(input);
        }
    }

    private long getLastModified() {
        return Math.max(StreamSelector.getFileTimestamp(com.qihoo.magic.DockerApplication.getAppContext(), "no_ad_cloud_config.json"),
                StreamSelector.getAssetTimestamp(com.qihoo.magic.DockerApplication.getAppContext(), "no_ad_cloud_config.json"));
    }

    /**
     * The timestamp check and reload run on the PrefExecutor thread.
     */
    public void startReload() {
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
        // Only a strictly newer file or asset timestamp triggers a reload.
        return getLastModified() > lastModified;
    }

    private synchronized void reload() {
        lastModified = getLastModified();
        parseConfig();
    }

    public boolean isEnabled() {
        return enabled;
    }
}
