/*
 * POST variant of BaseHttpRequest that sends its params as a URL-encoded form body. The body uses
 * the inherited charset, UTF-8.
 */
package magic;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class FormHttpRequest extends BaseHttpRequest {
    /**
     * When null, the POST is sent with no body.
     */
    protected List<NameValuePair> params = null;

    public FormHttpRequest(List<String> headerNames) {
        super(headerNames);
    }

    public FormHttpRequest() {
    }

    public void setParams(List<NameValuePair> params) {
        this.params = params;
    }

    @Override
    protected HttpRequestBase createHttpRequest() throws UnsupportedEncodingException {
        HttpPost request = new HttpPost(this.uri);
        if (this.params != null) {
            // Encoded with getCharset, so a pair a=x y is sent as a=x+y.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(this.params,
                getCharset());
            request.setEntity(entity);
        }
        return request;
    }
}
