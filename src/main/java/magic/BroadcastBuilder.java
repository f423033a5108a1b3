package magic;

import android.content.Context;
import android.content.Intent;

/**
 * Builds an intent and broadcasts it to this app's own receivers only.
 */
public class BroadcastBuilder {
    private final Intent intent = new Intent();

    public BroadcastBuilder setAction(String action) {
        intent.setAction(action);
        return this;
    }

    public BroadcastBuilder putExtra(String name, int value) {
        intent.putExtra(name, value);
        return this;
    }

    public void send(Context context) {
        if (context != null) {
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }
}
