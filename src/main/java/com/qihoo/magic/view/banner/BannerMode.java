package com.qihoo.magic.view.banner;

/**
 * How a banner pager is laid out.
 */
public class BannerMode {

    public enum Orientation {
        VERTICAL, HORIZONTAL
    }
}
