package magic;

/**
 * Where the user is, as FloatWinManager sees it.
 */
public enum FloatStatus {
    STATUS_IN_SELF, STATUS_AT_LAUNCHER, STATUS_IN_OTHER_APP, STATUS_SCREEN_CLOSED
}
