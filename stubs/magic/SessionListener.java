/*
 * Stand-in for the sign-in SDK's phone-registration listener of SmsCodeVerifier: onLoggedIn = the
 * code was texted, onFinish = a captcha is needed, onFailure = the captcha was wrong.
 */
package magic;

public interface SessionListener {
    void onTokenInfo(TokenInfo token);

    void onLoggedIn(MobileStatusResult result, boolean mobile);

    void onError(int type, int code, String message);

    void onFinish();

    void onFailure(int type, int code, String message);

    void onLoggedOut();
}
