package magic;

/** Blocks the web news tab when set; nothing in the app sets a block. */
public class NewsGuard {

    public static boolean isBlocked() {
        return false;
    }
}
