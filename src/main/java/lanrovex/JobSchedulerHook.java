/*
 * Redirects JobScheduler traffic from a client package so the system only sees jobs aimed at
 * JobServiceProxy, while the client still sees its own ids, services and extras. ScheduleJobHook
 * packs each job's real service, id and extras into new extras under fixed keys and gives it a
 * derived id. GetPendingJobsHook unpacks them on the way back and filters to the client package.
 * The cancel hooks translate or enumerate ids through keyForJobId and pendingJobsFor, which call
 * the scheduler through the static jobScheduler object that bindJobService fills lazily from the
 * wrapped binder.
 */
package lanrovex;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.PersistableBundle;

import com.dralerio.droidplugin.hook.proxy.JobServiceProxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 为Service相关方法的Hook点
 */
final class JobSchedulerHook extends HookInvocationHandler {
    public static final String TAG2 = JobSchedulerHook.class.getSimpleName();
    /**
     * Static, so shared by every instance; stays null until bindJobService first runs, and
     * pendingJobsFor returns null while it is null.
     */
    private static Object jobScheduler = null;
    private static IBinder schedulerBinder = null;
    /**
     * The binder of the original interface; asBinder answers with it and bindJobService reuses it.
     */
    private final IBinder binder;

    JobSchedulerHook(Context hostContext, IInterface origInterface) {
        super(hostContext, origInterface);
        binder = origInterface.asBinder();
    }

    @Override
    protected boolean isEnabled() {
        // JobScheduler and JobInfo need API 21, so on earlier levels nothing here is enabled.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    protected void install() {
        hooks.put("asBinder", new AsBinderHook(context));

        hooks.put("schedule", new ScheduleJobHook(context));
        hooks.put("cancel", new CancelJobHook(context));
        hooks.put("cancelAll", new CancelAllHook(context));
        hooks.put("getAllPendingJobs", new GetPendingJobsHook(context));
        // scheduleAsPackage is hooked only from API 24 up.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            hooks.put("scheduleAsPackage", new SchedulePackageHook(context));
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int computeJobKey(ComponentName cn, int jobId) {
        // The id the scheduler stores for a rewritten job; for example a component with hashCode
        // 100 and job id 5 gives 23*100+5 = 2305. The product can wrap around int, and keyForJobId
        // recomputes the same value from the saved extras, so the formula must match what
        // ScheduleJobHook used.
        return 23 * (cn.hashCode()) + jobId;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int keyForJobId(int jobId) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Stays 0 when no pending job of the client package carries the caller's id; CancelJobHook
        // reads 0 as no translation.
        int key = 0;
        String pkg = com.dralerio.droidplugin.client.ClientEnvironment.getClientPackageName();
        List<JobInfo> jobs = pendingJobsFor(pkg);
        if (jobs != null) {
            for (JobInfo ji : jobs) {
                PersistableBundle extras = ji.getExtras();
                String clazz = extras.getString("com.dralerio.droidplugin.target.ComponentName");
                int callingJobId = extras.getInt("com.dralerio.droidplugin.target.jobId");

                // Every match overwrites key, so if several jobs saved the same caller id the last
                // one in the list wins.
                if (callingJobId == jobId) {
                    key = computeJobKey(new ComponentName(pkg, clazz), jobId);
                }
            }
        }
        return key;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private List<JobInfo> pendingJobsFor(String packageName) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The first call binds the scheduler; later calls reuse the static fields.
        if (schedulerBinder == null) bindJobService();
        List<JobInfo> jobs = null;
        if (jobScheduler != null) {
            Method getAllPendingJobs = jobScheduler.getClass().getDeclaredMethod("getAllPendingJobs");
            // Calls getAllPendingJobs reflectively on jobScheduler, then keeps only jobs whose
            // saved package extra equals packageName; jobs without extras are skipped.
            List<JobInfo> allJobs = (List<JobInfo>) getAllPendingJobs.invoke(jobScheduler);
            jobs = new ArrayList<JobInfo>(0);
            for (JobInfo ji : allJobs) {
                PersistableBundle extras = ji.getExtras();
                String name = null;
                if (extras != null) {
                    name = extras.getString("com.dralerio.droidplugin.target.receiver.packagename");
                }
                if (name != null && name.equals(packageName)) {
                    jobs.add(ji);
                }
            }
        }
        return jobs;
    }

    private void bindJobService() {
        schedulerBinder = binder;
        // The binder is turned into a callable object through
        // JobSchedulerService.JobSchedulerStub.asInterface; the reflective calls in pendingJobsFor
        // and CancelAllHook are made on that result.
        jobScheduler = JobSchedulerService.JobSchedulerStub.asInterface.invoke(schedulerBinder);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class GetPendingJobsHook extends com.dralerio.droidplugin.hook.handle.JobSchedulerMethodHandler {
        public GetPendingJobsHook(Context hostContext) {
            super(hostContext);
        }

        /**
         * If we were only running the one app, all jobs being run would be
         * associated with that app.  But we might be faking it in which case we
         * need to only show those also from that app as if they were standalone.
         * So we step back from the true set being run to the plugin's view.
         */
        @Override
        protected final void afterInvoke(Object proxy, Method method, Object[] args, Object res) {
            List<JobInfo> objs = (List<JobInfo>) res;
            List<JobInfo> fake = new ArrayList<JobInfo>(0);

            String clientPackage = com.dralerio.droidplugin.client.ClientEnvironment.getClientPackageName();
            for (JobInfo job : objs) {
                String name = null;
                PersistableBundle extras = job.getExtras();
                if (extras != null) {
                    name = extras.getString("com.dralerio.droidplugin.target.receiver.packagename");
                }
                // Only jobs saved for the client package are kept; for each, the id, extras and
                // service stored by ScheduleJobHook are written back into the same JobInfo through
                // JobInfoFields, undoing the id and service rewrite.
                if (name != null && name.equals(clientPackage)) {
                    PersistableBundle jobExtras = job.getExtras();
                    PersistableBundle pluginExtras = (PersistableBundle) jobExtras.get("com.dralerio.droidplugin.target.PersistableBundle");
                    // A job saved with caller id 5 reports 5 again here, even though the scheduler
                    // holds the derived key such as 2305.
                    int jobId = (Integer) jobExtras.get("com.dralerio.droidplugin.target.jobId");
                    String pkg = jobExtras.getString("com.dralerio.droidplugin.target.receiver.packagename");
                    String clazz = jobExtras.getString("com.dralerio.droidplugin.target.ComponentName");
                    ComponentName cn = new ComponentName(pkg, clazz);

                    JobInfoFields.extras.set(job, pluginExtras);
                    JobInfoFields.jobId.set(job, jobId);
                    JobInfoFields.service.set(job, cn);
                    fake.add(job);
                }
            }
            // The filtered list replaces the real result, so jobs of other packages are hidden;
            // with no matching jobs the caller gets an empty list.
            setFakedResult(fake);
        }
    }


    /**
     * Call through to the base cancel()
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class CancelAllHook extends com.dralerio.droidplugin.hook.handle.JobSchedulerMethodHandler {
        public CancelAllHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected final boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            // Only jobs whose extras name the package from getClientPackageName() are cancelled, one at a time
            // through cancel(int), using the id the scheduler holds.
            String pkg = com.dralerio.droidplugin.client.ClientEnvironment.getClientPackageName();
            List<JobInfo> objs = pendingJobsFor(pkg);
            // Call down to the appropriate cancel() method, as needed
            if (schedulerBinder == null) bindJobService();
            // Looked up as a declared method on the concrete class of jobScheduler, so that class
            // itself must declare cancel(int).
            Method cancel = jobScheduler.getClass().getDeclaredMethod("cancel", int.class);

            for (JobInfo job : objs) {
                cancel.invoke(jobScheduler, job.getId());
            }
            // Returning true reports cancelAll as handled here after the per-job cancels.
            return true;
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class CancelJobHook extends com.dralerio.droidplugin.hook.handle.JobSchedulerMethodHandler {
        public CancelJobHook(Context hostContext) {
            super(hostContext);
        }

        /**
         * Call through to the base cancel()
         */
        @Override
        protected final boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            // For caller id 5 on a job scheduled with key 2305, args[0] becomes 2305; an id with
            // no saved match is left as the caller passed it.
            if (args != null && args.length > 0 && args[0] instanceof Integer) {
                int callingJobId = (Integer) args[0];
                int podJobId = keyForJobId(callingJobId);
                if (podJobId != 0) {
                    args[0] = podJobId;
                }
            }

            // Returns false whether or not the id was translated, leaving args[0] changed in place
            // for the call that follows.
            return false;
        }


    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class ScheduleJobHook extends com.dralerio.droidplugin.hook.handle.JobSchedulerMethodHandler {
        public ScheduleJobHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected final boolean beforeInvoke(Object proxy, Method method, Object[] args) {

            // The caller's extras, service class, service package and job id are saved under fixed
            // keys, the job id becomes the key cancel translates the caller's id to, and the service
            // is then pointed at JobServiceProxy. GetPendingJobsHook,
            // keyForJobId and pendingJobsFor read these keys back, so renaming any key breaks all
            // of them.
            if (args != null && args.length > 0 && args[0] instanceof JobInfo) {
                JobInfo jobInfo = (JobInfo) args[0];
                PersistableBundle originalExtras = (PersistableBundle) JobInfoFields.extras.get(jobInfo);
                ComponentName originalService = (ComponentName) JobInfoFields.service.get(jobInfo);
                // A JobInfo this hook already rewrote is scheduled again as it is.
                if (JobServiceProxy.class.getName().equals(originalService.getClassName())) {
                    return false;
                }

                PersistableBundle wrappedExtras = new PersistableBundle();
                wrappedExtras.putPersistableBundle("com.dralerio.droidplugin.target.PersistableBundle", originalExtras);
                wrappedExtras.putString("com.dralerio.droidplugin.target.ComponentName", originalService.getClassName());
                wrappedExtras.putString("com.dralerio.droidplugin.target.receiver.packagename", originalService.getPackageName());
                wrappedExtras.putInt("com.dralerio.droidplugin.target.jobId", jobInfo.getId());


                JobInfoFields.extras.set(jobInfo, wrappedExtras);
                // Computed from the original service and id before the service field is replaced
                // below, since computeJobKey hashes the original ComponentName; keyForJobId
                // rebuilds the same key from the saved class name and client package.
                JobInfoFields.jobId.set(jobInfo, computeJobKey(originalService, jobInfo.getId()));
                ComponentName targetComponent = new ComponentName(context, JobServiceProxy.class);
                // The system now starts JobServiceProxy, in the host's own package, for this job
                // instead of the caller's service; args[0] is changed in place, so the call that
                // follows sees the rewritten job.
                JobInfoFields.service.set(jobInfo, targetComponent);
            }
            return false;
        }
    }

    private class AsBinderHook extends com.dralerio.droidplugin.hook.HookedMethodHandler {
        public AsBinderHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected final boolean beforeInvoke(Object proxy, Method method, Object[] args) {
            // Hands back the binder of the original interface and returns true, so asBinder is
            // answered here.
            setFakedResult(binder);
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private class SchedulePackageHook extends com.dralerio.droidplugin.hook.HookedMethodHandler {
        SchedulePackageHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected final boolean beforeInvoke(Object proxy, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            if(args != null) {
                // The String argument position reported by indexOfInstance, searching from index
                // 0, is replaced by the host package name; a negative index leaves the arguments
                // unchanged.
                int index = indexOfInstance(args, String.class, 0);
                if(index >= 0) {
                    args[index] = context.getPackageName();
                }
            }
            return super.beforeInvoke(proxy, method, args);
        }
    }

}
