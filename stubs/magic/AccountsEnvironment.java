/*
 * Stand-in for the sign-in SDK's environment: the client id ("from") and the signing and
 * encryption keys the app registers once, the account server's address (a placeholder host mapped
 * to this machine), and the signing of each request's form fields.
 */
package magic;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class AccountsEnvironment {

    private static final AccountsEnvironment INSTANCE = new AccountsEnvironment();
    private static final URI SERVER = URI.create("http://accounts.example/intf.php");

    private static String from;
    private static String signKey;
    private static String cryptKey;

    public static synchronized void init(String clientFrom, String clientSignKey, String clientCryptKey) {
        from = clientFrom;
        signKey = clientSignKey;
        cryptKey = clientCryptKey;
    }

    public static AccountsEnvironment getInstance() {
        return INSTANCE;
    }

    public static AccountsEnvironment getDefault() {
        return INSTANCE;
    }

    public static AccountsEnvironment getConfig() {
        return INSTANCE;
    }

    /** Names the server method a request calls. */
    public void sendRequest(Context context, String method, List<NameValuePair> params) {
        params.add(new BasicNameValuePair("method", method));
    }

    public URI getUri() {
        return SERVER;
    }

    /** The fields as sent: the request's own, the client id and their signature ("sig"). */
    public List<NameValuePair> buildParams(List<NameValuePair> params) {
        ArrayList<NameValuePair> signed = new ArrayList<NameValuePair>(params);
        signed.add(new BasicNameValuePair("from", from));
        signed.add(new BasicNameValuePair("sig", ParamSigner.sign(signed, signKey)));
        return signed;
    }

    /** Replies come back as plain JSON here; no reply cipher is written. */
    public String encrypt(String reply) {
        return reply;
    }
}
