package lanrovex;

import android.os.Message;

/**
 * Mirror of the recycle check of android.os.Message, which follows the app's target SDK.
 */
public final class RecycleCheckMirror {
    public static final Ref updateCheckRecycle = Ref.method(Message.class, "updateCheckRecycle", int.class);
}
