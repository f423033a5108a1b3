package magic;

/**
 * The debug switch of the floating-window code, read under three names; off in this build.
 */
public class DebugSwitch {

    public static final boolean DEBUG = false;
    public static final boolean debug = DEBUG;
    public static final boolean enabled = DEBUG;
}
