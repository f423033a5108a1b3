package com.qihoo.magic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import magic.AddPackageFragment;
import magic.BaseFragmentActivity;

/**
 * The "add an app" screen: hosts AddPackageFragment, which sets result 1 with the chosen app and
 * finishes. Package changes in the space and on the system are passed on to the page while it
 * shows.
 */
public class AddAnimationActivity extends BaseFragmentActivity {

    /** Base of the page this screen shows. */
    public static class ContentFragment extends Fragment {

        public void onPackageChanged(String action, String packageName) {
        }
    }

    private ContentFragment content;

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (content != null && intent.getData() != null) {
                content.onPackageChanged(intent.getAction(), intent.getData().getSchemeSpecificPart());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment found = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (found instanceof ContentFragment) {
            content = (ContentFragment) found;
        } else {
            content = new AddPackageFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, content).commit();
        }
        // Space broadcasts and system ones both carry data "package:<name>".
        IntentFilter filter = new IntentFilter("com.dralerio.doirplugin.PACKAGE_ADDED");
        filter.addAction("com.dralerio.doirplugin.PACKAGE_REMOVED");
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(packageReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(packageReceiver);
        super.onDestroy();
    }
}
