// Stands in for the content repository server's client API: page-wise reading of a set.
package com.fentanix.api.collection;

public interface PageIterator {

    boolean nextPage();

    Object[] getCurrentPage();

    int getElementCount();

    void reset();

    void setPageSize(int pageSize);

    int getPageSize();
}
