/*
 * Stand-in for the sign-in SDK's phone registration, step one: the account server checks the
 * number (1106 = already registered) and texts a code; the password is sent with it.
 */
package magic;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public class SmsCodeVerifier {

    private final Context context;
    private final AccountsEnvironment env;
    private SessionListener listener;

    public SmsCodeVerifier(Context context, AccountsEnvironment env, SessionListener listener) {
        this.context = context;
        this.env = env;
        this.listener = listener;
    }

    /** This stand-in reads no incoming SMS, so there is nothing to keep listening for. */
    public void setKeepListening(boolean keep) {
    }

    public void setListener(SessionListener listener) {
        this.listener = listener;
    }

    public void requestCode(String phone, String password, String captchaId, String captchaText, boolean sendSms) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", phone));
        params.add(new BasicNameValuePair("password", Md5Util.md5HexOfString(password)));
        params.add(new BasicNameValuePair("sc", captchaId));
        params.add(new BasicNameValuePair("uc", captchaText));
        AccountCall.post(context, env, "CommonAccount.registerByDownSms", params, null, new AccountCall.Reply() {
            @Override
            public void onReply(JSONObject json, Map<String, String> headers) {
                int errno = json.optInt("errno");
                if (errno == 0) {
                    MobileStatusResult result = new MobileStatusResult();
                    result.parseJson(json);
                    listener.onLoggedIn(result, true);
                } else if (errno == AccountCall.NEED_CAPTCHA) {
                    listener.onFinish();
                } else if (errno == AccountCall.WRONG_CAPTCHA) {
                    listener.onFailure(AccountCall.SERVER_ERROR, errno, json.optString("errmsg"));
                } else {
                    listener.onError(AccountCall.SERVER_ERROR, errno, json.optString("errmsg"));
                }
            }

            @Override
            public void onFailure(int status) {
                listener.onError(AccountCall.NETWORK_ERROR, status, "");
            }
        });
    }
}
