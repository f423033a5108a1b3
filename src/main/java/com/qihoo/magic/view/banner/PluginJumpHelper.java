package com.qihoo.magic.view.banner;

/**
 * Jump strings of the form "plugin<package>&&<class>" open an activity of an app in the space.
 */
public class PluginJumpHelper {

    private static final String PREFIX = "plugin";
    private static final String SEPARATOR = "&&";

    public static boolean isPluginJump(String jumpUrl) {
        return jumpUrl != null && jumpUrl.startsWith(PREFIX);
    }

    /** The package part of a plugin jump string, or null if it is none. */
    public static String parsePackage(String jumpUrl) {
        if (!isPluginJump(jumpUrl)) {
            return null;
        }
        int end = jumpUrl.indexOf(SEPARATOR);
        return end >= 0 ? jumpUrl.substring(PREFIX.length(), end) : jumpUrl.substring(PREFIX.length());
    }
}
