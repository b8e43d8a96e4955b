// Stands in for the content repository server's client API: a link between two objects.
package com.fentanix.api.core;

public interface Link extends Relationship {
}
