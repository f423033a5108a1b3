/*
 * Stand-in for the native multi-connection download engine. There is no engine library here:
 * no task can be created (createTask answers 0, the caller's failure path) and every query fails.
 */
package magic;

public class DownloadEngine {

    private static final DownloadEngine INSTANCE = new DownloadEngine();

    public static DownloadEngine getInstance() {
        return INSTANCE;
    }

    /** Returns the handle of a new task, or 0 when none can be created. */
    public int createTask(String url, String path) {
        return 0;
    }

    public boolean startTask(int handle) {
        return false;
    }

    public void stopTask(int handle, boolean force) {
    }

    public boolean queryTask(int handle, TaskProgress progress) {
        return false;
    }

    public boolean ackTask(int handle) {
        return false;
    }

    /** Puts the last error text into extra[0] and returns the last error code. */
    public int getLastError(int handle, String[] extra) {
        extra[0] = null;
        return 0;
    }

    public void setOption(String name, String value) {
    }

    public void setTaskOption(int handle, String name, String value) {
    }

    public void setIntOption(String name, int value) {
    }
}
