package com.qihoo.magic;

/**
 * Debug switch of the app's own code; off in this build.
 */
public class DebugConfig {
    public static final boolean DEBUG = false;
}
