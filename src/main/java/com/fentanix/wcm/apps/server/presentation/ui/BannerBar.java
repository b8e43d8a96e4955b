package com.fentanix.wcm.apps.server.presentation.ui;

import com.fentanix.wcm.toolkit.server.ui.WcmAnchorList;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The BannerBar is a banner bar control.  A navigation banner, consisting of a thick bar
 * containing the logo, contextual text, current date, and user name, as well as anchors on
 * an additional line of navigation.
 */
abstract public class BannerBar extends WcmAnchorList {

    // An indication of whether to render the first line (logo, user name, etc)
    protected boolean renderImage = true;

    // The list of top anchors for the banner bar
    protected List topAnchors = new ArrayList();

 // The bundle key for the banner text
    protected static final WcmString wsBannerText = new WcmString("server.WcmBannerBar.bannerText",
                                                                  "Home");

    public BannerBar() {
    }

    /**
     * Retrieve the list of top anchors.
     *
     * @return The current list of top anchors.
     */
    public List getTopAnchors() {
        // Returns the live list rather than a copy, so a caller's changes show up on the next
        // render.
        return topAnchors;
    }

    /**
     * Clears the current list of top anchors.
     */
    public void clearTopAnchors() {
        topAnchors.clear();
    }

    /**
     * Add an anchor to the list of top anchors.
     *
     * @param anchor The anchor to add.
     */
    public void addTopAnchor(WcmAnchor anchor) {
        topAnchors.add(anchor);
    }

    /**
     * The banner image and the user information can be ignored and just the bottom inks renderred.
     * This can be done by passing <code>false</code> to this method.
     *
     * @param renderImage <code>true</code> to show the banner image and user information.
     * <br><code>false</code> otherwise.
     */
    public void setRenderImage(boolean renderImage) {
        this.renderImage = renderImage;
    }

    /**
     * Renders a single anchor.
     */
    protected void renderAnchor(Writer writer, int index, int lastIndex, WcmAnchor anchor) throws Exception {

        // A disabled anchor is written as its bare label, so it is shown but cannot be followed.
        if (!anchor.isDisabled()) {
            writer.write(anchor.getHTML());
        } else {
            writer.write(anchor.getLabel());
        }

        // Display a vertical bar between anchors
        if (index != lastIndex) {
            writer.write(" | ");
        }
    }

    /**
     * Gets the full format for the current date according to the given user's locale.
     */
    protected String formatDate(Locale locale) throws Exception {
        // The date is read from the current time at each call, so every render shows the day it
        // runs.
        return DateFormat.getDateInstance(DateFormat.FULL, locale).format(Calendar.getInstance().getTime());
    }

    /**
     * Renders the banner bar no matter what implementation is being used.
     */
    public void render(Writer writer) throws Exception {

        // The date and the banner text both follow the requested client locale.
        Locale locale = getController().getRequestedClientLocale();
        String date   = formatDate(locale);
        String bannerSrc = getBannerSrc();
        String bannerHeight = getBannerHeight();
        String bannerWidth = getBannerWidth();

        // Encoded and fully qualified controller event.
        String bannerUrl = getControllerEventUrl("Home");
        String bannerText = wsBannerText.toString(locale);

        // Image layout: the left cell spans two rows. This puts the top anchors in the first row
        // and the bottom anchors in the second, both right of the logo.
        if (renderImage) {
            // Render table row onto page.
            writer.write("<table class='bannerTable' width='100%' cellspacing='0' cellpadding='0' border='0'>\n");
            writer.write("<tr>\n");
            writer.write("<td width='99%' rowspan='2' valign='bottom'>\n");

            // Add the logo.
            writer.write("<a href='"+ bannerUrl + "'>");

            writer.write("<img class='bannerImage' src='" + bannerSrc + "' border='0'");

            // With null bundle text, the alt and title attributes are left out entirely.
            if (bannerText != null) {
                writer.write(" alt='"+ bannerText + "' title='"+ bannerText + "'");
            }

            // Check to see if image positioning is specified.
            if ((null != bannerWidth) && (null != bannerHeight)) {
                writer.write(" width='" +  bannerWidth + "' height='" + bannerHeight + "'");
            }

            writer.write("></a><br>\n");

            // Add the user name.
            writer.write(getUserDisplayName());

            writer.write(" | ");

            // Add the date
            writer.write(date);

            writer.write("</td>\n");
        } else {
            // A much simplified banner table will be rendered.
            // Render table row into page.
            writer.write("<table class='popupBannerTable' width='100%' cellspacing='0' cellpadding='0' border='0'>\n");
            writer.write("<tr>\n");
            writer.write("<td>\n");

            // Add the user name.
            writer.write(getUserDisplayName());

            writer.write(" | ");

            // Add the date
            writer.write(date);

            writer.write("</td>\n");
        }

        // Only the image layout closes the first row and opens a second one. In the simplified
        // layout the bottom anchors share the single row with the user cell, and top anchors are
        // never written.
        if (renderImage) {
            // Render top anchors (if any).
            writer.write("<td nowrap align='right' valign='top'>\n");
            this.renderTopAnchors(writer);
            writer.write("</td>\n");
            writer.write("</tr>\n");
            writer.write("<tr>\n");
        }

        // Render anchors.
        writer.write("<td nowrap align='right' valign='bottom'>\n");
        this.renderButtomAnchors(writer);
        writer.write("</td>\n");
        writer.write("</tr>\n");
        writer.write("</table>\n");
    }

    /**
     * Render the top anchors (if any)
     */
    protected void renderTopAnchors(Writer writer) throws Exception {
        int size      = topAnchors.size();
        // An empty list gives lastIndex -1, the loop does not run, and nothing is written.
        int lastIndex = size - 1;

        for (int i = 0; i < size; i++) {
            WcmAnchor anchor = (WcmAnchor) topAnchors.get(i);
            renderAnchor(writer, i, lastIndex, anchor);
        }
    }

    /**
     * Render the buttom anchors
     */
    protected void renderButtomAnchors(Writer writer) throws Exception {

        // The bottom anchors come from the inherited anchorList, not from topAnchors.
        int size      = anchorList.size();
        int lastIndex = size - 1;

        for (int i = 0; i < size; i++) {
            WcmAnchor anchor = (WcmAnchor) anchorList.get(i);
            renderAnchor(writer, i, lastIndex, anchor);
        }
    }

    /**
     * Subclasses implement this method and provide the source for the banner bar image.
     */
    abstract public String getBannerSrc();

    /**
     * Subclasses implement this method and provide the width for the banner bar image.
     */
    abstract public String getBannerWidth();

    /**
     * Subclasses implement this method and provide the height for the banner bar image.
     */
    abstract public String getBannerHeight();

    /**
     * Subclasses implement this method and provide the display name for the logged on user.
     */
    abstract public String getUserDisplayName();
}
