package magic;

import android.util.Pair;

/**
 * Name and version of the phone's ROM, read from its build properties (empty when not set).
 */
public class RomProperties {

    public static Pair<String, String> getRomInfo() {
        String name = SystemPropertyUtils.getSystemProperty("ro.vivo.os.name");
        String version = SystemPropertyUtils.getSystemProperty("ro.vivo.os.version");
        return new Pair<String, String>(name == null ? "" : name, version == null ? "" : version);
    }
}
