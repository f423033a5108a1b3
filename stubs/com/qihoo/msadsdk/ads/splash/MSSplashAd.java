/*
 * Stand-in for the ad SDK (com.qihoo.msadsdk): a splash ad request. There is no ad server, so
 * every request answers "no ad": the listener's onNoAd(0) is posted on the main thread.
 */
package com.qihoo.msadsdk.ads.splash;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.qihoo.msadsdk.comm.source.MSSource;

public class MSSplashAd {

    public interface MSSplashAdListener {
        void onNoAd(int error);

        void onAdPresent(MSSource source);

        void onAdClicked();

        void onAdTick(long millisUntilFinished);

        void onAdDismissed();
    }

    public MSSplashAd(Context context, ViewGroup container, View skipView, final MSSplashAdListener listener, int adId) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onNoAd(0);
                }
            });
        }
    }

    public MSSplashAd(Context context, ViewGroup container, View skipView, MSSplashAdListener listener, int adId,
                      boolean fullScreen, boolean floating) {
        this(context, container, skipView, listener, adId);
    }
}
