// Stand-in for the forms product's PageCollection: the pages of a template other than its work page.
package com.fentanix.forms.api.templatemodel;

import java.util.Vector;

public class PageCollection
{
    private Vector pages = new Vector();

    void add(Page page)
    {
        pages.add(page);
    }

    public int count()
    {
        return pages.size();
    }

    public Page get(int index)
    {
        return (Page) pages.get(index);
    }

    /** The page with this symbolic name, or null. */
    public Page find(String symbolicName)
    {
        for (int i = 0; i < pages.size(); i++)
        {
            Page page = (Page) pages.get(i);
            if (page.getSymbolicName().equals(symbolicName))
                return page;
        }
        return null;
    }
}
