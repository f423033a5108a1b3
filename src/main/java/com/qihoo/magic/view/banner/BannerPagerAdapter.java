/*
 * Supplies the pages for BannerView. It builds one BannerFragment per configured banner and keeps
 * plugin-jump banners only when their plugin state is 2. Banners are sorted by BannerItem's
 * natural order and then added twice, so the list holds two identical halves that BannerView uses
 * to wrap around. refreshFragments rebuilds the list in place.
 */
package com.qihoo.magic.view.banner;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.UserPluginHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import magic.BannerConfigManager;
import magic.BannerItem;

public class BannerPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;

    public BannerPagerAdapter(FragmentManager fm) {
        super(fm);
        fragments = buildFragments();
    }

    /**
     * Replaces the contents of the same list, so getItem and getCount see the new set; the caller
     * must still call notifyDataSetChanged, as BannerHandler does.
     */
    public void refreshFragments() {
        fragments.clear();
        fragments.addAll(buildFragments());
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged,
        // which is needed because refreshFragments replaces all fragments.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    private List<Fragment> buildFragments() {
        SparseArray<BannerItem> bannerItems = BannerConfigManager.getInstance().getBanners();
        List<BannerItem> validBanners = new ArrayList<>();
        for (int i = 0; i < bannerItems.size(); i++) {
            BannerItem bannerItem = bannerItems.get(bannerItems.keyAt(i));
            if (PluginJumpHelper.isPluginJump(bannerItem.getJumpUrl())) {
                String pkgName = PluginJumpHelper.parsePackage(bannerItem.getJumpUrl());
                // A plugin banner is kept only when its plugin's state equals 2; non-plugin
                // banners are always kept.
                if (UserPluginHelper.getPluginState(DockerApplication.getAppContext(), pkgName) == 2) {
                    validBanners.add(bannerItem);
                }
            } else {
                validBanners.add(bannerItem);
            }
        }
        // Uses BannerItem's own Comparable ordering.
        Collections.sort(validBanners);
        List<Fragment> ret = new ArrayList<>();
        // 第一次添加
        for (BannerItem bannerItem : validBanners) {
            ret.add(BannerFragment.newInstance(bannerItem));
        }
        // 第二次添加
        for (BannerItem bannerItem : validBanners) {
            // The second copy doubles the list: 3 banners give 6 pages, and positions 3 to 5
            // repeat 0 to 2; an empty config gives no pages.
            ret.add(BannerFragment.newInstance(bannerItem));
        }
        return ret;
    }
}
