/*
 * Common envelope of an API reply: the error number, read both as an int and as raw text, the
 * message and an optional detail object.
 */
package magic;

import org.json.JSONObject;

public class BaseResponse extends JsonModel {
    public int errno;
    public String errnoStr;
    public String errmsg;
    public JSONObject errDetail;

    @Override
    public void parseJson(JSONObject obj) {
        if (obj != null) {
            // optInt also converts numeric strings, so both "1021001" and 1021001 give 1021001;
            // missing or non-numeric values give 0.
            this.errno  = obj.optInt("errno");
            this.errnoStr = obj.optString("errno");
            this.errmsg = obj.optString("errmsg");
            // Null when "errdetail" is absent or is not an object.
            this.errDetail = obj.optJSONObject("errdetail");
        }        
    }
}
