// Stands in for the content repository server's performance-counter library: the events counted for one object kind.
package com.fentanix.pch;

import java.util.HashMap;
import java.util.Map;

public class Container {

    private final String name;
    private final Map events = new HashMap();

    Container(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized Event lookupEvent(PCHeventClass eventClass, String eventName) {
        String key = eventClass + ":" + eventName;
        Event e = (Event) events.get(key);
        if (e == null) {
            e = new Event(eventName);
            events.put(key, e);
        }
        return e;
    }
}
