/*
 * Stand-in for a phone vendor's fingerprint SDK: the error its initialization throws.
 */
package magic;

public class SamsungSdkException extends Exception {

    public SamsungSdkException(String message) {
        super(message);
    }
}
