/*
 * Hooks the storage service so directory creation and volume listing work under the host's
 * identity. On KITKAT and up mkdirs is done in-process with a faked status code. On M and up
 * getVolumeList gets the host package and process uid written into its arguments, and asBinder
 * answers with the original binder.
 */
package lanrovex;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class StorageHook extends HookInvocationHandler {
    private IBinder binder;

    StorageHook(Context hostContext, IInterface origInterface) {
        super(hostContext, origInterface);
        this.binder = origInterface.asBinder();
    }

    @Override
    protected final void install() {
        hooks.put("asBinder", new StorageAsBinderHook(context));
        hooks.put("mkdirs", new MkdirsHook(context));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hooks.put("getVolumeList", new VolumeListHook(context, 1));
        }
    }

    @Override
    protected final boolean isEnabled() {
        return true;
    }

    private final class MkdirsHook extends com.dralerio.droidplugin.hook.handle.StorageMethodHandler {
        private MkdirsHook(Context context) {
            super(context);
        }

        @Override
        protected final boolean beforeInvoke(Object proxy, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                boolean result = true;
                // args[1] is taken as the path; the directory is created with File.mkdirs from
                // this process instead of by the service.
                File file = new File((String) args[1]);
                if(!file.exists()) {
                    file.mkdirs();
                }
                // The faked result is 0 when the path exists afterwards, whether created now or
                // already there, and -1 otherwise.
                setFakedResult(file.exists() ? 0 : -1);
                return result;
            }
            return super.beforeInvoke(proxy, method, args);
        }

        @Override
        protected Object onError(Throwable th) throws Throwable {
            // A SecurityException from the call becomes a -1 result instead of being rethrown;
            // other errors go to the base handler.
            if(th instanceof SecurityException) {
                return -1;
            }
            return super.onError(th);
        }
    }

    private final class VolumeListHook extends com.dralerio.droidplugin.hook.HookedMethodHandler {
        int argIndex = 0;

        public VolumeListHook(Context hostContext, int argIndex) {
            super(hostContext);
            this.argIndex = argIndex;
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            // With argIndex 1 as installed, args[1] becomes the host package name and args[0] this
            // process's uid; the uid is written only when the index is above 0.
            if(argIndex >= 0 && argIndex < args.length && (args[argIndex] == null || args[argIndex] instanceof String)) {
                args[argIndex] = context.getPackageName();
                if(argIndex > 0) {
                    args[argIndex - 1] = android.os.Process.myUid();
                }
            }
            return super.beforeInvoke(proxy, method, args);
        }
    }

    final class StorageAsBinderHook extends com.dralerio.droidplugin.hook.HookedMethodHandler {
        public StorageAsBinderHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected final boolean beforeInvoke(Object proxy, Method method,
                                  Object[] args) {
            // Answers asBinder with the original interface's binder and reports the call as
            // handled.
            setFakedResult(binder);
            return true;
        }
    }
}
