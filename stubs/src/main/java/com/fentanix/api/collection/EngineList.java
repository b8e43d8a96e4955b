// Stands in for the content repository server's client API: a list-valued property value.
package com.fentanix.api.collection;

import java.util.Iterator;
import java.util.List;

public interface EngineList extends EngineCollection, List {

    Iterator iterator();
}
