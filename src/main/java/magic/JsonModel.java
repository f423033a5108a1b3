/*
 * Base for models that parse themselves from a JSON object. parse turns the text into a JSONObject
 * and passes it to the subclass's parseJson.
 */
package magic;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonModel {

    /**
     * Parses the given JSON text; returns false if it is not a valid JSON object.
     */
    public final boolean parse(final String responseString) {
        JSONObject obj = null;
        try {
            obj = new JSONObject(responseString);
        } catch (JSONException e) {
        }

        // Text that is not a JSON object, an array for example, ends here with false and no fields
        // are changed.
        if (obj == null) {
            return false;
        } else {
            parseJson(obj);
        }
        return true;
    }

    public abstract void parseJson(JSONObject obj);
}
