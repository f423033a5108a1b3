/*
 * Stand-in for the vendor cross-process preferences library (com.qihoo360.mobilesafe.ipcpref):
 * runs a task on the main thread.
 */
package com.qihoo360.mobilesafe.ipcpref;

import android.os.Handler;
import android.os.Looper;

public class TaskRunner {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void post(Runnable task) {
        HANDLER.post(task);
    }
}
