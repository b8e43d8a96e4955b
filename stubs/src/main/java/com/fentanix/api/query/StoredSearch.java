// Stands in for the content repository server's client API: a stored search document.
package com.fentanix.api.query;

import com.fentanix.api.core.Document;

public interface StoredSearch extends Document {
}
