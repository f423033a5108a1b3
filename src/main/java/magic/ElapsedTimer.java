/*
 * Measures named durations in whole seconds. start creates or restarts the timer for a key in a
 * shared concurrent map, and stop removes that timer and returns the rounded elapsed time, or -1
 * if the key has no running timer.
 */
package magic;

import android.support.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 耗时统计计时器
 */
public final class ElapsedTimer {
    private static Map<String, Timer2> timers = new ConcurrentHashMap<>(1);

    public static void start(@NonNull String key) {
        Timer2 timer = timers.get(key);
        if (timer == null) {
            timer = new Timer2(key);
            timers.put(key, timer);
        }
        timer.begin();
    }

    /**
     * 已经调用stop的计时器，必须重新调用start才可下次重启计时
     */
    public static int stop(@NonNull String key) {
        Timer2 timer = timers.remove(key);
        return timer != null ? timer.elapsedSeconds() : -1;
    }

    private static class Timer2 {
        long startTime = -1;
        long endTime = -1;
        final String name;

        Timer2(String name) {
            this.name = name;
        }

        /**
         * Calling start again on a running key resets its start time.
         */
        void begin() {
            startTime = System.currentTimeMillis();
            endTime = -1;
        }

        int elapsedSeconds() { // 返回经过的时长，单位秒
            endTime = System.currentTimeMillis();
            // Rounds to the nearest second: 1499 ms gives 1 and 1500 ms gives 2.
            return (int) ((endTime - startTime + 500) / 1000);
        }
    }
}
