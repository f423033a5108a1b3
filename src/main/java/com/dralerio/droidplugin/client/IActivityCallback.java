package com.dralerio.droidplugin.client;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told by the core how a launch goes: whether the target starts cold, then when its activity is
 * created.
 */
public interface IActivityCallback extends IInterface {
    void onColdLaunch(boolean coldLaunch, Intent intent) throws RemoteException;

    void onActivityCreate() throws RemoteException;

    abstract class Stub extends Binder implements IActivityCallback {
        private static final String DESCRIPTOR = "com.dralerio.droidplugin.client.IActivityCallback";
        static final int TRANSACTION_onColdLaunch = 1;
        static final int TRANSACTION_onActivityCreate = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IActivityCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IActivityCallback) {
                return (IActivityCallback) iInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onColdLaunch:
                    data.enforceInterface(DESCRIPTOR);
                    boolean coldLaunch = data.readInt() != 0;
                    Intent intent = (0 != data.readInt()) ? Intent.CREATOR.createFromParcel(data) : null;
                    this.onColdLaunch(coldLaunch, intent);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onActivityCreate:
                    data.enforceInterface(DESCRIPTOR);
                    this.onActivityCreate();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IActivityCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onColdLaunch(boolean coldLaunch, Intent intent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(coldLaunch ? 1 : 0);
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onColdLaunch, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onActivityCreate() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_onActivityCreate, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
