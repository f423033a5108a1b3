/*
 * Reads Intent extras without letting a RuntimeException escape. Each helper returns the caller's
 * default, or null, when the read throws, and this also covers a null intent because the resulting
 * NullPointerException is caught.
 */
package magic;

import android.content.Intent;
import android.os.Parcelable;

import java.util.ArrayList;

public class IntentExtras {
    public static int getIntExtraSafe(Intent intent, String name, int defaultValue) {
        int value = defaultValue;
        try {
            value = intent.getIntExtra(name, defaultValue);
        } catch (RuntimeException e) {
        }
        return value;
    }

    public static String getStringExtraSafe(Intent intent, String name) {
        String value = null;
        try {
            value = intent.getStringExtra(name);
        } catch (RuntimeException e) {
        }
        return value;
    }

    public static boolean getBooleanExtraSafe(Intent intent, String name, boolean defaultValue) {
        boolean value = defaultValue;
        try {
            value = intent.getBooleanExtra(name, defaultValue);
        } catch (RuntimeException e) {
        }
        return value;
    }

    /**
     * The element type T is inferred from the caller and not checked here, so a mismatched type
     * only surfaces where the result is used.
     */
    public static <T extends Parcelable> T getParcelableExtraSafe(Intent intent, String name) {
        T value = null;
        try {
            value = intent.getParcelableExtra(name);
        } catch (RuntimeException e) {
        }
        return value;
    }

    public static <T extends Parcelable> ArrayList<T> getParcelableArrayListExtraSafe(Intent intent, String name) {
        ArrayList<T> value = null;
        try {
            value = intent.getParcelableArrayListExtra(name);
        } catch (RuntimeException e) {
        }
        return value;
    }
}
