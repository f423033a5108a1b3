package magic;

import android.os.Message;

/**
 * The same Message instance is passed to every registered listener in turn.
 */
public interface MessageListener {
    void onMessage(Message message);
}
