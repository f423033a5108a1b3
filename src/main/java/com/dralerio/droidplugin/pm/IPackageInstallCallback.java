package com.dralerio.droidplugin.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Progress of a package install into the space (AIDL-style callback).
 */
public interface IPackageInstallCallback extends IInterface {

    void onStarted(String packageName) throws RemoteException;

    void onProgress(String packageName, int progress) throws RemoteException;

    void onFinished(String packageName, boolean succeeded) throws RemoteException;

    abstract class Stub extends Binder implements IPackageInstallCallback {

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
