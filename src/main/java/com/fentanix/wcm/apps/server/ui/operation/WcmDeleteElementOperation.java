/*
 * Shows a confirmation page for removing the current step element, with a header naming the
 * subject and a links bar that offers Delete and Exit. initialize caches the controller and the
 * eProcess data provider, decodes the subject page parameter, and builds both child modules before
 * the layout's initialize runs. onDelete locks the step element held globally for the provider,
 * dispatches its buffered changes, resets the provider's class properties and redirects to
 * targetUrl. onCancel redirects to returnUrl. The inner header module reads the outer subject
 * field when it renders and escapes it.
 */
package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Workplace delete element operation.
 * 
 */
public class WcmDeleteElementOperation extends WcmWorkplaceLayoutModule
{

    private static final WcmString wsOperationTitle = new WcmString("server.WcmDeleteElementOperation.OperationTitle", "Delete Element");

    private static final WcmString wsDeleteText = new WcmString("server.WcmDeleteElementOperation.DeleteText",
            "To Delete this element, click {0}Delete{1}");

    private static final WcmString wsExitText = new WcmString("server.WcmDeleteElementOperation.ExitText",
            "To exit Delete Element, click {0}Exit{1}");

    // dps, mods, etc.
    private WcmController controller;

    /**
     * Supplies the global step element state and performs the dispatch in onDelete.
     */
    private WcmEProcessDataProvider eProcessDataProvider;

    /**
     * Created along with the operation but registered as a child only in initialize.
     */
    private WcmDeleteElementOperationHeader deleteOperationHeader = new WcmDeleteElementOperationHeader();
    
    private WcmTextLinksBar linksBar = new WcmTextLinksBar();

    /**
     * Decoded once in initialize and written by the header after HTML escaping.
     */
    private String subject;
    
    
    // ----------------------------------------------------------------------------------------------
    // Operation Life Cycle
    // ----------------------------------------------------------------------------------------------

    /**
     * The default constructor.
     * 
     */
    public WcmDeleteElementOperation() {
        super();
    }

    public void initialize() throws Exception
    {
        controller = getController();
        eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");

        subject = WcmEncodingUtil.decodeLabel(controller.getPageParameter("subject"));
        
        addModule(deleteOperationHeader, "deleteOperationHeader");

        // Both links are built once here because neither depends on per-request state; each event
        // URL fires the matching onDelete or onCancel handler.
        String deleteUrl = getEventUrl("Delete");
        linksBar.addItem(wsDeleteText.toString(locale), deleteUrl);
        String exitUrl = getEventUrl("Cancel");
        linksBar.addItem(wsExitText.toString(locale), exitUrl);
        addModule(linksBar, "linksBar");

        setOperationTitle(wsOperationTitle);
        setMode(OPERATION_MODE);

        super.initialize();
    }
    
    public void onDelete(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Fetches the step element state held globally for the eProcess provider, whose element is
        // locked before the dispatch.
        WcmStepElementState stepElementState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);
                
        //lock step element
        stepElementState.getVWStepElement().doLock(true);

        //dispatch buffered changes to the eProcess database        
        eProcessDataProvider.doStepElementDispatch();
        // Class properties are reset only after the dispatch, so the buffered changes are sent
        // before the provider's state is cleared.
        eProcessDataProvider.resetClassProperties(true);
        
        // Adds the request's window id to targetUrl through WcmUi before redirecting.
        String sTargetURL = WcmUi.encodeWindowId(request, controller.getPageParameter("targetUrl"));
        controller.sendRedirect(sTargetURL);
    }

    public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        /* redirect to the returnUrl passed into the operation as parameter */
        String sReturnURL = controller.getPageParameter("returnUrl");
        // Turns the returnUrl parameter into a full page URL with no extra parameters.
        String sPageURL = getPageUrl(sReturnURL, null);
        controller.sendRedirect(sPageURL);        
    }

    /**
     * Escapes HTML markup characters; null is returned unchanged.
     */
    private static String escapeHtml(String text)
    {
        if (text == null)
            return null;
        StringBuffer sb = new StringBuffer(text.length());
        // Each of & < > " ' becomes its entity and every other character passes through unchanged,
        // so Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;; the buffer starts at the input length
        // and grows as entities lengthen it.
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Operation header panel
     */
    private class WcmDeleteElementOperationHeader extends WcmUiModule
    {
        /*
         * Labels and messages
         */    
        WcmString wsDelete = new WcmString(locale, "server.WcmDeleteElementOperationHeader.Delete", "Delete:");
    
        /**
         * Writes a one-row, full-width table with a 16-pixel spacer cell in a 1% column, then the
         * localized Delete label and the subject, framed by line breaks.
         */
        public void render(Writer w) throws Exception
        {                
            w.write("<br/>");
            
            w.write("<table align=\"center\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">");
            w.write("<tr>");
            
            // push this table to the left
            w.write("<td class=\"wcmFormText\" width=\"1%\">");
            w.write("<img alt=\"\" src=\"images/web/common/Spacer.gif\" width=\"16\" height=\"16\" />");
            w.write("</td>");            
            
            // render title
            w.write("<td class=\"wcmPathText\">");
            // &#160; puts a non-breaking space between the label and the subject.
            w.write("<span class=\"wcmPathLabel\">" + wsDelete.toString(locale) + "&#160;</span>");
            // subject comes from a page parameter, so it is escaped before it goes into the
            // markup.
            w.write("<span class=\"wcmPathLinkEnd\">" + escapeHtml(subject) + "</span>");
            w.write("</td>");
            
            w.write("</tr>");
            w.write("</table>");
            
            w.write("<br/>");
        }
    }
}
