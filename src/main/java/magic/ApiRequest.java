/*
 * Contract that one API call fulfils for the loaders and tasks: target URI, Cookie header, POST
 * form params, and a transform applied to the response text.
 */
package magic;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public interface ApiRequest {
    URI getUri();

    String getCookieHeader(Map<String, String> cookies);

    List<NameValuePair> getParams();

    String encrypt(String result);
}
