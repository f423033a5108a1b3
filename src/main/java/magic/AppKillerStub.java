/*
 * Binder service that lets another process force-stop a package inside the plugin manager and read
 * the host's own package name.
 */
package magic;

import com.dralerio.helper.Log;
import com.qihoo.magic.DockerApplication;
import com.qihoo.lanrovex.LanroVex;

public class AppKillerStub extends IAppKiller.Stub {

    private static final String TAG = AppKillerStub.class.getSimpleName();

    @Override
    public boolean killApp(String packageName) {
        Log.d(TAG, "start to kill " + packageName);
        // Any positive kill count counts as success, and zero returns false.
        return LanroVex.pluginManager().forceKillApps(packageName) > 0;
    }

    @Override
    public String getHostPackageName() {
        return DockerApplication.getAppContext().getPackageName();
    }
}
