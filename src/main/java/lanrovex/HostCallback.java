package lanrovex;

/**
 * Callback of the host handed to the plugin runtime.
 */
public interface HostCallback {
}
