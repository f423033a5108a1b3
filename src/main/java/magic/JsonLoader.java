/*
 * Reads the text at path through StreamSelector's preferred stream and parses it into a
 * JSONObject, returning null when the text is empty or anything throws.
 */
package magic;

import android.text.TextUtils;

import com.qihoo.magic.DockerApplication;

import java.io.Closeable;
import java.io.InputStream;

import org.json.JSONObject;

public class JsonLoader {
    public static JSONObject load(String path) {
        JSONObject jsonObject = null;
        InputStream inputStream = null;
        try {
            inputStream = StreamSelector.openPreferredStream(DockerApplication.getAppContext(), path);
            String json = StreamUtils.readString(inputStream);
            if (!TextUtils.isEmpty(json)) {
                jsonObject = new JSONObject(json);
            }
        } catch (Throwable e) {
        } finally {
            // Runs on every path, including when opening failed and inputStream is still null.
            StreamUtils.close((Closeable) inputStream);
        }
        return jsonObject;
    }
}
