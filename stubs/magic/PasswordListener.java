/*
 * Stand-in for the sign-in SDK's e-mail registration listener of TokenRequester.
 */
package magic;

public interface PasswordListener {
    void onEmailRegisterSuccess(TokenInfo info);

    void onEmailRegisterError(int category, int code, String message);

    void onNeedCaptcha();

    void onCaptchaInvalid(int category, int code, String message);

    void onNeedEmailActivation(String emailServer);
}
