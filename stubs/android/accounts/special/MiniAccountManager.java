package android.accounts.special;

/**
 * Stand-in for the space's own account store, which a space app's process reaches by reflection
 * (AccountManagerProxy). That store belongs to the device-side runtime and is not in this build:
 * the instance answers no account method, so a reflective call finds none.
 */
public final class MiniAccountManager {
    private static final MiniAccountManager INSTANCE = new MiniAccountManager();

    private MiniAccountManager() {
    }

    public static MiniAccountManager getInstance() {
        return INSTANCE;
    }
}
