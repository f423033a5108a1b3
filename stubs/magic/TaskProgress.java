/*
 * Stand-in for the native download engine: the progress record a task query fills in.
 */
package magic;

public class TaskProgress {
    public String savePath;
    public String md5;
    public long fileSize;
    public long downloaded;
    public long elapsed;
    public int result;
    public int state;
}
