/*
 * Stand-in for the sign-in SDK's token model: what a successful sign-in returns (user ids, the Q/T
 * tickets and profile fields).
 */
package magic;

import org.json.JSONObject;

public class TokenInfo {
    public String qid;
    public String loginId;
    public String userName;
    public String loginEmail;
    public String ticketQ;
    public String ticketT;
    public String nickname;
    public String avatarUrl;
    public String secMobileKey;
    public String secMobile;
    public String extra;
    public boolean emailActive;
    public JSONObject rawJson;

    /** The account kept by the app: token ← ticket Q, user id ← login id, user name. */
    public AccountInfo toAccount() {
        AccountInfo info = new AccountInfo();
        info.token = ticketQ;
        info.userId = loginId;
        info.userName = userName;
        return info;
    }
}
