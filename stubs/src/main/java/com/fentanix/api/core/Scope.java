// Stands in for the content repository server's client API: where class descriptions come from (a domain or an object store).
package com.fentanix.api.core;

public interface Scope {
}
