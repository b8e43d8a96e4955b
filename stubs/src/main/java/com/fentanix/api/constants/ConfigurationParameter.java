// Stands in for the content repository server's client API: the settings of a connection.
package com.fentanix.api.constants;

public enum ConfigurationParameter {
    CONNECTION_PARTICIPATES_IN_TRANSACTION
}
