/*
 * Byte task whose request comes from an ApiRequest. onPrepare, which BaseByteTask runs on the UI
 * thread before the background work, builds a FormHttpRequest from the ApiRequest's URI, Cookie
 * header and params. The header names it was given decide which response headers are kept for
 * getResponseHeaders.
 */
package magic;

import android.content.Context;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ByteRequestTask extends BaseByteTask {
    private final ApiRequest apiRequest;
    private List<String> headerNames;
    private FormHttpRequest request;
    private Map<String, String> cookies;
    /**
     * The context argument is not stored.
     */
    public ByteRequestTask(Context context, Map<String, String> cookies, ApiRequest apiRequest, ArrayList<String> headerNames) {
        this.headerNames = headerNames;
        this.apiRequest = apiRequest;
        this.cookies = cookies;
    }
    @Override
    public ExecutableRequest createRequest() {
        // Null until onPrepare has run.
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
     * Valid only after onPrepare; holds only the requested header names that the server sent.
     */
    public Map<String, String> getResponseHeaders() {
        return this.request.getResponseHeaders();
    }
}
