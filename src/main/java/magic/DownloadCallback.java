/*
 * Hooks DownloadRunnable calls for one DownloadJob: onStart, getDirectory and getFileName,
 * prepare, getAgent when a task is created, onPatchInfo once, onProgress on each poll, onFinished
 * after success, and then onCompleted and release after every outcome.
 */
package magic;

public interface DownloadCallback {
    void onStart(DownloadJob task);

    void onFinished(DownloadJob task, String path);

    void onCompleted(DownloadJob task, boolean force);

    boolean onPatchInfo(DownloadJob task, String md5, long filesize);

    String getAgent(DownloadJob task, String key);

    void prepare(DownloadJob task);

    int onProgress(DownloadJob task);

    void release(DownloadJob task);

    String getDirectory(DownloadJob task);

    String getFileName(DownloadJob task);
}
