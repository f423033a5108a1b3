package android.os.special;

/**
 * Stand-in for the space's own user store, which a space app's process reaches by reflection
 * (UserManagerHook). That store belongs to the device-side runtime and is not in this build:
 * the instance answers no user method, so a reflective call finds none.
 */
public final class MiniUserManager {
    private static final MiniUserManager INSTANCE = new MiniUserManager();

    private MiniUserManager() {
    }

    public static MiniUserManager getInstance() {
        return INSTANCE;
    }
}
