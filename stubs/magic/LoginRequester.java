/*
 * Stand-in for the sign-in SDK's login: password or SMS-code sign-in at the account server, then
 * the user's profile with the issued Q/T tickets (UserInfoRequest); outcomes go to AccountCallback.
 */
package magic;

import android.content.Context;
import android.os.Looper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public class LoginRequester {

    private final Context context;
    private final AccountsEnvironment env;
    private final AccountCallback callback;
    private String iconSize = "s";

    public LoginRequester(Context context, AccountsEnvironment env, Looper looper, AccountCallback callback) {
        this.context = context;
        this.env = env;
        this.callback = callback;
    }

    public void loginWithChannel(String account, String password, String captchaId, String captchaText,
                                 boolean channel, String iconSize) {
        this.iconSize = iconSize;
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", account));
        params.add(new BasicNameValuePair("password", Md5Util.md5HexOfString(password)));
        params.add(new BasicNameValuePair("sc", captchaId));
        params.add(new BasicNameValuePair("uc", captchaText));
        params.add(new BasicNameValuePair("ver", versionCode()));
        send("CommonAccount.login", params);
    }

    public void login(String account, String smsCode, String captchaId, String captchaText) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", account));
        params.add(new BasicNameValuePair("smscode", smsCode));
        params.add(new BasicNameValuePair("sc", captchaId));
        params.add(new BasicNameValuePair("uc", captchaText));
        send("CommonAccount.loginBySms", params);
    }

    private String versionCode() {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            return "0";
        }
    }

    private void send(String method, ArrayList<NameValuePair> params) {
        AccountCall.post(context, env, method, params, null, new AccountCall.Reply() {
            @Override
            public void onReply(JSONObject json, Map<String, String> headers) {
                int errno = json.optInt("errno");
                String message = json.optString("errmsg");
                JSONObject detail = json.optJSONObject("errdetail");
                if (errno == 0) {
                    fetchProfile(headers.get("Q"), headers.get("T"));
                } else if (errno == AccountCall.NEED_CAPTCHA) {
                    callback.onNeedCaptcha();
                    callback.onStart();
                } else if (errno == AccountCall.WRONG_CAPTCHA) {
                    callback.onWrongCaptcha();
                    callback.onFinish();
                } else if (errno == AccountCall.EMAIL_NOT_ACTIVE && detail != null) {
                    callback.onEmailNotActivated(detail.optString("email"), detail.optString("emailUrl"));
                } else if (errno == AccountCall.NEED_UPDATE) {
                    JSONObject data = json.optJSONObject("data");
                    callback.onNeedUpdate(0, message, data != null ? data : new JSONObject());
                } else {
                    error(AccountCall.SERVER_ERROR, errno, message, detail);
                }
            }

            @Override
            public void onFailure(int status) {
                error(AccountCall.NETWORK_ERROR, status, "", null);
            }
        });
    }

    private void fetchProfile(final String q, final String t) {
        UserInfoRequest request = new UserInfoRequest(context, env, q, t, null, iconSize);
        AccountCall.run(context, request, null, new AccountCall.Reply() {
            @Override
            public void onReply(JSONObject json, Map<String, String> headers) {
                if (json.optInt("errno") != 0) {
                    error(AccountCall.SERVER_ERROR, json.optInt("errno"), json.optString("errmsg"), null);
                    return;
                }
                TokenInfo info = AccountCall.token(json, "user", null);
                info.ticketQ = q;
                info.ticketT = t;
                callback.onLoginSuccess(info);
                callback.onTokenInfo(info);
            }

            @Override
            public void onFailure(int status) {
                error(AccountCall.NETWORK_ERROR, status, "", null);
            }
        });
    }

    private void error(int category, int code, String message, JSONObject detail) {
        callback.onLoginError(category, code, message, detail);
        callback.onResult(category, code, message, detail);
    }
}
