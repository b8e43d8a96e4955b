package com.fentanix.wcm.apps.server.presentation.ui;

import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The FooterLinksBar contains the anchors in the linksbar underneath a content page (above the theme footer).
 */
public class FooterLinksBar extends WcmUiModule {

    private List rightAnchors = new ArrayList();
    private List leftAnchors = new ArrayList();
    private boolean hideLeftAnchors = false;

    public FooterLinksBar() {
    }

    /**
     * Retrieve the list of right anchors.
     *
     * @return The current list of right anchors.
     */
    public List getRightAnchors() {
        // Returns the live list; adding to it is the same as calling addRightMostAnchor.
        return rightAnchors;
    }

    /**
     * Retrieve the list of left anchors.
     *
     * @return The current list of left anchors.
     */
    public List getLeftAnchors() {
        return leftAnchors;
    }

    /**
     * If this is set to true, the "left" anchors will not be rendered.
     * This is useful if you position the extra links elsewhere on the
     * channel page.
     *
     * @param value <code>true</code> to hide the left anchors
     *              <code>false</code> to display them (this is the default)
     */
    public void setHideLeftAnchors(boolean value) {
        hideLeftAnchors = value;
    }

    /**
     * Is the value that indicates whether or not the left anchors should
     * be rendered.  NOTE This property has no effect on the functionality
     * of this bean.  It does not remove the anchor links out of the list.
     */
    public boolean getHideLeftAnchors() {
        return hideLeftAnchors;
    }

    /**
     * Add anchor to left-most part of footer.
     *
     * @param anchor <code>WcmAnchor</code>.
     */
    public void addLeftMostAnchor(WcmAnchor anchor) {
        // Appends to the end, so anchors render in the order added; the first one added is
        // left-most.
        leftAnchors.add(anchor);
    }

    /**
     * Add anchor to right-most part of footer.
     *
     * @param anchor <code>WcmAnchor</code>.
     */
    public void addRightMostAnchor(WcmAnchor anchor) {
        rightAnchors.add(anchor);
    }

    /**
     * Clears the left hand links of the footer.
     */
    public void clearLeft() {
        leftAnchors.clear();
    }

    /**
     * Clears the right hand links of the footer.
     */
    public void clearRight() {
        rightAnchors.clear();
    }

    /**
     *  Writes this control to writer.
     *
     * @param writer <code>Writer</code> for writing.
     */
    public void render(Writer writer) throws Exception {

        writer.write("<!-- FooterLinksBar -->\n");

        // Draw the links bar table.
        writer.write("<table class='footerLinksBar' cellspacing='0' cellpadding='0' border='0'>\n");
        writer.write("<tr>\n");

        // Write out the left section.
        if (!hideLeftAnchors) {
            renderOpenAnchors(writer, "left");
            renderAnchors(writer, leftAnchors);
            renderCloseAnchors(writer);
        }

        // Write out the right section.
        renderOpenAnchors(writer, "right");
        renderAnchors(writer, rightAnchors);
        renderCloseAnchors(writer);
        writer.write("</tr>\n");
        writer.write("</table>\n");
    }

    // Writes out the starting table tags around the anchors.
    public void renderOpenAnchors(Writer writer, String align) throws Exception {
        writer.write("<td align='" + align + "'>\n");
        writer.write("<table cellspacing='0' cellpadding='0' border='0'>\n");
        writer.write("<tr>\n");
    }

    // Writes out the closing table tags around the anchors.
    public void renderCloseAnchors(Writer writer) throws Exception {
        writer.write("</tr>\n");
        writer.write("</table>\n");
        writer.write("</td>\n");
    }

    // Writes out the anchors in the list to the writer.
    public void renderAnchors(Writer writer, List list) throws Exception {
        Iterator links = list.iterator();
        while (links.hasNext()) {
            WcmAnchor anchor = (WcmAnchor)links.next();
            // Every cell but the last gets the separator class; with three anchors the first two
            // get it. An empty list writes no cells, leaving an empty inner table.
            String lastone = links.hasNext()? " class='footerLinksWithSeparator'":"";

            writer.write("<td" + lastone + ">");

            // Anchors are rendered in the module's inherited locale.
            writer.write(anchor.getHTML(locale));
            writer.write("</td>\n");
        }
    }

}
