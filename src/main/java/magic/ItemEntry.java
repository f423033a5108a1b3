/*
 * One item record parsed from JSON; missing numbers become 0 and a missing body becomes "".
 */
package magic;

import org.json.JSONObject;

public final class ItemEntry extends JsonModel {
    public int id;
    public int flags;
    public int values;
    public String body;

    @Override
    public void parseJson(JSONObject obj) {
        if (obj != null) {
            this.id     = obj.optInt("id");
            this.flags  = obj.optInt("flags");
            this.values = obj.optInt("values");
            this.body   = obj.optString("body");
        }
    }
}
