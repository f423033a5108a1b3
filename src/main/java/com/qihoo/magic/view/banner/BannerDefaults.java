package com.qihoo.magic.view.banner;

/**
 * The built-in banners, serials 1..n, shown with drawables banner_1..banner_n. No default jump
 * targets or titles are known, so they are empty: a click on a default banner does nothing.
 */
public class BannerDefaults {

    public static final String[] jumpUrls = {"", "", ""};

    public static final String[] jumpTitles = {"", "", ""};
}
