/*
 * Throwable subclass; DownloadRunnable.download catches it to set status 491.
 */
package magic;

public class AbortException extends Throwable {

}
