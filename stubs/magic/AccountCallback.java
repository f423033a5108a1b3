/*
 * Stand-in for the sign-in SDK's login listener. The password page overrides one set of names and
 * the SMS page another; LoginRequester calls the member of each set for every outcome.
 */
package magic;

import org.json.JSONObject;

public abstract class AccountCallback {
    public void onLoginSuccess(TokenInfo info) {
    }

    public void onLoginError(int errorType, int errorCode, String message, JSONObject detail) {
    }

    public void onNeedCaptcha() {
    }

    public void onWrongCaptcha() {
    }

    public void onEmailNotActivated(String email, String emailUrl) {
    }

    public void onNeedUpdate(int errStrId, String message, JSONObject data) {
    }

    public void onTokenInfo(TokenInfo info) {
    }

    public void onResult(int errorType, int errorCode, String message, JSONObject detail) {
    }

    /** Same outcome as onNeedCaptcha. */
    public void onStart() {
    }

    /** Same outcome as onWrongCaptcha. */
    public void onFinish() {
    }

    public void onCodeResult(int fromType, String code, JSONObject ext) {
    }

    public void onCredentials(String challenge, String extra) {
    }
}
