package magic;

/**
 * onTimeChanged runs on the dispatching thread while TimeListenerRegistry's class lock is held.
 */
public interface TimeListener {
    public void onTimeChanged(TimeInfo info);
}
