package com.dralerio.droidplugin.pm;

import android.content.pm.ProviderInfo;

/**
 * Holds a space package's provider info while its stub provider is resolved.
 */
public class ProviderInfoWrapper {
    public final ProviderInfo providerInfo;

    public ProviderInfoWrapper(ProviderInfo providerInfo) {
        this.providerInfo = providerInfo;
    }
}
