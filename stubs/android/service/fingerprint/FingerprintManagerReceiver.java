/*
 * Compile stand-in for a hidden pre-M platform API (android.service.fingerprint): the receiver of
 * fingerprint events, subclassed by the app.
 */
package android.service.fingerprint;

public class FingerprintManagerReceiver {
}
