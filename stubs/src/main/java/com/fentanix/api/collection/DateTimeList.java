// Stands in for the content repository server's client API: a list of scalar values (DateTimeList).
package com.fentanix.api.collection;

public interface DateTimeList extends EngineList {
}
