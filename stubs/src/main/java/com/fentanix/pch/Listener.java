// Stands in for the content repository server's performance-counter library: the counters of one application, kept in memory.
package com.fentanix.pch;

import java.util.HashMap;
import java.util.Map;

public class Listener {

    private final String name;
    private final String version;
    private final Map containers = new HashMap();

    public Listener(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public synchronized Container lookupContainer(String containerName) {
        Container c = (Container) containers.get(containerName);
        if (c == null) {
            c = new Container(containerName);
            containers.put(containerName, c);
        }
        return c;
    }
}
