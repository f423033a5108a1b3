/*
 * Runs a single DownloadJob on the DownloadEngine singleton. It resolves the target file through
 * the callback, creates and starts an engine task, then polls it every 500 ms until it finishes,
 * is intercepted or fails, and maps the outcome onto the job's status. The TaskState shared with
 * the job holds the engine handle, and a static count of running downloads splits at most 4
 * connections between them. Exceptions from onStart, prepare, onFinished, onCompleted and release
 * are swallowed. Exceptions from getDirectory, getFileName, getAgent, onPatchInfo and onProgress
 * end the run with status -10000.
 */
package magic;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadRunnable implements Runnable {
    private final DownloadJob task;
    private final DownloadCallback callback;
    private final int maxConnections;
    private final Context context;
    private TaskState state;
    /**
     * Counts runs currently inside download() across all instances; connect divides 4 by it.
     */
    private final static AtomicInteger runningCount = new AtomicInteger();
    private final DownloadEngine client = DownloadEngine.getInstance();

    public DownloadRunnable(Context context, DownloadJob task, DownloadCallback cb, int maxConnections) {
        this.context = context.getApplicationContext();
        this.task = task;
        // A TaskState already on the job is reused, keeping its handle and retryCount; otherwise a
        // new one starts with handle -1.
        this.state = this.task.getState();
        if (state == null) {
            state = new TaskState();
        }
        this.task.setState(state);
        callback = cb;
        this.maxConnections = maxConnections;
    }

    /**
     * Resetting the handle to -1 makes the next connect create a new engine task.
     */
    public void release(boolean force) {
        client.stopTask(state.handle, force);
        state.handle = -1;
    }

    @Override
    public void run() {
        try {
            callback.onStart(task);
        } catch (Exception e) {
        }
        try {
            // Incremented before download() so connect counts this run; the finally keeps the
            // count balanced on any Throwable.
            runningCount.addAndGet(1);
            download();
        } catch (Throwable r) {
            // Any Throwable, including the init failures thrown in the poll loop, becomes status
            // -10000, with its text saved as the token.
            task.setStatus(-10000);
            task.setToken(r.toString());
        } finally {
            runningCount.decrementAndGet();
        }
        try {
            // onCompleted and release run after every outcome, success or failure.
            callback.onCompleted(task, true);
        } catch (Exception e) {
        }
        try {
            callback.release(task);
        } catch (Exception e) {
        }
    }

    private void download() throws Exception {
        try {
            // never taken; keeps the AbortException handler below reachable
            if (false) {
                throw (AbortException) null;
            }
            String cachedDir = callback.getDirectory(task);
            StorageUtils.ensureDir(cachedDir);
            File file = new File(cachedDir);
            String fileName = callback.getFileName(task);
            file = new File(file, fileName);
            // For example, directory /sdcard/D and name a.apk give /sdcard/D/a.apk, which
            // createTask receives.
            task.setFilePath(file.getAbsolutePath());
            task.setFileName(fileName);
            task.setUrl(cachedDir);
        } catch (AbortException t) {
            task.setStatus(491);
            task.setToken(t.toString());
            return;
        }
        try {
            callback.prepare(task);
        } catch (Exception e) {
        }
        // connecting phase

        boolean connected = connect(false);
        // connect fails when the engine returns handle 0 or startTask returns false.
        if (!connected) {
            task.setStatus(-10000);
            return;
        }
        // reported and patchInfoSent make their step happen once per run; each ack flag stays
        // false until ackTask returns true, so a failed acknowledgement is retried on the next
        // poll.
        boolean reported = false;
        boolean patchInfoSent = false;
        boolean ae_alarm_done = false;
        boolean eo_alarm_done = false;
        boolean olm_alarm_done = false;
        // connected is never reassigned, so the loop ends only through break, return or an
        // exception.
        while (connected) {
            // sleep
            try {
                synchronized (task) {
                    // Waits up to 500 ms; a notify on the job wakes the loop early.
                    task.wait(500);
                }
            } catch (Exception e) {
            }
            TaskProgress progress = new TaskProgress();
            // With a valid handle a failed query is retried; because retryCount is
            // post-incremented, the twelfth failure, seen when retryCount is 11, throws.
            // retryCount lives in TaskState and is not reset here.
            if (!client.queryTask(state.handle, progress)) {
                if (state.handle <= 0) {
                    throw new Exception("init_task_failed1_" + state.handle);
                }
                if (state.retryCount++ > 10) {
                    throw new Exception("init_task_failed2_" + state.handle);
                }
                continue;
            }
            // The first non-empty save path replaces the job's directory, which onFinished later
            // receives.
            if (!TextUtils.isEmpty(progress.savePath) && !reported) {
                reported = true;
                task.setDirectory(progress.savePath);
            }
            if (progress.fileSize > 0 && !patchInfoSent) {
                patchInfoSent = true;
                callback.onPatchInfo(task, progress.md5, progress.fileSize);
            }
            // update progress.
            task.setDownloaded(progress.downloaded);
            task.setElapsed(progress.elapsed);
            callback.onProgress(task);

            // While errorCode is set, the task is acknowledged before its result is read, and
            // continue skips the rest of this poll.
            if (task.getErrorCode() == 2 && !eo_alarm_done) {
                eo_alarm_done = client.ackTask(state.handle);
                continue;
            }
            if (task.getErrorCode() == 1 && !ae_alarm_done) {
                ae_alarm_done = client.ackTask(state.handle);
                continue;
            }
            if (task.getErrorCode() == 3 && !olm_alarm_done) {
                olm_alarm_done = client.ackTask(state.handle);
                continue;
            }

            // Error codes 1, 2 and 3 give statuses 193, 194 and 195; any other code leaves the
            // status as it was.
            if (progress.result == TaskStatus.INTERCEPTED) {
                String extra[] = new String[1];
                client.getLastError(state.handle, extra);
                task.setToken(extra[0]);
                if (task.getErrorCode() == 1) {
                    task.setStatus(193);
                } else if (task.getErrorCode() == 2) {
                    task.setStatus(194);
                } else if (task.getErrorCode() == 3) {
                    task.setStatus(195);
                }
                return;
            } else if (progress.state == TaskStatus.STOPPED || progress.state == TaskStatus.FAILED) {
                // While a phone call is active, isCallActive blocks until it ends and the task is
                // then stopped, recreated and restarted, whatever connect returns. With no call,
                // the engine's last error negated becomes the status; an error of 7, for example,
                // gives -7.
                if (isCallActive()) {
                    connect(true);
                } else {
                    String extra[] = new String[1];
                    int code = client.getLastError(state.handle, extra) * -1;
                    task.setToken(extra[0]);
                    task.setStatus(code);
                    return;
                }
            }
            else if (progress.state == TaskStatus.FINISHED) {
                String extra[] = new String[1];
                client.getLastError(state.handle, extra);
                task.setToken(extra[0]);
                task.setStatus(200);
                break;
            }
        }
        try {
            task.setStatus(200);
            callback.onFinished(task, task.getDirectory());
        } catch (Exception e) {
        }
    }

    /**
     * Only builds and configures a task when handle is -1; when triggered by a cancel it first
     * stops an existing task (handle > 0) so a new one is made. Returns false for handle 0 or when
     * startTask fails.
     */
    private boolean connect(boolean triggerededByCancel) {
        client.setOption("timeout", "60");
        if (triggerededByCancel && state.handle > 0) {
            client.stopTask(state.handle, false);
            state.handle = -1;
        }
        if (state.handle == -1) {
            state.handle = client.createTask(task.getKey(), task.getFilePath());
            if (state.handle == 0) {
                return false;
            }
            client.setTaskOption(state.handle, "agent", callback.getAgent(task, task.getKey()));

            int connections = maxConnections;

            // runningCount is at least 1 here, since run() increments it before download(). With
            // maxConnections 3 and 2 runs the cap is 4/2 = 2; with 5 runs 4/5 = 0 is raised to 1
            // below.
            if (connections > (4 / runningCount.get())) {
                connections = 4 / runningCount.get();
            }

            connections = connections > 1 ? connections : 1;

            client.setTaskOption(state.handle, "maxconnect", "" + connections);

            if (NetworkUtils.isWifi(context)) {
                // Unlike the task options, nat_model is set without a handle: 4 on Wi-Fi, 2
                // otherwise.
                client.setIntOption("nat_model", 4);
            } else {
                client.setIntOption("nat_model", 2);
            }

            client.setTaskOption(state.handle, "tfw", "0");
        }

        return client.startTask(state.handle);
    }

    /**
     * Returns false at once when no call is active. Otherwise it checks every 4 s and returns true
     * only once the call ends, blocking the download thread meanwhile. Any exception, such as a
     * missing telephony service, returns false.
     */
    private boolean isCallActive() {
        boolean wireless = false;
        try {
            TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                wireless = false;
            } else {
                while (true) {
                    try {
                        Thread.sleep(4000);
                    } catch (Exception e) {
                    }
                    if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                        wireless = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        return wireless;
    }
}
