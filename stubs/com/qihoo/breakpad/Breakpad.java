/*
 * Stand-in for the native crash-dump library (Breakpad): there is no native code in this JVM, so
 * init only notes the dump directory.
 */
package com.qihoo.breakpad;

public class Breakpad {
    static String dumpDir;

    public static void init(String dir) {
        dumpDir = dir;
    }
}
