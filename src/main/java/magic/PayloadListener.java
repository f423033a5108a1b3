package magic;

/**
 * Called with PayloadListenerRegistry's class lock held, newest registration first.
 */
public interface PayloadListener {
    public void onPayload(IntPayload intPayload);
}
