/*
 * Drives a ROM-specific permission guide. initialize reads the ROM name and version and reduces
 * the version to a three-character prefix. A prefix that is not 2.5, 2.6, 3.0 or 3.1 marks the
 * guide unsupported; otherwise the PermissionTable maps are built and PermissionHelper's shared
 * auth states are seeded. startAuthGuide launches a settings screen for an auth code and tells
 * DebugConfig.guideListener which tip key to show. canResolveAuthIntent checks that the same
 * screen exists, and resolveAuthState reads the current grant state from a system service or
 * content providers and stores it in PermissionHelper. The static prefix and isFuntouchLite flag
 * are shared with PermissionTable, whose maps stay null until initialize has run initTables.
 */
package magic;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VivoAuthGuide
  extends BaseAuthGuide
{
  /**
   * Static, so it holds the result of the most recent initialize and is read by
   * PermissionTable.initTables. It stays empty when the version has fewer than three characters,
   * and then every prefix comparison below fails.
   */
  private static String romVersionPrefix = "";
  /**
   * Only ever set to true, and being static it stays true across later initialize calls in the
   * same process.
   */
  private static boolean isFuntouchLite = false;
  private boolean supported = true;
  private String romName;
  private String romFullVersion;
  /**
   * Stays 0 for unsupported or too-short versions; prefixes 2.5, 2.6, 3.0 and 3.1 map to 301, 302,
   * 303 and 304.
   */
  private int romVersionCode = 0;
  
  public VivoAuthGuide() {}
  
  @Override
  public void initialize()
  {
    Pair<String, String> pair = RomProperties.getRomInfo();
    romName = pair.first;
    romFullVersion = pair.second;
    try
    {
      String tmp = SystemPropertyUtils.getSystemProperty("ro.vivo.os.build.display.id");
      // Compared against the exact display id; when true, most branches below treat the ROM like
      // the 2.5/2.6 prefixes.
      if ((!TextUtils.isEmpty(tmp)) && (tmp.equals("Funtouch OS_3.0 Lite"))) {
        isFuntouchLite = true;
      }
      if ((!TextUtils.isEmpty(romFullVersion)) && (romFullVersion.length() >= 3))
      {
        // For example, version "3.1.0" gives prefix "3.1" and code 304, while "4.0.2" gives "4.0"
        // and marks the guide unsupported.
        romVersionPrefix = romFullVersion.substring(0, 3);
        if (DebugConfig.DEBUG) {
          Logger.debug(DebugConfig.TAG, "romVersion:" + romVersionPrefix);
        }
        if (("2.5".equals(romVersionPrefix)) || ("2.6".equals(romVersionPrefix)) || ("3.0".equals(romVersionPrefix)) || ("3.1".equals(romVersionPrefix)))
        {
          Logger.debug(DebugConfig.TAG, "VIVO Rom version == 2.5 or 2.6 or 3.0 or 3.1");
          if ("2.5".equals(romVersionPrefix)) {
            romVersionCode = 301;
          } else if ("2.6".equals(romVersionPrefix)) {
            romVersionCode = 302;
          } else if ("3.0".equals(romVersionPrefix)) {
            romVersionCode = 303;
          } else if ("3.1".equals(romVersionPrefix)) {
            romVersionCode = 304;
          }
        }
        else
        {
          supported = false;
        }
      }
    }
    catch (Exception e)
    {
      Logger.error(DebugConfig.TAG, e.getMessage(), e);
      // A failed property read or parse also disables the guide, so the tables below are never
      // built on that path.
      supported = false;
    }
    // Seeds shared states: codes whose ROM id is -1 get state 6, which startAuthGuide's default
    // branch and canResolveAuthIntent treat as having no screen. Codes still at 0 get 3; states
    // that were already set are kept.
    if (supported)
    {
      VivoAuthGuide.PermissionTable.initTables();
      
      Iterator localIterator = VivoAuthGuide.PermissionTable.permissionCodes.entrySet().iterator();
      while (localIterator.hasNext())
      {
        Map.Entry<Integer, Integer> entry = (Map.Entry)localIterator.next();
        int authCode = entry.getKey().intValue();
        if (entry.getValue().intValue() == -1)
        {
          PermissionHelper.setAuthState(authCode, 6);
        }
        else if (PermissionHelper.getAuthState(authCode) == 0)
        {
          PermissionHelper.setAuthState(authCode, 3);
        }
      }
    }
  }
  
  @Override
  public boolean isSupported()
  {
    return supported;
  }
  
  /**
   * Starts a fixed activity and reports event type 2 with the background tip key; the argument is
   * passed through only as the auth code.
   */
  private void openBackgroundHighConsumption2(int i)
  {
    Logger.debug(DebugConfig.TAG, "openBackgroundHighConsumption()");
    Intent intent = new Intent();
    intent.setClassName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity");
    // FLAG_ACTIVITY_NEW_TASK lets the start succeed through a stored
    // context that need not be an activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    DebugConfig.context.startActivity(intent);
    DebugConfig.guideListener.onGuide(2, i, "authguide_float_tip_vivo_background");
  }
  
  /**
   * Opens the system InstalledAppDetails screen with a package extra. If that activity is missing,
   * startActivity throws and startAuthGuide's catch turns the call into false.
   */
  private void openInstalledAppDetails(int i, String floatTipMsgKey)
  {
    Intent intent = new Intent();
    intent.setClassName("com.android.settings", "com.android.settings.applications.InstalledAppDetails");
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("package", DebugConfig.packageName);
    DebugConfig.context.startActivity(intent);
    DebugConfig.guideListener.onGuide(2, i, floatTipMsgKey);
  }
  
  /**
   * Used for prefix 3.0, and also in the default branch for 2.5, 2.6 and the lite build. Passes
   * the package and app name as extras to the per-app permission detail activity of the
   * com.iqoo.secure package.
   */
  private void openSoftPermissionDetail(int i, String floatTipMsgKey)
  {
    Logger.debug(DebugConfig.TAG, "openNormalAuthSetting()");
    
    Intent intent = new Intent();
    intent.setClassName("com.iqoo.secure", "com.iqoo.secure.safeguard.SoftPermissionDetailActivity");
    intent.putExtra("packagename", DebugConfig.packageName);
    intent.putExtra("title", DebugConfig.appName);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    DebugConfig.context.startActivity(intent);
    DebugConfig.guideListener.onGuide(2, i, floatTipMsgKey);
  }
  
  /**
   * Same extras as openSoftPermissionDetail, but targets the permission manager package used when
   * the prefix is 3.1.
   */
  private void openPermissionManagerDetail(int i, String floatTipMsgKey)
  {
    Logger.debug(DebugConfig.TAG, "openNormalAuthSetting()");
    
    Intent intent = new Intent();
    intent.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity");
    intent.putExtra("packagename", DebugConfig.packageName);
    intent.putExtra("title", DebugConfig.appName);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    DebugConfig.context.startActivity(intent);
    DebugConfig.guideListener.onGuide(2, i, floatTipMsgKey);
  }
  
  /**
   * Launches the launcher's PurviewActivity for code 26, then reports the short-cut tip.
   */
  private void openShortCutActivity2(int i, String floatTipMsgKey)
  {
    Logger.debug(DebugConfig.TAG, "openShortCutActivity()");
    
    Intent localIntent = new Intent();
    localIntent.setClassName("com.bbk.launcher2", "com.bbk.launcher2.installshortcut.PurviewActivity");
    localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    DebugConfig.context.startActivity(localIntent);
    
    DebugConfig.guideListener.onGuide(2, i, floatTipMsgKey);
  }
  
  /**
   * Opens a general main screen rather than a per-app page, so the tip key passed to the listener
   * carries the specific guidance.
   */
  private void openSecureMainActivity(int i, String floatTipMsgKey)
  {
    Logger.debug(DebugConfig.TAG, "openSecureMainActivity()");
    
    Intent localIntent = new Intent();
    localIntent.setClassName("com.iqoo.secure", "com.iqoo.secure.MainActivity");
    localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    DebugConfig.context.startActivity(localIntent);
    
    DebugConfig.guideListener.onGuide(2, i, floatTipMsgKey);
  }
  
  /**
   * Returns true when a screen was launched or the base default guide succeeded. result is set to
   * true up front, so each branch that launches nothing must reset it to false. Any exception,
   * including a failed startActivity, yields false.
   */
  @Override
  public boolean startAuthGuide(int authCode)
  {
    boolean result = false;
    Logger.debug(DebugConfig.TAG, "VIVORom.startAuthGuide()");
    try
    {
      result = true;
      switch (authCode)
      {
      case 12: 
        openBackgroundHighConsumption2(12);
        break;
      case 82: 
        openCleanLockActivity2(82);
        break;
      case 11: 
        // Checks 2.5, 2.6 or the lite build first, then 3.0, then 3.1. canResolveAuthIntent uses
        // the same order for code 11, so the checked screen and the launched screen match.
        if ((("2.5".equals(romVersionPrefix)) || ("2.6".equals(romVersionPrefix)) || (isFuntouchLite)))
        {
          openSecureMainActivity(11, "authguide_float_tip_vivo_autostart_v2");
        }
        else if ("3.0".equals(romVersionPrefix))
        {
          openSoftPermissionDetail(11, "authguide_float_tip_vivo_autostart_v3");
        }
        else if ("3.1".equals(romVersionPrefix))
        {
          openPermissionManagerDetail(11, "authguide_float_tip_vivo_autostart_v3");
        }
        else
        {
          result = false;
        }
        break;
      case 27: 
        result = super.startDefaultAuthGuide(27, "authguide_float_tip_vivo_notification");
        break;
      case 24: 
        result = super.startDefaultAuthGuide(24, "authguide_float_tip_vivo_usage");
        break;
      case 5: 
        // The lite flag is tested before the prefix, so a lite build always gets the v2 tip.
        if (isFuntouchLite) {
          openSecureMainActivity(5, "authguide_float_tip_vivo_float_windows_v2");
        } else if (("2.5".equals(romVersionPrefix)) || ("2.6".equals(romVersionPrefix))) {
          openSecureMainActivity(5, "authguide_float_tip_vivo_float_windows_v2");
        } else if ("3.0".equals(romVersionPrefix)) {
          openSoftPermissionDetail(5, "authguide_float_tip_vivo_float_windows_v3");
        } else if ("3.1".equals(romVersionPrefix)) {
          openPermissionManagerDetail(5, "authguide_float_tip_vivo_float_windows_v3");
        } else {
          result = false;
        }
        break;
      case 26: 
        openShortCutActivity2(26, "authguide_float_tip_short_cut");
        break;
      case 7: 
        // Code 7 has a screen everywhere except a non-lite 3.1 ROM, which matches the -1 entry
        // initTables writes for that case.
        if ((isFuntouchLite) || (!"3.1".equals(romVersionPrefix)))
        {
          openSecureMainActivity(7, "authguide_float_tip_app_info");
        }
        else
        {
          result = false;
        }
        break;
      case 28: 
        if ((("2.5".equals(romVersionPrefix)) || ("2.6".equals(romVersionPrefix)) || (isFuntouchLite))) {
          openInstalledAppDetails(28, "authguide_float_tip_vivo_allow_notification_V2");
        } else if ((("3.0".equals(romVersionPrefix)) || ("3.1".equals(romVersionPrefix)))) {
          openInstalledAppDetails(28, "authguide_float_tip_vivo_allow_notification_V3");
        }
        break;
      case 43: 
      // 43 and 44 never open a guide; resolveAuthState resolves them together instead.
      case 44: 
        result = false;
        break;
      default: 
        // Codes seeded with state 6 in initialize get no screen here.
        if (PermissionHelper.getAuthState(authCode) == 6)
        {
          result = false;
        }
        else if ((("2.5".equals(romVersionPrefix)) || ("2.6".equals(romVersionPrefix)) || (isFuntouchLite)))
        {
          openSoftPermissionDetail(authCode, "authguide_float_tip_vivo_normal_auth_v2");
        }
        else if ("3.0".equals(romVersionPrefix))
        {
          openSoftPermissionDetail(authCode, "authguide_float_tip_vivo_normal_auth_v3");
        }
        else if ("3.1".equals(romVersionPrefix))
        {
          openPermissionManagerDetail(authCode, "authguide_float_tip_vivo_normal_auth_v3");
        }
        break;
      }
    }
    catch (Exception e)
    {
      Logger.error(DebugConfig.TAG, e.getMessage(), e);
      result = false;
    }
    return result;
  }
  
  /**
   * Builds the intent startAuthGuide would launch and asks PackageManager whether it resolves.
   * Codes 24 and 27 defer to the base class. For code 82 on newer prefixes it returns true without
   * a lookup, because openCleanLockActivity2 then only notifies the listener and launches nothing.
   */
  @Override
  public boolean canResolveAuthIntent(int authCode)
  {
    boolean result = false;
    try
    {
      PackageManager pkgManager = DebugConfig.context.getPackageManager();
      
      Intent localIntent = new Intent();
      if (authCode == 11)
      {
        if ((("2.5".equals(romVersionPrefix)) || ("2.6".equals(romVersionPrefix)) || (isFuntouchLite))) {
          localIntent.setClassName("com.iqoo.secure", "com.iqoo.secure.MainActivity");
        } else if ("3.0".equals(romVersionPrefix)) {
          localIntent.setClassName("com.iqoo.secure", "com.iqoo.secure.safeguard.SoftPermissionDetailActivity");
        } else if ("3.1".equals(romVersionPrefix)) {
          localIntent.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity");
        }
      }
      else if (authCode == 5)
      {
        if ((("2.5".equals(romVersionPrefix)) || ("2.6".equals(romVersionPrefix)) || (isFuntouchLite))) {
          localIntent.setClassName("com.iqoo.secure", "com.iqoo.secure.MainActivity");
        } else if ("3.0".equals(romVersionPrefix)) {
          localIntent.setClassName("com.iqoo.secure", "com.iqoo.secure.safeguard.SoftPermissionDetailActivity");
        } else if ("3.1".equals(romVersionPrefix)) {
          localIntent.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity");
        }
      }
      else if (authCode == 12)
      {
        localIntent.setClassName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity");
      }
      else if (authCode == 7)
      {
        if ((isFuntouchLite) || (!"3.1".equals(romVersionPrefix))) {
          localIntent.setClassName("com.iqoo.secure", "com.iqoo.secure.MainActivity");
        } else {
          // result is still false here, so code 7 on a non-lite 3.1 ROM reports no screen.
          return result;
        }
      }
      else if (authCode == 26)
      {
        localIntent.setClassName("com.bbk.launcher2", "com.bbk.launcher2.installshortcut.PurviewActivity");
      }
      else
      {
        if (authCode == 24) {
          return super.canResolveUsageAccess();
        }
        if (authCode == 27) {
          return super.canResolveNotificationAccess();
        }
        if (authCode == 28)
        {
          localIntent.setClassName("com.android.settings", "com.android.settings.applications.InstalledAppDetails");
        }
        else if (authCode == 82)
        {
          if ((("2.5".equals(romVersionPrefix)) || ("2.6".equals(romVersionPrefix)) || (isFuntouchLite))) {
            localIntent.setClassName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity");
          } else {
            return true;
          }
        }
        else if ((VivoAuthGuide.PermissionTable.permissionCodes.containsKey(authCode)) && (PermissionHelper.getAuthState(authCode) != 6))
        {
          localIntent.setClassName("com.android.settings", "com.android.settings.applications.InstalledAppDetails");
        }
      }
      if (pkgManager.resolveActivity(localIntent, 0) != null) {
        result = true;
      }
    }
    catch (Exception e)
    {
      // The exception is logged only when DEBUG is on, but the result is false either way.
      if (DebugConfig.DEBUG) {
        Logger.error(DebugConfig.TAG, e.getMessage(), e);
      }
      result = false;
    }
    return result;
  }
  
  @Override
  public boolean hasPermissionMapping(int authCode)
  {
    // Looks in fallbackCodes, not permissionCodes. Code 7 is present only outside a non-lite 3.1
    // ROM.
    return VivoAuthGuide.PermissionTable.fallbackCodes.containsKey(Integer.valueOf(authCode));
  }
  
  @Override
  public int getPermissionState(int authCodeFallback)
  {
    // Unmapped codes report 6. Mapped ones return their table value: 4 for code 7 and 5 for the
    // rest.
    int authState = 6;
    if (VivoAuthGuide.PermissionTable.fallbackCodes.containsKey(Integer.valueOf(authCodeFallback))) {
      authState = VivoAuthGuide.PermissionTable.fallbackCodes.get(Integer.valueOf(authCodeFallback)).intValue();
    }
    return authState;
  }
  
  /**
   * Special codes are tested before the generic table lookup. Branches that return early skip the
   * setAuthState store at the end, so their stored state is left as it was.
   */
  @Override
  public int resolveAuthState(int authCode)
  {
    int sysState = PermissionHelper.getAuthState(authCode);
    int authState = sysState;
    if ((authCode == 44) || (authCode == 43))
    {
      authState = super.resolveDefaultAuthState(authCode);
      // 43 and 44 share one resolved state, so both entries are written.
      PermissionHelper.setAuthState(43, authState);
      PermissionHelper.setAuthState(44, authState);
    }
    else if (authCode == 11)
    {
      // The provider result is returned but not stored back into PermissionHelper.
      return VivoAuthGuide.PermissionTable.queryBackgroundRestriction(sysState);
    }
    else if (authCode == 5)
    {
      // Outside a non-lite 3.1 ROM, the provider's float-window mode is read and stored. On a
      // non-lite 3.1 ROM, the stored state is returned unchanged.
      if ((isFuntouchLite) || (!"3.1".equals(romVersionPrefix)))
      {
        authState = VivoAuthGuide.PermissionTable.queryFloatWindowMode();
        PermissionHelper.setAuthState(5, authState);
      }
      else
      {
        authState = sysState;
      }
      return authState;
    }
    else if ((authCode == 24) || (authCode == 27) || (authCode == 66) || (authCode == 71))
    {
      // These codes use base-class resolution and then fall through to the store.
      authState = super.resolveDefaultAuthState(authCode);
    }
    else if ((authCode == 7) || (authCode == 8) || (authCode == 10) || (authCode == 25) || (authCode == 26) || (authCode == 28) || (authCode == 12))
    {
      // These codes return the stored state unchanged, with no query.
      return sysState;
    }
    else if (authCode == 82)
    {
      return sysState;
    }
    else if ((VivoAuthGuide.PermissionTable.permissionCodes.containsKey(authCode)) && (VivoAuthGuide.PermissionTable.permissionCodes.get(Integer.valueOf(authCode)).intValue() != -1))
    {
      int privacyState = VivoAuthGuide.PermissionTable.getPermissionState(authCode);
      // Example: code 2 maps to id 4. Under a supported prefix, a service result of 0 or 1 becomes
      // state 1, 2 stays 2, 3 becomes 8, and any other result keeps the stored state.
      if (("2.5".equals(romVersionPrefix)) || ("2.6".equals(romVersionPrefix)) || ("3.0".equals(romVersionPrefix)) || ("3.1".equals(romVersionPrefix)))
      {
        if ((privacyState == 1) || (privacyState == 0))
        {
          authState = 1;
        }
        else if (privacyState == 2)
        {
          authState = 2;
        }
        else if (privacyState == 3)
        {
          authState = 8;
        }
      }
      else if (privacyState == 0)
      {
        authState = 1;
      }
      else if (privacyState == -1)
      {
        authState = 2;
      }
      else if ((privacyState == 4) || (privacyState == 0))
      {
        authState = 5;
      }
      else if (privacyState == 1)
      {
        authState = 8;
      }
    }
    PermissionHelper.setAuthState(authCode, authState);
    return authState;
  }
  
  @Override
  public boolean isExcludedCode(int authCode)
  {
    // Only 66 and 71 are excluded; resolveAuthState still handles them through the base class.
    return (authCode == 66) || (authCode == 71);
  }
  
  @Override
  public void release() {}
  
  /**
   * Holds static lookup maps and query helpers. permissionCodes maps an auth code to a ROM
   * permission id, or -1 for none, and fallbackCodes maps codes to a fallback state. Both maps are
   * null until initTables runs.
   */
  static class PermissionTable
  {
    public static Map<Integer, Integer> permissionCodes;
    public static Map<Integer, Integer> fallbackCodes;
    
    PermissionTable() {}
    
    /**
     * Replaces both maps on each call. It reads VivoAuthGuide's static prefix and lite flag, so it
     * must run after initialize has parsed the version.
     */
    public static void initTables()
    {
      permissionCodes = new HashMap();
      fallbackCodes = new HashMap();
      
      // -1 marks codes that have no vivo permission id
      permissionCodes.put(Integer.valueOf(1), Integer.valueOf(0));
      permissionCodes.put(Integer.valueOf(2), Integer.valueOf(4));
      permissionCodes.put(Integer.valueOf(3), Integer.valueOf(8));
      permissionCodes.put(Integer.valueOf(4), Integer.valueOf(10));
      permissionCodes.put(Integer.valueOf(5), Integer.valueOf(1));
      permissionCodes.put(Integer.valueOf(6), Integer.valueOf(13));
      permissionCodes.put(Integer.valueOf(8), Integer.valueOf(-1));
      permissionCodes.put(Integer.valueOf(9), Integer.valueOf(14));
      permissionCodes.put(Integer.valueOf(10), Integer.valueOf(-1));
      permissionCodes.put(Integer.valueOf(11), Integer.valueOf(1));
      permissionCodes.put(Integer.valueOf(12), Integer.valueOf(1));
      permissionCodes.put(Integer.valueOf(13), Integer.valueOf(2));
      permissionCodes.put(Integer.valueOf(14), Integer.valueOf(1));
      permissionCodes.put(Integer.valueOf(15), Integer.valueOf(3));
      permissionCodes.put(Integer.valueOf(16), Integer.valueOf(4));
      permissionCodes.put(Integer.valueOf(17), Integer.valueOf(9));
      permissionCodes.put(Integer.valueOf(18), Integer.valueOf(5));
      permissionCodes.put(Integer.valueOf(19), Integer.valueOf(12));
      permissionCodes.put(Integer.valueOf(20), Integer.valueOf(16));
      permissionCodes.put(Integer.valueOf(21), Integer.valueOf(18));
      permissionCodes.put(Integer.valueOf(22), Integer.valueOf(19));
      permissionCodes.put(Integer.valueOf(23), Integer.valueOf(5));
      permissionCodes.put(Integer.valueOf(24), Integer.valueOf(100));
      permissionCodes.put(Integer.valueOf(25), Integer.valueOf(-1));
      permissionCodes.put(Integer.valueOf(26), Integer.valueOf(1));
      permissionCodes.put(Integer.valueOf(27), Integer.valueOf(1));
      permissionCodes.put(Integer.valueOf(28), Integer.valueOf(1));
      permissionCodes.put(Integer.valueOf(43), Integer.valueOf(1));
      permissionCodes.put(Integer.valueOf(44), Integer.valueOf(1));
      
      permissionCodes.put(Integer.valueOf(82), Integer.valueOf(1));
      
      // Code 7 gets id 1 and a fallback state of 4 unless the ROM is a non-lite 3.1; there it gets
      // -1.
      if ((VivoAuthGuide.isFuntouchLite) || (!"3.1".equals(VivoAuthGuide.romVersionPrefix)))
      {
        permissionCodes.put(Integer.valueOf(7), Integer.valueOf(1));
        
        fallbackCodes.put(Integer.valueOf(7), Integer.valueOf(4));
      }
      else
      {
        permissionCodes.put(Integer.valueOf(7), Integer.valueOf(-1));
      }
      fallbackCodes.put(Integer.valueOf(4), Integer.valueOf(5));
      
      fallbackCodes.put(Integer.valueOf(1), Integer.valueOf(5));
      
      fallbackCodes.put(Integer.valueOf(28), Integer.valueOf(5));
      
      fallbackCodes.put(Integer.valueOf(5), Integer.valueOf(5));
      
      fallbackCodes.put(Integer.valueOf(26), Integer.valueOf(5));
      
      fallbackCodes.put(Integer.valueOf(82), Integer.valueOf(5));
    }
    
    /**
     * Gets the system service by name, calls getAppPermission(packageName) on it, then calls
     * getPermissionResult(id) on the object returned. Any failure gives 0, including
     * getSystemService returning null, which makes the getClass call throw.
     */
    private static int queryPermissionResult(int vivoPermissionCode)
    {
      int permissionState = 0;
      try
      {
        Object obj = DebugConfig.context.getSystemService("vivo_permission_service");
        Method method = obj.getClass().getDeclaredMethod("getAppPermission", new Class[] { String.class });
        obj = method.invoke(obj, new Object[] { DebugConfig.packageName });
        method = obj.getClass().getDeclaredMethod("getPermissionResult", new Class[] { Integer.TYPE });
        permissionState = ((Integer)method.invoke(obj, new Object[] { Integer.valueOf(vivoPermissionCode) })).intValue();
      }
      catch (Exception e)
      {
        Logger.error(DebugConfig.TAG, e.getMessage(), e);
        permissionState = 0;
      }
      return permissionState;
    }
    
    /**
     * Returns 0 for unmapped codes, and for -1 ids other than code 5. Real ids go to
     * queryPermissionResult.
     */
    public static int getPermissionState(int authCode)
    {
      int permissionState = 0;
      if (permissionCodes.containsKey(Integer.valueOf(authCode)))
      {
        int vivoPermissionCode = permissionCodes.get(Integer.valueOf(authCode)).intValue();
        if (vivoPermissionCode == -1)
        {
          if (authCode == 5) {
            permissionState = queryFloatWindowMode();
          }
        }
        else {
          permissionState = queryPermissionResult(vivoPermissionCode);
        }
      }
      return permissionState;
    }
    
    /**
     * Looks up this package in the provider's list. Any matching row gives 1 and an empty cursor
     * gives 2. A null cursor or an exception returns the passed-in state unchanged.
     */
    public static int queryBackgroundRestriction(int authState)
    {
      int result = authState;
      try
      {
        ContentResolver contentResolver = DebugConfig.context.getContentResolver();
        
        Cursor cursor = contentResolver.query(Uri.parse("content://com.iqoo.secure.provider.secureprovider/forbidbgstartappslist"), null, "pkgname=?", new String[] { DebugConfig.context.getPackageName() }, null);
        if (cursor != null) {
          if (cursor.getCount() > 0) {
            result = 1;
          } else {
            result = 2;
          }
        }
      }
      catch (Exception e)
      {
        Logger.error(DebugConfig.TAG, e.getMessage(), e);
      }
      return result;
    }
    
    /**
     * The loop overwrites value on each row, so the last matching row wins. No rows gives "", and
     * an exception returns whatever value held at that point.
     */
    private static String queryProviderValue(String uriString, String column)
    {
      String value = "";
      try
      {
        ContentResolver contentResolver = DebugConfig.context.getContentResolver();
        Uri contentUri = Uri.parse(uriString);
        Cursor cursor = contentResolver.query(contentUri, null, "pkgname=?", new String[] { DebugConfig.packageName }, null);
        if ((cursor != null) && (cursor.moveToFirst())) {
          do
          {
            int columnIndex = cursor.getColumnIndex(column);
            value = cursor.getString(columnIndex);
          } while (cursor.moveToNext());
        } else {
          value = "";
        }
      }
      catch (Exception e)
      {
        Logger.error(DebugConfig.TAG, e.getMessage(), e);
      }
      return value;
    }
    
    /**
     * Starts at 3, which is kept when there is no row. A stored mode of "0" maps to 1, "1" maps to
     * 2, and any other number stays 3.
     */
    private static int queryFloatWindowMode()
    {
      int result = 3;
      String uri = "content://com.iqoo.secure.provider.secureprovider/allowfloatwindowapp";
      String column = "currentlmode";
      String value = queryProviderValue(uri, column);
      if (!TextUtils.isEmpty(value))
      {
        int state = Integer.valueOf(value).intValue();
        if (state == 0) {
          result = 1;
        } else if (state == 1) {
          result = 2;
        }
      }
      return result;
    }
  }
  
  /**
   * On 2.5, 2.6 or the lite build, launches the whitelist activity and reports event 2. Otherwise
   * it launches nothing and sends only event 4 with a different tip key.
   */
  private void openCleanLockActivity2(int i)
  {
    Logger.debug(DebugConfig.TAG, "openCleanLockActivity()");
    if ((("2.5".equals(romVersionPrefix)) || ("2.6".equals(romVersionPrefix)) || (isFuntouchLite)))
    {
      Intent intent = new Intent();
      intent.setClassName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity");
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      DebugConfig.context.startActivity(intent);
      DebugConfig.guideListener.onGuide(2, i, "authguide_float_tip_clean_clock");
    }
    else
    {
      DebugConfig.guideListener.onGuide(4, i, "letv_vivo_oppo_miui_clean_lock_v1");
    }
  }
  
  @Override
  public String getRomName()
  {
    return romName;
  }
  
  @Override
  public String getRomFullVersion()
  {
    return romFullVersion;
  }
  
  /**
   * Returns 301 to 304 for supported prefixes, and 0 otherwise.
   */
  @Override
  public int getRomVersionCode()
  {
    return romVersionCode;
  }
}
