/*
 * Registration payload parsed from a reply's "data" object; every field is read as a string.
 */
package magic;

import org.json.JSONObject;

public class RegisterData extends BaseResponse {
    public String regSucceeded;
    public String randCode;
    public String bizParams;
    public String mobile;
    public String qid;
    public String randPwd;
    public String qToken;
    public String tToken;

    @Override
    public void parseJson(JSONObject obj) {
        super.parseJson(obj);
        
        if(obj != null){
            // Kept as the raw string, so it is "" when absent rather than false.
            this.regSucceeded = obj.optString("isregsucc");
            this.randCode = obj.optString("randcode");
            this.bizParams = obj.optString("bizparams");
            this.mobile = obj.optString("mobile");
            this.qid = obj.optString("qid");
            this.randPwd = obj.optString("randpwd");
            // The "q" and "t" values fill qToken and tToken, the tokens that UserInfoRequest sends
            // as cookies.
            this.qToken = obj.optString("q");
            this.tToken = obj.optString("t");
        }
    }
}
