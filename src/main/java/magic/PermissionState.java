/*
 * A mutable record of one permission code: its status, flag bits, text and an intent.
 */
package magic;

import android.content.Intent;

public class PermissionState {

    public int code = 0;

    public PermissionStatus state = PermissionStatus.UNKNOWN;

    public int flags = 0;

    public String description;

    public Intent intent;
}
