/*
 * Stand-in for the vendor cross-process preferences library (com.qihoo360.mobilesafe.ipcpref):
 * its background worker, one daemon thread running the submitted tasks in order.
 */
package com.qihoo360.mobilesafe.ipcpref;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class BackgroundWorker {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ipcpref-worker");
            t.setDaemon(true);
            return t;
        }
    });

    public static Future<?> submit(Runnable task) {
        return EXECUTOR.submit(task);
    }
}
