package lanrovex;

import com.dralerio.droidplugin.PluginApplication;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Package names the space treats apart: the host's own package, and packages whose components are
 * filtered out, excluded from or ignored by broadcast delivery (none by default).
 */
public class HostPackageFilter {
    public static final Set<String> hostPackages = Collections.synchronizedSet(new HashSet<String>());
    public static final Set<String> filteredPackages = Collections.synchronizedSet(new HashSet<String>());
    public static final Set<String> excludedPackages = Collections.synchronizedSet(new HashSet<String>());
    public static final Set<String> ignoredPackages = Collections.synchronizedSet(new HashSet<String>());

    static {
        hostPackages.add(PluginApplication.getAppContext().getPackageName());
    }
}
