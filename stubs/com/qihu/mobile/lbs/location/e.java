/*
 * Stand-in for the location SDK's request options: a(long) the update interval in ms, a(boolean)
 * whether each fix carries its address.
 */
package com.qihu.mobile.lbs.location;

public class e {
    long interval = 5000L;
    boolean needAddress;

    public void a(long interval) {
        this.interval = interval;
    }

    public void a(boolean needAddress) {
        this.needAddress = needAddress;
    }
}
