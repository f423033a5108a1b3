/*
 * Stand-in for the crash SDK's callback: the app overrides what it needs; every other answer is
 * the SDK's default (nothing extra, report everything, keep nothing uploaded).
 */
package magic;

import java.util.Map;

public abstract class CrashCallback {

    public String getVersion() {
        return null;
    }

    public String getProductName() {
        return null;
    }

    public String getKey() {
        return null;
    }

    public String getName() {
        return null;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean keepUploadedFiles() {
        return false;
    }

    public Map<String, String> getExtraParams(int ctype, Thread thread, Object ex) {
        return null;
    }

    public Map<String, String> getExtraInfo(int ctype, Thread thread, Object ex) {
        return null;
    }

    public Map<String, String> getCustomInfo(int ctype, Thread thread, Object ex) {
        return null;
    }

    public Map<String, String> getUploadParams(int ctype, Thread thread, Object ex) {
        return null;
    }

    public Map<String, String> getState(int ctype, Thread thread, Object ex) {
        return null;
    }

    public void onUncaughtException(int ctype, Thread thread, Object ex) {
    }

    public void onCrashCollected(int ctype, String path, CollectorMode mode, Thread thread, Object ex) {
    }

    public void onCollect(int ctype, String path, CollectorMode mode, Thread thread, Object ex) {
    }

    public void onCollectFinished(int ctype, Thread thread, Object ex) {
    }

    public void onStatistics(int[] year, int[] month, int[] day) {
    }

    public void onUsage(int[] previous, int[] runningInfo, int[] thisUsage) {
    }

    public boolean shouldReport(int ctype, Thread thread, Object ex) {
        return true;
    }

    public boolean shouldSkip(int ctype, Thread thread, Object ex) {
        return false;
    }

    public CollectorMode getCollectorMode(int ctype, Thread thread, Object ex) {
        return CollectorMode.emCollector;
    }

    public String getCrashFilePath(int ctype, Thread thread, Object ex) {
        return null;
    }

    public String getCrashPath(int ctype, Thread thread, Object ex) {
        return null;
    }
}
