package magic;

/**
 * The charge screen's memory clean (the rocket): runs the space's clean on a worker thread and
 * tells the listener when it is done. While disabled (news shown), a requested clean waits for
 * resumeClean.
 */
public class CleanManager {
    public static volatile boolean isCleaning = false;
    private static boolean enabled = true;
    private static boolean pending = false;

    public static synchronized void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static synchronized void startClean() {
        if (!enabled) {
            pending = true;
            return;
        }
        start(null);
    }

    public static synchronized void resumeClean() {
        enabled = true;
        if (pending) {
            pending = false;
            start(null);
        }
    }

    public static void start(final ActionListener listener) {
        isCleaning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    com.qihoo.magic.clean.CleanManager.getInstance().cleanMemory();
                } catch (Exception e) {
                    Logger.error("CleanManager", "clean", e);
                } finally {
                    isCleaning = false;
                }
                if (listener != null) {
                    listener.onAction();
                }
            }
        }, "ChargeClean").start();
    }
}
