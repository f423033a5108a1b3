/*
 * Wraps a host context so that assets, resources and theme come from a separate APK file. Loading
 * runs in three dependent stages: an AssetManager pointed at the APK through reflection, then
 * Resources built on it with the host's display metrics and configuration, then a theme from the
 * platform's internal base Theme style. A stage that fails is logged, and it and every later field
 * stay null. create uses the theme as the success test. readMetaData scans the APK's compiled
 * AndroidManifest.xml for a meta-data element and converts its value into a Bundle.
 */
package com.dralerio.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import lanrovex.ReflectUtils;

public class PluginContext extends ContextWrapper {
    private Resources resources;
    private Resources.Theme theme;
    private AssetManager assetManager;

    /**
     * Never throws from loading, because loadPlugin catches everything; the overridden getters may
     * then return null.
     */
    public PluginContext(Context base, String apkPath) {
        super(base);
        loadPlugin(base, apkPath);
    }

    @Override
    public AssetManager getAssets() {
        return assetManager;
    }

    @Override
    public Resources getResources() {
        return resources;
    }

    @Override
    public Resources.Theme getTheme() {
        return theme;
    }

    /**
     * A theme is assigned only after both assets and resources were built and createTheme returned
     * normally, so null here means loading failed at some stage.
     */
    public static Context create(Context base, String apkPath) {
        PluginContext context = new PluginContext(base, apkPath);
        if (context.getTheme() != null) {
            return context;
        }
        return null;
    }

    /**
     * Returns null for an empty name or a context whose assets or resources failed to load.
     */
    public Bundle readMetaData(String name) {
        if (TextUtils.isEmpty(name) || assetManager == null || resources == null) {
            return null;
        }
        Bundle result = null;
        XmlResourceParser parser = null;
        try {
            parser = assetManager.openXmlResourceParser("AndroidManifest.xml");
            // The flag is set by any start tag whose name attribute matches and is never reset, so
            // the first meta-data tag at or after that tag is the one read.
            boolean isMetaData = false;
            int event = parser.getEventType();
            while (event != XmlResourceParser.END_DOCUMENT) {
                switch (event) {
                    case XmlResourceParser.START_TAG:
                        String tag = parser.getName();
                        int attrCount = parser.getAttributeCount();
                        String attrName = null;
                        for (int i = 0; i < attrCount; i++) {
                            // Matches the bare attribute name "name", so the namespace of the
                            // attribute is not compared; only the first such attribute is used.
                            if ("name".equals(parser.getAttributeName(i))) {
                                attrName =  parser.getAttributeValue(i);
                                break;
                            }
                        }
                        if (name.equals(attrName)) {
                            isMetaData = true;
                        }
                        if ("meta-data".equals(tag) && isMetaData) {
                            String[] errout = new String[1];
                            // The error slot is filled on failure but not read here; the result
                            // may be null when the entry has no usable value.
                            result = readMetaDataEntry(resources, parser, null, errout);
                            // Returning inside the try still runs the finally block, which closes
                            // the parser.
                            return result;
                        }
                        break;
                }
                event = parser.next();
            }//while
        } catch (Exception e) {
            // Any parse error leaves result null, so null is returned.
            Log.e("PluginContext", "e " + e);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        return result;
    }


    private void loadPlugin(Context context, String apkPath) {
        try {
            assetManager = createAssetManager(apkPath);
            if (assetManager != null) {
                resources = createResources(context, assetManager);
            }

            if (resources != null) {
                theme = createTheme(resources);
            }
        } catch (Throwable e) {
            Log.e("PluginContext", "e " + e);
        }
    }

    private AssetManager createAssetManager(String apkPath) {
        AssetManager am = null;
        try {
            am = AssetManager.class.newInstance();
            // addAssetPath is not public, so it is called reflectively. Null is returned if this
            // call throws or adds no path.
            Object cookie = AssetManager.class.getDeclaredMethod("addAssetPath", String.class).invoke(am, apkPath);
            // addAssetPath returns an int cookie, and 0 means the path was not added.
            if (!(cookie instanceof Integer) || (Integer) cookie == 0) {
                return null;
            }
        } catch (Throwable e) {
            Log.e("PluginContext", "e " + e);
            return null;
        }
        return am;
    }

    private Resources createResources(Context context, AssetManager am) {
        // Uses the host's metrics and configuration so plugin resources resolve for the same
        // density, locale and orientation as the host.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Configuration config = context.getResources().getConfiguration();
        return new Resources(am, metrics, config);
    }

    private Resources.Theme createTheme(Resources resources) {
        Resources.Theme theme = resources.newTheme();
        theme.applyStyle(getResourceId("com.android.internal.R.style.Theme"), true);
        return theme;
    }

    // Resolves an id written as "package.R.type.name" through the R$type class.
    private int getResourceId(String id) {
        int resourceId = -1;
        try {
            // For "com.android.internal.R.style.Theme", ".R." starts at index 20, so pathA is
            // "com.android.internal.R", fieldName is "Theme", className is "style", and the class
            // loaded is com.android.internal.R$style.
            String pathA = id.substring(0, id.indexOf(".R.") + 2);
            int startB = id.lastIndexOf(".");
            String fieldName = id.substring(startB + 1, id.length());
            String pathB = id.substring(0, startB);
            String className = pathB.substring(pathB.lastIndexOf(".") + 1, pathB.length());
            Class clzA = Class.forName(pathA + "$" + className);
            Field field = clzA.getDeclaredField(fieldName);
            // The R field is static, so the receiver is null.
            resourceId = field.getInt(null);
        } catch (Throwable e) {
            Log.e("PluginContext", "e " + e);
        }
        // Stays -1 when the class or field can't be found or read.
        return resourceId;
    }

    /**
     * Reads one meta-data element's android:name, android:resource and android:value through the
     * internal AndroidManifestMetaData styleable indices, and adds the value to data, creating a
     * Bundle when data is null.
     */
    private Bundle readMetaDataEntry(Resources resources, XmlResourceParser parser, Bundle data, String errorMsg[]) {
        int sName = 0;
        int sValue = 0;
        int sRes = 0;
        TypedArray v = null;
        try {
            // The styleable array and its indices are internal, so they are looked up
            // reflectively; on failure the indices stay 0.
            Class clz = Class.forName("com.android.internal.R$styleable");
            v = resources.obtainAttributes(parser, (int[]) ReflectUtils.getStaticField(clz, "AndroidManifestMetaData"));
            sName = (Integer) ReflectUtils.getStaticField(clz, "AndroidManifestMetaData_name");
            sValue = (Integer) ReflectUtils.getStaticField(clz, "AndroidManifestMetaData_value");
            sRes = (Integer) ReflectUtils.getStaticField(clz, "AndroidManifestMetaData_resource");
        } catch (Exception e) {
            Log.e("PluginContext", "e " + e);
        }
        if (data == null) {
            data = new Bundle();
        }
        String name = null;
        try {
            // getNonConfigurationString is not public, so it is invoked reflectively; name stays
            // null if that fails.
            Method m = TypedArray.class.getDeclaredMethod("getNonConfigurationString", Integer.TYPE, Integer.TYPE);
            name = (String) m.invoke(v, sName, 0);
        } catch (Exception e) {
            Log.e("PluginContext", "e " + e);
        }
        if (name == null) {
            errorMsg[0] = "<meta-data> requires an android:name attribute";
            v.recycle();
            return null;
        }

        name = name.intern();

        // A nonzero resource reference wins over android:value and is stored as its int id.
        TypedValue tv = v.peekValue(sRes);
        if (tv != null && tv.resourceId != 0) {
            data.putInt(name, tv.resourceId);
        } else {
            tv = v.peekValue(sValue);
            if (tv == null){
                errorMsg[0] = "<meta-data> requires an android:value or android:resource attribute";
                data = null;
            }else if (tv.type == TypedValue.TYPE_STRING) {
                CharSequence cs = tv.coerceToString();
                data.putString(name, cs != null ? cs.toString().intern() : null);
            } else if (tv.type == TypedValue.TYPE_INT_BOOLEAN) {
                data.putBoolean(name, tv.data != 0);
            } else if (tv.type >= TypedValue.TYPE_FIRST_INT && tv.type <= TypedValue.TYPE_LAST_INT) {
                data.putInt(name, tv.data);
            } else if (tv.type == TypedValue.TYPE_FLOAT) {
                data.putFloat(name, tv.getFloat());
            } else {
                // Other types, such as dimensions and fractions, produce an error and a null
                // result.
                errorMsg[0] = "<meta-data> only supports string, integer, float, color, boolean, and resource reference types";
                data = null;
            }
        }

        // The TypedArray is recycled before returning on every path that reaches here.
        v.recycle();
        return data;
    }
}
