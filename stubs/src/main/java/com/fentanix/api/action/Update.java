// Stands in for the content repository server's client API: the update of an object's changed properties, made when it is saved.
package com.fentanix.api.action;

public class Update extends PendingAction {

    public Update() {
    }
}
