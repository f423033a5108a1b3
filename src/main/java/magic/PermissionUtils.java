/*
 * Answers Android permission questions by calling platform methods through reflection. A static
 * table maps small integer indices to permission strings. checkSelfPermission and
 * shouldShowRationale look up and invoke platform methods by name, falling back to "denied" or
 * false when reflection fails. canDrawOverlays and canWriteSettings first confirm that the
 * matching settings screen resolves for this package before asking Settings. Exceptions raised
 * inside the reflective calls are logged through Logger and not rethrown.
 */
package magic;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.lang.reflect.Method;
import java.util.HashMap;

public class PermissionUtils
{
  /**
   * Keys are sparse (0, 1, 4, 6, 10, ...), so a lookup such as get(2) returns null rather than a
   * permission string.
   */
  public static HashMap<Integer, String> permissionNames = new HashMap();
  
  static
  {
    permissionNames.put(Integer.valueOf(0), "android.permission.ACCESS_COARSE_LOCATION");
    permissionNames.put(Integer.valueOf(1), "android.permission.ACCESS_FINE_LOCATION");
    permissionNames.put(Integer.valueOf(4), "android.permission.READ_CONTACTS");
    permissionNames.put(Integer.valueOf(6), "android.permission.READ_CALL_LOG");
    permissionNames.put(Integer.valueOf(10), "android.permission.ACCESS_WIFI_STATE");
    permissionNames.put(Integer.valueOf(13), "android.permission.CALL_PHONE");
    permissionNames.put(Integer.valueOf(14), "android.permission.READ_SMS");
    permissionNames.put(Integer.valueOf(16), "android.permission.RECEIVE_SMS");
    permissionNames.put(Integer.valueOf(18), "android.permission.RECEIVE_MMS");
    permissionNames.put(Integer.valueOf(19), "android.permission.RECEIVE_WAP_PUSH");
    permissionNames.put(Integer.valueOf(20), "android.permission.SEND_SMS");
    permissionNames.put(Integer.valueOf(23), "android.permission.WRITE_SETTINGS");
    permissionNames.put(Integer.valueOf(24), "android.permission.SYSTEM_ALERT_WINDOW");
    permissionNames.put(Integer.valueOf(26), "android.permission.CAMERA");
    permissionNames.put(Integer.valueOf(27), "android.permission.RECORD_AUDIO");
    permissionNames.put(Integer.valueOf(51), "android.permission.READ_PHONE_STATE");
  }
  
  public PermissionUtils() {}
  
  /**
   * Invokes ContextWrapper.checkSelfPermission on the application context; the starting value -1
   * equals PackageManager.PERMISSION_DENIED, so any reflection failure reads as not granted.
   */
  public static int checkSelfPermission(Context context, String permission)
  {
    int result = -1;
    // This call sits outside the try, so a null context throws instead of producing -1.
    context = context.getApplicationContext();
    try
    {
      Method m = ContextWrapper.class.getDeclaredMethod("checkSelfPermission", new Class[] { String.class });
      
      result = ((Integer)m.invoke(context, new Object[] { permission })).intValue();
    }
    catch (Exception e)
    {
      Logger.error(DebugConfig.TAG, e.getMessage(), e);
    }
    return result;
  }
  
  public static boolean hasPermission(Context context, String permission)
  {
    // True only when the reflective check yields PERMISSION_GRANTED (0); the -1 failure value
    // always gives false.
    return checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
  }
  
  public static boolean shouldShowRationale(Context context, String permission)
  {
    boolean result = false;
    try
    {
      context = context.getApplicationContext();
      PackageManager pm = context.getPackageManager();
      // The lookup uses the runtime class of the PackageManager, and getDeclaredMethod throws
      // rather than returning null when the method is absent, so that case lands in the catch and
      // yields false.
      Method method = pm.getClass().getDeclaredMethod("shouldShowRequestPermissionRationale", new Class[] { String.class });
      
      if (method != null)
      {
        // Needed because a declared method found this way may be non-public.
        method.setAccessible(true);
        
        Object propValue = method.invoke(pm, new Object[] { permission });
        // A null or non-Boolean return leaves the result false.
        if ((propValue instanceof Boolean)) {
          result = ((Boolean)propValue).booleanValue();
        }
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
   * Returns false at once when no activity handles the overlay settings intent for this package.
   * Otherwise it calls Settings.canDrawOverlays(Context) reflectively; the null receiver works
   * because the method is static. If getMethod finds nothing, the exception is logged and false is
   * returned.
   */
  public static boolean canDrawOverlays(Context context)
  {
    Intent checkIntent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
    checkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The data is a package: URI naming this app, for example package:com.example.app.
    checkIntent.setData(Uri.parse("package:" + context.getPackageName()));
    PackageManager pm = context.getPackageManager();
    if (pm.resolveActivity(checkIntent, 0) == null) {
      return false;
    }
    boolean result = false;
    try
    {
      Class clazzSettings = Class.forName("android.provider.Settings");
      Method canDrawOverlaysMethod = clazzSettings.getMethod("canDrawOverlays", new Class[] { Context.class });
      
      Object objCanDrawOverlays = canDrawOverlaysMethod.invoke(null, new Object[] { context });
      if ((objCanDrawOverlays instanceof Boolean)) {
        result = ((Boolean)objCanDrawOverlays).booleanValue();
      }
    }
    catch (Exception e)
    {
      Logger.error(DebugConfig.TAG, e.getMessage(), e);
    }
    return result;
  }
  

  /**
   * Same pattern as canDrawOverlays, gated on the write-settings screen and calling
   * Settings.System.canWrite(Context). The $ in the class name selects the nested System class.
   */
  public static boolean canWriteSettings(Context context)
  {
    Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
    writeSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    writeSettingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
    PackageManager pm = context.getPackageManager();
    if (pm.resolveActivity(writeSettingsIntent, 0) == null) {
      return false;
    }
    boolean result = false;
    try
    {
      Class clazzSettings = Class.forName("android.provider.Settings$System");
      Method canWriteMethod = clazzSettings.getMethod("canWrite", new Class[] { Context.class });
      
      Object objCanWrite = canWriteMethod.invoke(null, new Object[] { context });
      if ((objCanWrite instanceof Boolean)) {
        result = ((Boolean)objCanWrite).booleanValue();
      }
    }
    catch (Exception e)
    {
      Logger.error(DebugConfig.TAG, e.getMessage(), e);
    }
    return result;
  }
}
