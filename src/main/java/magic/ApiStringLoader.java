/*
 * Loads one API response as text, applying the ApiRequest's transform and retrying once on a fixed
 * error body. Each attempt calls prepareRequest to build a fresh FormHttpRequest from the
 * ApiRequest. StringLoader then runs it through createRequest, which returns that stored request.
 */
package magic;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Map;

public class ApiStringLoader extends StringLoader{
    private final ApiRequest apiRequest;
    private FormHttpRequest request2;
    private Map<String, String> cookies;
    
    /**
     * The context argument is not stored.
     */
    public ApiStringLoader(Context context, ApiRequest apiRequest) {
        this(context, null, apiRequest);
    }
    
    public ApiStringLoader(Context context, Map<String, String> cookies, ApiRequest apiRequest){
        this.apiRequest = apiRequest;
        this.cookies = cookies;
    }
    
    /**
     * Returns the request built by the latest prepareRequest, or null before loadString has run.
     */
    @Override
    public ExecutableRequest createRequest() {
        return this.request2;
    }

    protected void prepareRequest() {
        this.request2 = new FormHttpRequest();
        URI uri = this.apiRequest.getUri();
        this.request2.setUri(uri);
        // A null header value is skipped by addHeader.
        this.request2.addHeader("Cookie", this.apiRequest.getCookieHeader(this.cookies));
        this.request2.setParams(this.apiRequest.getParams());
    }
    
    /**
     * Valid only after loadString, since request2 is created there.
     */
    public Map<String, String> getCookies(){
        return this.request2.getCookies();
    }
    
    @Override
    public String loadString() throws UnsupportedEncodingException, HttpException {
        prepareRequest();
        String responseString = super.loadString();
        responseString = this.apiRequest.encrypt(responseString);
        // If the transformed body equals this exact error JSON, the whole request is rebuilt and
        // sent once more. The second result is returned whatever it is.
        String failResponse =  "{\"errno\":\"1021001\",\"errmsg\":\"RSA解密错误\"}"; 
        if(failResponse.equals(responseString)){
            prepareRequest();
            responseString = super.loadString();
            responseString = this.apiRequest.encrypt(responseString);
        }
        return responseString;
    }
}
