// Stands in for the content repository server's client API: one content-search item of a stored search's parameters.
package com.fentanix.api.query;

import com.fentanix.api.constants.RequiredState;
import java.util.List;

public class SearchTemplateContentItem {

    private String itemId;
    private Boolean excludeFromQuery;
    private List itemData;
    private RequiredState requiredState;

    public SearchTemplateContentItem() {
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setExcludeFromQuery(Boolean excludeFromQuery) {
        this.excludeFromQuery = excludeFromQuery;
    }

    public void setItemData(List itemData) {
        this.itemData = itemData;
    }

    public void setRequiredState(RequiredState requiredState) {
        this.requiredState = requiredState;
    }
}
