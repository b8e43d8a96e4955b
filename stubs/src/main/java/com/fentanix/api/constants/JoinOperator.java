// Stands in for the content repository server's client API: the kinds of join in a search.
package com.fentanix.api.constants;

public enum JoinOperator {
    INNER, LEFT_OUTER, RIGHT_OUTER
}
