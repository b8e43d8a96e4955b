// Stand-in for the forms product's PageList: the template pages a rendering shows, in order.
package com.fentanix.forms.api.pages;

import com.fentanix.forms.api.templatemodel.Page;

import java.util.Vector;

public class PageList
{
    private Vector pages = new Vector();

    public PageList()
    {
    }

    public void add(Page page)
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
}
