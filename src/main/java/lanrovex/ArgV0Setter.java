package lanrovex;

import android.os.Process;

/**
 * Mirror of the hidden android.os.Process.setArgV0 (the process name shown by ps).
 */
public final class ArgV0Setter {
    public static final Ref setArgV0 = Ref.method(Process.class, "setArgV0", String.class);
}
