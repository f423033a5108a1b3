/*
 * Management menu screen. Five rows share this activity as their single click listener. Back
 * finishes the screen. Each of the other four starts one management screen with a plain intent and
 * expects no result: storage, tasks, notifications or the clean white list.
 */
package com.qihoo.magic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.qihoo.magic.ui.CleanWhiteListActivity;
import com.qihoo.magic.ui.NotifyManagementActivity;
import com.qihoo.magic.ui.StorageManagementActivity;
import com.qihoo.magic.ui.TaskManageActivity;
import com.qihoo.magic.xposek.R;

import magic.TrackedActivity;

public class ManagerActivity extends TrackedActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager);
        bindListeners();

    }

    /**
     * Every id bound here needs a matching case in onClick. A bound id without a case does nothing
     * when tapped.
     */
    private void bindListeners() {
        findViewById(R.id.manage_back).setOnClickListener(this);
        findViewById(R.id.storage_manage).setOnClickListener(this);
        findViewById(R.id.task_manage).setOnClickListener(this);
        findViewById(R.id.notify_manage).setOnClickListener(this);
        findViewById(R.id.clean_white_list).setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.manage_back:
                finish();
                break;
            case R.id.storage_manage:
                // The new screen is stacked on top of this one, so pressing back there returns
                // here.
                startActivity(new Intent(ManagerActivity.this, StorageManagementActivity.class));
                break;
            case R.id.task_manage:
                startActivity(new Intent(ManagerActivity.this, TaskManageActivity.class));
                break;
            case R.id.notify_manage:
                startActivity(new Intent(ManagerActivity.this, NotifyManagementActivity.class));
                break;
            case R.id.clean_white_list:
                startActivity(new Intent(ManagerActivity.this, CleanWhiteListActivity.class));
                break;
        }
    }
}
