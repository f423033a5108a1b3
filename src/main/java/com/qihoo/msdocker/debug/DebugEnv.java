package com.qihoo.msdocker.debug;

/** Debug switches of a release build: all off. */
public class DebugEnv {
    public static final boolean ENABLE_STRICT_MODE = false;
}
