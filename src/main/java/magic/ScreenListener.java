package magic;

/**
 * An implementer must handle all five events, even ones it ignores.
 */
public interface ScreenListener {
    public void onScreenOn();

    public void onScreenOff();

    public void onUserPresent();

    public void onTimeTick();

    public void onBootCompleted();
}
