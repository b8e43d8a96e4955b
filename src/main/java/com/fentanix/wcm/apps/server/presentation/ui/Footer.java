package com.fentanix.wcm.apps.server.presentation.ui;

import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.Locale;

/**
 * Draws a footer for the browser client.  If an image is set, it renders the image on the
 * right side of the footer and text on the left side.  If no image is set, just the text is rendered.
 */
public class Footer extends WcmUiModule {

    protected String  image;        // The URL for the footer's image.
    /**
     * Holds whatever width was passed, even with a null image. It stays 0 only if setFooterImage
     * was never called.
     */
    protected int     imageWidth;   // The width of the image (0 if no image is set).
    protected int     imageHeight;  // The height of the image.
    protected WcmString wsCopyright;  // Text copyright.

    /**
     * Used to set the footer image (if any).  Pass null to the image parameter if you do not
     * want an image to be rendered.  The displayed text will just take up the full space of the
     * footer.
     *
     * @param image   The URL to the image.
     * @param width   The width of the image.
     * @param height  The height of the image.
     */
    public void setFooterImage(String image, int width, int height) {

        this.image       = image;
        this.imageHeight = height;
        this.imageWidth  = width;
    }

    /**
     * Gets the URL for the image that will be displayed in the footer (if any).
     *
     * @return URL for the footer image, or null if no image will be displayed.
     */
    public String getImageURL() {
        return image;
    }

    /**
     * Gets the width of the image that will be displayed in the footer.
     *
     * @return The width of the image (or 0 if no image is displayed).
     */
    public int getImageWidth() {
        return imageWidth;
    }

    /**
     * Gets the height of the image that will be displayed in the footer.
     *
     * @return The height of the image.
     */
    public int getImageHeight() {
        return imageHeight;
    }

    /**
     * Sets the copyright text that will be displayed on the left of the footer.
     *
     * @param wsCopyright The copyright text.
     */
    public void setCopyrightText(WcmString wsCopyright) {
        this.wsCopyright = wsCopyright;
    }

    /**
     * Gets the copyright text that will be displayed on the left of the footer.
     *
     * @return The copyright text.
     */
    public String getCopyrightText() {
        // Uses the client locale, not the requested client locale that BannerBar uses.
        Locale clientLocale = getController().getClientLocale();
        return (wsCopyright != null) ? wsCopyright.toString(clientLocale) : "";
    }

    /**
     * Renders the footer to the output stream.
     *
     * @param writer The stream for writing.
     */
    public void render(Writer writer) throws Exception {

        String imageURL = getImageURL();

        // Draw the footer table.
        writer.write("<table cellpadding='0' cellspacing='0' border='0' width='100%'>\n");
        writer.write("<tr>\n");

        // Write out the left section.
        writer.write("<td nowrap align='left' valign='middle' class='wcmFooter'>");
        // The non-breaking space keeps the cell from collapsing when the text is empty.
        writer.write(("&nbsp;") + getCopyrightText());

        writer.write("</td>\n");

        // Without an image the table has a single cell. Sizes pass through as given, e.g. 120 and
        // 30 give width='120' height='30'.
        if (imageURL != null) {
            writer.write("<td align='right' valign='middle'>");
            writer.write("<img alt='begin page footer' "
                         + "src='" + imageURL
                         + "' width='" + getImageWidth()
                         + "' height='" + getImageHeight() + "' />");
            writer.write("</td>\n");
        }

        writer.write("</tr>\n");
        writer.write("</table>\n");
    }

}
