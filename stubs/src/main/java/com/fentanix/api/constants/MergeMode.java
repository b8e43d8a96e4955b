// Stands in for the content repository server's client API: how a search over several object stores merges them.
package com.fentanix.api.constants;

public enum MergeMode {
    INTERSECTION, UNION
}
