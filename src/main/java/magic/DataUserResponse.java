/*
 * API reply whose "data" object is parsed into a UserInfo.
 */
package magic;

import org.json.JSONObject;

public class DataUserResponse extends BaseResponse {
    int consume;
	public UserInfo data;  
    @Override
    public void parseJson(JSONObject obj) {
        super.parseJson(obj);
        if(obj != null){
        	this.consume = obj.optInt("consume");
            // Always created when obj is non-null; if "data" is missing, the UserInfo fields stay
            // null.
            this.data = new UserInfo();
            this.data.parseJson(obj.optJSONObject("data"));
        }
    }
    
}
