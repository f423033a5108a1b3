package magic;

/**
 * A fingerprint reader the app can listen on; the result goes to the callback.
 */
public interface FingerprintAuthenticator {
    boolean isAuthAvailable();

    void startListening();

    void stopListening();

    void setCallback(AuthCallback callback);
}
