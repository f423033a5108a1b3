package magic;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** A main-thread Handler that hands every message to its receiver. */
public class MessageHandler extends Handler {
    private final MessageReceiver receiver;

    public MessageHandler(MessageReceiver receiver) {
        super(Looper.getMainLooper());
        this.receiver = receiver;
    }

    @Override
    public void handleMessage(Message msg) {
        receiver.onMessageReceived(msg);
    }
}
