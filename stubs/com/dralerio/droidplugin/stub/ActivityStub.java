/*
 * Stand-in for the stub activities of the space's process slots. On a device the stub's process
 * loads the target app's code and runs its activity in the stub's place; this JVM loads no other
 * app's code, so the stub reports itself to the core as the running target, as that process does,
 * and shows the target's name.
 */
package com.dralerio.droidplugin.stub;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.dralerio.droidplugin.pm.PackageManagerHolder;

import lanrovex.ActivityRegistry;

public class ActivityStub extends Activity {
    private int slot;
    private ActivityInfo stubInfo;
    private ActivityInfo targetInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        targetInfo = getIntent().getParcelableExtra("target_info");
        try {
            stubInfo = getPackageManager().getActivityInfo(getComponentName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            finish();
            return;
        }
        slot = Integer.parseInt(stubInfo.processName.substring(stubInfo.processName.lastIndexOf(":Plugin") + 7));
        TextView text = new TextView(this);
        text.setText(targetInfo == null ? "" : targetInfo.packageName + "/" + targetInfo.name);
        setContentView(text);
        if (targetInfo != null) {
            ActivityRegistry.register(this, stubInfo, targetInfo);
            SlotClient client = SlotClient.of(slot);
            client.add(this);
            PackageManagerHolder.getInstance().activityCreated(slot, client, stubInfo, targetInfo, ActivityRegistry.getActivityToken(this));
        }
    }

    @Override
    protected void onDestroy() {
        if (targetInfo != null && stubInfo != null) {
            SlotClient.of(slot).remove(this);
            ActivityRegistry.unregister(this);
            PackageManagerHolder.getInstance().activityFinished(slot, stubInfo, targetInfo, ActivityRegistry.getActivityToken(this));
        }
        super.onDestroy();
    }

    public static class P0 extends ActivityStub {
    }

    public static class P1 extends ActivityStub {
    }

    public static class P2 extends ActivityStub {
    }

    public static class P3 extends ActivityStub {
    }

    public static class P0Dialog extends ActivityStub {
    }

    public static class P1Dialog extends ActivityStub {
    }

    public static class P2Dialog extends ActivityStub {
    }

    public static class P3Dialog extends ActivityStub {
    }
}
