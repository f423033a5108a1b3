/*
 * Stand-in for the location SDK's address of a fix: o() is its text, from the platform Geocoder
 * when one is present, else null.
 */
package com.qihu.mobile.lbs.location;

public class b {
    private final String text;

    b(String text) {
        this.text = text;
    }

    public String o() {
        return text;
    }
}
