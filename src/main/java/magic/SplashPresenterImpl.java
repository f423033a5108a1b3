package magic;

import com.qihoo.magic.splash.ad.view.SplashAdView;

public class SplashPresenterImpl implements SplashPresenter {
    private final SplashAdView view;
    private final DelayCallback callback;

    public SplashPresenterImpl(SplashAdView view, DelayCallback callback) {
        this.view = view;
        this.callback = callback;
    }

    @Override
    public void bind(AdItem item) {
        view.setImage(item.bitmap);
        view.setSkipVisible(true);
    }

    /** Leaves the splash at once. */
    @Override
    public void skip() {
        callback.onDelay(0);
    }

    @Override
    public void onClick(AdItem item) {
        SplashManager.getInstance().onSplashClicked(item);
        callback.onDelay(0);
    }
}
