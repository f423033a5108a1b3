package magic;

/**
 * DownloadRunnable calls these in order: onStart, getDirectory, getFileName, prepare, getAgent,
 * onPatchInfo, onProgress, onFinished, onCompleted, release.
 */
public interface DownloadCallback {
    void onStart(DownloadTask2 task);

    void onFinished(DownloadTask2 task, String path);

    void onCompleted(DownloadTask2 task, boolean force);

    boolean onPatchInfo(DownloadTask2 task, String md5, long filesize);

    String getAgent(DownloadTask2 task, String key);

    void prepare(DownloadTask2 task);

    int onProgress(DownloadTask2 task);

    void release(DownloadTask2 task);

    String getDirectory(DownloadTask2 task);

    String getFileName(DownloadTask2 task);
}
