/*
 * Hosts the lottery fragment, which is given the intent's url as its "URL" argument, and closes
 * only when the fragment reports no page to go back to. Every time the activity resumes, it resets
 * a daily counter stored in the "userInfo" preferences.
 */
package com.qihoo.magic.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.qihoo.magic.xposek.R;

import java.util.Calendar;
import java.util.Date;

import magic.BaseFragmentActivity;

public class DrawLotteryActivity extends BaseFragmentActivity {
    private LotteryFragment lotteryFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // After re-creation, the fragment the manager restored is reused, so the URL argument is
        // set only on a new fragment.
        lotteryFragment = (LotteryFragment) getSupportFragmentManager().findFragmentByTag("lottery");
        if (lotteryFragment == null) {
            lotteryFragment =  new LotteryFragment();
            String url = getIntent().getStringExtra("url");
            Bundle b = new Bundle();
            b.putString("URL", url);
            lotteryFragment.setArguments(b);
        }
        FragmentManager manager =  getSupportFragmentManager();
        if (manager.findFragmentByTag("lottery") == null) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.helpMainFragment, lotteryFragment, "lottery" );
            transaction.commit();
        }

        findViewById(R.id.set_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment decides whether back leaves the activity; the title-bar back button
                // and the system back key use the same check.
                if (lotteryFragment.shouldExitOnBack()) {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume, so the counter is up to date by the time the activity
        // resumes.
        resetDailyCounter();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        if(lotteryFragment.shouldExitOnBack()){
            finish();
        }
    }

    /**
     * On first use, it only stores the current time. After that, a change of calendar day resets
     * "count" to 0 and stores the new time. For example, a stored day of 100 with today on day 101
     * gives 1 and resets; two times on the same day give 0 and leave the count alone.
     */
    public void resetDailyCounter(){
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        long times = sharedPreferences.getLong("timer", 0);
        if(times == 0){
            sharedPreferences.edit().putLong("timer", System.currentTimeMillis()).commit();
        }else{
            long thisTime = System.currentTimeMillis();
            if(Math.abs(daysBetween(new Date(times), new Date(thisTime)))>=1){
                sharedPreferences.edit().putLong("timer", System.currentTimeMillis()).commit();
                // The time and the count are committed in two separate edits.
                sharedPreferences.edit().putInt("count", 0).commit();
            }
        }
    }
    public int daysBetween(Date early, Date late) {
        java.util.Calendar calst = java.util.Calendar.getInstance();
        Calendar caled = java.util.Calendar.getInstance();
        calst.setTime(early);
        caled.setTime(late);
        // Compares only the day-of-year fields in the default time zone; the year is ignored.
        return caled.get(Calendar.DAY_OF_YEAR) - calst.get(Calendar.DAY_OF_YEAR);
    }

}
