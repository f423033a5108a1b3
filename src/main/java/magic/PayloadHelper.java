package magic;

public class PayloadHelper {

    public static void register(PayloadListener listener) {
        PayloadListenerRegistry.addListener(listener);
    }
}
