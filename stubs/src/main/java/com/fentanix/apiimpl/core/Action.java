// Part of the stand-in for the content repository server's client API: a change recorded on an
// object and carried out by the repository when the object is saved.
package com.fentanix.apiimpl.core;

import com.fentanix.api.action.PendingAction;

final class Action extends PendingAction {

    final String kind;
    final Object arg1;
    final Object arg2;

    Action(String kind, Object arg1, Object arg2) {
        this.kind = kind;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    public String toString() {
        return kind;
    }
}
