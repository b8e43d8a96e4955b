// Stands in for the content repository server's client API: whether a cached property holds a value, a reference to an object, or nothing yet.
package com.fentanix.api.constants;

public enum PropertyState {
    VALUE, REFERENCE, UNEVALUATED
}
