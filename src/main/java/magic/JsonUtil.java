package magic;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /** Puts the value; a key the JSON object refuses is left out. */
    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
        }
    }
}
