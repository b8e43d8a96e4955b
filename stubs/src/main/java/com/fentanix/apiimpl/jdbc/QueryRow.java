// Part of the stand-in for the content repository server's client API: a stored object as the
// in-memory SQL search sees it.
package com.fentanix.apiimpl.jdbc;

public interface QueryRow {

    /** The symbolic class name is compared without regard to case. */
    boolean isOfClass(String className, boolean includeSubclasses);

    /**
     * The name is compared without regard to case; null when unset. "This" answers the row itself
     * and "Id" its Id.
     */
    Object getPropertyValue(String propertyName);

    /** The folder is given by path ("/a/b") or by id ("{GUID}"). */
    boolean isFiledIn(String folderPathOrId, boolean includeSubfolders);
}
