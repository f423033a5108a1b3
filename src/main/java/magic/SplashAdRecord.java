package magic;

/** A stored splash record: a named ad item, the launch waits durationMs on it; url is opened on click. */
public class SplashAdRecord extends AdItem {
    public String name;
    public long durationMs;
    public String url;
}
