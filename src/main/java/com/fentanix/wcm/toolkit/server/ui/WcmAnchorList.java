package com.fentanix.wcm.toolkit.server.ui;

import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Maintains a list of anchor objects (a combination of label, href and optional icon)
 * and renders them through the subclass's rendering methods.
 */
public abstract class WcmAnchorList extends WcmUiModule
{
    protected List anchorList = new ArrayList();

    /** Initializes the anchor list for rendering.  May be overridden to provide additional initialization.
      * @exception Exception if an error occurs
      */
    public void initialize() throws Exception
    {
        super.initialize();
    }

    /** Returns the number of anchors contained in the list
      * @return the number of anchors in the list
      */
    public int getLength()
    {
        return anchorList.size();
    }

    /** Adds an anchor to the list
      * @param url the URL to associate with the anchored text
      * @param label the string to associate with the anchored text
      */
    public int addAnchor(String url, WcmString label)
    {
        // The label is turned into a string with the module's current locale when the anchor is
        // added. A later change of locale does not affect anchors already added.
        WcmAnchor anchor = new WcmAnchor(url, label.toString(locale));
        return addAnchor(anchor);
    }

    public int addAnchor(String url, String label)
    {
        WcmAnchor anchor = new WcmAnchor(url, label);
        return addAnchor(anchor);
    }

    /** Adds an anchor to the list
      * @param url the URL to associate with the anchored text
      * @param label the string to associate with the anchored text
      * @param imgFile the image to associate with the anchored text
      */
    public int addAnchor(String url, WcmString label, String imgFile)
    {
        WcmIconAnchor anchor = new WcmIconAnchor(url, label.toString(locale), imgFile);
        return addAnchor(anchor);
    }

    public int addAnchor(String url, String label, String imgFile)
    {
        WcmIconAnchor anchor = new WcmIconAnchor(url, label, imgFile);
        return addAnchor(anchor);
    }

    public int addAnchor(String url, WcmString label, String imgFile, WcmString toolTip)
    {
        WcmIconAnchor anchor = new WcmIconAnchor(url, label.toString(locale), imgFile);
        anchor.setToolTip(toolTip.toString(locale));
        return addAnchor(anchor);
    }

    /** Adds an anchor object to the list
      * @param anchor the anchor object to add
      */
    public int addAnchor(WcmAnchor anchor)
    {
        anchorList.add(anchor);
        // Returns the new anchor's index, e.g. 1 after the second add. A later insert or remove
        // can shift it.
        return anchorList.size() - 1;
    }

    /** Inserts an anchor object to the list
      * @param idx index of the item to insert before (or after, if after is true)
      * @param anchor the anchor object to add
      */
    public int insertAnchor(int idx, WcmAnchor anchor, boolean after)
    {
        // With after set, the anchor goes one slot later, e.g. idx 2 inserts at position 3. idx
        // equal to the list size appends.
        if (after)
            idx+=1;

        // An index outside 0..size returns -1 and leaves the list unchanged, instead of throwing.
        try
        {
            anchorList.add(idx, anchor);
            return idx;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /** Removes an item from the list.
      * @param idx the index of the item to remove
      * @return the anchor object removed
      */
    public WcmAnchor removeAnchor(int idx) throws Exception
    {
        // Anchors after idx shift down by one. An index out of range throws.
        return (WcmAnchor) anchorList.remove(idx);
    }

    /** Fetches a particular anchor from the array of items
      * @param idx the index of the anchor to fetch
      * @return the requested anchor object
      */
    public WcmAnchor getAnchor(int idx)
    {
        return (WcmAnchor) anchorList.get(idx);
    }

    /** Renders a single anchor entry to the specified writer.
      * @param w the writer to render the anchor entry to
      * @param idx the index of the anchor to render
      * @param length the index of the last anchor in the list
      * @param anchor the actual anchor object to be rendered
      */
    protected abstract void renderAnchor(Writer w, int idx, int length, WcmAnchor anchor) throws Exception;

    /** Renders HTML into the output stream before the anchor list is rendered. This provides an easy way
      * for subclasses to format the output list
      * @param w the writer to render the HTML through
      */
    protected void renderOpeningHTML(Writer w) throws Exception
    {
    }

    /** Renders HTML into the output stream after the anchor list is rendered. This provides an easy way
      * for subclasses to format the output list
      * @param w the writer to render the HTML through
      */
    protected void renderClosingHTML(Writer w) throws Exception
    {
    }

    /** Renders the contents of the anchor list to the specified Writer.
      * @param w the writer to render the anchor list to
      */
    public void render(Writer w) throws Exception
    {
        int idx;
        int size = anchorList.size();
        // max is the index of the last anchor, so it is -1 for an empty list. Opening and closing
        // HTML are rendered even when the list is empty.
        int max = size - 1;

        // render opening HTML
        renderOpeningHTML(w);

        // render anchors
        for (idx = 0; idx < size; idx++)
            renderAnchor(w, idx, max, (WcmAnchor) anchorList.get(idx));

        // render closing HTML
        renderClosingHTML(w);
    }

    /** Clears the list of all anchors.
      */
    public void clear()
    {
        anchorList.clear();
    }
}
