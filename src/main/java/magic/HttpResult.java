package magic;

/**
 * What RequestSender got back: the reply bytes (null on failure) and a result code (0 = read in
 * full).
 */
public class HttpResult {
    public byte[] data;
    public int code;
}
