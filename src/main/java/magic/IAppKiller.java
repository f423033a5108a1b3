package magic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which another app asks the space to kill one of its apps.
 */
public interface IAppKiller extends IInterface {
    boolean killApp(String packageName) throws RemoteException;

    String getHostPackageName() throws RemoteException;

    abstract class Stub extends Binder implements IAppKiller {
        private static final String DESCRIPTOR = "magic.IAppKiller";
        static final int TRANSACTION_killApp = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getHostPackageName = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_killApp:
                    data.enforceInterface(DESCRIPTOR);
                    boolean killed = killApp(data.readString());
                    reply.writeNoException();
                    reply.writeInt(killed ? 1 : 0);
                    return true;
                case TRANSACTION_getHostPackageName:
                    data.enforceInterface(DESCRIPTOR);
                    String host = getHostPackageName();
                    reply.writeNoException();
                    reply.writeString(host);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
