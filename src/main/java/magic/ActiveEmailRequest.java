/*
 * Builds the form parameters for a call that asks the server to send an activation email to an
 * account. getParams rebuilds the account, type and destUrl pairs on every call, passes them to
 * client.sendRequest under the method name "CommonAccount.sendActiveEmail", and then returns
 * client.buildParams of that list. The URI and response handling come from the shared
 * AccountsEnvironment.
 */
package magic;

import android.content.Context;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ActiveEmailRequest implements ApiRequest{
    private final Context context;
    private final AccountsEnvironment client;
    /**
     * Built fresh on each getParams call, so it is null until the first call.
     */
    private ArrayList<NameValuePair> params;
    private String account;
    private String type;
    private String destUrl;
    
    public ActiveEmailRequest(Context context, AccountsEnvironment client,String account,String type,String destUrl){
        this.context = context;
        this.client = client;
        this.account = account;
        this.type = type;
        this.destUrl = destUrl;
    }
    
    /**
     * Runs on every getParams call, so repeating a request repeats sendRequest on a new list.
     */
    private final void sendActiveEmail(){
        params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", this.account));
        params.add(new BasicNameValuePair("type", this.type));
        params.add(new BasicNameValuePair("destUrl", this.destUrl));
        this.client.sendRequest(this.context, "CommonAccount.sendActiveEmail", params);
    }
	@Override
	public URI getUri() { 
		// Any exception from client.getUri is swallowed, and null is returned.
		URI uri = null;
		try {
			uri = client.getUri();
		} catch (Exception e) {
		}
		return uri;
	}

	@Override
	public String getCookieHeader(Map<String, String> cookies) {
	    // A null cookie value makes BaseHttpRequest.addHeader skip the Cookie header entirely.
	    return null;
	}

	@Override
	public List<NameValuePair> getParams() {
		sendActiveEmail();
		return client.buildParams(params);
	}

	@Override
	public String encrypt(String result) {
		return this.client.encrypt(result);
	}

}
