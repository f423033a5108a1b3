package lanrovex;

import android.content.Context;
import android.os.IInterface;

import com.dralerio.droidplugin.core.PluginAppLoader;

/**
 * Installs the hooks of a space app's process.
 */
public class HookInstaller {

    public static void installAll(Context context) {
        PluginAppLoader.installHooks(context);
    }

    /**
     * Returns the provider to keep in the activity thread's provider record; providers are kept as
     * they are.
     */
    public static IInterface wrapProvider(Context context, String authority, IInterface provider) {
        return provider;
    }
}
