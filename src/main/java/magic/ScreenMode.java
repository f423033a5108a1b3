package magic;

/**
 * Screen mode seen by ScreenModeView: full screen when the screen is wider than high.
 */
public enum ScreenMode {
    FULL_SCREEN, NORMAL
}
