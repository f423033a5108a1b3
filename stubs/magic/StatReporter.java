/*
 * Stand-in for the charge-screen SDK's statistics: each event id and count is logged and kept
 * in memory; nothing is sent.
 */
package magic;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatReporter {
    static final Map<Integer, Integer> COUNTS = new ConcurrentHashMap<Integer, Integer>();

    public static void report(int id, int count) {
        Integer old = COUNTS.get(id);
        COUNTS.put(id, (old == null ? 0 : old) + count);
        Log.d("StatReporter", "event " + id + " +" + count);
    }
}
