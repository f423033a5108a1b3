package com.qihoo.magic.splash;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * A page of the launch screen: it fills the activity's content, and hears the activity's pause
 * and resume through onPauseView/onResumeView.
 */
public class SplashBaseFragment extends Fragment {

    public void showPage(FragmentManager fragmentManager, String tag) {
        fragmentManager.beginTransaction().replace(android.R.id.content, this, tag).commitAllowingStateLoss();
    }

    protected void onPauseView() {
    }

    protected void onResumeView() {
    }
}
