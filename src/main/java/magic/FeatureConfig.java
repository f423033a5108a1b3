/*
 * Process-wide feature flags. They are loaded from feature_config.json through JsonLoader, then
 * each flag is ORed with the value stored in the "pref_feature" preferences, and the merged result
 * is written back. Once a flag has been true it therefore stays true across reloads, even if the
 * JSON later says false. reloadIfChanged reloads only when the asset's timestamp is newer than the
 * one recorded after the last successful load.
 */
package magic;

import android.content.SharedPreferences;

import com.qihoo.magic.DockerApplication;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import org.json.JSONObject;

public class FeatureConfig {

    private boolean mainIconDisguiseEnabled;
    private boolean mainTodayNewsEnabled;
    private boolean mainBenefitsEnabled;
    private boolean chargeScreenEnabled;
    private boolean bannerConfUpdateEnabled;
    private boolean toolBoxEnabled;
    private boolean noNeedToShowBlockPermissionDialog;

    /**
     * The asset timestamp recorded at the last successful load. It stays 0 until a load succeeds,
     * so any positive asset timestamp triggers a reload.
     */
    private long configTimestamp;

    private static volatile FeatureConfig instance;

    private FeatureConfig() {
        reload();
    }

    /**
     * Double-checked locking on a volatile field. The first call loads the flags inside the lock.
     */
    public static FeatureConfig getInstance() {

        if (instance == null) {
            synchronized (FeatureConfig.class) {
                if (instance == null) {

                    instance = new FeatureConfig();
                }
            }
        }

        return instance;
    }

    public void reload() {
        loadFeatures();
    }

    public void reloadIfChanged() {
        long tm = StreamSelector.getAssetTimestamp(DockerApplication.getAppContext(), "feature_config.json");
        // Only the bundled asset's ".timestamp" is compared here, not the internal-storage copy's.
        if (tm > configTimestamp) {
            loadFeatures();
        }
    }

    private void loadFeatures() {
        JSONObject config = JsonLoader.load("feature_config.json");
        // When JsonLoader returns null, the flags and the timestamp keep their previous values,
        // which are all false on the first load.
        if (config != null) {
            // optBoolean gives false for a missing key, so a flag absent from the JSON takes its
            // value from the stored preference alone.
            mainTodayNewsEnabled = config.optBoolean("mainTodayNewsEnabled");
            mainBenefitsEnabled = config.optBoolean("mainBenefitsEnabled");
            chargeScreenEnabled = config.optBoolean("chargeScreenEnabled");
            mainIconDisguiseEnabled = config.optBoolean("mainIconDisguiseEnabled");
            bannerConfUpdateEnabled = config.optBoolean("bannerConfUpdateEnabled");
            toolBoxEnabled = config.optBoolean("toolBoxEnabled");
            noNeedToShowBlockPermissionDialog = config.optBoolean("noNeedToShowBlockPermissionDialog");


            SharedPreferences prefs = FeatureConfig.getPrefs();
            if (prefs != null) {
                if (prefs.contains("mainTodayNewsEnabled")) {
                    // OR merge example: JSON false and stored true give true. JSON true and stored
                    // false give true. false is stored only when both are false.
                    mainTodayNewsEnabled |= prefs.getBoolean("mainTodayNewsEnabled", false);
                }
                if (prefs.contains("mainBenefitsEnabled")) {
                    mainBenefitsEnabled |= prefs.getBoolean("mainBenefitsEnabled", false);
                }
                if (prefs.contains("chargeScreenEnabled")) {
                    chargeScreenEnabled |= prefs.getBoolean("chargeScreenEnabled", false);
                }
                if (prefs.contains("mainIconDisguiseEnabled")) {
                    mainIconDisguiseEnabled |= prefs.getBoolean("mainIconDisguiseEnabled", false);
                }
                if (prefs.contains("bannerConfUpdateEnabled")) {
                    bannerConfUpdateEnabled |= prefs.getBoolean("bannerConfUpdateEnabled", false);
                }
                if (prefs.contains("toolBoxEnabled")) {
                    toolBoxEnabled |= prefs.getBoolean("toolBoxEnabled", false);
                }
                if (prefs.contains("noNeedToShowBlockPermissionDialog")) {
                    noNeedToShowBlockPermissionDialog |= prefs.getBoolean("noNeedToShowBlockPermissionDialog", false);
                }
                // Seven separate apply() calls, each writing asynchronously. The in-memory fields
                // are already final before any write lands.
                prefs.edit().putBoolean("mainTodayNewsEnabled", mainTodayNewsEnabled).apply();
                prefs.edit().putBoolean("mainBenefitsEnabled", mainBenefitsEnabled).apply();
                prefs.edit().putBoolean("chargeScreenEnabled", chargeScreenEnabled).apply();
                prefs.edit().putBoolean("mainIconDisguiseEnabled", mainIconDisguiseEnabled).apply();
                prefs.edit().putBoolean("bannerConfUpdateEnabled", bannerConfUpdateEnabled).apply();
                prefs.edit().putBoolean("toolBoxEnabled", toolBoxEnabled).apply();
                prefs.edit().putBoolean("noNeedToShowBlockPermissionDialog", noNeedToShowBlockPermissionDialog).apply();
            }
            // Recorded only after a successful parse, and taken from the asset even if the content
            // came from elsewhere.
            this.configTimestamp = StreamSelector.getAssetTimestamp(DockerApplication.getAppContext(), "feature_config.json");
        }
    }

    public boolean isChargeScreenEnabled() {
        return this.chargeScreenEnabled;
    }

    public boolean isTodayNewsEnabled() {
        return this.mainTodayNewsEnabled;
    }

    public boolean isBenefitsEnabled() {
        return this.mainBenefitsEnabled;
    }

    public boolean isBannerConfUpdateEnabled() {
        return this.bannerConfUpdateEnabled;
    }

    public boolean isToolBoxEnabled() {
        return toolBoxEnabled;
    }

    public boolean isBlockPermissionDialogSkipped() {
        return this.noNeedToShowBlockPermissionDialog;
    }

    private static SharedPreferences getPrefs() {
        return Pref.getSharedPreferences("pref_feature");
    }
}
