/*
 * Stand-in for the sign-in SDK's "mail sent" listener of SmsCodeSender.
 */
package magic;

public interface SmsCallback {
    void onSent();

    void onError(int type, int code, String message);
}
