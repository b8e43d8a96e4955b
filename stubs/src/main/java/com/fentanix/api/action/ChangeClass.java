// Stands in for the content repository server's client API: the change of an object's class, made when it is saved.
package com.fentanix.api.action;

public class ChangeClass extends PendingAction {

    private final String newClass;

    public ChangeClass(String newClass) {
        this.newClass = newClass;
    }

    public String getNewClass() {
        return newClass;
    }
}
