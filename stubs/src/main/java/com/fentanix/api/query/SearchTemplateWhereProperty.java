// Stands in for the content repository server's client API: one property condition of a stored search's parameters.
package com.fentanix.api.query;

public class SearchTemplateWhereProperty {

    private String itemId;
    private String literal;

    public SearchTemplateWhereProperty() {
    }

    String itemId() {
        return itemId;
    }

    String literal() {
        return literal;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setLiteral(String literal) {
        this.literal = literal;
    }
}
