/*
 * A fingerprint authenticator over the platform's android.service.fingerprint manager. Hardware
 * counts as present when the service exists and, below API 23, a ROM feature flag read by
 * reflection reports fingerprint support. Fingerprints count as enrolled when the manager returns
 * at least one id. Listening starts only when both conditions hold, using an empty receiver.
 */
package magic;

import android.content.Context;
import android.os.Build;
import android.service.fingerprint.FingerprintManager;
import android.service.fingerprint.FingerprintManagerReceiver;

import java.lang.reflect.Method;

class SystemFingerprintAuth implements FingerprintAuthenticator {

    private final static String TAG = SystemFingerprintAuth.class.getSimpleName();

    private final FingerprintManagerReceiver receiver = new FingerprintManagerReceiver() {};

    private AuthCallback callback;

    private final Context context;
    private final FingerprintManager fingerprintManager;

    SystemFingerprintAuth(Context context) {
        this.context = context.getApplicationContext();
        // The service may be absent, leaving the manager null, and each method checks for that.
        this.fingerprintManager = (FingerprintManager) this.context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public boolean isHardwareDetected() {
            return fingerprintManager != null && FeatureConfigReader.isSupportFingerprints();
    }

    public boolean hasEnrolledFingerprints() {
            int[] ids = fingerprintManager == null ? null : fingerprintManager.getIds();
            // A null id array and an empty one both mean nothing is enrolled.
            return ids != null && ids.length > 0;
    }

    @Override
    public boolean isAuthAvailable() {
            return isHardwareDetected() && hasEnrolledFingerprints();
    }

    @Override
    public void startListening() {
            if (isAuthAvailable()) {
                fingerprintManager.startListening(receiver);
            }
    }

    @Override
    public void stopListening() {
            if (fingerprintManager != null) {
                fingerprintManager.stopListening();
            }
    }

    @Override
    public void setCallback(AuthCallback callback) {
            this.callback = callback;
    }

    // Reads ROM feature flags through reflection; absent class or methods yield the defaults.
    private static class FeatureConfigReader {
        /**
         * Loaded once, when the nested class is first used. If the class is absent it stays null,
         * and every lookup returns its default.
         */
        private static Class<?> featureConfigClass = loadFeatureConfigClass();
        private static Method getBooleanValueMethod = null;
        private static Method getValueMethod = null;

        private static Class<?> loadFeatureConfigClass() {
            Class<?> clz = null;
            try {
                clz = Class.forName("com.yulong.android.feature.FeatureConfig");
            } catch (Exception e) {
            }

            return clz;
        }

        private static Boolean getBooleanOrDefault(String key, Boolean defaultValue) {
            String value = getStringValue(key);
            // The string value only tests whether the key is present, and a present key is then
            // read as a boolean. Example: a missing key returns defaultValue, while a present key
            // whose boolean lookup fails returns false.
            return value != null ? getBooleanValue(key) : defaultValue;
        }

        private static String getStringValue(String key) {
            try {
                if (featureConfigClass != null) {
                    if (getValueMethod == null) {
                        // A method is cached after its first successful lookup, and a failed
                        // lookup is tried again on the next call.
                        getValueMethod = featureConfigClass.getMethod("getValue", String.class);
                    }
                    if (getValueMethod != null) {
                            return (String) getValueMethod.invoke(null, key);
                    }
                }
            } catch (Exception e) {
            }

            return null;
        }

        private static boolean getBooleanValue(String key) {
            try {
                if (featureConfigClass != null) {
                    if (getBooleanValueMethod == null) {
                        getBooleanValueMethod = featureConfigClass.getMethod("getBooleanValue", String.class);
                    }
                    if (getBooleanValueMethod != null) {
                            // A null Boolean from invoke would throw on unboxing and land in the
                            // catch, which gives false.
                            return (Boolean) getBooleanValueMethod.invoke(null, key);
                    }
                }
            } catch (Exception e) {
            }

            return false;
        }

        public static boolean isSupportFingerprints() {
            // From API 23 support is assumed; below it the ROM flag decides, defaulting to false.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? true : getBooleanOrDefault("is_support_fingerprints", false);
        }
    }
}
