package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.apps.server.ui.WcmInfoModule;
import com.fentanix.wcm.apps.server.util.prefs.WcmCommonPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.util.ClientTimeZoneUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.ui.WcmEventURL;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import filenet.vw.api.VWException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Multi-panel module holding the user preference pages (General, Search, Tasks,
 * My Workplace and Folder Filter).
 */
public class PrefUserInfo extends WcmInfoModule {


    static final private WcmString wsUserPreferencesLabel = new WcmString("server.PrefUserInfo.userPreferencesLabel", "User Preferences");

    /**  
     *  The simple search label
     *  <code>simpleSearchLabel</code>.
     */
    static final private WcmString wsSimpleSearchLabel = new WcmString("server.PrefUserInfo.simpleSearchLabel", "Simple Search");

    /** The tasks label
     *<code>tasksLabel</code>.
     */
    static final private WcmString wsTasksLabel = new WcmString("server.PrefUserInfo.tasksLabel", "Tasks");
    /** Home label
    *<code>Home</code>.
    */
    static final private WcmString wsPortletsLabel = new WcmString("server.PrefUserInfo.home", "My Workplace");

    /** The  General page label
     * <code>General</code>.
     */
    static final private WcmString wsUserGeneralLabel = new WcmString("server.PrefUserInfo.userGeneralLabel", "General");

    /** The Search prefrences page
     * <code> Search </code>
     */
    static final private WcmString wsSearchLabel = new WcmString("server.PrefUserInfo.search", "Search");

    /** The folder filter prefrences page
     * <code> Folder Filter </code>
     */
    static final private WcmString wsFolterFilter = new WcmString("server.PrefUserInfo.filterLabel", "Folder Filter");


    /**
     * Text for the restore defaults link.
     */
    private static final WcmString wsRestoreDefaultsText = new WcmString("server.PrefUserInfo.restoreDefaultsText", "To restore defaults, click {0}Restore{1}");
    /**
     * Text for the exit link.
     */
    private static final WcmString wsExitText = new WcmString("server.PrefUserInfo.exitText", "To exit User Preferences, click {0}Exit{1}");

    /**
     * Display a message to accept changes
     */
    private static final WcmString wsAcceptMessage = new WcmString("server.PrefUserInfo.AcceptMsg", "To accept changes, click {0}Accept{1}");
    /**
     *  Store the class definitions for the preference pages.
     */
    private static final Class userGeneralPageClass = PrefUserInfoPage.class;
    private static final Class queryPageClass = PrefQueryInfoPage.class;
    private static final Class filterPageClass = PrefFilterInfoPage.class;
    private static final Class userTasksPageClass = PrefUserTasksInfoPage.class;
    private static final Class portletsClass = PrefPortalPagesInfo.class;
    /**
     * Panel selected when the module is opened for simple search
     */
    private static final Integer SIMPLESEARCH_SELECTED_PANEL = new Integer(1);

    /**
     * The name of the instance variable that stores the currently selected panel
     */
    private static final String SELECTED_PANEL_KEY = "_selectedPanel";


    private WcmController controller;
    /**
     * This starts as true, so a popup closes on apply unless a page calls setValid(false).
     */
    private boolean valid = true;

    /**
     * Initialize this module and add the preference pages as panels.
     * @exception Exception If an error occurs.
     */

    public void initialize() throws Exception
    {

        setMultiPanelModuleTitle(wsUserPreferencesLabel);
        bannerModule.setVisibleLinks(true, false,true,true);
        // The order of addPanel calls fixes the panel numbers: 0 General, 1 Search, 2 Tasks, 3 My
        // Workplace, 4 Folder Filter. SIMPLESEARCH_SELECTED_PANEL and the "mode" branch rely on
        // Search being 1.
        addPanel(userGeneralPageClass, wsUserGeneralLabel);
        addPanel(queryPageClass, wsSearchLabel);
        addPanel(userTasksPageClass,wsTasksLabel);
        addPanel(portletsClass, wsPortletsLabel);
        addPanel(filterPageClass, wsFolterFilter);
        setExitLinkText(wsExitText);
        // The controller must be set before the "mode" parameter is read and before addApplyButton
        // and onApply use it.
        controller = this.getController();
        super.initialize();
        String smode = controller.getPageParameter("mode");
        if (smode != null && smode.length() != 0) //a mode was given: show the search panel only
        {
            setModuleProperty(SELECTED_PANEL_KEY, SIMPLESEARCH_SELECTED_PANEL);
            setMultiPanelModuleTitle(wsSimpleSearchLabel);
            setRenderTreeView(false);
            currentPanelNumber = 1;
            // Falls back to the first panel if fewer than two panels exist.
            if (currentPanelNumber >= this.panelList.size())
            {
                currentPanelNumber=0;
            }
            setModuleProperty(SELECTED_PANEL_KEY, new Integer(currentPanelNumber));
            currentPanel = getPanel(currentPanelNumber);
            currentModule = currentPanel.uiModule;
        }
        //Render TreeView
        this.treeModule.setWriteBar(true, "wcmTreeView");
    }


    /**
      * Overrides the default method in order to catch
      * some specific errors realted to the process engine
      * @param panelNumber
      * @throws Exception
      */
    public void selectPanel(int panelNumber) throws Exception
    {
        // The parent call may change the current panel before it fails, so the old number is kept
        // here to restore it afterwards.
        int currentPanelNbr = currentPanelNumber;
        try
        {
            super.selectPanel(panelNumber);
        }
        catch (Exception e)
        {
            WcmException we = null;
            if (e instanceof VWException)
            {
                String key = null;
                // getKey can itself throw; that case is reported as no Process Engine configured.
                // The key then stays null, so the else branch keeps that message.
                try
                {
                    key = ((VWException)e).getKey();
                }
                catch (Exception ex)
                {
                    we =  new WcmException(locale, "server.PrefUserInfo.noProcessEngineConfiguredException", "There is no Process Engine set up on this system.  See root cause exception for details.");
                }
                if (null != key && key.equalsIgnoreCase("vw.server.VWCommandSessionServiceRouterNotFound"))
                {
                    we = new WcmException(locale, "server.PrefUserInfo.vwRouterException", "Cannot connect to the process router.  Please verify the router settings and restart the router.  See root cause exception for details.");
                }
                else
                {
                    if (null == we)we = new WcmException(locale, "server.PrefUserInfo.vwException", "A Process Engine exception occurred.  See root cause exception for details.");
                }
            }
            else
            {
                we = new WcmException(locale, "server.PrefUserInfo.error", "Initialize module error.  See root cause exception for details.");
            }
            //restore the old panel
            currentPanelNumber = currentPanelNbr;
            currentPanel = getPanel(currentPanelNumber);
            currentModule = currentPanel.uiModule;
            // Reactivates the previous module and stores its number so the next request renders
            // the panel that was showing before.
            currentModule.setActive(true);
            setModuleProperty(SELECTED_PANEL_KEY, new Integer(currentPanelNumber));
            we.setTargetException(e);
            we.setReturnUrl("javascript:window.history.back()");
            throw we;
        }
    }
    /**
     *
     * allows changing the apply button text for this portlet
     */
    protected void addApplyButton() throws Exception
    {

        // In a popup, applying also closes the window through onApply, so the link reads Accept.
        WcmString applyText = controller.isPopup() ? wsAcceptMessage : wsClickApply;
        WcmViewPanelInterface panel = getCurrentViewPanel();
        if (panel != null && panel.isApplyButtonRequired())
        {
            // The apply URL carries the current panel number. The same URL is also given to the
            // page module as its "action" property.
            String sApplyURL = getFormSubmitUrl(getFormName(), "Apply", "page=" + currentPanelNumber);
            textLinksBarModule.addItem(applyText, sApplyURL);
            currentModule.setModuleProperty("action", sApplyURL );
        }
    }

    /**
     * Returns true if the given URL points to this server, either as a
     * relative URL or as an http(s) URL naming the host of the request.
     */
    private static boolean isLocalUrl(HttpServletRequest request, String url)
    {
        String s = url.trim();
        // A path starting with two slashes or backslashes, such as "//host/x", names another host
        // and is never local.
        if (s.length() > 1 && (s.charAt(0) == '/' || s.charAt(0) == '\\')
                && (s.charAt(1) == '/' || s.charAt(1) == '\\'))
        {
            return false;
        }
        // A colon counts as a scheme separator only if it comes before the first '/', '?', '#' or
        // '\'. For example, in "/a?b=c:d" the colon is at 7 and the '/' at 0, so the URL is
        // treated as relative.
        int colon = s.indexOf(':');
        int end = s.length();
        String delimiters = "/?#\\";
        for (int i = 0; i < delimiters.length(); i++)
        {
            int idx = s.indexOf(delimiters.charAt(i));
            if (idx >= 0 && idx < end)
            {
                end = idx;
            }
        }
        // With no scheme the URL is relative to this server, so it is accepted.
        if (colon < 0 || colon > end)
        {
            return true;
        }
        try
        {
            URI uri = new URI(s);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            return scheme != null && host != null
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && host.equalsIgnoreCase(request.getServerName());
        }
        catch (URISyntaxException e)
        {
            return false;
        }
    }

    /**
     * Redirects to the page parameter 'returnUrl' on exit if it is set
     * and points to this server, otherwise closes the window.
     */
    public void onExit(HttpServletRequest request, HttpServletResponse response) throws Exception {
        WcmController controller = this.getController();
        final String retUrl = controller.getPageParameter("returnUrl");
        final WcmDataStore ds = controller.getDataStore();
        // The cached My Workplace page list is dropped on every exit, so it is rebuilt on the next
        // visit.
        ds.remove("_myworkplaceUserPagelistKey");
        // Only a returnUrl that points to this server is followed. Any other value closes the
        // window instead.
        if (retUrl != null && isLocalUrl(request, retUrl)) {
            controller.sendRedirect(WcmUi.encodeWindowId(controller.getWindowId(), retUrl));
        } else {
            controller.closeWindow();
        }
    }
    /**
     * Calls the parent onApply, then updates the time zone settings
     * after the General page was applied.
     */
    public void onApply(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // The parent applies and stores the page values first, so the time zone below is read from
        // the updated common preferences.
        super.onApply(request, response);
        WcmUiModule current = this.getCurrentModule();
        WcmDataStore ds =  this.getDataStore();
        if (current instanceof PrefUserInfoPage)
        {
            // An explicitly chosen time zone is left untouched. If both flags are false, the fixed
            // zone ID is used. If the client zone is used, it is taken from the request. If the
            // server zone is used, nothing is set.
            if(!(ClientTimeZoneUtil.isTimeZoneExplicit(ds)) )
            {
                WcmCommonPrefs cPrefs = WcmWorkplaceConfig.getInstance(controller).getCommonPrefs();
                if(!cPrefs.useServerTimeZone() && !cPrefs.useClientTimeZone())
                {
                    ClientTimeZoneUtil.setClientTimeZone(ds, TimeZone.getTimeZone(cPrefs.getTimeZoneID()));
                }
                else if(cPrefs.useClientTimeZone())
                {
                    ClientTimeZoneUtil.configureClientTimeZone(request, null, locale, ds, true);
                }
                // With eForms installed, the browser time zone is also configured, in addition to
                // the choice above.
                if(WcmWorkplaceConfig.getInstance(controller).getSitePrefs().getIsEformsInstalled()){
                      ClientTimeZoneUtil.configureBrowserTimeZone(request, null, locale, ds);
                }
            }
         }
        // A popup closes only when the page reported valid input through setValid. Otherwise it
        // stays open to show the errors.
        if (valid && controller.isPopup())
        {
            onExit(request, response);
        }
    }
    /**
     * Adds the restore defaults link for the General and Tasks pages.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {

        WcmUiModule current = this.getCurrentModule();
        // Only the General and Tasks pages offer Restore. The event goes to the current page
        // module.
        if (current instanceof PrefUserInfoPage || current instanceof PrefUserTasksInfoPage){
            final WcmEventURL event = new WcmEventURL(current, "RestoreDefaults", null);
            textLinksBarModule.addItem(wsRestoreDefaultsText, event);
        }
        super.onStartPage(request, response);
    }

    /**
     * Tree View configuration 
     */
    protected void configureTreeView() throws Exception
    {
        WcmUiModule current = this.getCurrentModule();
        // Only the Folder Filter and Search pages use the tree view. Other pages leave the tree as
        // it is.
        if (current instanceof PrefFilterInfoPage)
        {
            PrefFilterInfoPage page = (PrefFilterInfoPage)current;
            page.setTree(this.treeModule);
            page.configureTree();
        }
        else if(current instanceof PrefQueryInfoPage)
        {
            PrefQueryInfoPage page = (PrefQueryInfoPage)current;
            page.setTree(this.treeModule);
            page.configureTree();
        }

    }

    /**
     * 
     * set instruction text for this portlet
     */
    public void setInstructionText(String instruction)
    {
        this.instructionsText = instruction;
    }
    /**
    * 
    * Sets whether the current input is valid; a popup is only closed on apply when it is.
    */
    public void setValid(boolean newValue)
    {
        this.valid = newValue;
    }

}
