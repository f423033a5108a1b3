/*
 * Text task whose request comes from an ApiRequest and whose response is passed through
 * ApiRequest.encrypt. BaseStringTask calls onPrepare on the background thread before each attempt;
 * each call builds a new FormHttpRequest from the ApiRequest. Cookies and response headers are
 * then read from whichever request ran last.
 */
package magic;

import android.content.Context;

import java.net.URI;
import java.util.List;
import java.util.Map;

public abstract class StringRequestTask extends BaseStringTask {
    private final ApiRequest apiRequest;
    private List<String> headerNames;
    private FormHttpRequest request;
    private Map<String, String> cookies;

    public StringRequestTask(Context context, ApiRequest apiRequest) {
        this(context, null, apiRequest, null);
    }
    /**
     * The context argument is not stored; null headerNames keeps only the "errno" response header.
     */
    public StringRequestTask(Context context, Map<String, String> cookies, ApiRequest apiRequest, List<String> headerNames) {
        this.apiRequest = apiRequest;
        this.headerNames = headerNames;
        this.cookies = cookies;
    }
    @Override
    public ExecutableRequest createRequest() {
        return this.request;
    }

    @Override
    protected void onPrepare() {
        this.request = new FormHttpRequest(this.headerNames);
        URI uri = this.apiRequest.getUri();
        this.request.setUri(uri);
        this.request.addHeader("Cookie", this.apiRequest.getCookieHeader(this.cookies));
        this.request.setParams(this.apiRequest.getParams());
    }
    
    /**
     * Valid only after onPrepare has run, and reflects the most recent attempt.
     */
    public Map<String, String> getCookies(){
        return this.request.getCookies();
    }
    
    public Map<String, String> getResponseHeaders() {
        return this.request.getResponseHeaders();
    }
    
    @Override
    protected String processResponse(String responseString) {
        // The retry check in BaseStringTask compares this transformed text.
        return this.apiRequest.encrypt(responseString);
    }
}
