package com.qihoo.magic.splash.ad.view;

import android.graphics.Bitmap;

/** The view side of the own splash page, driven by the splash presenter. */
public interface SplashAdView {
    void setSkipVisible(boolean visible);

    void setImage(Bitmap bitmap);
}
