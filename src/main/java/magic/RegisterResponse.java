/*
 * Registration reply whose "data" object is parsed into a RegisterData.
 */
package magic;

import org.json.JSONObject;

public class RegisterResponse extends BaseResponse {

    public int consume;
    public RegisterData data;

    @Override
    public void parseJson(JSONObject obj) {
        super.parseJson(obj);
        
        if(obj != null){
            this.consume = obj.optInt("consume");
            // Always created when obj is non-null, even if "data" is missing.
            this.data = new RegisterData();
            this.data.parseJson(obj.optJSONObject("data"));
        }
    }
}
