package com.qihoo.magic.disguise;

import java.util.List;

import magic.AppEntry;
import magic.AppItem;
import magic.ShortcutProducer;

/**
 * The app disguises as the rest of the app sees them: a package's disguise, grid items shown under
 * it and launcher shortcuts made with it.
 */
public class DisguiseManager {

    /** Never null; label and icon are null when the package has no disguise. */
    public static DisguiseInfo getDisguiseUI(String packageName) {
        return new DisguiseInfo(packageName);
    }

    /** Gives each app entry its disguise name and icon where one is set. */
    public static void applyDisguise(List<AppItem> items) {
        for (AppItem item : items) {
            if (item instanceof AppEntry) {
                AppEntry entry = (AppEntry) item;
                DisguiseInfo info = getDisguiseUI(entry.packageInfo.packageName);
                if (info.label != null) {
                    entry.label = info.label;
                }
                if (info.icon != null) {
                    entry.icon = info.icon;
                }
            }
        }
    }

    /** A launcher shortcut under the package's disguise; type 0 menu, 1 add, 2 disguise. */
    public static void createShortcut(ShortcutProducer producer, String packageName, int type) {
        createShortcut(producer, packageName, type, false);
    }

    /** As above; force adds it even when the package already has one. */
    public static void createShortcut(ShortcutProducer producer, String packageName, int type, boolean force) {
        DisguiseInfo info = getDisguiseUI(packageName);
        producer.addShortcutChecked(packageName, info.label, info.icon, type, force);
    }

    public static void deleteShortcut(ShortcutProducer producer, String packageName) {
        DisguiseInfo info = getDisguiseUI(packageName);
        producer.addShortcut(packageName, info.label, info.icon);
    }
}
