package magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The JS bridge pages get as "droidplugin_app": packages, intents and the lottery counter. */
@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {

    @Test
    public void listsTheDevicesPackagesAndOpensOnlyBrowsableIntents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.versionCode = 7;
        shadowOf(app.getPackageManager()).installPackage(notes);
        // Pages get the bridge from the screen that shows them.
        android.app.Activity page = org.robolectric.Robolectric.setupActivity(android.app.Activity.class);
        WebAppInterface bridge = new WebAppInterface(page);

        assertTrue(bridge.getInstalledPackages().contains("\"com.example.notes\""));
        JSONArray infos = new JSONArray(bridge.getPackageInfo());
        boolean found = false;
        for (int i = 0; i < infos.length(); i++) {
            found |= infos.getJSONObject(i).getString("package").equals("com.example.notes")
                    && infos.getJSONObject(i).getInt("versionCode") == 7;
        }
        assertTrue(found);
        assertEquals(1016, bridge.getVersionCode());
        assertFalse(bridge.isExist("intent:#Intent;action=com.example.NONE;end"));
        assertFalse(bridge.isExist(""));

        bridge.openIntent("intent://host/path#Intent;scheme=https;component=com.example.notes/.Secret;end");
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertNull(opened.getComponent());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://host/path", opened.getDataString());
    }

    @Test
    public void lotteryCountIsClampedToTheDailyMaximum() {
        WebAppInterface bridge = new WebAppInterface(RuntimeEnvironment.getApplication());
        bridge.setDrawLotteryTime("3");
        assertEquals(3, bridge.getDrawLotteryTime());
        bridge.setDrawLotteryTime("9");
        assertEquals(5, bridge.getDrawLotteryTime());
        bridge.setDrawLotteryTime("13");
        assertEquals(3, bridge.getDrawLotteryTime());
    }
}
