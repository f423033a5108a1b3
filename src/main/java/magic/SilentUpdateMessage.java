package magic;

/**
 * A file delivered by the update service's silent download.
 */
public class SilentUpdateMessage {
    public String packageName;
    public String fileName;
    public String downloadUrl;
    public long fileSize;
    public String md5;
}
