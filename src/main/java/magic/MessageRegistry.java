package magic;

/** The charge screen's host messages (activity ready, screen on, refresh progress). */
public class MessageRegistry {

    public static void register(MessageListener listener) {
        MessageListenerRegistry.addListener(listener);
    }
}
