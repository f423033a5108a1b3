package magic;

import android.app.Activity;

/**
 * Base activity that reports start, resume and pause. Subclasses that override these methods must
 * call super to keep the reports.
 */
public class TrackedActivity extends Activity {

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
