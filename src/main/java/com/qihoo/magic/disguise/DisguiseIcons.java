package com.qihoo.magic.disguise;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.xposek.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Disguise icons by tag: "disguise_icon_1".."disguise_icon_10" are the built-in ones; a tag equal
 * to the package name means that package's custom icon (CustomIconHelper). Applied icons are kept
 * per package, so every screen shows the same drawable.
 */
public class DisguiseIcons {

    private static final String PREFIX = "disguise_icon_";
    private static final int[] BUILT_IN = {
            R.drawable.disguise_icon_1, R.drawable.disguise_icon_2, R.drawable.disguise_icon_3,
            R.drawable.disguise_icon_4, R.drawable.disguise_icon_5, R.drawable.disguise_icon_6,
            R.drawable.disguise_icon_7, R.drawable.disguise_icon_8, R.drawable.disguise_icon_9,
            R.drawable.disguise_icon_10};

    /** Package → "tag" and its icon. */
    private static final Map<String, String> appliedTags = new HashMap<String, String>();
    private static final Map<String, Drawable> appliedIcons = new HashMap<String, Drawable>();

    /** A built-in icon by its tag, or null. */
    public static Drawable loadIcon(String tag) {
        if (tag == null || !tag.startsWith(PREFIX)) {
            return null;
        }
        try {
            int index = Integer.parseInt(tag.substring(PREFIX.length())) - 1;
            if (index >= 0 && index < BUILT_IN.length) {
                return DockerApplication.getAppContext().getResources().getDrawable(BUILT_IN[index]);
            }
        } catch (NumberFormatException ignored) {
        }
        return null;
    }

    public static synchronized void applyIcon(String packageName, String tag) {
        appliedTags.put(packageName, tag);
        appliedIcons.put(packageName, loadIcon(tag));
    }

    /** Drops the package's icon of that tag; a custom icon's file is deleted. */
    public static synchronized void removeIcon(String packageName, String tag) {
        if (tag == null) {
            return;
        }
        if (tag.equals(appliedTags.get(packageName))) {
            appliedTags.remove(packageName);
            appliedIcons.remove(packageName);
        }
        if (tag.equals(packageName)) {
            Context context = DockerApplication.getAppContext();
            File file = DisguiseFileUtils.getFile(context, packageName);
            if (file != null) {
                file.delete();
            }
        }
    }

    /** The package's icon for the tag, or null. */
    public static synchronized Drawable getIcon(String packageName, String tag) {
        if (tag == null) {
            return null;
        }
        if (tag.equals(packageName)) {
            return CustomIconHelper.loadIcon(packageName);
        }
        if (tag.equals(appliedTags.get(packageName)) && appliedIcons.get(packageName) != null) {
            return appliedIcons.get(packageName);
        }
        return loadIcon(tag);
    }
}
