/*
 * Contract for receiving accessibility events and for starting a permission request whose outcome
 * goes to a PermissionCallback.
 */
package magic;

import android.view.accessibility.AccessibilityEvent;

import com.qihoo360.mobilesafe.lib.adapter.service.PermissionCallback;

import java.util.List;

public interface AccessibilityListener {
    void onAccessibilityEvent(AccessibilityEvent event);
    void requestAccess(int code, List<String> packageNames, String exposed, String[] extraData, PermissionCallback listener, boolean twice);
}
