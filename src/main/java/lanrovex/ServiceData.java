package lanrovex;

import android.content.ComponentName;
import android.content.pm.ServiceInfo;

/**
 * A space app's service to create: its component and its info.
 */
public class ServiceData {
    public final ComponentName componentName;
    public final ServiceInfo componentInfo;

    public ServiceData(ComponentName componentName, ServiceInfo componentInfo) {
        this.componentName = componentName;
        this.componentInfo = componentInfo;
    }
}
