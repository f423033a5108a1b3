package com.dralerio.droidplugin.hook.handle;

import android.content.Context;

/**
 * Base of the handlers of one group of hooked system-service methods.
 */
public class i extends com.dralerio.droidplugin.hook.c {
    public i(Context hostContext) {
        super(hostContext);
    }
}
