/*
 * Stand-in for a phone vendor's fingerprint SDK: its entry class. The SDK is not here: it
 * initializes, but no feature is enabled.
 */
package magic;

import android.content.Context;

public class SamsungFingerprintSdk {

    public void initialize(Context context) throws SamsungSdkException {
    }

    public boolean isFeatureEnabled(int feature) {
        return false;
    }
}
