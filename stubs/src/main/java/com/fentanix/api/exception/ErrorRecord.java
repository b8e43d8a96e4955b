// Stands in for the content repository server's client API: one record of an error stack.
package com.fentanix.api.exception;

import java.util.HashMap;
import java.util.Map;

public class ErrorRecord implements java.io.Serializable {

    private final String description;
    private final String source;
    private final Map diagnosticTypes = new HashMap();

    public ErrorRecord(String description, String source, Object[] args) {
        this.description = description;
        this.source = source;
        for (int i = 0; args != null && i < args.length; i++) {
            diagnosticTypes.put("arg" + i, String.valueOf(args[i]));
        }
    }

    public String getDescription() {
        return description;
    }

    public String getSource() {
        return source;
    }

    public Map getDiagnosticTypes() {
        return diagnosticTypes;
    }
}
