// Stands in for the content repository server's client API: any collection the repository returns.
package com.fentanix.api.collection;

import java.util.Iterator;

public interface EngineCollection {

    Iterator iterator();
}
