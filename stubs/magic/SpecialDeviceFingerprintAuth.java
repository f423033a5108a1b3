/*
 * Stand-in for a device vendor's fingerprint SDK (one phone model): the SDK is not here, so no
 * fingerprint reader is available and listening does nothing.
 */
package magic;

import android.content.Context;

public class SpecialDeviceFingerprintAuth implements FingerprintAuthenticator {

    public SpecialDeviceFingerprintAuth(Context context) {
    }

    @Override
    public boolean isAuthAvailable() {
        return false;
    }

    @Override
    public void startListening() {
    }

    @Override
    public void stopListening() {
    }

    @Override
    public void setCallback(AuthCallback callback) {
    }
}
