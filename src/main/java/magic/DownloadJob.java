/*
 * Mutable record of a single download, identified by a final key and shared between
 * DownloadRunnable and its callback. status and errorCode are AtomicIntegers; DownloadRunnable
 * reads errorCode on every poll, checking for the values 1, 2 and 3, and writes status when a run
 * ends.
 */
package magic;

import java.util.concurrent.atomic.AtomicInteger;

public class DownloadJob {
    /**
     * Holds the engine handle; DownloadRunnable attaches a new TaskState when this is null.
     */
    private TaskState state;
    private String url;
    private String filePath;
    private String directory;
    private String fileName;
    private long totalSize;
    private long downloaded;
    private long elapsed;
    /**
     * Set to the engine's last-error text or to the toString of a caught exception.
     */
    private String token;
    private AtomicInteger status = new AtomicInteger();
    /**
     * Values 1, 2 and 3 make DownloadRunnable acknowledge the engine task and map an interception
     * to status 193, 194 or 195.
     */
    private AtomicInteger errorCode = new AtomicInteger();
    /**
     * Passed to the engine's createTask and to DownloadCallback.getAgent.
     */
    private final String key;

    public DownloadJob(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setState(TaskState state) {
        this.state = state;
    }

    public TaskState getState() {
        return this.state;
    }

    public int getStatus() {
        return this.status.get();
    }

    /**
     * DownloadRunnable sets 200 on finish, 491 on abort, 193 to 195 when intercepted, -10000 when
     * connecting fails or the run throws, or a negated engine error.
     */
    public void setStatus(int status) {
        this.status.set(status);
    }

    public int getErrorCode() {
        return this.errorCode.get();
    }

    public void setErrorCode(int errorCode) {
        this.errorCode.set(errorCode);
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String path) {
        this.filePath = path;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String name) {
        this.fileName = name;
    }

    public String getDirectory() {
        return this.directory;
    }

    /**
     * DownloadRunnable replaces this with the engine's first non-empty save path.
     */
    public void setDirectory(String dir) {
        this.directory = dir;
    }

    public long getTotalSize() {
        return this.totalSize;
    }

    public void setTotalSize(long nSize) {
        this.totalSize = nSize;
    }

    public long getDownloaded() {
        return this.downloaded;
    }

    /**
     * Updated on every poll from the engine's progress.
     */
    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    public long getElapsed() {
        return this.elapsed;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }
}
