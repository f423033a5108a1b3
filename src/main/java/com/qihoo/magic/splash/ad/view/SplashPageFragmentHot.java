/*
 * Shows one splash image ad with a countdown skip button, built from an AdItem and a
 * DelayCallback. The constructor hands this fragment and the callback to a SplashPresenterImpl.
 * onViewCreated then wires the views, starts the skip countdown from the item's skipText and
 * skipDuration, binds the item and records it as shown. The presenter reaches the view only
 * through the SplashAdView methods setSkipVisible and setImage. Clicks on the image or the detail
 * view go to the presenter as ad clicks, while the countdown button skips.
 */
package com.qihoo.magic.splash.ad.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.qihoo.magic.splash.SplashBaseFragment;
import com.qihoo.magic.xposek.R;

import magic.AdItem;
import magic.DelayCallback;
import magic.SplashManager;
import magic.SplashPresenter;
import magic.SplashPresenterImpl;

/**
 * 带延时功能的并支持点击的图片广告
 */

public class SplashPageFragmentHot extends SplashBaseFragment implements View.OnClickListener,
        SplashAdView {

    private final AdItem data;
    private final SplashPresenter presenter;
    private ImageView imageView;
    private View skipBtn;
    private SplashSkipBtn skipButton;

    public SplashPageFragmentHot() {
        super();
        // Always throws, so the two-argument constructor is the only way to get an instance with
        // its final data and presenter set.
        throw new IllegalArgumentException("call SplashPageFragmentHot(,,) instead.");
    }

    public SplashPageFragmentHot(DelayCallback callback, AdItem data) {
        this.data = data;
        // The presenter keeps this fragment as its SplashAdView, so its later calls land in
        // setSkipVisible and setImage below.
        presenter = new SplashPresenterImpl(this, callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_splash_hot, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imageView = (ImageView) view.findViewById(R.id.splash_img);
        imageView.setOnClickListener(this);

        skipBtn = view.findViewById(R.id.splash_detail);
        skipBtn.setOnClickListener(this);

        skipButton = (SplashSkipBtn) view.findViewById(R.id.splash_skip_btn);
        // Background colors go in as first, second and third: fully transparent, black at alpha
        // 0x4d (77 of 255), then opaque green. The listener's three callbacks are left empty.
        skipButton.setupCountdown(data.skipText, Color.parseColor("#00000000"),
                Color.parseColor("#4d000000"), Color.parseColor("#ff46bb1d"), data.skipDuration,
                new AccelerateDecelerateInterpolator(),
                new SkipCountdown.SkipCountdownListener() {
                    @Override
                    public void onCountdownTick(int countdown) {
                    }

                    @Override
                    public void onCountdownStart() {
                    }

                    @Override
                    public void onCountdownEnd() {
                    }
                });
        // This countdown button is separate from the splash_detail view: it skips and records a
        // skip, while splash_detail counts as an ad click in onClick.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.skip();
                SplashManager.getInstance().markSkip2(data);
            }
        });
        // Bound only after imageView and skipButton are assigned, because setImage and
        // setSkipVisible dereference them.
        presenter.bind(data);

        SplashManager.getInstance().markShown2(data);
    }

    @Override
    public void setSkipVisible(boolean visible) {
        skipButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        // reset restarts the countdown on every call, including when the button is being hidden.
        skipButton.reset();
    }

    @Override
    public void setImage(Bitmap bitmap) {
        // A null bitmap keeps whatever image is already shown.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == skipBtn || v == imageView) {
            presenter.onClick(data);
        }
    }

}
