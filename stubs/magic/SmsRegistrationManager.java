/*
 * Stand-in for the sign-in SDK's up-SMS registration: the device would text the password to the
 * service; here the account server registers the device's account with that password and signs
 * it in (1037 = taken).
 */
package magic;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public class SmsRegistrationManager {

    private final Context context;
    private final AccountsEnvironment env;
    private final RegisterResultCallback callback;

    public SmsRegistrationManager(Context context, AccountsEnvironment env, RegisterResultCallback callback) {
        this.context = context;
        this.env = env;
        this.callback = callback;
    }

    public void register(String password) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("password", Md5Util.md5HexOfString(password)));
        params.add(new BasicNameValuePair("mid", DeviceUtil.getDeviceId(context)));
        AccountCall.post(context, env, "CommonAccount.registerByUpSms", params, null, new AccountCall.Reply() {
            @Override
            public void onReply(JSONObject json, Map<String, String> headers) {
                int errno = json.optInt("errno");
                if (errno == 0) {
                    callback.onSmsRegisterSuccess(AccountCall.token(json, "user", headers));
                } else {
                    callback.onSmsRegisterError(AccountCall.SERVER_ERROR, errno, json.optString("errmsg"), json.optString("account"));
                }
            }

            @Override
            public void onFailure(int status) {
                callback.onSmsRegisterError(AccountCall.NETWORK_ERROR, status, "", "");
            }
        });
    }
}
