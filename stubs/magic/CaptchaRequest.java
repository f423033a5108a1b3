/*
 * Stand-in for the sign-in SDK's captcha request: asks the account server for a new captcha
 * (id + PNG image, Base64 in the reply).
 */
package magic;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public class CaptchaRequest {

    private final Context context;
    private final AccountsEnvironment env;
    private final RegisterListener listener;

    public CaptchaRequest(Context context, AccountsEnvironment env, Looper looper, RegisterListener listener) {
        this.context = context;
        this.env = env;
        this.listener = listener;
    }

    public void request() {
        execute();
    }

    public void execute() {
        AccountCall.post(context, env, "CommonAccount.getCaptcha", new ArrayList<NameValuePair>(), null, new AccountCall.Reply() {
            @Override
            public void onReply(JSONObject json, Map<String, String> headers) {
                JSONObject data = json.optJSONObject("data");
                if (json.optInt("errno") != 0 || data == null) {
                    onFailure(json.optInt("errno", 20102));
                    return;
                }
                CaptchaData captcha = new CaptchaData();
                captcha.text = data.optString("id");
                captcha.image = Base64.decode(data.optString("image"), Base64.DEFAULT);
                listener.onSuccess(captcha);
                listener.onCaptchaReceived(captcha);
                listener.onCaptchaSuccess(captcha);
            }

            @Override
            public void onFailure(int status) {
                listener.onError(status);
                listener.onCaptchaFailed(status);
                listener.onCaptchaError(status);
            }
        });
    }
}
