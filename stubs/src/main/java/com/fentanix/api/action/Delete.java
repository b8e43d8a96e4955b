// Stands in for the content repository server's client API: the deletion of an object, made when it is saved.
package com.fentanix.api.action;

public class Delete extends PendingAction {

    public Delete() {
    }
}
