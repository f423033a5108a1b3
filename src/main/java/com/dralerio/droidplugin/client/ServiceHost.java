package com.dralerio.droidplugin.client;

import android.app.Service;
import android.os.Binder;

/**
 * Hosts the services of space apps in this process.
 */
public class ServiceHost {

    /**
     * The token a created service is attached with; it points at the service once created.
     */
    public static class ServiceRecord extends Binder {
        public Service service;
    }
}
