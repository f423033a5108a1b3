/*
 * Reply whose "user" object is parsed into a UserInfo.
 */
package magic;

import org.json.JSONObject;

public class UserResponse extends BaseResponse {

    int consume;
    public UserInfo user;

    @Override
    public void parseJson(JSONObject obj) {
        super.parseJson(obj);
        
        if(obj != null){
            
            this.consume = obj.optInt("consume");
            // Always created when obj is non-null, even if "user" is missing.
            this.user = new UserInfo();
            this.user.parseJson(obj.optJSONObject("user"));
        }
    }
    
}
