/*
 * Stand-in for the vendor ad SDK: result callback of a native ad load.
 */
package magic;

public interface AdLoadCallback {
    void onLoadResult(boolean success);

    void onLoadFailed();
}
