/*
 * Stand-in for the news SDK (com.qihoo360.mobilesafe.newssdk): the news list screen (opened from
 * the splash "no ad" buttons and the settings, extra "com.qihoo.magic.from_set"). There is no news
 * server: an empty screen.
 */
package com.qihoo360.mobilesafe.newssdk;

import android.app.Activity;

public class EmbedListActivity extends Activity {
}
