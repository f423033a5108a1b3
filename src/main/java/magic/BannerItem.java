/*
 * Holds one banner's serial number, image URL, jump URL and jump title; items sort by ascending
 * serial.
 */
package magic;

import android.support.annotation.NonNull;

public class BannerItem implements Comparable {
    private final int serial;
    private String imageUrl;
    private String jumpUrl;
    private String jumpTitle;

    @Override
    public int compareTo(@NonNull Object another) {
        // The cast makes any argument that is not a BannerItem throw ClassCastException. The
        // result is the difference of the serials, which is negative when this item comes first.
        return compareSerial((BannerItem) another);
    }

    public BannerItem(int serial) {
        this.serial = serial;
    }

    /*package*/
    void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getSerial() {
        return serial;
    }

    public String getJumpUrl() {
        return jumpUrl;
    }

    public void setJumpUrl(String jumpUrl) {
        this.jumpUrl = jumpUrl;
    }

    public String getJumpTitle() {
        return jumpTitle;
    }

    public void setJumpTitle(String jumpTitle) {
        this.jumpTitle = jumpTitle;
    }

    public int compareSerial(@NonNull BannerItem another) {
        return serial - another.getSerial();
    }
}
