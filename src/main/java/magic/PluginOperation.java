/*
 * Lets a Binder service receive the two calls: the Stub unmarshals each transaction and dispatches
 * to the abstract methods the service implements. Transaction 1 reads an int, then a string, for
 * invokePlugin. Transaction 2 writes the isInNoAdPeriod result as 1 or 0. Both enforce the
 * interface descriptor first, so callers must write the same token. Code 1598968902 is Binder's
 * INTERFACE_TRANSACTION and replies with the descriptor; other codes go to Binder.onTransact.
 */
package magic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface with two calls: invokePlugin (transaction 1) and isInNoAdPeriod (transaction 2).
 */
public interface PluginOperation extends IInterface {

    abstract class Stub extends Binder implements PluginOperation {

        public Stub() {
            // attachInterface lets queryLocalInterface return this object to in-process callers
            // asking for the same descriptor.
            this.attachInterface(this, "com.qihoo360.mobilesafe.apullsdk.IApullAdPluginOperation");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean result;
            switch (code) {
                case 1: {
                    data.enforceInterface("com.qihoo360.mobilesafe.apullsdk.IApullAdPluginOperation");
                    this.invokePlugin(data.readInt(), data.readString());
                    reply.writeNoException();
                    result = true;
                    break;
                }
                case 2: {
                    data.enforceInterface("com.qihoo360.mobilesafe.apullsdk.IApullAdPluginOperation");
                    boolean _result = this.isInNoAdPeriod();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    result = true;
                    break;
                }
                case 1598968902: {
                    reply.writeString("com.qihoo360.mobilesafe.apullsdk.IApullAdPluginOperation");
                    result = true;
                    break;
                }
                default: {
                    result = super.onTransact(code, data, reply, flags);
                }
            }

            return result;
        }
    }

    void invokePlugin(int pluginType, String data);

    boolean isInNoAdPeriod();
}
