package com.qihoo.magic.disguise;

import android.graphics.drawable.Drawable;

/**
 * A row of the disguise list: the app's own label and icon plus its disguise (the DisguiseInfo the
 * edit popup changes).
 */
public class DisguiseItem extends DisguiseInfo {

    private final Drawable originIcon;

    public DisguiseItem(String packageName, String label, Drawable originIcon) {
        super(packageName);
        this.defaultName = label;
        this.originIcon = originIcon;
    }

    public String getLabel() {
        return defaultName;
    }

    public Drawable getOriginIcon() {
        return originIcon;
    }

    public Drawable getDisguiseIcon() {
        return getIcon();
    }

    public String getDisguiseName() {
        return getCustomName();
    }
}
