package lanrovex;

import android.content.Context;

/**
 * Mirror of android.app.ContextImpl.
 */
public final class BroadcastBuilder {
    public static final Class<?> Class = Ref.type("android.app.ContextImpl");
    public static final Ref getImpl = Ref.method(Class, "getImpl", Context.class);
    public static final Ref setOuterContext = Ref.method(Class, "setOuterContext", Context.class);
    public static final Ref mPackageInfo = Ref.field(Class, "mPackageInfo");
    public static final Ref mBasePackageName = Ref.field(Class, "mBasePackageName");
    public static final Ref mOpPackageName = Ref.field(Class, "mOpPackageName");
}
