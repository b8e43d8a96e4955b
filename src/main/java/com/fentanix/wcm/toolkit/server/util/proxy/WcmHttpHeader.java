/*
 * Headers are held as two parallel lists in arrival order and copied out either to an origin
 * connection through writeHeader or to a servlet response through setHeader. Every lookup is a
 * case-insensitive linear scan that returns the first matching position, so duplicate names can be
 * stored, but update, remove and get only ever reach the earliest one.
 */
package com.fentanix.wcm.toolkit.server.util.proxy;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletResponse;

//
// WcmHttpHeader keeps an ordered list of HTTP header names and values and
// writes them to an origin connection or a servlet response. Name lookups
// ignore case.
//
class WcmHttpHeader
{
    /**
     * The name at a position always belongs to the value at the same position, so every add and
     * remove must touch both lists.
     */
    private ArrayList nameList = null;
    private ArrayList valueList = null;

    WcmHttpHeader()
    {
        nameList = new ArrayList(10);
        valueList = new ArrayList(10);
    }
    
    boolean headerExists(String headerName)
    {
        return (getHeaderIndex(headerName) != -1);
    }
    
    /**
     * Appends without checking for an existing name, so a repeated header is kept twice.
     */
    void addHeader(String headerName, String headerValue)
    {
        nameList.add(headerName);
        valueList.add(headerValue);
    }
    
    /**
     * Changes only the first matching entry and does nothing when the name is absent; it never
     * adds a header.
     */
    void updateHeader(String headerName, String headerValue)
    {
        int index = getHeaderIndex(headerName);
        if (index != -1)
            valueList.set(index,headerValue);
    }
    
    void removeHeader(String headerName)
    {
        int index = getHeaderIndex(headerName);
        if (index != -1)
        {
            nameList.remove(index);
            valueList.remove(index);
        }
    }
    
    String getHeaderValue(String headerName)
    {
        int index = getHeaderIndex(headerName);
        if (index != -1)
            return (String)valueList.get(index);
        return (String)null;
    }
    
    // Writes the listed headers in the given order and removes them from this list.
    void putHeaders(String[] headerList, WcmHttpConnection httpConn)
        throws IOException
    {
        // A listed name is written once, from its first entry, and is then removed so the
        // catch-all putHeaders skips it; a second entry with the same name stays for that later
        // pass.
        for (int ix = 0; ix < headerList.length; ix++)
        {
            int index = getHeaderIndex(headerList[ix]);
            if (index != -1)
            {
                httpConn.writeHeader((String)nameList.get(index), (String)valueList.get(index));
                removeHeaderByIndex(index);
            }
        }
    }
    
    void putHeaders(WcmHttpConnection httpConn)
        throws IOException
    {
        for (int ix = 0; ix < nameList.size(); ix++)
        {
            httpConn.writeHeader((String)nameList.get(ix), (String)valueList.get(ix));
        }
    }
    
    /**
     * setHeader replaces any value already set under the name, so with duplicate names the last
     * entry reaches the client.
     */
    void putHeaders(HttpServletResponse response)
    {
        for (int ix = 0; ix < nameList.size(); ix++)
        {
            response.setHeader((String)nameList.get(ix), (String)valueList.get(ix));
        }
    }

    /**
     * Because equalsIgnoreCase is called on headerName, a null name throws NullPointerException
     * instead of returning -1.
     */
    private int getHeaderIndex(String headerName)
    {
        for (int ix = 0; ix < nameList.size(); ix++)
        {
            if (headerName.equalsIgnoreCase((String)nameList.get(ix)))
                return ix;
        }
        return -1;
    }
    
    private void removeHeaderByIndex(int ix)
    {
        nameList.remove(ix);
        valueList.remove(ix);
    }
}
