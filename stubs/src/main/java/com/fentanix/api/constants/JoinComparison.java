// Stands in for the content repository server's client API: the comparisons of a join in a search.
package com.fentanix.api.constants;

public enum JoinComparison {
    EQUAL
}
