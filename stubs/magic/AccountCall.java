/*
 * Stand-in for the sign-in SDK's transport: one signed form POST of a server method to the
 * account server through the app's StringRequestTask (off the main thread; the reply arrives on
 * the main thread), with the Q/T ticket cookies when given. Replies are JSON
 * {errno, errmsg, errdetail, ...} with the tickets in headers Q and T.
 */
package magic;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class AccountCall implements ApiRequest {

    /** Category of a server answer with errno != 0, and of a failed connection. */
    static final int SERVER_ERROR = 10000;
    static final int NETWORK_ERROR = 10001;
    /** errno values of the account server with a meaning for the client. */
    static final int NEED_CAPTCHA = 5010;
    static final int WRONG_CAPTCHA = 5011;
    static final int EMAIL_NOT_ACTIVE = 20109;
    static final int NEED_UPDATE = 155000;

    interface Reply {
        void onReply(JSONObject json, Map<String, String> headers);

        void onFailure(int status);
    }

    private final AccountsEnvironment env;
    private final ArrayList<NameValuePair> params;

    private AccountCall(Context context, AccountsEnvironment env, String method, List<NameValuePair> fields, Map<String, String> cookies) {
        this.env = env;
        this.params = new ArrayList<NameValuePair>(fields);
        env.sendRequest(context, method, params);
    }

    static void post(Context context, AccountsEnvironment env, String method, List<NameValuePair> fields,
                     Map<String, String> cookies, Reply reply) {
        run(context, new AccountCall(context, env, method, fields, cookies), cookies, reply);
    }

    /** Sends any account request (ActiveEmailRequest, UserInfoRequest, ...) the same way. */
    static void run(Context context, ApiRequest request, Map<String, String> cookies, final Reply reply) {
        new StringRequestTask(context, cookies, request, Arrays.asList("errno", "Q", "T")) {
            @Override
            protected void onSuccess(String result) {
                try {
                    reply.onReply(new JSONObject(result), getResponseHeaders());
                } catch (Exception e) {
                    reply.onFailure(20102);
                }
            }

            @Override
            public void onError(int status) {
                reply.onFailure(status);
            }
        }.execute();
    }

    /** A signed-in user's tickets and profile from a reply's "user" object and Q/T headers. */
    static TokenInfo token(JSONObject json, String key, Map<String, String> headers) {
        JSONObject user = json.optJSONObject(key);
        TokenInfo info = new TokenInfo();
        info.rawJson = user;
        if (user != null) {
            info.qid = user.optString("qid");
            info.loginId = user.optString("qid");
            info.userName = user.optString("username");
            info.loginEmail = user.optString("loginemail");
            info.nickname = user.optString("nickname");
            info.avatarUrl = user.optString("head_pic");
            JSONObject secMobile = user.optJSONObject("secmobile");
            if (secMobile != null) {
                info.secMobileKey = secMobile.optString("zone");
                info.secMobile = secMobile.optString("number");
            }
            info.extra = user.optString("secemail");
            info.emailActive = user.optInt("head_flag") != 0;
            info.ticketQ = user.optString("q");
            info.ticketT = user.optString("t");
        }
        if (headers != null && headers.get("Q") != null) {
            info.ticketQ = headers.get("Q");
            info.ticketT = headers.get("T");
        }
        return info;
    }

    @Override
    public URI getUri() {
        return env.getUri();
    }

    @Override
    public String getCookieHeader(Map<String, String> cookies) {
        if (cookies == null || cookies.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : cookies.entrySet()) {
            sb.append(sb.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    @Override
    public List<NameValuePair> getParams() {
        return env.buildParams(params);
    }

    @Override
    public String encrypt(String result) {
        return env.encrypt(result);
    }
}
