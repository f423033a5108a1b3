/*
 * Stand-in for the vendor statistics SDK (com.qihoo.sdk.report): every event, status and error is
 * recorded in memory (getEvents() lets a run see what was reported); nothing is written or sent.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QHStatAgent {

    public enum DataUploadLevel {
        L9
    }

    public enum SamplingPlan {
        A
    }

    /** One recorded call: kind is "event", "status" or "error". */
    public static class Event {
        public final String kind;
        public final String id;
        public final String label;
        public final int value;
        public final HashMap<String, String> attributes;

        Event(String kind, String id, String label, int value, HashMap<String, String> attributes) {
            this.kind = kind;
            this.id = id;
            this.label = label;
            this.value = value;
            this.attributes = attributes;
        }

        @Override
        public String toString() {
            return kind + ":" + id + (label != null ? "/" + label : "") + "=" + value
                    + (attributes != null ? attributes.toString() : "");
        }
    }

    private static final List<Event> sEvents = new ArrayList<>();
    private static volatile boolean sLoggingEnabled;
    private static volatile String sChannel;
    private static volatile int sSurvivalFeedbacks;

    public static void init(Context context) {
    }

    public static void survivalFeedback(Context context) {
        sSurvivalFeedbacks++;
    }

    public static void setLoggingEnabled(boolean enabled) {
        sLoggingEnabled = enabled;
    }

    public static void setChannel(Context context, String channel) {
        sChannel = channel;
    }

    // events
    public static void onEvent(Context context, String eventId) {
        record("event", eventId, null, 1, null);
    }

    public static void onEvent(Context context, String eventId, HashMap<String, String> map) {
        record("event", eventId, null, 1, map);
    }

    public static void onEvent(Context context, String eventId, HashMap<String, String> map, int du) {
        record("event", eventId, null, du, map);
    }

    public static void onEvent(Context context, String eventId, HashMap<String, String> map, int du,
                               DataUploadLevel level, SamplingPlan plan) {
        record("event", eventId, null, du, map);
    }

    public static void onEvent(Context context, String eventId, HashMap<String, String> map, int du,
                               DataUploadLevel level, SamplingPlan plan, String tabInfo, AbTestTag abTestTag) {
        record("event", eventId, tabInfo, du, map);
    }

    public static void onEvent(Context context, String eventId, int du) {
        record("event", eventId, null, du, null);
    }

    public static void onEvent(Context context, String tabInfo, String eventId, int du) {
        record("event", eventId, tabInfo, du, null);
    }

    public static void onEvent(Context context, String tabInfo, String eventId, int du,
                               DataUploadLevel level, SamplingPlan plan) {
        record("event", eventId, tabInfo, du, null);
    }

    // status events
    public static void onStatusEvent(Context context, String category, int value) {
        record("status", category, null, value, null);
    }

    public static void onStatusEvent(Context context, String category, String key, int value) {
        record("status", category, key, value, null);
    }

    public static void onStatusEvent(Context context, String category, String key, int value,
                                     SamplingPlan plan, String tags, AbTestTag abTestTag) {
        record("status", category, key, value, null);
    }

    // errors
    public static void onError(Context context) {
        record("error", null, null, 1, null);
    }

    public static void onError(Context context, String error) {
        record("error", null, error, 1, null);
    }

    public static void onError(Context context, String errorId, String error) {
        record("error", errorId, error, 1, null);
    }

    private static void record(String kind, String id, String label, int value, HashMap<String, String> map) {
        Event event = new Event(kind, id, label, value,
                map != null ? new HashMap<String, String>(map) : null);
        synchronized (sEvents) {
            sEvents.add(event);
        }
        if (sLoggingEnabled) {
            android.util.Log.d("QHStatAgent", event.toString());
        }
    }

    /** A copy of every call recorded so far, oldest first. */
    public static List<Event> getEvents() {
        synchronized (sEvents) {
            return new ArrayList<>(sEvents);
        }
    }

    public static void clearEvents() {
        synchronized (sEvents) {
            sEvents.clear();
        }
    }
}
