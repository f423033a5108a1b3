/*
 * Stand-in for the dex injector of the space engine (native/dex code injection into a space
 * app's process), which cannot run on a JVM: it records registrations and reports that no dex
 * can be added.
 */
package lanrovex;

import com.qihoo.lanrovex.LanroVex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginInjector {
    private static final PluginInjector instance = new PluginInjector();
    private final Map<String, String[]> registered = new ConcurrentHashMap<>();

    public static PluginInjector getInstance() {
        return instance;
    }

    public void register(String packageName, String fileName, int proc, String className) {
        registered.put(packageName, new String[]{fileName, String.valueOf(proc), className});
    }

    public int inject(String packageName) {
        return registered.containsKey(packageName) ? LanroVex.INJECT_ERR_ADD_DEX : LanroVex.INJECT_ERR_NOT_REGISTERED;
    }
}
