package magic;

/**
 * Debug settings of the shared helpers; off in this build.
 */
public class DebugConfig {
    public static final String LOG_TAG = "magic";
}
