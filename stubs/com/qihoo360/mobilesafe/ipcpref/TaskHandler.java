/*
 * Stand-in for the vendor cross-process preferences library (com.qihoo360.mobilesafe.ipcpref):
 * its handler of delayed tasks on the main thread.
 */
package com.qihoo360.mobilesafe.ipcpref;

import android.os.Handler;
import android.os.Looper;

public class TaskHandler {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void postDelayed(Runnable task, long delayMs) {
        HANDLER.postDelayed(task, delayMs);
    }

    public static void removeCallbacks(Runnable task) {
        HANDLER.removeCallbacks(task);
    }
}
