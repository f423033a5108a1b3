/*
 * Stand-in for the sign-in SDK's connection settings: no proxy, and the shapes a reply's value
 * field can be read as.
 */
package magic;

public class ProxyConfig {

    public static String proxyHost = null;
    public static int proxyPort = 0;

    public enum ParamsOptions {
        RESPONSE_JSONOBJECT, RESPONSE_BOOL, RESPONSE_STRING, RESPONSE_INT
    }
}
