package magic;

import android.content.Context;

/**
 * Every accessor takes both a file and a key, and each getter also takes a default from the
 * caller.
 */
public interface PreferenceStore {
    public void putLong(Context context, String file, String key, long value);

    public void putString(Context context, String file, String key, String value);

    public void putBoolean(Context context, String file, String key, boolean value);

    public long getLong(Context context, String file, String key, long def);

    public String getString(Context context, String file, String key, String def);

    public boolean getBoolean(Context context, String file, String key, boolean def);
}
