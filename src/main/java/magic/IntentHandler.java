package magic;

import android.content.Context;
import android.content.Intent;

/**
 * Two hooks receive the same context and intent, one on receipt and one on dispatch.
 */
public interface IntentHandler {
    public void onIntentReceived(Context context, Intent intent);
    public void onIntentDispatched(Context context, Intent intent);
}
