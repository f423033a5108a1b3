package magic;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Fingerprint authenticator over the platform FingerprintManager (API 23 and later).
 */
@TargetApi(Build.VERSION_CODES.M)
public class Api23FingerprintAuth implements FingerprintAuthenticator {
    private final FingerprintManager manager;
    private CancellationSignal cancel;
    private AuthCallback callback;

    public Api23FingerprintAuth(Context context) {
        manager = (FingerprintManager) context.getApplicationContext().getSystemService(Context.FINGERPRINT_SERVICE);
    }

    @Override
    public boolean isAuthAvailable() {
        try {
            return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            return false;
        }
    }

    @Override
    public void startListening() {
        if (!isAuthAvailable()) {
            return;
        }
        stopListening();
        cancel = new CancellationSignal();
        manager.authenticate(null, cancel, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                report(true);
            }

            @Override
            public void onAuthenticationFailed() {
                report(false);
            }
        }, null);
    }

    private void report(boolean success) {
        if (callback != null) {
            callback.onAuth(success, AuthCallback.TYPE_LISTEN);
        }
    }

    @Override
    public void stopListening() {
        if (cancel != null) {
            cancel.cancel();
            cancel = null;
        }
    }

    @Override
    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }
}
