package magic;

/** Keeps the latest location JSON (or location error) that the location SDK reported. */
public class LocationSink {
    static volatile String latest;

    public static void submit(String json) {
        latest = json;
    }
}
