// Part of the stand-in for the content repository server's client API: a set of objects or rows
// returned by the repository, read whole or page by page.
package com.fentanix.apiimpl.collection;

import com.fentanix.api.collection.PageIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractEngineSet {

    private final List elements;
    private final int pageSize;

    protected AbstractEngineSet(List elements, int pageSize) {
        this.elements = new ArrayList(elements);
        this.pageSize = pageSize > 0 ? pageSize : 50;
    }

    /** The elements of the set. */
    public List getList() {
        return elements;
    }

    public Iterator iterator() {
        return elements.iterator();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public PageIterator pageIterator() {
        return new PageIteratorImpl(elements, pageSize);
    }
}
