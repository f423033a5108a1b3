/*
 * Zone and number of a secured mobile, both "" when absent.
 */
package magic;

import org.json.JSONObject;

public class SecureMobile extends JsonModel {
    public String zone;
    public String number;

    @Override
    public void parseJson(JSONObject obj) {
        if (obj != null) {
            this.zone   = obj.optString("zone");
            this.number = obj.optString("number");
        }
    }
}
