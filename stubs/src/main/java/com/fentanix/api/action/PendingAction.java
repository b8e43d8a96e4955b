// Stands in for the content repository server's client API: a change made to an object when it is saved.
package com.fentanix.api.action;

public abstract class PendingAction {
}
