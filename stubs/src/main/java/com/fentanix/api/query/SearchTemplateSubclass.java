// Stands in for the content repository server's client API: one class of a stored search's parameters.
package com.fentanix.api.query;

public class SearchTemplateSubclass {

    private String itemId;
    private Boolean includeSubclasses;
    private Boolean excludeFromQuery;

    public SearchTemplateSubclass() {
    }

    String itemId() {
        return itemId;
    }

    Boolean includeSubclasses() {
        return includeSubclasses;
    }

    Boolean excludeFromQuery() {
        return excludeFromQuery;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setIncludeSubclasses(Boolean includeSubclasses) {
        this.includeSubclasses = includeSubclasses;
    }

    public void setExcludeFromQuery(Boolean excludeFromQuery) {
        this.excludeFromQuery = excludeFromQuery;
    }
}
