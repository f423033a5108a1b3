/*
 * Holds one PermissionState per known code in a hash map. The entries are created at construction
 * with status UNKNOWN and flags zero.
 */
package magic;

import android.content.Context;

import java.util.HashMap;

public class PermissionTable {
    private String romName = null;
    /**
     * Each key equals the code stored in its entry.
     */
    private final HashMap<Integer, PermissionState> permissions = new HashMap<Integer, PermissionState>();
    private Context context = null;

    public PermissionTable(final Context context) {
        this.context = context;
        initPermissions();
    }

    private void initPermissions() {
        PermissionState lock = new PermissionState();
        lock.code = 1;
        permissions.put(1, lock);
        lock = new PermissionState();
        lock.code = 2;
        permissions.put(2, lock);
        lock = new PermissionState();
        lock.code = 3;
        permissions.put(3, lock);
        lock = new PermissionState();
        lock.code = 4;
        permissions.put(4, lock);
        lock = new PermissionState();
        lock.code = 5;
        permissions.put(5, lock);
        lock = new PermissionState();
        lock.code = 6;
        permissions.put(6, lock);
        lock = new PermissionState();
        lock.code = 7;
        permissions.put(7, lock);
        lock = new PermissionState();
        lock.code = 124;
        permissions.put(124, lock);
        lock = new PermissionState();
        lock.code = 112;
        permissions.put(112, lock);
    }

    public PermissionState getPermission(int code) {
        // Returns null for any code other than 1 to 7, 112 and 124. A caller that reads fields
        // from the result must pass one of those codes.
        return permissions.get(code);
    }

}
