/*
 * Stand-in for the sign-in SDK's resend of an account's activation mail (ActiveEmailRequest).
 */
package magic;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Map;

public class SmsCodeSender {

    private final Context context;
    private final AccountsEnvironment env;
    private final SmsCallback callback;

    public SmsCodeSender(Context context, AccountsEnvironment env, Looper looper, SmsCallback callback) {
        this.context = context;
        this.env = env;
        this.callback = callback;
    }

    public void sendCode(String account, String destUrl) {
        AccountCall.run(context, new ActiveEmailRequest(context, env, account, "1", destUrl), null, new AccountCall.Reply() {
            @Override
            public void onReply(JSONObject json, Map<String, String> headers) {
                if (json.optInt("errno") == 0) {
                    callback.onSent();
                } else {
                    callback.onError(AccountCall.SERVER_ERROR, json.optInt("errno"), json.optString("errmsg"));
                }
            }

            @Override
            public void onFailure(int status) {
                callback.onError(AccountCall.NETWORK_ERROR, status, "");
            }
        });
    }
}
