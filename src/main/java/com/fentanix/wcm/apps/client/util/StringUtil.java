package com.fentanix.wcm.apps.client.util;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.text.AttributedString;

/**
 * This class contains utility methods for String and text operations.
 */
public final class StringUtil 
{
    public static final String ELLIPSIS = "...";
    
    /**
     * Truncates the given String if its width in the given component
     * exceeds the available width. If truncated, an ellipsis is added
     * to the result.
     * 
     * @param text The String to truncate
     * @param availableWidth The available width for the given String in the given component
     * @param component The component in which the String is to be rendered
     * @return The resulting truncated String, if renderable within the available width, otherwise the ellipsis.
     */
    public static String truncateText(final String text, int availableWidth, Component component) {
        // The ellipsis width is reserved first, so a truncated result plus ellipsis fits.
        FontMetrics fontMetrics = component.getFontMetrics(component.getFont());
        int ellipsisWidth = fontMetrics.stringWidth(ELLIPSIS);
        availableWidth -= ellipsisWidth;

        String result = text;
        // Null text gives an empty string, even when there is no room.
        if(result == null) {
            result = "";
        }
        else if(availableWidth <= 0 && fontMetrics.stringWidth(result) > availableWidth + ellipsisWidth) {
            result = ELLIPSIS;
        }
        else if(result.length() > 0 && availableWidth > 0) {
            int textWidth = fontMetrics.stringWidth(result);
            if(textWidth > availableWidth + ellipsisWidth) {
                FontRenderContext fontRenderContext = fontMetrics.getFontRenderContext();
                AttributedString attribString = new AttributedString(result);
                attribString.addAttribute(TextAttribute.FONT, component.getFont());
                LineBreakMeasurer measurer = new LineBreakMeasurer(
                    attribString.getIterator(),
                    fontRenderContext                   
                );
              // nextOffset prefers a word boundary, so the cut can fall earlier than the last
              // character that would fit.
              int offset = measurer.nextOffset(availableWidth);
              result = result.substring(0, offset) + ELLIPSIS;
            }
        }

        return result;
    }
}
