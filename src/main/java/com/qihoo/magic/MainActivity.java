/*
 * Hosts a two-page outer ViewPager: index 0 is a news tab that setupTabs picks from three fragment
 * types, and index 1 is MainFragment. onCreate fills tabs before building the adapter, because the
 * adapter reads that list for each item and for the count. Page and scroll listeners hand the
 * pager the selected tab's inner pager and prepare the news tab when a drag begins. The launch
 * intent, and any later one from onNewIntent, moves to the first tab that accepts it, and back
 * presses go to the current tab first. showNewsGuide and updateNewsVisibility read shared
 * preferences to play a one-time guide animation and to set the pager's scan-scroll flag.
 */
package com.qihoo.magic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.joingrop.JoinQ;
import com.qihoo.magic.ad.AdConfig;
import com.qihoo.magic.view.OuterViewPager;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.qihoo360.newssdk.utils.NetUtil;

import java.util.ArrayList;
import java.util.List;

import magic.AccessibilityGuide;
import magic.AnimationHelper;
import magic.BaseFragmentActivity;
import magic.FeatureConfig;
import magic.NewsPortalFragment;
import magic.NewsSingleFragment;
import magic.NewsWebViewFragment;
import magic.NewsSrcManager;
import magic.StatisticsReporter;

/**
 * Action bar tab positions are used directly as pager indices, so they must follow the order of
 * tabs.
 */
public class MainActivity extends BaseFragmentActivity implements ActionBar.TabListener {

    /**
     * A tab's index in this list is its pager position. The list is filled in onCreate, before
     * the adapter reads it, and an entry is swapped for the fragment the pager actually shows.
     */
    private final List<TabFragment> tabs = new ArrayList<>();
    private OuterViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    /**
     * Holds the result of the news tab's init call from the first drag event of a gesture, and is
     * reset when the pager goes idle or settles; while it is true, later drag events skip the init
     * and showNewsGuide returns early.
     */
    private boolean scrollBlocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        JoinQ.Dialog(this);
        super.onCreate(savedInstanceState);
        // Paired with clearShownToday in onPageSelected, which runs when the news page at index 0
        // is selected.
        NewsSrcManager.getInstance().markShownToday();
        AccessibilityGuide.getInstance().init(this);
        setContentView(R.layout.activity_main_layout);
        // Must come before the adapter is created and set, since getCount and getItem read tabs;
        // viewPager is still null here, which is why the back listeners check for null.
        setupTabs();

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

        //setup main ViewPager
        viewPager = (OuterViewPager) findViewById(R.id.main_view_pager);
        //左侧新闻聚合页
        viewPager.setScanScroll(Pref.getDefaultSharedPreferences()
                .getBoolean("set_no_news_ad", true)
                && FeatureConfig.getInstance().isTodayNewsEnabled());
        // With reverse drawing order, a page to the right is held in place while the current page
        // slides over it: at width 1080 and position 0.5, the default offset of +540 is cancelled
        // by a translation of -540. Pages beyond one width on either side get alpha 0, and only
        // pages in [-1,0] are reset to alpha 1.
        viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                final int width = page.getWidth();
                if (position < -1) { // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    page.setAlpha(0);
                } else if (position <= 0) { // [-1,0]
                    // Use the default slide transition when moving to the left page
                    page.setAlpha(1);
                    page.setTranslationX(0);
                } else if (position <= 1) { // (0,1]
                    // Counteract the default slide transition.
                    page.setTranslationX(width * -position);
                } else { // (1+,Infinity]
                    // This page is way off-screen to the right.
                    page.setAlpha(0);
                }
            }
        });
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // TabFragment returns null by default, and only MainPage returns a real pager,
                // taken from getViewPager.
                viewPager.setInner(tabs.get(position).getInnerPager());
                // Index 0 is always the news tab, because setupTabs adds it first.
                if (position == 0) {
                    StatisticsReporter.reportSimpleEvent("news_main_page_pv");
                    NewsSrcManager.getInstance().clearShownToday();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        // Only the first drag event runs the news tab's init; the three news types
                        // expose different init methods, so each is checked by type.
                        if (!scrollBlocked) {
                            TabFragment newsTab = tabs.get(0);
                            if (newsTab instanceof NewsPortalFragment) {
                                scrollBlocked = ((NewsPortalFragment) newsTab).initView();
                            } else if (newsTab instanceof NewsSingleFragment) {
                                scrollBlocked = ((NewsSingleFragment) newsTab).initView();
                            } else if (newsTab instanceof NewsWebViewFragment) {
                                scrollBlocked = ((NewsWebViewFragment) newsTab).initWebView();
                            }
                        }
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                    case ViewPager.SCROLL_STATE_SETTLING:
                    default:
                        scrollBlocked = false;
                }
            }
        });
        // Runs after the rest of onCreate, so getCurrentItem already reflects setCurrentItem(1)
        // and any page chosen by selectPageForIntent.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setInner(tabs.get(viewPager.getCurrentItem()).getInnerPager());
            }
        });
        // Opens on the main page, with the news page reachable to its left.
        viewPager.setCurrentItem(1);
        selectPageForIntent();
    }

    /**
     * The first tab whose handlesIntent returns true wins; if none does, the current page is left
     * as it is.
     */
    private void selectPageForIntent() {
        Intent intent = getIntent();
        for (int i = 0; i < tabs.size(); ++i) {
            TabFragment f = tabs.get(i);
            if (f.handlesIntent(intent)) {
                viewPager.setCurrentItem(i, true);
                break;
            }
        }
    }

    /**
     * Builds exactly two tabs. The news tab is the web view type when shouldShowNews is true,
     * otherwise the portal type when ads are enabled, and otherwise the single type.
     */
    private void setupTabs() {
        //新闻Fragment
        if (NewsSrcManager.getInstance().shouldShowNews()) {
            NewsWebViewFragment newsWebViewFragment = new NewsWebViewFragment();
            setBackListener(newsWebViewFragment);
            tabs.add(newsWebViewFragment);
        } else if (AdConfig.isEnabled()) {
            NewsPortalFragment newsPortalFragment = new NewsPortalFragment();
            setBackListener(newsPortalFragment);
            tabs.add(newsPortalFragment);
        } else {
            NewsSingleFragment newsSingleFragment = new NewsSingleFragment();
            setBackListener(newsSingleFragment);
            tabs.add(newsSingleFragment);
        }
        tabs.add(new MainFragment());
    }

    /**
     * Gives a news tab the back listener that returns to index 1. setupTabs runs before viewPager
     * is assigned, hence the null check.
     */
    private void setBackListener(TabFragment tab) {
        // A tab of any other type, such as MainFragment, gets no listener.
        if (tab instanceof NewsWebViewFragment) {
            ((NewsWebViewFragment) tab).setListener(new NewsWebViewFragment.BackListener() {
                @Override
                public void onBack() {
                    if (viewPager != null) {
                        viewPager.setCurrentItem(1, true);
                    }
                }
            });
        } else if (tab instanceof NewsPortalFragment) {
            ((NewsPortalFragment) tab).setListener(new NewsPortalFragment.BackListener() {
                @Override
                public void onBack() {
                    if (viewPager != null) {
                        viewPager.setCurrentItem(1, true);
                    }
                }
            });
        } else if (tab instanceof NewsSingleFragment) {
            ((NewsSingleFragment) tab).setListener(new NewsSingleFragment.BackListener() {
                @Override
                public void onBack() {
                    if (viewPager != null) {
                        viewPager.setCurrentItem(1, true);
                    }
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so that getIntent inside selectPageForIntent returns the new
        // one.
        setIntent(intent);

        selectPageForIntent();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.i(MainActivity.class.getSimpleName(), "re1");
        super.onResume();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onBackPressed() {
        // The current tab gets the back press first: interceptBack returns true when it consumed
        // it. Any exception thrown by the default handling is swallowed.
        TabFragment frag = tabs.get(viewPager.getCurrentItem());
        if (!frag.interceptBack()) {
            try {
                super.onBackPressed();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Does nothing when offline, on the news page, or while scrollBlocked is set. Until the guided
     * flag is saved, each call prepares the news tab again.
     */
    void showNewsGuide() {
        if (!NetUtil.isConnected(this)) {
            return;
        }
        //新闻页不显示
        if (viewPager.getCurrentItem() == 0 || scrollBlocked) {
            return;
        }
        SharedPreferences pref = Pref.getDefaultSharedPreferences();
        //只弹一次
        if (!pref.getBoolean("news_guide_has_guided", false)) {
            // A missing install timestamp reads as 0, so the 24-hour test (86,400,000 ms) passes
            // at once; Math.abs also lets a timestamp a day in the future pass.
            long now = System.currentTimeMillis();
            long installTime = pref.getLong("news_guide_timestamp_installed", 0);
            //准备新闻页
            TabFragment newsTab = tabs.get(0);
            if (newsTab instanceof NewsPortalFragment) {
                ((NewsPortalFragment) newsTab).initView();
            } else if (newsTab instanceof NewsSingleFragment) {
                ((NewsSingleFragment) newsTab).initView();
            } else if (newsTab instanceof NewsWebViewFragment) {
                ((NewsWebViewFragment) newsTab).initWebView();
            }
            //装机超过24小时
            if (Math.abs(now - installTime) >= 1000 * 60 * 60 * 24) {
                //动画
                try {
                    Handler h = new Handler(Looper.getMainLooper());
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the news tab's view 500 ms later on the main thread, not at
                            // the time of posting.
                            AnimationHelper.playGuideAnimation(tabs.get(0).getView());
                        }
                    }, 500);
                } catch (Exception ignored) {
                }

                // Saved only inside the 24-hour branch, so earlier calls leave the guide pending
                // for later ones.
                pref.edit().putBoolean("news_guide_has_guided", true).apply();
            }
        }
    }

    public void updateNewsVisibility() {
        boolean newsEnabled = Pref.getDefaultSharedPreferences()
                .getBoolean("set_no_news_ad", true);
        // The preference defaults to true; when it is off, the pager is first moved back to the
        // main page.
        if (!newsEnabled) {
            viewPager.setCurrentItem(1);
            viewPager.setScanScroll(false);
        } else {
            viewPager.setScanScroll(true);
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the primary
     * sections of the app.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // Fragments that are no longer in tabs report POSITION_NONE, so the pager drops them
            // on a data set change.
            int idx = tabs.indexOf(object);
            return idx < 0 ? POSITION_NONE : idx;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the fragment manager holds no fragment for
            // the position, so restored fragments bypass it.
            return tabs.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // The fragment manager may hand back a restored fragment; keep tabs pointing at it.
            if (item != tabs.get(position) && item instanceof TabFragment) {
                // A restored fragment is a different object from the one setupTabs configured, so
                // it replaces that entry and gets its own back listener here.
                tabs.set(position, (TabFragment) item);
                setBackListener((TabFragment) item);
            }
            return item;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }
    }

    /**
     * Base defaults: a tab accepts no intent, does not consume back presses and has no inner
     * pager.
     */
    public static class TabFragment extends android.support.v4.app.Fragment {

        public boolean handlesIntent(Intent intent) {
            return false;
        }

        /**
         * Returns true when the tab consumed the press, which stops MainActivity's own back
         * handling.
         */
        public boolean interceptBack() {
            return onBackPressed();
        }

        public boolean onBackPressed() {
            return false;
        }

        public android.support.v4.view.ViewPager getInnerPager() {
            return null;
        }
    }

    /** The home page tab: takes the add-package intent and back presses, and has an inner pager. */
    public abstract static class MainPage extends TabFragment {

        public abstract boolean handleAddPackageIntent(Intent intent);

        public abstract boolean handleBackPressed();

        public abstract ViewPager getViewPager();

        @Override
        public boolean handlesIntent(Intent intent) {
            return handleAddPackageIntent(intent);
        }

        @Override
        public boolean onBackPressed() {
            return handleBackPressed();
        }

        @Override
        public ViewPager getInnerPager() {
            return getViewPager();
        }
    }

}
