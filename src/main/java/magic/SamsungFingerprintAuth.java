/*
 * A fingerprint authenticator built on a vendor SDK, limited to a few device models before API 23.
 * The SDK is set up lazily on the first isHardwareDetected call, which also creates the manager
 * that later checks need. startListening posts a start message, delayed 100 ms, to a main-looper
 * handler. stopListening removes that message and cancels at once. The identifying flag keeps
 * starts and cancels from repeating, and each result reaches the callback with the listen type.
 */
package magic;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class SamsungFingerprintAuth implements FingerprintAuthenticator {

    private final static String TAG = SamsungFingerprintAuth.class.getSimpleName();
    private final Context context;
    private SamsungFingerprintManager samsungManager;
    private SamsungFingerprintSdk samsungSdk;
    private boolean hardwareDetected;
    private boolean identifying = false;

    private boolean listening = false;

    private AuthCallback callback;

    public SamsungFingerprintAuth(Context context) {
        this.context = context;
    }

    public boolean isHardwareDetected() {
        Log.v(TAG, "isHardwareDetected");
        // Initialisation runs whenever the manager is still null, so a failed or unsupported setup
        // is tried again on each call.
        if (samsungManager == null) {
            initSamsungSdk();
        }

        return hardwareDetected;
    }

    public boolean hasEnrolledFingerprints() {
        Log.v(TAG, "hasEnrolledFingerprints");

        // Returns false until isHardwareDetected has created the manager.
        return samsungManager != null && samsungManager.hasEnrolledFingerprints();
    }

    @Override
    public boolean isAuthAvailable() {
        Log.v(TAG, "isAuthAvailable");

        // The hardware check runs first and creates the manager that the enrolment check needs.
        return isHardwareDetected() && hasEnrolledFingerprints();
    }

    @Override
    public void startListening() {
        Log.v(TAG, "startListening");

        // Removing the pending message first folds rapid calls into a single start, 100 ms after
        // the last call.
        handler.removeMessages(MSG_START_IDENTIFY);
        handler.sendEmptyMessageDelayed(MSG_START_IDENTIFY, 100);
    }

    @Override
    public void stopListening() {
        Log.v(TAG, "stopListening");

        // Drops any queued MSG_START_IDENTIFY, then cancels on the caller's thread.
        handler.removeMessages(MSG_START_IDENTIFY);
        cancelIdentify();
    }

    @Override
    public void setCallback(AuthCallback fingerprintAuthCallback) {
        this.callback = fingerprintAuthCallback;
    }

    private void initSamsungSdk() {
        if (context != null && isSamsungDevice()) {
            samsungSdk = new SamsungFingerprintSdk();

            try {
                samsungSdk.initialize(context);

                // Only feature 0 is checked, and the manager is created only when that feature is
                // enabled.
                if (samsungSdk.isFeatureEnabled(0)) {
                    samsungManager = new SamsungFingerprintManager(context);

                    hardwareDetected = true;
                } else {
                    Log.v(TAG, "samsung fingerprint not available");
                    hardwareDetected = false;
                }
            } catch (SamsungSdkException e) {
                hardwareDetected = false;
                logError(e);
            } catch (Exception e) {
                // Other exceptions leave hardwareDetected as it was, which is false unless an
                // earlier setup set it.
                logError(e);
            }
        }
    }

    void logError(Throwable e) {
        Log.e(TAG, "", e);
    }

    private SamsungFingerprintManager.SamsungListener identifyListener
            = new SamsungFingerprintManager.SamsungListener() {
        @Override
        public void onIdentifyEvent(int eventStatus) {
        }

        @Override
        public void onIdentifyFinished(boolean result) {
            Log.v(TAG, "result: " + result);

            // The flag is cleared before the callback runs, so the callback may start a new
            // identification.
            identifying = false;

            if (callback != null) {
                callback.onAuth(result, AuthCallback.TYPE_LISTEN);
            }
        }

    };

    private void startIdentify() {
        // A start while an identification is running is ignored.
        if (identifying) return;

        try {
            if (samsungManager != null) {
                Log.v(TAG, "startIdentify");

                identifying = true;
                samsungManager.startIdentify(identifyListener);
            }
        } catch (Exception e) {
            identifying = false;
            logError(e);
        }
    }

    private void cancelIdentify() {
        if (!identifying) return;

        try {
            if (samsungManager != null) {
                Log.v(TAG, "cancelIdentify");

                samsungManager.cancelIdentify();
                // If cancelIdentify throws, the flag stays set, and later starts are ignored until
                // a result arrives.
                identifying = false;
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    private boolean isSamsungDevice() {
        // Requires DeviceUtils.isLollipopOrLater, an API level below 23, and a build fingerprint
        // that contains one of four model strings once lowercased.
        return DeviceUtils.isLollipopOrLater()
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                && (Build.FINGERPRINT.toLowerCase().contains("g9250")
                || Build.FINGERPRINT.toLowerCase().contains("g9200")
                || Build.FINGERPRINT.toLowerCase().contains("g9006")
                || Build.FINGERPRINT.toLowerCase().contains("g9008"));
    }

    static final int MSG_START_IDENTIFY = 1;
    static final int MSG_CANCEL_IDENTIFY = 2;

    /**
     * Bound to the main looper, so identification starts on the main thread whichever thread calls
     * startListening.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case MSG_START_IDENTIFY:
                        startIdentify();
                        break;
                    case MSG_CANCEL_IDENTIFY:
                        cancelIdentify();
                        break;
                }
            }
        }
    };
}
