/*
 * Stand-in for the vendor ROM accessibility adapter library (com.qihoo360.mobilesafe.lib.adapter):
 * the callback of a service-driven action (enable the service, run a step, uninstall apps).
 */
package com.qihoo360.mobilesafe.lib.adapter.service;

public class ServiceAdapter {

    public interface Callback {
        void onStart();

        void onPrepare();

        void onStop();

        void onResult(ServiceResult result);

        void onFinish(boolean result);

        void onError(ServiceResult error);

        boolean needRootAuth();

        void noRootAuth();

        int getRootWaitTimeout();
    }
}
