package magic;

public interface ScreenModeListener {
    void onScreenModeChange(ScreenMode mode);
}
