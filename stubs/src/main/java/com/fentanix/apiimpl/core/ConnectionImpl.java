// Part of the stand-in for the content repository server's client API: the connection to the
// repository, which runs in this JVM; the URL is kept only to be reported back.
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.ConfigurationParameter;
import com.fentanix.api.core.Connection;
import java.util.HashMap;
import java.util.Map;

public class ConnectionImpl implements Connection {

    private final String uri;
    private final Map parameters = new HashMap();

    ConnectionImpl(String uri) {
        this.uri = uri;
    }

    public String getURI() {
        return uri;
    }

    public void setParameter(ConfigurationParameter parameter, Object value) {
        parameters.put(parameter, value);
    }

    public Object getParameter(ConfigurationParameter parameter) {
        return parameters.get(parameter);
    }
}
