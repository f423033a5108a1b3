package com.dralerio.droidplugin.pm;

import android.os.IInterface;

/**
 * Callback a space app's process registers with the core for its application.
 */
public interface IApplicationCallback extends IInterface {
}
