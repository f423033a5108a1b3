package magic;

/**
 * onRefresh is called while RefreshListenerRegistry's class lock is held.
 */
public interface RefreshListener {
    public void onRefresh();
}
