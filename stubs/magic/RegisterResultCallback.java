/*
 * Stand-in for the sign-in SDK's password-only (up-SMS) registration listener.
 */
package magic;

public interface RegisterResultCallback {
    void onSmsRegisterSuccess(TokenInfo info);

    void onSmsRegisterError(int category, int code, String message, String extra);
}
