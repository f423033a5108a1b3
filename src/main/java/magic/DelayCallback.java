package magic;

public interface DelayCallback {
    void onDelay(long ms);
}
