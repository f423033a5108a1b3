/*
 * Hosts the help fragment under the tag "help" and sets the title text. Back, from the title-bar
 * button or the system key, finishes the activity only when the fragment reports it has no page to
 * go back to.
 */
package com.qihoo.magic.view;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.qihoo.magic.xposek.R;

import magic.BaseFragmentActivity;

public class HelpActivity extends BaseFragmentActivity {
    private HelpFragment helpFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        helpFragment = (HelpFragment) getSupportFragmentManager().findFragmentByTag("help");
        // A fragment restored by the manager is reused and not added again, so the container never
        // holds two copies.
        boolean restored = helpFragment != null;
        if (helpFragment == null) {
            helpFragment =  new HelpFragment();
        }

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.help);
        FragmentManager manager =  getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (!restored) {
            transaction.add(R.id.helpMainFragment, helpFragment, "help" );
        }
        // Committed even when nothing was added, in which case the transaction is empty.
        transaction.commit();

        findViewById(R.id.set_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helpFragment.shouldExitOnBack()) {
                    finish();
                }
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public void onBackPressed() {
        if(helpFragment.shouldExitOnBack()){
            finish();
        }
    }
}
