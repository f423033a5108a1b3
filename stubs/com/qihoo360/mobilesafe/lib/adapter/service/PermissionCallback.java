/*
 * Stand-in for the vendor ROM accessibility adapter library (com.qihoo360.mobilesafe.lib.adapter):
 * the AIDL-style callback of an automated permission request.
 */
package com.qihoo360.mobilesafe.lib.adapter.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PermissionCallback extends IInterface {
    void onPrepare() throws RemoteException;

    void onCancel() throws RemoteException;

    void onStepStart(StepInfo info) throws RemoteException;

    void onStepEnd(StepInfo info) throws RemoteException;

    void onStop() throws RemoteException;

    void onStart() throws RemoteException;

    void onResult(boolean allowed) throws RemoteException;

    boolean isCancelled() throws RemoteException;

    int getStepCount() throws RemoteException;

    abstract class Stub extends Binder implements PermissionCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
