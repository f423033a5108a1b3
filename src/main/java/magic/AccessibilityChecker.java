/*
 * Decides whether one specific accessibility service class is enabled for the calling app. It
 * first scans the services that AccessibilityManager reports as enabled with generic feedback,
 * matching on class name and ignoring any exception there. If that finds nothing, it parses the
 * secure enabled-services setting instead. Below API 16 it returns false without checking either
 * source.
 */
package magic;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

public class AccessibilityChecker {
    @SuppressLint("NewApi")
    public static boolean isAccessibilityServiceEnabled(Context context) {
        // Below API 16 the method reports false at once, without reading the secure setting
        // either.
        if (Build.VERSION.SDK_INT < 16) {
            return false;
        }

        try {
            final AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // Only services registered with generic feedback are listed, so a match here depends
            // on the service declaring that feedback type.
            final List<AccessibilityServiceInfo> enabledServices = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
            if (enabledServices != null && !enabledServices.isEmpty()) {
                for (final AccessibilityServiceInfo enabledService : enabledServices) {
                    final ResolveInfo resolveInfo = enabledService.getResolveInfo();
                    // Only the class name is compared, not the package, so this class name under
                    // any package counts as a match.
                    if (resolveInfo != null && "com.qihoo360.mobilesafe.lib.adapter.service.AccService".equals(resolveInfo.serviceInfo.name)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }

        // Fall back to the secure setting, which also covers the service running in its own process.
        String service = context.getPackageName() + "/com.qihoo360.mobilesafe.lib.adapter.service.AccService";
        // The setting is a colon-separated list of package/class component names, and each entry
        // is compared without regard to case.
        String enabledAccessibilityServices = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (!TextUtils.isEmpty(enabledAccessibilityServices)) {
            TextUtils.SimpleStringSplitter simpleStringSplitter = new TextUtils.SimpleStringSplitter(':');
            simpleStringSplitter.setString(enabledAccessibilityServices);
            while (simpleStringSplitter.hasNext()) {
                String componentName = simpleStringSplitter.next();
                // Empty entries, such as one left by a trailing colon, are skipped.
                if (!TextUtils.isEmpty(componentName)) {
                    if (componentName.equalsIgnoreCase(service)) {
                        return true;
                    }
                    String temp = context.getPackageName() + ":accessibiliby/com.qihoo360.mobilesafe.lib.adapter.service.AccService";
                    if (componentName.equalsIgnoreCase(temp)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
