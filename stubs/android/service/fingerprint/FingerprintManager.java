/*
 * Compile stand-in for a hidden pre-M platform API (android.service.fingerprint) that one ROM
 * offered and android-all 15 does not have. No system service returns this type, so the cast in
 * SystemFingerprintAuth fails at run time and AuthFactory moves on to the next authenticator.
 */
package android.service.fingerprint;

public class FingerprintManager {

    public int[] getIds() {
        return null;
    }

    public void startListening(FingerprintManagerReceiver receiver) {
    }

    public void stopListening() {
    }
}
