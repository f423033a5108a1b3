/*
 * Stand-in for the sign-in SDK's SMS-code send listener of SmsCodeRequest: onLoggedIn = the code
 * was sent, onStart = a captcha is needed, onFinish = the captcha was wrong.
 */
package magic;

public interface LoginCallback {
    void onStart();

    void onLoggedIn(MobileStatusResult result, boolean showLockPopup);

    void onError(int type, int code, String message);

    void onFinish();
}
