// Part of the stand-in for the content repository server's client API: page-wise reading of a set.
package com.fentanix.apiimpl.collection;

import com.fentanix.api.collection.PageIterator;
import java.util.List;

public class PageIteratorImpl implements PageIterator {

    private final List elements;
    private int pageSize;
    private int start = -1;
    private int end = 0;

    PageIteratorImpl(List elements, int pageSize) {
        this.elements = elements;
        this.pageSize = pageSize;
    }

    public boolean nextPage() {
        if (end >= elements.size()) {
            return false;
        }
        start = end;
        end = Math.min(elements.size(), start + pageSize);
        return true;
    }

    public Object[] getCurrentPage() {
        if (start < 0) {
            return new Object[0];
        }
        return elements.subList(start, end).toArray();
    }

    public int getElementCount() {
        return start < 0 ? 0 : end - start;
    }

    public void reset() {
        start = -1;
        end = 0;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize > 0 ? pageSize : this.pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }
}
