/*
 * Stand-in for the sign-in SDK's e-mail registration: the account server creates the account and
 * either signs it in (requestToken) or sends an activation mail first (requestVerifyCode;
 * 1037 = taken).
 */
package magic;

import android.content.Context;
import android.os.Looper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public class TokenRequester {

    private final Context context;
    private final AccountsEnvironment env;
    private final PasswordListener listener;

    public TokenRequester(Context context, AccountsEnvironment env, Looper looper, PasswordListener listener) {
        this.context = context;
        this.env = env;
        this.listener = listener;
    }

    public void requestToken(String account, String password, String captchaId, String captchaText) {
        register(account, password, captchaId, captchaText, "0");
    }

    public void requestVerifyCode(String account, String password, String captchaId, String captchaText) {
        register(account, password, captchaId, captchaText, "1");
    }

    private void register(String account, String password, String captchaId, String captchaText, String activate) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", account));
        params.add(new BasicNameValuePair("password", Md5Util.md5HexOfString(password)));
        params.add(new BasicNameValuePair("sc", captchaId));
        params.add(new BasicNameValuePair("uc", captchaText));
        params.add(new BasicNameValuePair("is_need_active", activate));
        AccountCall.post(context, env, "CommonAccount.registerByEmail", params, null, new AccountCall.Reply() {
            @Override
            public void onReply(JSONObject json, Map<String, String> headers) {
                int errno = json.optInt("errno");
                if (errno == 0 && json.optJSONObject("user") != null) {
                    listener.onEmailRegisterSuccess(AccountCall.token(json, "user", headers));
                } else if (errno == 0) {
                    listener.onNeedEmailActivation(json.optString("emailUrl"));
                } else if (errno == AccountCall.NEED_CAPTCHA) {
                    listener.onNeedCaptcha();
                } else if (errno == AccountCall.WRONG_CAPTCHA) {
                    listener.onCaptchaInvalid(AccountCall.SERVER_ERROR, errno, json.optString("errmsg"));
                } else {
                    listener.onEmailRegisterError(AccountCall.SERVER_ERROR, errno, json.optString("errmsg"));
                }
            }

            @Override
            public void onFailure(int status) {
                listener.onEmailRegisterError(AccountCall.NETWORK_ERROR, status, "");
            }
        });
    }
}
