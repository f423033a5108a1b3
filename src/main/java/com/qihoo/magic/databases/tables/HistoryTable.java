package com.qihoo.magic.databases.tables;

import android.net.Uri;

import com.dralerio.helper.DatabaseHelper;

/**
 * The packages the user added to the space (columns package_name, private_shortcut), in the
 * plugin_data database.
 */
public final class HistoryTable {
    public static final Uri contentUri = Uri.parse("content://" + DatabaseHelper.authority + "/history");
}
