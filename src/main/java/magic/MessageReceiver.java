package magic;

import android.os.Message;

/**
 * Single callback that receives an android.os.Message.
 */
public interface MessageReceiver {
    public void onMessageReceived(Message msg);
}
