package magic;

import android.content.Context;

/**
 * Four reporting entry points; reportOnce takes the same arguments as reportEvent.
 */
public interface EventReporter {
    public void reportEvent(Context context, int type, int index);

    public void reportText(String message);

    public void reportCount(String event, int count);

    public void reportOnce(Context context, int type, int index);
}
