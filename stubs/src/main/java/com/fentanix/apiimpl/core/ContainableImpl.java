// Part of the stand-in for the content repository server's client API: what documents, folders and
// custom objects share: locks, security templates and raised events.
package com.fentanix.apiimpl.core;

import com.fentanix.api.events.CustomEvent;
import com.fentanix.api.util.Id;
import java.util.Date;

public abstract class ContainableImpl extends EngineObjectImpl {

    public void lock(int timeout, String owner) {
        actions.add(new Action("lock", Integer.valueOf(timeout), owner));
    }

    public void unlock() {
        actions.add(new Action("unlock", null, null));
    }

    public void updateLock(Long timeout) {
        actions.add(new Action("updateLock", timeout, null));
    }

    /** Whether a lock is held that has not timed out. */
    public boolean isLocked() {
        resolve();
        return Engine.lockActive(rec, new Date());
    }

    public void applySecurityTemplate(Id applyStateId) {
        actions.add(new Action("applySecurityTemplate", applyStateId, null));
    }

    public void raiseEvent(CustomEvent event) {
        actions.add(new Action("raiseEvent", event, null));
    }
}
