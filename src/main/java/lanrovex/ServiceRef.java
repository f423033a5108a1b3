package lanrovex;

import android.app.Service;

/**
 * Mirror of the hidden android.app.Service.attach.
 */
public final class ServiceRef {
    public static final Ref attach = Ref.method(Service.class, "attach");
}
