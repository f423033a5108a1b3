/*
 * Engine task state shared by DownloadJob and DownloadRunnable; handle -1 means no task.
 */
package magic;

public class TaskState {
    public volatile int handle = -1;
    public volatile int errorCount = 0;
    public volatile int retryCount = 0;
}
