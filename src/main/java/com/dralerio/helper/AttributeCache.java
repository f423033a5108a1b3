package com.dralerio.helper;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Theme attributes of other packages' activities, read through their package contexts and kept
 * by package, theme and attribute set.
 */
public class AttributeCache {
    private static AttributeCache instance;
    private final Context context;
    private final Map<String, Entry> entries = new HashMap<>();

    public static class Entry {
        public final TypedArray array;

        Entry(TypedArray array) {
            this.array = array;
        }
    }

    private AttributeCache(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        if (instance == null || instance.context != context) {
            instance = new AttributeCache(context);
        }
    }

    public static AttributeCache instance() {
        return instance;
    }

    /** The theme's values of the attributes, or null when the package or theme can't be read. */
    public synchronized Entry get(String packageName, int theme, int[] styleable) {
        if (styleable == null) {
            return null;
        }
        String key = packageName + "/" + theme + "/" + System.identityHashCode(styleable);
        Entry entry = entries.get(key);
        if (entry == null) {
            try {
                Context packageContext = context.createPackageContext(packageName, 0);
                packageContext.setTheme(theme);
                entry = new Entry(packageContext.getTheme().obtainStyledAttributes(styleable));
                entries.put(key, entry);
            } catch (Exception e) {
                return null;
            }
        }
        return entry;
    }
}
