/*
 * Stand-in for a phone vendor's fingerprint SDK: its reader. The SDK is not here: no fingerprint
 * is enrolled, and an identify session ends at once without a match.
 */
package magic;

import android.content.Context;

public class SamsungFingerprintManager {

    public interface SamsungListener {
        void onIdentifyEvent(int eventStatus);

        void onIdentifyFinished(boolean result);
    }

    public SamsungFingerprintManager(Context context) {
    }

    public boolean hasEnrolledFingerprints() {
        return false;
    }

    public void startIdentify(SamsungListener listener) {
        listener.onIdentifyFinished(false);
    }

    public void cancelIdentify() {
    }
}
