/*
 * Stand-in for the permission-guide SDK's reader of its encoded asset. The encoding is the SDK's
 * own and is not reproduced here: the stream is handed back as it is, so the encoded config does
 * not parse and the signature gate that reads it stays closed.
 */
package magic;

import java.io.InputStream;

public class StreamHelper {

    public static InputStream decode(InputStream in, String name) {
        return in;
    }
}
