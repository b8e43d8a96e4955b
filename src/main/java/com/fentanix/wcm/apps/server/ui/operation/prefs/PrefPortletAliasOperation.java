/*
 * Shows a small form where the user can type an alias for a title passed in by a calling
 * operation, then redirects back to that caller with the id and the chosen title. On the first
 * request (op=startWizard), initialize reads title, id and returnUrl from page parameters and
 * stores the non-empty ones as module properties. Later requests, such as the Accept submit, read
 * them back from those properties. The PortletAliasInfo module renders the form, and a links bar
 * offers Accept, which submits that form to onAccept, and Close, which fires onClose. Both
 * handlers check returnUrl with isLocalUrl before redirecting to it.
 */
package com.fentanix.wcm.apps.server.ui.operation.prefs;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.prefs.PrefsRegisteredPortlet;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PrefPortletAliasOperation  extends WcmWorkplaceLayoutModule
{
    // CONSTANTS
    private static final WcmString wsTitle = new WcmString(
            "server.PrefPortletAliasOperation.title", 
            "Create Title" );
    
    /**
     * The same wsLabel.toString() value names the text input in render and is the request
     * parameter read in onAccept, so the two uses must stay in step or the typed alias is never
     * found.
     */
    private static final WcmString wsLabel = new WcmString(
            "server.PrefPortletAliasOperation.label", 
            "Create title for:" );
    
    private static final WcmString wsAlias = new WcmString(
            "server.PrefPortletAliasOperation.alias", 
            "Alias:" );
    
    private static final WcmString wsContinue = new WcmString(
            "server.PrefPortletAliasOperation.accept", 
            "To proceed with changes, click {0}Accept{1}" );

    private static final WcmString wsExit = new WcmString(
            "server.PrefPortletAliasOperation.close", 
            "To exit without adding to layout, click {0}Close{1}" );

    // handlers
    protected WcmAuthoringDataProvider adp;
    
    // Operation parameters
    protected String returnUrl;
    
    // Controls
    protected PortletAliasInfo portletAlias; 
    protected WcmTextLinksBar linksBar;
    
    // persistable variables
    protected String title = "";
    protected String alias = "";
    protected String id = "";
    
    protected WcmWorkplaceConfig config;
    protected WcmSitePrefs sitePrefs;
    protected PrefsRegisteredPortlet selectedPortlet;

    
    public void initialize() throws Exception
    {
        // initialize controls
        adp = (WcmAuthoringDataProvider)queryDataProvider(
                     "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        WcmController controller = getController();
        config = (WcmWorkplaceConfig)controller.getConfiguration();
        sitePrefs = config.getSitePrefs();
        
        // if starting new pages, get parameters
        String command = controller.getPageParameter("op");
        // op=startWizard marks the first request from the caller. getPageParameter copies each
        // non-empty value into a module property so the else branch can recover it on later
        // requests.
        if(command != null && command.equals("startWizard"))
        {   
            // get parameters from first url
            title = getPageParameter("title", controller);
            id = getPageParameter("id", controller);
            returnUrl = getPageParameter("returnUrl", controller);
        }
        else {
            // just retrieve values from module; operation may return to firsts jsp
            title = (String)getModuleProperty("title");
            id = (String)getModuleProperty("id");
            returnUrl = (String)getModuleProperty("returnUrl");
        }
        
        // initialize layout
        setOperationTitle(wsTitle);
        setMode(OPERATION_MODE);

        // init the main editor
        portletAlias = new PortletAliasInfo();
        addModule(portletAlias, "portletAlias");

        // get the control bar ready
        linksBar = new WcmTextLinksBar();
        addModule(linksBar, "TextLinksBar");
        
        // Accept / Close behavior
        String url = this.getFormSubmitUrl( portletAlias.getFormName(), 
                                            "Accept",
                                            null );
        // The event names Accept and Close correspond to the onAccept and onClose handlers below.
        // Accept goes through a form submit so the typed alias reaches the request.
        linksBar.addItem(wsContinue.toString(locale), url);
        url = this.getEventUrl("Close");
        linksBar.addItem(wsExit.toString(locale), url);
        
        super.initialize();
    }
    
    public void onClose( HttpServletRequest request, 
                         HttpServletResponse response ) throws Exception
    {
        // Closing sends the user back without passing any values. A returnUrl the controller does
        // not treat as local raises IllegalArgumentException instead of redirecting.
        if (!isLocalUrl(returnUrl)) {
            throw new IllegalArgumentException("Invalid return URL");
        }
        getController().sendRedirect(returnUrl); 
    }

    private boolean isLocalUrl(String url)
    {
        // A null URL counts as local and passes this check. Any other value is judged by the
        // controller's isLocalTarget.
        return url == null || getController().isLocalTarget(url);
    }
    
    public void onAccept( HttpServletRequest request, 
                          HttpServletResponse response ) throws Exception
    {
        // check alias and use title if nothing there
        String returnTitle = request.getParameter(wsLabel.toString());
        // A missing or empty alias falls back to the title received at start, passed back as it
        // was stored. A typed alias is run through encodeLabel, the encoding that render reverses
        // with decodeLabel when it shows the title.
        if (returnTitle == null  ||  returnTitle.length() == 0) {
            returnTitle = title;
        }
        else {
            returnTitle = WcmEncodingUtil.encodeLabel(returnTitle);
        }
        
        // return to other opeation to continue process
        if (!isLocalUrl(returnUrl)) {
            throw new IllegalArgumentException("Invalid return URL");
        }
        // returnUrl is expected to already hold a query string, since id and title are appended
        // with '&'. Example: returnUrl "x.jsp?op=a", id "7" and alias "Home" give
        // "x.jsp?op=a&id=7&title=" followed by encodeLabel("Home").
        String temp = new StringBuffer().append(returnUrl).
                                         append("&id=").append(id).
                                         append("&title=").append(returnTitle).
                                         toString();
        getController().sendRedirect(temp); 
    }
 
    /**
     * We are always modified
     */
    public boolean isModified()
    {
        return true;
    }
    
    /**
     * This operation simply redirects.  No page-level apply
     */
    public boolean isApplyButtonRequired() throws Exception
    {
        return false;
    }

    /**
     * use accept method to process
     */
    public void panelFinish( HttpServletRequest request, 
    	                     HttpServletResponse response ) throws Exception
    {
        // do nothing
    }
    
    /**
     * Used by the div structure
     * 
     * @return the controlling form name.
     */
    public String getFormName()
    {
        // Delegates to the inner module so the outer operation and the Accept submit URL built in
        // initialize name the same form, "portletAliasForm".
        return portletAlias.getFormName();
    }
    
    /**
     * if parameter is set in page, it will set into module because of the need
     * for persistence 
     * 
     * @param name
     * @param controller
     * @return the page parameter
     * @throws Exception
     */
    protected String getPageParameter(String name, WcmController controller ) throws Exception
    {
        String value = controller.getPageParameter(name);
        // Only non-empty values are stored. An empty or missing parameter leaves any earlier
        // module property in place, yet the empty or null value is still returned to the caller.
        if (value != null  &&  value.length() > 0) {
            setModuleProperty(name, value);
        }
        return value;
    }
    
    /**
     * ---------------------------------------------------------------
     * WcmUiModule
     */
    protected class PortletAliasInfo extends WcmUiModule
    {
        /**
         * JSP page needs access to module methods
         */
        public void onStartPage( HttpServletRequest request, 
                                 HttpServletResponse response ) throws Exception
        {
            super.onStartPage(request, response);
        }

        /**
         * Used by the WcmUiModule structure
         */
        public String getFormName()
        {
            // initialize passes this name to getFormSubmitUrl, so changing it changes which form
            // the Accept link submits.
            return "portletAliasForm";
        }
        
        /**
         * getting render since it is rather small
         */
        public void render( Writer w ) throws Exception
        {
            // Opens the event form that the Accept link submits; it is closed after the alias
            // table.
            w.write(getEventFormTag(null));

            // first row -- title / label
            w.write("<table width='100%' border='0' cellpadding='0' cellspacing='0'>\n");
            w.write("<tr class='wcmListViewText'>\n");
            w.write("<td width='100%'>\n");
            w.write(wsLabel.toString(locale));
            // The stored title is label-encoded. It is decoded for display and then HTML-encoded
            // before being written inside the bold tag.
            String decodedTitle = WcmEncodingUtil.decodeLabel(title);
            w.write("&nbsp;<b>" + (decodedTitle == null ? decodedTitle : WcmEncodingUtil.encodeHTML(decodedTitle)) + "</b>");
            w.write("</td>\n");
            w.write("</tr>\n");
            
            // second row - separated
            w.write("<tr>\n");
            w.write("<td class='wcmSeparator' width='100%'>\n");
            w.write("<img width='1' height='1' alt='' src='images/web/common/Spacer.gif' />");
            w.write("</td>\n");
            w.write("</tr>\n");
            w.write("</table>");
            w.write("<br/>");
            
            // third row -- alias
            w.write("<table width='100%' border='0' cellpadding='0' cellspacing='0'>\n");
            w.write("<tr class='wcmListViewText'>\n");
            w.write("<td width='30%' align='center'>\n");
            w.write(wsAlias.toString(locale));
            w.write("</td>\n");
            w.write("<td width='70%' align='left'>\n");
            // The input has no value attribute, so it starts empty on every render. Submitting it
            // untouched makes onAccept fall back to the original title.
            w.write("<input type='text' size='40' name='" + wsLabel.toString() + "'/>");
            w.write("</td>\n");
            w.write("</tr>\n");
            
            w.write("</table>");
            w.write("</form>\n");
        }
    }
}
