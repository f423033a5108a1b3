package lanrovex;

/**
 * Mirror of the job scheduler's binder interface, android.app.job.IJobScheduler.
 */
public final class JobSchedulerService {
    public static final class JobSchedulerStub {
        public static final Class<?> Class = Ref.type("android.app.job.IJobScheduler$Stub");
        public static final Ref asInterface = Ref.method(Class, "asInterface", android.os.IBinder.class);
    }
}
