/*
 * Binder callback that forwards download results to ApullAppAdManager and reports the no-ad period
 * from ApullAdConfig.
 */
package magic;

public class PendantCallbackStub extends PluginOperation.Stub {
    private static final String TAG = PendantCallbackStub.class.getSimpleName();

    @Override
    public void invokePlugin(int fromVector, String result) {
        ApullAppAdManager.getInstance().onDownloadResult(fromVector, result);
    }

    @Override
    public boolean isInNoAdPeriod() {
        return ApullAdConfig.getInstance().isInNoAdPeriod();
    }
}
