package lanrovex;

import android.content.Intent;

/**
 * An intent a space app sends, with the package it targets.
 */
public class IntentTarget {
    public Intent intent;
    public String packageName;
}
