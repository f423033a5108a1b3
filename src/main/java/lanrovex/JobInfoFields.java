package lanrovex;

/**
 * Mirror of the private fields of android.app.job.JobInfo.
 */
public final class JobInfoFields {
    public static final Class<?> Class = Ref.type("android.app.job.JobInfo");
    public static final Ref jobId = Ref.field(Class, "jobId");
    public static final Ref extras = Ref.field(Class, "extras");
    public static final Ref service = Ref.field(Class, "service");
}
