// Stands in for the content repository server's client API: the connection to the repository server.
package com.fentanix.api.core;

import com.fentanix.api.constants.ConfigurationParameter;

public interface Connection {

    String getURI();

    void setParameter(ConfigurationParameter parameter, Object value);

    Object getParameter(ConfigurationParameter parameter);
}
