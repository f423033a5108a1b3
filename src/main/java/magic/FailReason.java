package magic;

/**
 * Why an image could not be loaded.
 */
public class FailReason {
    public final String message;

    public FailReason(String message) {
        this.message = message;
    }
}
