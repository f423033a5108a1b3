package magic;

/**
 * Holder for the listener interface that ActivityChangeMonitor notifies.
 */
final public class ActivityChangeListeners {

    /**
     * activity变化的监听器
     */
    public interface ActivityChangeListener
    {
        /**
         * 当系统内前台activity变化后被调用
         *
         * @param packageName 当前前台activity的包名
         * @param className 当前前台activity的类名
         * @param uid 附带的uid
         */
        void onActivityChanged(String packageName, String className, int uid);
    }
}
