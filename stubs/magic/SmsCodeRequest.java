/*
 * Stand-in for the sign-in SDK's "send me a sign-in code" request: the account server texts a code
 * to the phone and answers the masked number (safemobile) and a session token (vt).
 */
package magic;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public class SmsCodeRequest {

    private final Context context;
    private final AccountsEnvironment env;
    private final LoginCallback callback;

    public SmsCodeRequest(Context context, AccountsEnvironment env, LoginCallback callback) {
        this.context = context;
        this.env = env;
        this.callback = callback;
    }

    public void sendWithCaptcha(String phone, String captchaId, String captchaText, boolean login) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", phone));
        params.add(new BasicNameValuePair("sc", captchaId));
        params.add(new BasicNameValuePair("uc", captchaText));
        params.add(new BasicNameValuePair("condition", "2"));
        send(params);
    }

    public void send(String account, String vt) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", account));
        params.add(new BasicNameValuePair("vt", vt));
        params.add(new BasicNameValuePair("condition", "2"));
        send(params);
    }

    private void send(ArrayList<NameValuePair> params) {
        AccountCall.post(context, env, "CommonAccount.sendSmsCodeNew", params, null, new AccountCall.Reply() {
            @Override
            public void onReply(JSONObject json, Map<String, String> headers) {
                int errno = json.optInt("errno");
                if (errno == 0) {
                    MobileStatusResult result = new MobileStatusResult();
                    result.parseJson(json);
                    callback.onLoggedIn(result, false);
                } else if (errno == AccountCall.NEED_CAPTCHA) {
                    callback.onStart();
                } else if (errno == AccountCall.WRONG_CAPTCHA) {
                    callback.onFinish();
                } else {
                    callback.onError(AccountCall.SERVER_ERROR, errno, json.optString("errmsg"));
                }
            }

            @Override
            public void onFailure(int status) {
                callback.onError(AccountCall.NETWORK_ERROR, status, "");
            }
        });
    }
}
