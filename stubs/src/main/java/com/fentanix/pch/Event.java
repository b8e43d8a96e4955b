// Stands in for the content repository server's performance-counter library: one counted event, with its sub-events and accumulators.
package com.fentanix.pch;

import java.util.HashMap;
import java.util.Map;

public class Event {

    private final String name;
    private final Map events = new HashMap();
    private final Map accumulators = new HashMap();

    Event(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The named sub-event; created when missing and create is true, else null. */
    public synchronized Event lookupEvent(String eventName, boolean create) {
        Event e = (Event) events.get(eventName);
        if (e == null && create) {
            e = new Event(eventName);
            events.put(eventName, e);
        }
        return e;
    }

    public synchronized Accumulator lookupAccumulator(String accumulatorName) {
        Accumulator a = (Accumulator) accumulators.get(accumulatorName);
        if (a == null) {
            a = new Accumulator(accumulatorName);
            accumulators.put(accumulatorName, a);
        }
        return a;
    }
}
