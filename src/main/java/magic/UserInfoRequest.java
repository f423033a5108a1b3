/*
 * Builds the params for a user-info call and authenticates it with the Q and T tokens sent as a
 * Cookie header. The constructor builds the param list once and calls client.sendRequest with
 * "CommonAccount.getUserInfo". getParams then passes that same list to client.buildParams on every
 * call. Any cookies map passed in is ignored.
 */
package magic;

import android.content.Context;
import android.text.TextUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserInfoRequest implements ApiRequest {
    private final Context context;
    private final AccountsEnvironment client;
    private final String qToken;
    private final String tToken;
    private final HashSet<String> fields;
    private final String headType;
    private final ArrayList<NameValuePair> params;

    public UserInfoRequest(Context context, AccountsEnvironment client,
            String qToken, String tToken, Set<String> fields,String head_type) {
        this(context, client, qToken, tToken, fields, head_type,null);
    }

    public UserInfoRequest(Context context, AccountsEnvironment client,
            String qToken, String tToken, Set<String> fields,String head_type,String sso_tag) {
        this.context = context;
        this.client = client;
        this.qToken = qToken;
        this.tToken = tToken;
        this.fields = new HashSet<String>();
        // "qid" is added only when the caller asks for at least one field; null or empty fields
        // send no "fields" param.
        if (fields != null && fields.size() > 0) {
            this.fields.add("qid");
            this.fields.addAll(fields);
        }
        this.headType = head_type;
        this.params = new ArrayList<NameValuePair>();
        if(this.fields.size() > 0){
            String queryStr = "";
            // Joined with commas in HashSet order, which is unspecified: {"username"} gives
            // "qid,username" or "username,qid".
            for(String val : this.fields){
                if (!TextUtils.isEmpty(queryStr)) {
                    queryStr += ",";
                }
                queryStr += val;
            }
            this.params.add(new BasicNameValuePair("fields", queryStr));
        }
        // head_type and sso_tag are sent only when non-empty.
        if (!TextUtils.isEmpty(this.headType)) {
            this.params.add(new BasicNameValuePair("head_type", this.headType));
        }
        if(!TextUtils.isEmpty(sso_tag)){
            this.params.add(new BasicNameValuePair("sso_tag", sso_tag));
        }
        // Unlike ActiveEmailRequest, this runs once per instance rather than per getParams call.
        this.client.sendRequest(this.context,"CommonAccount.getUserInfo", this.params);
    }

    @Override
    public URI getUri() {
        URI uri = null;
        // Exceptions from client.getUri are swallowed, and null is returned.
        try {
            uri = client.getUri();
        } catch (Exception e) {
        }
        return uri;
    }

    @Override
    public String getCookieHeader(Map<String, String> cookies) {
        // Null tokens are concatenated as the text "null".
        return "Q=" + qToken + "; T=" + tToken;
    }

    @Override
    public List<NameValuePair> getParams() {
        return client.buildParams(this.params);
    }

    @Override
    public String encrypt(String result) {
        return client.encrypt(result);
    }

}
