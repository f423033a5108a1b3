package com.qihoo.magic.view.banner;

/**
 * The built-in banners, serials 1..n, shown with drawables banner_1..banner_n. Each jumps to a
 * screen of the app by class name, with its title.
 */
public class BannerDefaults {

    public static final String[] jumpUrls = {"com.qihoo.magic.FloatSettingActivity",
            "com.qihoo.magic.activity.SharePrizeGalleryActivity", "com.qihoo.magic.view.HelpActivity"};

    public static final String[] jumpTitles = {"Floating icon", "Share and win", "Help"};
}
