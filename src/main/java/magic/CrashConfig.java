package magic;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * Loads crash_config.ini as JSON. If the stream is missing or the content is invalid, config stays
 * null.
 */
class CrashConfig {
    private JSONObject config;

    CrashConfig(Context context) {
        this.config = null;

        InputStream in = null;
        try {
            in = StreamSelector.openPreferredStream(context, "crash_config.ini");
            if (in != null) {
                this.config = new JSONObject(readStream(in));
            }
        } catch (Exception e) {
            Log.e("CrashConfig", "Error: " + e.getMessage());
        } finally {
            FileUtils.closeQuietly(in);
        }
    }

    private String readStream(InputStream is) {
        StringBuilder result = new StringBuilder();
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = is.read(buffer)) != -1) {
                // Each chunk is decoded on its own with the platform default charset.
                result.append(new String(buffer, 0, count));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Returns an empty string when there is no config, the key is missing, or the read fails.
     */
    public String getConfigValue(String key) {
        try {
            if (this.config != null && this.config.has(key)) {
                return this.config.getString(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


}
