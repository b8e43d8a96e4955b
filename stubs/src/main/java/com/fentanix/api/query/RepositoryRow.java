// Stands in for the content repository server's client API: one row of a search.
package com.fentanix.api.query;

import com.fentanix.api.property.Properties;

public interface RepositoryRow {

    Properties getProperties();
}
