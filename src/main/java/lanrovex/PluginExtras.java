package lanrovex;

/**
 * Mirror of the hidden extra names of android.net.wifi.WifiScanner.
 */
public final class PluginExtras {
    public static final Class<?> Class = Ref.type("android.net.wifi.WifiScanner");
    public static final Ref GET_AVAILABLE_CHANNELS_EXTRA = Ref.field(Class, "GET_AVAILABLE_CHANNELS_EXTRA");
}
