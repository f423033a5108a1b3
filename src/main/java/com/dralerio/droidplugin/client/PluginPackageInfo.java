package com.dralerio.droidplugin.client;

/**
 * The core's record of a space package, handed to a space app's process.
 */
public class PluginPackageInfo {
}
