package com.qihoo.magic.view.banner;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager base of the banner: keeps the page mode it is given and moves between pages.
 */
public class BannerPager extends ViewPager {

    private int pageMode;
    private BannerMode.Orientation orientation = BannerMode.Orientation.HORIZONTAL;

    public BannerPager(Context context) {
        super(context);
    }

    public BannerPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageMode(int mode, BannerMode.Orientation orientation) {
        this.pageMode = mode;
        this.orientation = orientation;
    }

    public void setCurrentPage(int item, boolean smoothScroll) {
        setCurrentItem(item, smoothScroll);
    }
}
