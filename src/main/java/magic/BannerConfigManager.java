/*
 * Keeps the banner list keyed by serial number: built-in defaults come first, then entries from a
 * JSON config that replace or add serials. The singleton loads once in its constructor.
 * checkForUpdates later compares the newest timestamp of the config file and asset with the one
 * recorded at the last load; on a change, it rebuilds everything through reload. Loading and
 * updates happen only while FeatureConfig enables config updates. banners and imageUrls are
 * rebuilt together, and getBanners returns the live array, so callers see each reload.
 */
package magic;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.ReleaseConfig;
import com.qihoo.magic.view.banner.BannerDefaults;
import com.qihoo360.mobilesafe.ipcpref.BackgroundWorker;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.io.Closeable;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Banner图片配置
 */
public class BannerConfigManager {

    private static final String TAG = ReleaseConfig.forceInternational
        ? "BannerImageConfig" : BannerConfigManager.class.getSimpleName();
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile BannerConfigManager instance;

    /**
     * This holds the newest file or asset timestamp seen at the last load. It stays -1 until a
     * load runs, which happens only when config updates are enabled.
     */
    private long lastModified = -1;
    private final SparseArray<String> imageUrls = new SparseArray<>();
    private SparseArray<BannerItem> banners = new SparseArray<>();
    private boolean mEnabled = true;

    private BannerConfigManager() {
        initDefaultBanners();
        // The defaults always exist; the config is read on top of them only when the feature flag
        // allows updates.
        if (FeatureConfig.getInstance().isBannerConfUpdateEnabled()) {
            lastModified = getConfigModifiedTime();
            loadConfig();
        }
    }

    public static BannerConfigManager getInstance() {
        if (instance == null) {
            synchronized (BannerConfigManager.class) {
                if (instance == null) {
                    instance = new BannerConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * 加载配置文件
     */
    private void loadConfig() {
        // 读取配置json
        JSONObject config = readConfigJson();
        if (config != null) {
            // When "enabled" is missing it defaults to true.
            mEnabled = config.optBoolean("enabled", true);
            try {
                // A malformed node stops parsing of the remaining nodes; the nodes already parsed
                // stay, along with the defaults.
                parseBannerNodes(config);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 读取配置json
     */
    private static JSONObject readConfigJson() {
        InputStream is = null;
        try {
            is = StreamSelector.openPreferredStream(DockerApplication.getAppContext(), "banner_config.conf");
            // Empty content returns null. Any failure, such as a missing source or invalid JSON,
            // also returns null and is logged only under forceInternational. The stream is closed
            // in every case.
            String configContent = StreamUtils.readString(is);
            if (!TextUtils.isEmpty(configContent)) {
                return new JSONObject(configContent);
            }
        } catch (Throwable e) {
            if (ReleaseConfig.forceInternational) {
                Log.e(TAG, e.getMessage(), e);
            }
        } finally {
            StreamUtils.closeQuietly((Closeable) is);
        }
        return null;
    }

    public SparseArray<BannerItem> getBanners() {
        return banners;
    }

    /**
     * 解析banner节点配置
     */
    private void parseBannerNodes(@NonNull JSONObject config) throws JSONException {
        JSONArray items = config.optJSONArray("bannerNodes");
        if (items != null) {
            for (int index = 0; index < items.length(); index++) {
                JSONObject banner = items.optJSONObject(index);
                if (banner != null) {
                    // imgUrl and imgSerial are required, since getString and getInt throw when
                    // they are missing; jumpUrl and jumpTitle fall back to null. A node whose
                    // serial equals a default's serial replaces that default.
                    final String imageUrl = banner.getString("imgUrl");
                    int serial = banner.getInt("imgSerial");
                    String jumpUrl = banner.optString("jumpUrl", null);
                    String jumpTitle = banner.optString("jumpTitle", null);
                    BannerItem item = new BannerItem(serial);
                    item.setImageUrl(imageUrl);
                    item.setJumpUrl(jumpUrl);
                    item.setJumpTitle(jumpTitle);
                    imageUrls.put(serial, imageUrl);
                    banners.put(serial, item);
                    // Each configured image is preloaded on a thread of its own, so every node
                    // starts a new thread.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            ImageLoader.getInstance().loadBitmap(imageUrl);
                        }
                    }).start();
                }
            }
        }
    }

    private long getConfigModifiedTime() {
        // The later of the two timestamps is used, so a newer version of either source counts as
        // an update.
        return Math.max(
            StreamSelector.getFileTimestamp(DockerApplication.getAppContext(), "banner_config.conf"),
            StreamSelector.getAssetTimestamp(DockerApplication.getAppContext(), "banner_config.conf")
        );
    }

    public void checkForUpdates() {
        // This runs on BackgroundWorker. After a reload, the "banner_retry_download_image"
        // preference is set to true.
        BackgroundWorker.submit(new Runnable() {

            @Override
            public void run() {
                if (isConfigUpdated()) {
                    if (ReleaseConfig.forceInternational) {
                        Log.d(TAG, "Config file is updated, reloading...");
                    }
                    // Re-load config.
                    reload();
                    // 标记需要重试加载图片
                    Pref.getDefaultSharedPreferences().edit().putBoolean("banner_retry_download_image", true).apply();
                }
            }
        });
    }

    private boolean isConfigUpdated() {
        // When the feature flag is off this is always false, so updates are ignored.
        return FeatureConfig.getInstance().isBannerConfUpdateEnabled()
            && getConfigModifiedTime() > lastModified;
    }

    private synchronized void reload() {
        // synchronized keeps reloads from overlapping. Clearing first and loading the config after
        // the defaults lets config entries overwrite defaults with the same serial.
        clearBanners();
        initDefaultBanners();
        lastModified = getConfigModifiedTime();
        loadConfig();
    }

    private void clearBanners() {
        banners.clear();
        imageUrls.clear();
    }

    private void initDefaultBanners() {
        // Default serials start at 1. Default i uses the image name "banner_i" and jumpUrls[i -
        // 1]; for example, i = 1 gets "banner_1" and jumpUrls[0].
        for (int i = 1; i <= BannerDefaults.jumpUrls.length; i++) {
            BannerItem banner = new BannerItem(i);
            imageUrls.put(i, "banner_" + i);
            banner.setJumpUrl(BannerDefaults.jumpUrls[i - 1]);
            banner.setImageUrl("banner_" + i);
            banners.put(i, banner);
        }
    }

    public String getImageUrl(int serial) {
        // Returns null for a serial that has no banner.
        return imageUrls.get(serial);
    }
}
