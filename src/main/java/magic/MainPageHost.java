package magic;

import android.os.Message;

/** A screen that takes the messages of its HandlerHolder.WeakRefHandler. */
public interface MainPageHost {
    void handleMessage(Message msg);
}
