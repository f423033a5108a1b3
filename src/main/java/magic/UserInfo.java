/*
 * User profile parsed from JSON, including the nested secure mobile and the original object.
 */
package magic;

import org.json.JSONObject;

public class UserInfo extends JsonModel {
    public String qid;
    public String username;
    public String loginEmail;
    public String nickname;
    public String qToken;
    public String tToken;
    public String headPic;
    public int headFlag;
    public SecureMobile secMobile;
    public String secEmail;
    public JSONObject rawJson;
    
	@Override
	public void parseJson(JSONObject obj) {
        if (obj != null) {
            this.qid        = obj.optString("qid");
            this.username   = obj.optString("username");
            this.loginEmail = obj.optString("loginemail");
            this.nickname   = obj.optString("nickname");
            this.qToken     = obj.optString("q");
            this.tToken     = obj.optString("t");
            this.headPic    = obj.optString("head_pic");
            this.headFlag   = obj.optInt("head_flag");

            // Always created; with "secmobile" absent its fields stay null.
            this.secMobile = new SecureMobile();
            this.secMobile.parseJson(obj.optJSONObject("secmobile"));

            this.secEmail = obj.optString("secemail");
            
            // Holds the same JSONObject reference, so later changes to it are visible here.
            this.rawJson = obj;
        }
 	}
}
