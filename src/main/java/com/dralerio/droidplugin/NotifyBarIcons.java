/*
 * Maps a fixed set of app package names to notification-bar icon resource ids, and falls back to a
 * default icon for any other package.
 */
package com.dralerio.droidplugin;

import java.util.HashMap;
import java.util.Map;

public class NotifyBarIcons {
  /**
   * Filled once by the static block when the class loads and only read afterwards; the keys are
   * package names.
   */
  private static Map<String, Integer> iconMap = new HashMap<String, Integer>();

  static {
    iconMap.put("com.tencent.mm", R.drawable.mm_notifybar);    // 微信
    iconMap.put("com.tencent.mobileqq", R.drawable.qq_notifybar);  // qq
    iconMap.put("com.sina.weibo", R.drawable.weibo_notifybar); // 微博
    iconMap.put("com.baidu.netdisk", R.drawable.baiduyun_notifybar);  // 百度云
    iconMap.put("com.baidu.tieba", R.drawable.teiba_notifybar);   // 百度贴吧
    iconMap.put("com.supercell.clashofclans", R.drawable.clashofclans_notifybar); // 部落冲突
    iconMap.put("com.tencent.tmgp.cf", R.drawable.cf_notifybar);   // 穿越火线
    iconMap.put("com.immomo.momo", R.drawable.momo_notifybar);   // 陌陌
    iconMap.put("com.facebook.katana", R.drawable.fb_notifybar);   // facebook
  }

  public static int getNotifyBarIcon(String packageName) {
    Integer i = iconMap.get(packageName);
    // A null or unknown package name misses the map, because a HashMap lookup with a null key
    // returns null, and so gets the default icon.
    if (i == null) {
      i = R.drawable.notification_default;
    }
    return i;
  }

}
