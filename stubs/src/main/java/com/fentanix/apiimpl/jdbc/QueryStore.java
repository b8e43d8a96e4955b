// Part of the stand-in for the content repository server's client API: the object store as the
// in-memory SQL search sees it.
package com.fentanix.apiimpl.jdbc;

public interface QueryStore {

    /** The QueryRows of a class, with or without its subclasses. */
    java.util.Collection rowsOfClass(String className, boolean includeSubclasses);

    /** The object an Object('...') literal names (by id or path), or null. */
    QueryRow resolve(String idOrPath);
}
