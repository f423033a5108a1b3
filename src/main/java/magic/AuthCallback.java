package magic;

/**
 * Result of a fingerprint check; type says what produced it (TYPE_LISTEN: a listening session).
 */
public interface AuthCallback {
    int TYPE_LISTEN = 1;

    void onAuth(boolean success, int type);
}
