/*
 * Provides a looping, self-advancing banner pager. initBanner sets the adapter, chooses vertical
 * mode in portrait, starts at the middle page and listens for page changes. When a scroll settles
 * near either end, it jumps half the page count without animation, so the user never runs out of
 * pages. BannerHandler runs on the main looper and holds the view weakly. Every 5 s it steps back
 * one page, unless a page changed recently or a drag is in progress, and then reschedules itself.
 * It also rebuilds the pages on request. lastPageChangeTime and isScrolling are static, so every
 * BannerView instance shares them, and each selected page is reported to statistics on
 * DaemonHandler.
 */
package com.qihoo.magic.view.banner;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.dralerio.helper.Log;
import com.qihoo.magic.DockerApplication;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.lang.ref.WeakReference;

import magic.DaemonHandler;
import magic.StatisticsReporter;

public class BannerView extends BannerPager {

    private static final String TAG = BannerView.class.getSimpleName();
    /**
     * Time of the last settle or auto-advance; the handler reads it to hold off auto-scrolling.
     */
    private static long lastPageChangeTime = 0;
    /**
     * True only while the user is dragging.
     */
    private static boolean isScrolling = false;
    private BannerPagerAdapter bannerAdapter;
    /**
     * Last selected position, used by refreshBanner to report the page on screen.
     */
    private int currentPosition = 0;
    private BannerHandler autoScrollHandler;

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initBanner(BannerPagerAdapter bannerAdapter) {
        this.bannerAdapter = bannerAdapter;
        // The handler uses the application's main looper and a weak reference, so pending delayed
        // messages do not keep this view alive.
        autoScrollHandler = new BannerHandler(DockerApplication.getAppContext().getMainLooper(), new WeakReference<>(this));
        // Scroll direction follows the device orientation at init time: vertical in portrait,
        // horizontal otherwise.
        boolean isPortrait = DockerApplication.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        setPageMode(2, isPortrait ? BannerMode.Orientation.VERTICAL : BannerMode.Orientation.HORIZONTAL);
        setAdapter(bannerAdapter);
        // Starts at count/2, the first page of the second copy; for 6 pages that is position 3.
        setCurrentPage(bannerAdapter.getCount() / 2, false);
        setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                currentPosition = position;
                final long currentTimeMillis = System.currentTimeMillis();
                // Skips reporting a selection within 100 ms of lastPageChangeTime, such as the
                // unanimated jump made when scrolling settles.
                if (Math.abs(lastPageChangeTime - currentTimeMillis) > 100) {
                    DaemonHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Bundle args = BannerView.this.bannerAdapter.getItem(position).getArguments();
                            String title = args.getString(BannerFragment.JUMP_TITLE_KEY);
                            String url = args.getString(BannerFragment.JUMP_URL_KEY);
                            // Web targets are reported by title, and all other targets by their
                            // jump string.
                            StatisticsReporter.reportBannerItemView(url != null && url.startsWith("http") ? title : url);
                        }
                    });
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    // Wrap example with count 6 and halfCount 3: settling at 0, 1 or 2 jumps to 3,
                    // 4 or 5; settling at 5 jumps to 2; positions 3 and 4 stay as they are.
                    case ViewPager.SCROLL_STATE_IDLE:
                        lastPageChangeTime = System.currentTimeMillis();
                        int currentItem = getCurrentItem();

                        int count = BannerView.this.bannerAdapter.getCount();

                        int halfCount = count / 2;

                        if (currentItem < halfCount) {
                            setCurrentPage(currentItem + halfCount, false);
                        } else {
                            if (currentItem >= count - 1) {
                                setCurrentPage(currentItem - halfCount, false);
                            }
                        }
                        isScrolling = false;
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        isScrolling = true;
                        break;
                    default:
                        isScrolling = false;
                        break;
                }
            }
        });

        // 每5秒钟，重启一次自动滚动
        autoScrollHandler.sendEmptyMessageDelayed(BannerHandler.MSG_UPDATE_IMAGE, 5 * 1000);
    }

    public void refreshBanner() {
        Log.i(TAG, "tryRefreshBanner");
        // When the retry flag is set, the pages are rebuilt at once and the handler clears the
        // flag; otherwise a tick is queued, restarting the cycle after stopAutoScroll.
        final boolean needRetryDownloadImage = Pref.getDefaultSharedPreferences().getBoolean("banner_retry_download_image", false);
        if (needRetryDownloadImage) {
            autoScrollHandler.sendEmptyMessage(BannerHandler.MSG_REFRESH_BANNER_IMAGE);
        } else {
            autoScrollHandler.sendEmptyMessageDelayed(BannerHandler.MSG_UPDATE_IMAGE, 5 * 1000);
        }
        DaemonHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // getItem can throw if currentPosition is beyond a rebuilt, shorter list; such
                    // errors are ignored.
                    Bundle args = bannerAdapter.getItem(currentPosition).getArguments();
                    String title = args.getString(BannerFragment.JUMP_TITLE_KEY);
                    String url = args.getString(BannerFragment.JUMP_URL_KEY);
                    StatisticsReporter.reportBannerItemView(url != null && url.startsWith("http") ? title : url);
                } catch (Exception e) {
                    //ignore
                }
            }
        });
    }

    public void stopAutoScroll() {
        // Removes every pending tick, so auto-scrolling stops until refreshBanner or initBanner
        // schedules another.
        autoScrollHandler.removeMessages(BannerHandler.MSG_UPDATE_IMAGE);
    }

    private static class BannerHandler extends Handler {

        public static final int MSG_UPDATE_IMAGE = 0x01;
        private static final int MSG_REFRESH_BANNER_IMAGE = 0x02;
        private WeakReference<BannerView> bannerRef;

        private int pendingReset = 0;

        BannerHandler(Looper looper, WeakReference<BannerView> viewRef) {
            super(looper);
            bannerRef = viewRef;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BannerView view = bannerRef.get();
            if (view == null) {
                return;
            }
            if (pendingReset != 0 && hasMessages(MSG_UPDATE_IMAGE)) {
                removeMessages(MSG_UPDATE_IMAGE);
            }

            switch (msg.what) {
                case MSG_REFRESH_BANNER_IMAGE:
                    // Rebuilds the fragments, resets the adapter and recenters on the middle page,
                    // then clears the retry flag so the next refresh does not rebuild again.
                    BannerPagerAdapter adapter = ((BannerPagerAdapter) view.getAdapter());
                    adapter.refreshFragments();
                    adapter.notifyDataSetChanged();
                    view.setAdapter(adapter);
                    view.setCurrentPage(adapter.getCount() / 2, false);
                    Pref.getDefaultSharedPreferences().edit().putBoolean("banner_retry_download_image", false).apply();
                    break;
                case MSG_UPDATE_IMAGE:
                    Log.i(TAG, "MSG_UPDATE_IMAGE");
                    // 切换当前显示的图片
                    int currentItem = view.getCurrentItem();
                    long now = System.currentTimeMillis();
                    // Advances only if more than 4.5 s have passed since the last page change and
                    // no drag is active; a swipe that settled 2 s before the tick skips that tick.
                    // The step goes to the previous index, and the idle wrap keeps it in range.
                    if (Math.abs(now - lastPageChangeTime) > 4500 && !isScrolling) {
                        view.setCurrentPage(currentItem - 1, true);
                        lastPageChangeTime = System.currentTimeMillis();
                    }
                    //准备发送下一条消息
                    this.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, 5 * 1000);
                    break;
            }
        }
    }
}
