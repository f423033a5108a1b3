package com.qihoo.magic;

/**
 * Debug switch of the app's monitors; off in this build.
 */
public class DebugConfig {
    public static final boolean DEBUG = false;
}
