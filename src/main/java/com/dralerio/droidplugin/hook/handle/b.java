package com.dralerio.droidplugin.hook.handle;

import android.content.Context;

/**
 * Base of the handlers of one group of hooked system-service methods.
 */
public class b extends com.dralerio.droidplugin.hook.c {
    public b(Context hostContext) {
        super(hostContext);
    }
}
