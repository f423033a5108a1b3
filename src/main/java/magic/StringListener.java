package magic;

/**
 * data is forwarded exactly as the dispatcher passed it, null included.
 */
public interface StringListener {
    public void onString(String data);
}
