/*
 * List item for the plugin entry: its icon, title and upgrade text fall back to default plugin
 * resources when their ids are not positive, and its type is 0.
 */
package com.qihoo.magic.xposed;

import com.qihoo.magic.xposek.R;

import magic.AppItem;

public class PluginDisplayInfo extends AppItem {
    private int iconRes;
    private int titleRes;
    private int upgradeRes;

    public int getIconRes() {
        return iconRes > 0 ? iconRes : R.drawable.xposed_icon;
    }

    public int getTitleRes() {
        return titleRes > 0 ? titleRes : R.string.xposed_plugin;
    }

    public int getUpgradeRes() {
        return upgradeRes > 0 ? upgradeRes : R.string.xposed_upgrade_new;
    }

    @Override
    public int getType() {
        return 0;
    }
}
