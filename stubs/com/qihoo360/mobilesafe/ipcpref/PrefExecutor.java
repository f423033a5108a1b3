/*
 * Stand-in for the vendor cross-process preferences library (com.qihoo360.mobilesafe.ipcpref):
 * its executor, running tasks off the caller's thread (on the library's background worker).
 */
package com.qihoo360.mobilesafe.ipcpref;

public class PrefExecutor {

    public static void execute(Runnable task) {
        BackgroundWorker.submit(task);
    }
}
