// Part of the stand-in for the content repository server's client API: a stored search document.
package com.fentanix.apiimpl.core;

import com.fentanix.api.query.StoredSearch;

public class StoredSearchImpl extends DocumentImpl implements StoredSearch {
}
