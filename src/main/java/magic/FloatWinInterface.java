package magic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface between FloatWinManager (client) and FloatService (server). Both run in one
 * process, so the binder is always the local Stub and no transact proxy is needed.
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

    /** Client side: turns the binder handed to the connection into the interface. */
    final class FloatWinCallback {
        public static FloatWinInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof FloatWinInterface ? (FloatWinInterface) local : null;
        }
    }
}
