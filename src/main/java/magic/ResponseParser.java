package magic;

import android.text.TextUtils;

/**
 * Reads a server reply of the form {"errno": 0, "errmsg": "..."}.
 */
public class ResponseParser {

    /** Null for a success reply (errno 0); otherwise an Exception with the server's message. */
    public static Exception parseError(String reply) {
        BaseResponse response = new BaseResponse();
        if (TextUtils.isEmpty(reply) || !response.parse(reply)) {
            return new Exception("bad reply: " + reply);
        }
        if (response.errno != 0) {
            return new Exception(response.errno + ": " + response.errmsg);
        }
        return null;
    }
}
