/*
 * Stand-in for the crash SDK's collector mode: emCollector shows the crash notice, emHideCollector
 * collects silently.
 */
package magic;

public enum CollectorMode {
    emCollector,
    emHideCollector
}
