package com.dralerio.droidplugin.hook.handle;

import android.content.Context;

/**
 * Base of the handlers of one group of hooked system-service methods.
 */
public class StorageMethodHandler extends com.dralerio.droidplugin.hook.HookedMethodHandler {
    public StorageMethodHandler(Context hostContext) {
        super(hostContext);
    }
}
