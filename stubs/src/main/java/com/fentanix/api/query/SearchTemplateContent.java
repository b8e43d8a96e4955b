// Stands in for the content repository server's client API: the content-search part of a stored search's parameters.
package com.fentanix.api.query;

import java.util.List;

public class SearchTemplateContent {

    private List contentItems;

    public SearchTemplateContent() {
    }

    public void setContentItems(List contentItems) {
        this.contentItems = contentItems;
    }
}
