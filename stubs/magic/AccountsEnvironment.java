/*
 * Stand-in for the sign-in SDK's environment: the client id ("from") and the signing and
 * encryption keys the app registers once.
 */
package magic;

public class AccountsEnvironment {

    private static String from;
    private static String signKey;
    private static String cryptKey;

    public static synchronized void init(String clientFrom, String clientSignKey, String clientCryptKey) {
        from = clientFrom;
        signKey = clientSignKey;
        cryptKey = clientCryptKey;
    }
}
