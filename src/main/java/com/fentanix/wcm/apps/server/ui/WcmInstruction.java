/*
 * Renders a collapsible instructions panel made of a read-only text area and a bar whose icon and
 * link switch between the two states. render reads the collapsed flag from a module property,
 * falling back to bDefaultCollapsed, and builds one form-submit URL carrying the opposite event,
 * "Expand" or "Collapse". onCollapse and onExpand store TRUE or FALSE under the same key, so the
 * following render draws the other state. initialize must run before render so that locale and
 * eventTargetName are set, and nothing is written while no instruction text has been set.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WcmInstruction extends WcmUiModule
{
    private static final WcmString wsInstructions =
            new WcmString("server.WcmInstructions.instructionsLink",
                          "Instructions");
    private static final WcmString wsInstExpand =
            new WcmString("server.WcmInstructions.instructionsExpand",
                          "Expand Instructions");
    private static final WcmString wsInstCollapse =
            new WcmString("server.WcmInstructions.instructionsCollapse",
                          "Collapse Instructions");
    /**
     * Module-property key shared by onCollapse, onExpand and render for the collapsed flag.
     */
    private static final String COLLAPSED_KEY = "_collapsed";
    
    private String sInstructions;
    /**
     * Text-area rows; setRows puts this back to 4 for zero or negative values.
     */
    private int nRows = 4;
    /**
     * Width used both as the textarea attribute and as its inline style; setWidthPercentage(60)
     * turns it into "60%".
     */
    private String sWidth = "100%";
    private boolean bCollapsed;
    /**
     * Used by render only when no collapsed flag has been stored yet, so the panel starts
     * collapsed by default.
     */
    private Boolean bDefaultCollapsed = Boolean.TRUE;
    private String sEventName;
    /**
     * Built anew on every render and used by both links in the bar, so the icon and the word
     * "Instructions" trigger the same event.
     */
    private String sFullEventURL;
    private String formSubmitName;
    private String eventTargetName;
    /**
     * Null until initialize runs; it localizes the alt texts and the link label.
     */
    protected Locale locale;
    
    /** Constructor
      */
    public WcmInstruction() { }
    

    /** width of control
      *
      * @param n - width percentage
      */
    public void setWidthPercentage(int n)
    {
        // Values outside 1..100 are ignored and leave the previous width, e.g. 0 or 150 keeps
        // "100%".
        if(n > 0 && n <= 100)
            sWidth = String.valueOf(n) + "%" ;
    }
    
    /** do initializing work
      *
      */
    public void initialize()
        throws Exception
    {
    
        // init locale
        locale = getController().getClientLocale();
        // Without an explicit target the toggle event is addressed to this module's own name.
        if(eventTargetName == null)
            eventTargetName = getName();
    }

    public void setFormSubmitName(String s)
    {
        formSubmitName = s;
    }

    public void setEventTargetName(String s)
    {
        eventTargetName = s;
    }

    public void setDefaultInstructionsMode(boolean isCollapsed)
    {
        bDefaultCollapsed = new Boolean(isCollapsed);
    }
    
    /**
     * set instruction string
     *
     * @param s - symbolic string
     */
    public void setInstructionsText(WcmString s)
    {
        // Resolved once with the no-argument toString, not with the client locale.
        sInstructions = s.toString();
    }
    
    /**
     * set instruction string
     *
     * @param s - name string
     */
    public void setInstructionsText(String s)
    {
        sInstructions = s;
    }
    
    public String getInstructionsText()
    {
        return sInstructions;
    }
    
    /**
     * set default text area rows
     *
     * @param n - rows number
     */
    public void setRows(int n)
    {
        // set text area rows, falling back to 4 when not positive
        nRows = n;
        if(nRows <= 0)
            nRows = 4;
    }
    
    /** renderer
      *
      * @param w - writer for output html
      */
    public void render(Writer w)
       throws Exception
    {
        // The cast assumes that anything stored under this key is a Boolean, which onCollapse and
        // onExpand ensure.
        Boolean bCollapsedObject =
                (Boolean) getModuleProperty(COLLAPSED_KEY, bDefaultCollapsed);
        bCollapsed = bCollapsedObject.booleanValue();
                                      
        // The event names the opposite action: a collapsed panel offers "Expand", an expanded one
        // "Collapse".
        sEventName =
                bCollapsed ? "Expand" : "Collapse";
        sFullEventURL = getFormSubmitUrl(formSubmitName,
                                         eventTargetName,
                                         sEventName,
                                         null);
        // With no instruction text, not even the toggle bar is written.
        if(sInstructions != null)
        {
            // Expanded draws the text area followed by the bar; collapsed draws the bar alone with
            // the expand icon.
            if(!bCollapsed)
                renderWithInstructions(w);
            else
                renderWithoutInstructions(w, true);
        } 
    }

    public void onCollapse(HttpServletRequest request,
                           HttpServletResponse response)
        throws Exception
    {
        // Takes effect at the next render, which reads this flag back.
        setModuleProperty(COLLAPSED_KEY, Boolean.TRUE);
    }

    public void onExpand(HttpServletRequest request,
                           HttpServletResponse response)
        throws Exception
    {
        setModuleProperty(COLLAPSED_KEY, Boolean.FALSE);   
    }
    
    /** rendering method for the instructions bar (link and icon)
      *
      * @param w - writer for output html
      * @param bExpand - expand state
      */
    protected void renderWithoutInstructions(Writer w, boolean bExpand)
        throws Exception
    {
        // bExpand true means the panel is collapsed and the link will expand it, so the unselected
        // tab image is shown.
        String sImage = bExpand ? "images/web/common/TabUnSelected.gif"
                                : "images/web/common/TabSelected.gif";
    
        w.write("<table cellspacing='0' cellpadding='0' border='0' " +
                   "width='100%'>\n");
        w.write("<tr>\n");
        
        w.write("<td width='100%' align='right' class='wcmInstructionBar'>\n");
        w.write( "<a class='wcmInstructionLink' href=\"" + sFullEventURL + "\">");
        
        // The alt text names the action the link performs, not the current state.
        if(bExpand)
        {
            w.write("<img hspace='4' border='0' src='" + sImage +
                        "' alt='" + wsInstExpand.toString(locale) + "'>");
        }
        else
        {
            w.write("<img hspace='4' border='0' src='" + sImage +
                        "' alt='" + wsInstCollapse.toString(locale) + "'>");
        }
        
        w.write("</a>");
        w.write("</td>\n");
        
        // Second cell repeats the same event URL as a text link.
        w.write("<td valign='middle' width='0%' class='wcmInstructionBar'>\n");
        w.write( "<a class='wcmInstructionLink' " + "href=\"" + sFullEventURL +
                  "\">" +
                  wsInstructions.toString(locale) + "</a>");
        w.write("</td>\n");
        
        w.write("<td width='0%' class='wcmInstructionBar'>");
        w.write("<img src='images/web/common/Spacer.gif' alt='' width='10' " +
                  "height='1'>");
        w.write("</td>\n");
        
        w.write("</tr>\n");
        w.write("<tr>\n");
        // Bottom row spans all three cells with a 1-pixel spacer so the border class draws a line
        // under the bar.
        w.write("<td colspan='3' class='wcmInstructionBorder'>");
        w.write("<img src='images/web/common/Spacer.gif' alt='' width='1' " +
                  "height='1'>");
        w.write("</td>\n");
        w.write("</tr>\n");
        
        w.write("</table>\n");
    }
    
    /** rendering method when instructions are expanded
      *
      * @param w - writer for output html
      */
    protected void renderWithInstructions(Writer w)
        throws Exception
    {
        w.write("<table cellspacing='0' cellpadding='10' border='0' " +
                   "width='100%'>\n");
        w.write("<tr>\n");
        w.write("<form>\n");
        
        w.write("<td class='wcmInstructionBar' >\n");
        w.write("<textarea class='wcmInstructionText' readonly width='" +
                  sWidth + "' wrap='soft' cols='60' rows='" + nRows +
                      "' style='width: " + sWidth + ";'>");
        w.write(sInstructions);
        w.write("</textarea>\n");
        w.write("</td>\n");
        
        w.write("</form>\n");
        w.write("</tr>\n");
        w.write("</table>\n");
        
        // Called with false so the bar under the text shows the selected tab image and the
        // collapse alt text.
        renderWithoutInstructions(w, false);
    }
    
}
