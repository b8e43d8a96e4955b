package com.fentanix.wcm.apps.server.presentation.ui;

import com.fentanix.wcm.toolkit.server.ui.WcmAnchorList;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

/**
 * The TabBar class renders a row of tabs with separators. The tab whose ID matches the selection is highlighted, and each tab carries
 * an invisible label for voice readers.
 * 
 */
public class TabBar extends WcmAnchorList {

    protected static final WcmString selectedLabel = new WcmString("server.TabBar.selected","Selected");

    protected String voiceHeadingLabel = "";
    protected String selectedId;

    /**
     * Sets the selected tab by calling <code>tabBar.setSelection("myFileTab");</code>.
     * 
     * @param id
     *        The ID of the selected tab.
     */
    public void setSelection(String id)
    {
        this.selectedId = id;
    }

    /**
     * Sets the heading announced to voice readers for each tab.
     * 
     * @param heading
     *        The voice reader heading.
     */
    public void setVoiceHeading(String heading)
    {
        voiceHeadingLabel = heading;
    }

    protected void renderOpeningHTML(Writer writer) throws Exception
    {
        writer.write("<table class='tabBarTable' cellspacing='0' cellpadding='0' border='0'>\n");
        writer.write("<tr>\n");
    }

    protected void renderClosingHTML(Writer writer) throws Exception
    {
        writer.write("</tr>\n");
        writer.write("</table>\n");
    }

    protected boolean isSelected(int index, WcmAnchor anchor)
    {
        boolean selected = false;
        String anchorId = anchor.getId();
        // A tab without an ID is never selected, and a null selectedId matches no tab.
        if ( anchorId != null )
            selected = anchorId.equals(selectedId);
        return selected;
    }

    protected boolean isNextSelected(int index, int max)
    {
        boolean nextSelected = false;
        // The last tab has no successor, so the index < max check keeps getAnchor(index + 1) in
        // range.
        if ( index < max )
        {
            WcmAnchor anchor = getAnchor(index + 1);
            boolean nextSelection = isSelected(index + 1, anchor);
            nextSelected = nextSelection;
        }
        return nextSelected;
    }

    protected void renderAnchor(Writer writer, int index, int max, WcmAnchor anchor) throws Exception
    {
        boolean selected = isSelected(index, anchor);
        boolean nextSelected = isNextSelected(index, max);
        String cssName = (selected) ? "tabBarSelected" : "tabBar";

        // "Selected" is announced to voice readers only when there is more than one tab.
        String selectedAlt = (selected && getLength() > 1) ? selectedLabel.toString(locale) + "" : "";
        String headingAlt = (voiceHeadingLabel.length() > 0) ? " " + voiceHeadingLabel : "";
        String accAlt = selectedAlt + headingAlt;
        // One separator goes before the first tab, and one goes after every tab.
        if (index==0) renderSeparator(writer, selected);

        writer.write("<td nowrap class='" + cssName + "'>");
        writer.write(anchor.getOpenTagHTML("class='tabBarLink'") +
            // Invisible image whose alt text carries the selection and heading for voice readers.
            "<img src='images/web/common/Spacer.gif' width='0' height='0' border='0' alt='" + accAlt + "'>" + anchor.getLabel(locale) + anchor.getCloseTagHTML());
        writer.write("</td>\n");

        // A separator is tall (18) when it borders the selected tab: the one after it through
        // selected, and the one before it through nextSelected. Example: with three tabs and the
        // second selected, the heights are 11, 18, 18, 11.
        renderSeparator(writer, selected || nextSelected);
    }

    protected void renderSeparator(Writer writer, boolean selected) throws Exception
    {
            int height = (selected) ? 18 : 11;
            writer.write("<td><img src='images/web/common/WhitePixel.gif' alt='' width='1' height='" + height + "'></td>\n");
    }
}
