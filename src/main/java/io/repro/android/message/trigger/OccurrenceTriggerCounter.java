package io.repro.android.message.trigger;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the occurrences of each event name since the last reset (the session start), for event_occurrence triggers.
 */
public final class OccurrenceTriggerCounter {
    private static final Map<String, Integer> sCounts = new HashMap<>();

    private OccurrenceTriggerCounter() {
    }

    /** @return the count of this event name including this one: 1 for the first. */
    public static synchronized int increment(String eventName) {
        Integer count = sCounts.get(eventName);
        int next = count == null ? 1 : count + 1;
        sCounts.put(eventName, next);
        return next;
    }

    public static synchronized void reset() {
        sCounts.clear();
    }
}
