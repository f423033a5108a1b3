package magic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Binder interface between FloatWinManager (client, main process) and FloatService (server, the
 * :FloatWindow process). A call across processes goes as one transaction: the method's name and
 * arguments, answered with its result.
 */
public interface FloatWinInterface extends IInterface {

    String DESCRIPTOR = "magic.FloatWinInterface";

    void showIcon(String lastPkg) throws RemoteException;

    void dismissIcon() throws RemoteException;

    void showBigWindow() throws RemoteException;

    void dismissBigWindow() throws RemoteException;

    void changeIconMode(int mode) throws RemoteException;

    int getIconStyle() throws RemoteException;

    void setBadgeEnabled(boolean enabled) throws RemoteException;

    boolean isBigWindowShown() throws RemoteException;

    void changeIconStyle(int style) throws RemoteException;

    int getIconMode() throws RemoteException;

    void setFloatIconEnabled(boolean enabled) throws RemoteException;

    void refreshIconView() throws RemoteException;

    void hideFloatPage() throws RemoteException;

    void hideIcon() throws RemoteException;

    void showIcon() throws RemoteException;

    void setAtLauncher(boolean atLauncher) throws RemoteException;

    void updateTopPackage(String pkg) throws RemoteException;

    /** Server side: FloatService overrides the twelve service calls; the client calls map onto them. */
    abstract class Stub extends Binder implements FloatWinInterface {
        private String topPackage = "";
        private boolean atLauncher;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            String name = data.readString();
            Object[] args = data.readArray(getClass().getClassLoader());
            for (Method method : FloatWinInterface.class.getMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    try {
                        Object result = method.invoke(this, args);
                        reply.writeNoException();
                        reply.writeValue(result);
                        return true;
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return false;
        }

        @Override
        public void hideFloatPage() throws RemoteException {
            dismissBigWindow();
        }

        @Override
        public void hideIcon() throws RemoteException {
            dismissIcon();
        }

        @Override
        public void showIcon() throws RemoteException {
            showIcon(topPackage);
        }

        @Override
        public void setAtLauncher(boolean atLauncher) {
            this.atLauncher = atLauncher;
        }

        @Override
        public void updateTopPackage(String pkg) throws RemoteException {
            topPackage = pkg == null ? "" : pkg;
            showIcon(topPackage);
        }
    }

    /**
     * Client side: turns the binder handed to the connection into the interface, the Stub itself
     * in its own process, else a proxy that sends each call to it.
     */
    final class FloatWinCallback {
        public static FloatWinInterface asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof FloatWinInterface) {
                return (FloatWinInterface) local;
            }
            return (FloatWinInterface) Proxy.newProxyInstance(FloatWinInterface.class.getClassLoader(),
                    new Class<?>[]{FloatWinInterface.class}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws RemoteException {
                            if (method.getName().equals("asBinder")) {
                                return binder;
                            }
                            Parcel data = Parcel.obtain();
                            Parcel reply = Parcel.obtain();
                            try {
                                data.writeInterfaceToken(DESCRIPTOR);
                                data.writeString(method.getName());
                                data.writeArray(args == null ? new Object[0] : args);
                                binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                                reply.readException();
                                return reply.readValue(FloatWinInterface.class.getClassLoader());
                            } finally {
                                reply.recycle();
                                data.recycle();
                            }
                        }
                    });
        }
    }
}
