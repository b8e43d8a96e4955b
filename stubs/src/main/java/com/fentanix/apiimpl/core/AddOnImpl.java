// Part of the stand-in for the content repository server's client API: a feature add-on of the
// domain; its import data and scripts are kept with it.
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.AddOn;
import java.io.InputStream;

public class AddOnImpl extends EngineObjectImpl implements AddOn {

    public void setImportDataStream(InputStream stream) {
        pending.put("ImportData", Engine.readAll(stream));
    }

    public void setPreImportScriptStream(InputStream stream) {
        pending.put("PreImportScript", Engine.readAll(stream));
    }

    public void setPostImportScriptStream(InputStream stream) {
        pending.put("PostImportScript", Engine.readAll(stream));
    }
}
