/*
 * Reply reporting a mobile status flag, along with the "safemobile" and "vt" strings.
 */
package magic;

import org.json.JSONObject;

public class MobileStatusResult extends BaseResponse{
    public int consume;
    public boolean data;
    public String safeMobile;
    public String vt;

    @Override
    public void parseJson(JSONObject obj) {
        super.parseJson(obj);
        if (obj != null) {
            this.consume = obj.optInt("consume");
            // False when "data" is missing or not a boolean.
            this.data = obj.optBoolean("data");            
            this.safeMobile = obj.optString("safemobile");
            this.vt = obj.optString("vt");
        }
    }
}
