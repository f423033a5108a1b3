/*
 * Stand-in for the sign-in SDK's captcha listener. The pages override one of three name pairs;
 * CaptchaRequest calls every pair.
 */
package magic;

public abstract class RegisterListener {
    public void onSuccess(CaptchaData captcha) {
    }

    public void onError(int code) {
    }

    public void onCaptchaReceived(CaptchaData captcha) {
    }

    public void onCaptchaFailed(int code) {
    }

    public void onCaptchaSuccess(CaptchaData captcha) {
    }

    public void onCaptchaError(int code) {
    }
}
