/*
 * Acts as the dynamic-proxy handler that stands in for a binder interface. Each call is looked up
 * by method name in hooks, which a subclass fills in install(), and is either routed to a
 * HookedMethodHandler or passed straight to the wrapped target. The constructor runs install()
 * only when isEnabled() is true, so with hooks off every call reaches the target unchanged.
 * BinderWrapper pairs a real binder with a replacement interface: local-interface lookups return
 * the replacement, while all other binder traffic goes to the real binder.
 */
package lanrovex;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.ShellCallback;

import java.io.FileDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public abstract class HookInvocationHandler implements InvocationHandler {
    private static final String TAG = HookInvocationHandler.class.getSimpleName();
    //所有的hook, key 是method的name
    protected Map<String, com.dralerio.droidplugin.hook.HookedMethodHandler> hooks = new HashMap<>();
    private IInterface target;
    protected Context context;

    /**
     * isEnabled() and install() run inside this constructor, before any subclass field
     * initializers or constructor body, so they must not rely on subclass state set there.
     */
    protected HookInvocationHandler(Context context, IInterface target) {
        this.context = context;
        this.target = target;
        if (isEnabled()) {
            install();
        }
    }

    protected abstract boolean isEnabled();

    protected abstract void install();

    protected com.dralerio.droidplugin.hook.HookedMethodHandler findHook(Method method) {
        return hooks.get(method.getName());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        com.dralerio.droidplugin.hook.HookedMethodHandler h = null;
        boolean enable = false;
        try {
            h = findHook(method);
            if (h != null) {
                // When tryAcquire() is true the found entry handles the call, and release() runs
                // in the finally block. Otherwise a fresh instance built from a Context
                // constructor is tried first. Without such a constructor, the same entry is used
                // with acquire() called before and release() after.
                enable = h.tryAcquire();
                if (enable) {
                    return h.handleCall(target, method, args);
                }
            }
            if (h != null) {
                //重新构造一个实例，尝试使用
                com.dralerio.droidplugin.hook.HookedMethodHandler newHook = null;
                try {
                    // getConstructor finds only a public constructor taking exactly a Context; a
                    // handler class without one leaves newHook null.
                    Constructor constructor = h.getClass().getConstructor(Context.class);
                    constructor.setAccessible(true);
                    newHook = (com.dralerio.droidplugin.hook.HookedMethodHandler) constructor.newInstance(context);
                } catch (NoSuchMethodException e) {
                }

                if (newHook != null) {
                    return newHook.handleCall(target, method, args);
                } else {
                    try {
                        h.acquire();
                        return h.handleCall(target, method, args);
                    } finally {
                        h.release();
                    }
                }
            }
            // Reached when no hook is registered for the method; args passes straight through, so
            // a null array works for no-argument methods.
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so that callers of the proxy see the exception the
            // target itself threw.
            throw e.getTargetException();
        } finally {
            // Releases only a permit taken by tryAcquire; the acquire() path releases in its own
            // finally block.
            if (h != null && enable) {
                h.release();
            }
        }
    }

    public static class BinderWrapper implements IBinder {

        private IBinder delegate;
        private IInterface iface;

        public BinderWrapper(IBinder delegate, IInterface iface) {
            this.delegate = delegate;
            this.iface = iface;
        }

        @Override
        public final String getInterfaceDescriptor() throws RemoteException {
            return delegate.getInterfaceDescriptor();
        }

        @Override
        public final boolean pingBinder() {
            return delegate.pingBinder();
        }

        @Override
        public final boolean isBinderAlive() {
            return delegate.isBinderAlive();
        }

        /**
         * Ignores the descriptor and always returns iface, so code that resolves the interface
         * through this binder gets the replacement instead of a proxy for the remote side.
         */
        @Override
        public final IInterface queryLocalInterface(String descriptor) {
            return iface;
        }

        @Override
        public final void dump(FileDescriptor fd, String[] args) throws RemoteException {
            delegate.dump(fd, args);
        }

        @Override
        public final void dumpAsync(FileDescriptor fd, String[] args) throws RemoteException {
            delegate.dumpAsync(fd, args);
        }

        @Override
        public final boolean transact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            return delegate.transact(code, data, reply, flags);
        }

        @Override
        public final void linkToDeath(IBinder.DeathRecipient recipient, int flags) throws RemoteException {
            delegate.linkToDeath(recipient, flags);

        }

        @Override
        public final boolean unlinkToDeath(IBinder.DeathRecipient recipient, int flags) {
            return delegate.unlinkToDeath(recipient, flags);
        }

        @Override
        public final void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
                                       ShellCallback callback, ResultReceiver resultReceiver) throws RemoteException {
            delegate.shellCommand(in, out, err, args, callback, resultReceiver);
        }
    }

    /**
     * Scans from the index given as defValue and returns -1, not defValue, when nothing matches or
     * args is null; the start index must be non-negative.
     */
    protected static int indexOfInstance(Object[] args, Class cls, int defValue) {
        if (args != null) {
            for (int i = defValue; i < args.length; i++) {
                if (cls.isInstance(args[i])) {
                    return i;
                }
            }
        }
        return -1;
    }
}
