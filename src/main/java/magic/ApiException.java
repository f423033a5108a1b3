package magic;

import org.apache.http.HttpResponse;

/**
 * A server call that got no usable answer: no response at all, or an HTTP status other than 200.
 */
public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }

    /** The error a response stands for, or null when it is a 200 answer. */
    public static ApiException fromResponse(HttpResponse response) {
        if (response == null) {
            return new ApiException("no response");
        }
        int status = response.getStatusLine() != null ? response.getStatusLine().getStatusCode() : -1;
        if (status != 200) {
            return new ApiException("HTTP status " + status);
        }
        return null;
    }
}
