/*
 * Defines a Binder remote interface for a set of client-management operations: registering and
 * querying clients, binding clients to components, handling intents, starting activities and
 * fetching provider binders. DockerClientStub is the receiving side: it decodes each incoming
 * Parcel by its transaction code and calls the matching abstract method. DockerClientProxy is the
 * calling side: it writes the same arguments in the same order, runs a blocking transact on the
 * remote binder and decodes the reply. asInterface chooses between the in-process object and a
 * proxy. The stub and the proxy must agree on every code and on the order of every field in both
 * the request and the reply.
 */
package com.dralerio.droidplugin.client;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Each method throws RemoteException so that callers handle local and cross-process
 * implementations the same way. A nullable Parcelable argument travels as an int flag (0 means
 * null) followed by the object's own fields when the flag is non-zero.
 */
public interface IDockerClient extends IInterface {
    /**
     * Wire order is uid, then the binder, then the flag and Bundle. The int written by the
     * implementation comes back unchanged as the result.
     */
    int registerClient(int uid, IBinder binder, Bundle info) throws RemoteException;

    /**
     * Raw List; the proxy rebuilds it with readArrayList using the proxy class's loader, so every
     * element must be a type that Parcel can write and that loader can resolve.
     */
    List getClients() throws RemoteException;

    int queryClient(IBinder binder) throws RemoteException;

    /**
     * The client is sent as its binder. A null client goes out as a null binder, and the stub's
     * asInterface turns that back into null.
     */
    void bindClient(IDockerClient client, IBinder docker) throws RemoteException;

    void release() throws RemoteException;

    /**
     * Sent as binder, vuid, docker, then the flag and Intent. The stub reads the two ints under
     * the names uid and pid, so only their position ties them to these parameters.
     */
    boolean handleIntent(IBinder client, int vuid, int docker, Intent intent) throws RemoteException;

    int getVersion() throws RemoteException;

    /**
     * The boolean reply travels as an int. The stub writes 1 or 0, and the proxy treats any
     * non-zero value as true.
     */
    boolean checkComponent(ComponentName info, int docker) throws RemoteException;

    /**
     * The Intent array goes through writeTypedArray/createTypedArray. The Bundle uses the usual
     * flag-then-object form.
     */
    boolean startActivities(IBinder client, Intent[] info, Bundle opt) throws RemoteException;

    int getUidForPackage(String pluginPkg) throws RemoteException;

    void bindClientToComponent(IDockerClient client, IBinder docker, ComponentName info) throws RemoteException;

    IBinder getProviderBinder(ProviderInfo providerInfo) throws RemoteException;

    /**
     * Implementations extend this class and supply the IDockerClient methods; the class itself
     * only dispatches incoming transactions to them.
     */
    abstract class DockerClientStub extends Binder implements IDockerClient {
        /**
         * These codes are shared with the proxy, but onTransact's switch uses literal numbers.
         * Changing a constant without changing its matching case sends calls to the wrong method.
         */
        static final int TRANSACTION_bindClient = 5;
        static final int TRANSACTION_bindClientToComponent = 4;
        static final int TRANSACTION_checkComponent = 6;
        static final int TRANSACTION_getClients = 8;
        static final int TRANSACTION_getProviderBinder = 3;
        static final int TRANSACTION_getUidForPackage = 2;
        static final int TRANSACTION_getVersion = 1;
        static final int TRANSACTION_handleIntent = 12;
        static final int TRANSACTION_queryClient = 9;
        static final int TRANSACTION_registerClient = 11;
        static final int TRANSACTION_release = 10;
        static final int TRANSACTION_startActivities = 7;

        public DockerClientStub() {
            // Registers this object under the descriptor so that queryLocalInterface in the same
            // process returns it, letting asInterface skip Parcel marshalling.
            this.attachInterface(this, "com.dralerio.droidplugin.client.IDockerClient");
        }

        /**
         * Returns null for a null binder. A binder from the same process yields the stub itself
         * and calls become direct Java calls. Any other binder is wrapped in a new proxy on each
         * call.
         */
        public static IDockerClient asInterface(IBinder obj) {
            IDockerClient iDockerClient = null;
            if ((obj != null)) {
                IInterface iInterface = obj.queryLocalInterface("com.dralerio.droidplugin.client.IDockerClient");
                // The instanceof test keeps a local interface of some other type from being cast;
                // such a binder is treated like a remote one.
                if (((iInterface == null) || !(iInterface instanceof IDockerClient))) {
                    iDockerClient = new DockerClientProxy(obj);
                } else {
                    iDockerClient = ((IDockerClient) iInterface);
                }
            }
            return iDockerClient;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Shared by the cases that return an int: getUidForPackage, queryClient and
            // registerClient.
            int result;
            boolean handled = true;
            switch (code) {
                case 1: {
                    data.enforceInterface("com.dralerio.droidplugin.client.IDockerClient");
                    int version = this.getVersion();
                    reply.writeNoException();
                    reply.writeInt(version);
                    break;
                }
                case 2: {
                    data.enforceInterface("com.dralerio.droidplugin.client.IDockerClient");
                    result = this.getUidForPackage(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case 3: {
                    data.enforceInterface("com.dralerio.droidplugin.client.IDockerClient");
                    // A flag of 0 means the caller passed null. Any other value means a
                    // ProviderInfo follows in the Parcel.
                    ProviderInfo onwProviderInfo = (0 != data.readInt()) ? ProviderInfo.CREATOR.createFromParcel(data) : null;
                    IBinder providerBinder = this.getProviderBinder(onwProviderInfo);
                    reply.writeNoException();
                    // A null binder from the implementation is written as-is, and the proxy then
                    // reads null.
                    reply.writeStrongBinder(providerBinder);
                    break;
                }
                case 4: {
                    data.enforceInterface("com.dralerio.droidplugin.client.IDockerClient");
                    // The client comes in as a raw binder and is turned back into an
                    // IDockerClient. It is a proxy unless the binder lives in this process.
                    IDockerClient stub = asInterface(data.readStrongBinder());
                    IBinder onwDockerService = data.readStrongBinder();
                    ComponentName onwcomponentName = (0 != data.readInt()) ? ComponentName.CREATOR.createFromParcel(data) : null;
                    this.bindClientToComponent(stub, onwDockerService, onwcomponentName);
                    reply.writeNoException();
                    break;
                }
                case 5: {
                    data.enforceInterface("com.dralerio.droidplugin.client.IDockerClient");
                    IDockerClient stub = asInterface(data.readStrongBinder());
                    IBinder onwDockerService = data.readStrongBinder();
                    this.bindClient(stub, onwDockerService);
                    reply.writeNoException();
                    break;
                }
                case 6: {
                    data.enforceInterface("com.dralerio.droidplugin.client.IDockerClient");
                    ComponentName onwcomponentName = (0 != data.readInt()) ? ComponentName.CREATOR.createFromParcel(data) : null;
                    // The component flag and body must be consumed before this readInt. Swapping
                    // them would read the component's data as the int.
                    boolean checked = this.checkComponent(onwcomponentName, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(checked ? 1 : 0);
                    break;
                }
                case 7: {
                    data.enforceInterface("com.dralerio.droidplugin.client.IDockerClient");
                    IBinder client = data.readStrongBinder();
                    // Mirrors the proxy's writeTypedArray, so the element count and the
                    // per-element null markers line up.
                    Intent[] intentArr = data.createTypedArray(Intent.CREATOR);
                    Bundle bundle = (0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null;
                    boolean startActivities = this.startActivities(client, intentArr, bundle);
                    reply.writeNoException();
                    reply.writeInt(startActivities ? 1 : 0);
                    break;
                }
                case 8: {
                    data.enforceInterface("com.dralerio.droidplugin.client.IDockerClient");
                    List clients = getClients();
                    reply.writeNoException();
                    // writeList writes each element with writeValue; the proxy's readArrayList
                    // reverses this.
                    reply.writeList(clients);
                    break;
                }
                case 9: {
                    data.enforceInterface("com.dralerio.droidplugin.client.IDockerClient");
                    result = this.queryClient(data.readStrongBinder());
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case 10: {
                    data.enforceInterface("com.dralerio.droidplugin.client.IDockerClient");
                    this.release();
                    reply.writeNoException();
                    break;
                }
                case 11: {
                    data.enforceInterface("com.dralerio.droidplugin.client.IDockerClient");
                    // Java evaluates arguments left to right, so the reads happen as uid, binder,
                    // then flag and Bundle, matching the proxy's write order.
                    result = this.registerClient(data.readInt(), data.readStrongBinder(),
                            ((0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null));
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case 12: {
                    data.enforceInterface("com.dralerio.droidplugin.client.IDockerClient");
                    IBinder onwDockerService = data.readStrongBinder();
                    int onwuid = data.readInt();
                    int onwpid = data.readInt();
                    // The two ints are read before the intent flag because the proxy writes
                    // binder, uid, pid, then the intent.
                    Intent onwIntent = (0 != data.readInt()) ? Intent.CREATOR.createFromParcel(data) : null;
                    boolean handleIntent = this.handleIntent(onwDockerService, onwuid, onwpid, onwIntent);
                    reply.writeNoException();
                    reply.writeInt(handleIntent ? 1 : 0);
                    break;
                }
                // For this code the stub skips enforceInterface and replies only with the
                // descriptor string, without a no-exception marker.
                case 1598968902: {
                    reply.writeString("com.dralerio.droidplugin.client.IDockerClient");
                    break;
                }
                default: {
                    // Codes outside this switch go to Binder's default handling, whose return
                    // value becomes the result.
                    handled = super.onTransact(code, data, reply, flags);
                    break;
                }
            }
            return handled;
        }

        /**
         * Holds the remote binder and turns each interface call into one synchronous transact with
         * flags 0, so every call blocks until the reply arrives.
         */
        private static class DockerClientProxy implements IDockerClient {
            private IBinder remote;

            DockerClientProxy(IBinder remote) {
                this.remote = remote;
            }
            @Override
            public IBinder asBinder() {
                // Returns the wrapped binder, so passing a proxy to another call re-sends the same
                // remote object.
                return this.remote;
            }

            @Override
            public int getVersion() throws RemoteException {
                // The Parcels come from the shared pool. The finally block recycles both even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralerio.droidplugin.client.IDockerClient");
                    // The literal 1 matches TRANSACTION_getVersion.
                    this.remote.transact(1, data, reply, 0);
                    // readException throws if the reply carries an exception in place of the
                    // no-exception marker. In that case the int is never read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public int getUidForPackage(String pluginPkg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralerio.droidplugin.client.IDockerClient");
                    data.writeString(pluginPkg);
                    this.remote.transact(TRANSACTION_getUidForPackage, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder getProviderBinder(ProviderInfo providerInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralerio.droidplugin.client.IDockerClient");
                    // Writes the null flag that case 3 of onTransact checks before it reads a
                    // ProviderInfo.
                    if ((providerInfo != null)) {
                        data.writeInt(1);
                        providerInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_getProviderBinder, data, reply, 0);
                    reply.readException();
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void bindClientToComponent(IDockerClient iDockerClient, IBinder DockerService, ComponentName componentName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralerio.droidplugin.client.IDockerClient");
                    // A local stub's asBinder is the stub itself, and a proxy's is its remote
                    // binder. Either way the receiver can call back through it.
                    data.writeStrongBinder((iDockerClient != null) ? iDockerClient.asBinder() : null);
                    data.writeStrongBinder(DockerService);
                    if ((componentName != null)) {
                        data.writeInt(1);
                        componentName.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_bindClientToComponent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void bindClient(IDockerClient iDockerClient, IBinder DockerService) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralerio.droidplugin.client.IDockerClient");
                    data.writeStrongBinder((iDockerClient != null) ? iDockerClient.asBinder() : null);
                    data.writeStrongBinder(DockerService);
                    this.remote.transact(TRANSACTION_bindClient, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean checkComponent(ComponentName info, int flags) throws RemoteException {
                // Starts as true and becomes false only when the reply int is exactly 0. For
                // example, a reply of 2 still returns true.
                boolean _result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralerio.droidplugin.client.IDockerClient");
                    if ((info != null)) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Written after the component so that case 6 reads it last.
                    data.writeInt(flags);
                    this.remote.transact(TRANSACTION_checkComponent, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    if (result == 0) {
                        _result = false;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean startActivities(IBinder client, Intent[] info, Bundle opt) throws RemoteException {
                boolean _result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralerio.droidplugin.client.IDockerClient");
                    data.writeStrongBinder(client);
                    // The typed array is written with flags 0, and the Bundle follows it with its
                    // own flag.
                    data.writeTypedArray(info, 0);

                    if ((opt != null)) {
                        data.writeInt(1);
                        opt.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_startActivities, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    if (result == 0) {
                        _result = false;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List getClients() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralerio.droidplugin.client.IDockerClient");
                    this.remote.transact(TRANSACTION_getClients, data, reply, 0);
                    reply.readException();
                    // Elements are resolved with the class loader that loaded this proxy class.
                    return reply.readArrayList(this.getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int queryClient(IBinder client) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralerio.droidplugin.client.IDockerClient");
                    data.writeStrongBinder(client);
                    this.remote.transact(TRANSACTION_queryClient, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void release() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralerio.droidplugin.client.IDockerClient");
                    this.remote.transact(TRANSACTION_release, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int registerClient(int clientUid, IBinder client, Bundle info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralerio.droidplugin.client.IDockerClient");
                    // The uid comes first because case 11 reads readInt before readStrongBinder.
                    data.writeInt(clientUid);
                    data.writeStrongBinder(client);
                    if ((info != null)) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_registerClient, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean handleIntent(IBinder DockerService, int uid, int pid, Intent intent) throws RemoteException {
                boolean _result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralerio.droidplugin.client.IDockerClient");
                    data.writeStrongBinder(DockerService);
                    data.writeInt(uid);
                    data.writeInt(pid);
                    if ((intent != null)) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_handleIntent, data, reply, 0);
                    reply.readException();
                    // Any non-zero reply means true; only 0 gives false.
                    int result = reply.readInt();
                    if (result == 0) {
                        _result = false;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
