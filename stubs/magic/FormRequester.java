/*
 * Stand-in for the sign-in SDK's generic requester: calls one account-server method and hands the
 * reply on as a GenericResponse (value field "key" read as the given shape; headers errno, Q, T).
 */
package magic;

import android.content.Context;
import android.os.Looper;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

public class FormRequester {

    private final Context context;
    private final AccountsEnvironment env;
    private final ProfileCallback callback;

    public FormRequester(Context context, AccountsEnvironment env, Looper looper, ProfileCallback callback) {
        this.context = context;
        this.env = env;
        this.callback = callback;
    }

    public void request(String method, List<NameValuePair> params, Map<String, String> cookies, Map<String, String> headers) {
        requestWithOptions(method, params, cookies, headers, null, null);
    }

    public void requestWithOptions(String method, List<NameValuePair> params, Map<String, String> cookies,
                                   Map<String, String> headers, final ProxyConfig.ParamsOptions options, final String key) {
        AccountCall.post(context, env, method, params, cookies, new AccountCall.Reply() {
            @Override
            public void onReply(JSONObject json, Map<String, String> replyHeaders) {
                GenericResponse response = options != null ? new GenericResponse(options) : new GenericResponse();
                response.setKey(key);
                response.parseJson(json);
                response.setHeaders(replyHeaders);
                if (response.errno == 0) {
                    callback.onProfile(response);
                } else {
                    callback.onResult(AccountCall.SERVER_ERROR, response.errno, response.errmsg, response);
                }
            }

            @Override
            public void onFailure(int status) {
                callback.onResult(AccountCall.NETWORK_ERROR, status, "", null);
            }
        });
    }
}
