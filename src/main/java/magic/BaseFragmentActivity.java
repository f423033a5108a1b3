package magic;

import android.support.v4.app.FragmentActivity;

/**
 * Fragment-capable base activity that reports start, resume and pause, like TrackedActivity.
 * Subclasses that override these methods must call super to keep the reports.
 */
public class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onStart() {
        super.onStart();
        StatisticsReporter.reportLaunchActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatisticsReporter.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatisticsReporter.onActivityPause(this);
    }
}
