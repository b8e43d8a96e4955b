// Part of the stand-in for the content repository server's client API: makes new object ids.
package com.fentanix.apiimpl.util;

import com.fentanix.api.util.Id;

public final class IdGen {

    private IdGen() {
    }

    public static Id createId() {
        return Id.createId();
    }
}
