package com.dralerio.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dralerio.droidplugin.pm.PackageEngineTest;
import com.dralerio.droidplugin.pm.PluginPackageManager;
import com.qihoo.magic.UserPluginHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

/**
 * The host's share entries follow the space's apps that take shared content.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {
    private Application app;
    private PackageManager pm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        ShareHelper.packageTargets.clear();
    }

    @Test
    public void addingAnAppThatTakesSharesEnablesItsEntryAndRemovingItDisablesIt() throws Exception {
        shareTarget("com.tencent.mm", "com.tencent.mm.ShareImgUI");
        shareTarget("com.example.photos", "com.example.photos.ShareActivity");
        PackageEngineTest.phoneApp(pm, "com.example.notes", "Notes");   // takes no shares

        UserPluginHelper.installPlugin(app, "com.tencent.mm", null);
        UserPluginHelper.installPlugin(app, "com.example.notes", null);
        PackageEngineTest.settle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("magic.share_com.tencent.mm"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("magic.share_remain.apps"));

        UserPluginHelper.installPlugin(app, "com.example.photos", null);
        PackageEngineTest.settle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("magic.share_remain.apps"));
        assertTrue(ShareHelper.packageTargets.containsKey("com.example.photos"));

        UserPluginHelper.removePlugin(app, "com.tencent.mm", null);
        PackageEngineTest.settle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("magic.share_com.tencent.mm"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("magic.share_remain.apps"));

        // The shared entry stays while another app still takes shares through it.
        shareTarget("com.example.gallery", "com.example.gallery.ShareActivity");
        UserPluginHelper.installPlugin(app, "com.example.gallery", null);
        PackageEngineTest.settle();
        UserPluginHelper.removePlugin(app, "com.example.photos", null);
        PackageEngineTest.settle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("magic.share_remain.apps"));
    }

    @Test
    public void theLastPluginsTargetsAreKeptWhenAHostEntryEndsTheList() {
        final List<ResolveInfo> found = Arrays.asList(
                resolve("com.example.photos", "A"), resolve("com.example.photos", "B"), resolve(app.getPackageName(), "Host"));
        PluginPackageManager core = (PluginPackageManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PluginPackageManager.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return found;
                    }
                });

        assertTrue(ShareHelper.queryShareTargets(app, core));

        assertEquals(2, ShareHelper.packageTargets.get("com.example.photos").size());
        assertEquals(1, ShareHelper.packageTargets.size());
        ShareHelper.updateShareComponents(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("magic.share_remain.apps"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("magic.share_com.tencent.mm"));
    }

    private int state(String name) {
        return pm.getComponentEnabledSetting(new ComponentName(app.getPackageName(), name));
    }

    /** A phone app with an activity that takes shared images. */
    private void shareTarget(String pkg, String activity) throws Exception {
        PackageEngineTest.phoneApp(pm, pkg, pkg);
        ComponentName share = new ComponentName(pkg, activity);
        shadowOf(pm).addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(pm).addIntentFilterForActivity(share, filter);
    }

    private static ResolveInfo resolve(String pkg, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = name;
        return info;
    }
}
