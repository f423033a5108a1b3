package magic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface through which another app asks the space to kill one of its apps.
 */
public interface IAppKiller extends IInterface {
    boolean killApp(String packageName) throws RemoteException;

    String getHostPackageName() throws RemoteException;

    abstract class Stub extends Binder implements IAppKiller {
        private static final String DESCRIPTOR = "magic.IAppKiller";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
