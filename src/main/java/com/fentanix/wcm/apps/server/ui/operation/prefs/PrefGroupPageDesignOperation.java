package com.fentanix.wcm.apps.server.ui.operation.prefs;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.info.prefs.PrefPortalPagesInfo;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Provides a preferences operation for editing Group Home pages.
 * 
 */
public class PrefGroupPageDesignOperation extends WcmWorkplaceLayoutModule
{
    /**
	 * Constructs an <code>PrefGroupPageDesignOperation</code> object.
	 */
    public PrefGroupPageDesignOperation() throws Exception
    {
        super();

        super.setName("PrefGroupPageDesignOperation");
    }

    /**
	 * Initializes the operation: reads the return URL and home page mode,
	 * and adds the info module and the links bar.
	 */
    public void initialize() throws Exception
    {
        // get references to general objects
        WcmController wcmController = getController();

        config = (WcmWorkplaceConfig) wcmController.getConfiguration();

        sitePrefs = config.getSitePrefs();
        userPrefs = config.getUserPrefs();

        returnUrl = (String) this.getModuleProperty(this.getName() + "returnUrl");
        if (returnUrl == null)
        {
           returnUrl = wcmController.getPageParameterString("returnUrl");
           this.setModuleProperty(this.getName() + "returnUrl", returnUrl);
        }

        mode = (String)this.getModuleProperty(this.getName() + "homePageMode");
        if (mode == null)
        {
            mode = wcmController.getPageParameterString("homePageMode");
            this.setModuleProperty(this.getName() + "homePageMode", mode);
        }
        
        setOperationTitle(wsPageTitle);
        setMode(OPERATION_MODE);
        
        info = new PrefPortalPagesInfo(); 
        addModule(info);

        linksBar = new WcmTextLinksBar();

        addModule(linksBar,               "TextLinksBar");
        
        String url;
        url = getFormSubmitUrl(info.getFormName(), "Continue", null);
        linksBar.addItem(wsContinue, url);

        url = getFormSubmitUrl(info.getFormName(), "Exit", null);
        linksBar.addItem(wsExit, url);
        
        super.initialize();
    }

    /**
	 * Method which is used indicate to the operation panel that it can
	 * be modified.
	 * @return 
	 * 		Returns true.
	 */
    public boolean isModified()
    {
        return true;
    }

    /**
	 * Callback handler for the "Continue" button.  This is used to commit changes
	 * to the Group Home page and redirect to the return URL.
	 * 
	 *	@param request
	 *			The <code>HttpServletRequest</code> object passed by the servlet
	 *			container.
	 *	@param response
	 *			The <code>HttpServletResponse</code> object passed by the servlet
	 *			container.
	 *	@throws Exception
	 *	An exception may be thrown by the info's <code>panelSave()</code> method, or the 
	 *  <code>HttpServletResponse.sendRedirect()</code> method.
	 */
    public void onContinue(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        // save changes to homepage properties
        info.panelSave(request, response);

        // redirect back to the return URL
        response.sendRedirect(localReturnUrl(request, returnUrl));
    }

    /**
	 * Callback handler for the "Exit" button.  This is used to leave without
	 * saving changes to the Group Home page and redirect to the return URL.
	 * 
	 *	@param request
	 *			The <code>HttpServletRequest</code> object passed by the servlet
	 *			container.
	 *	@param response
	 *			The <code>HttpServletResponse</code> object passed by the servlet
	 *			container.
	 *	@throws Exception
	 *	An exception may be thrown by the <code>sendRedirect()</code> method.
	 */
    public void onExit(HttpServletRequest request, HttpServletResponse response) throws Exception
    {   
        // return back to the return URL
        getController().sendRedirect(localReturnUrl(request, returnUrl));
    }

    /** Returns the given URL if it stays on this server, else the context root. */
    private String localReturnUrl(HttpServletRequest request, String url)
    {
        if (url != null && getController().isLocalTarget(url))
            return url;
        return request.getContextPath() + "/";
    }

    /**
	 * Override of the <code>panelFinish()</code> method; it does nothing here.
	 * @param request
	 *			The <code>HttpServletRequest</code> object passed by the servlet
	 *			container.
	 * @param response
	 *			The <code>HttpServletResponse</code> object passed by the servlet
	 *			container.
	 */
    public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    }

    /**
	 * Override of the <code>panelSave()</code> method which is not used in this case.  Instead,
	 * the <code>onContinue()</code> method is the callback handler for the point in which
	 * modifications are actually committed.
	 * @param request
	 *			The <code>HttpServletRequest</code> object passed by the servlet
	 *			container.
	 * @param response
	 *			The <code>HttpServletResponse</code> object passed by the servlet
	 *			container.
	 */
    public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    }
    
    /** No Apply button is shown for this operation. */
    public boolean isApplyButtonRequired() throws Exception
    {
    	return false;
    }

    /** Reference to the <code>WcmTextLinksBar</code> instance */
    protected WcmTextLinksBar linksBar;

    /** Reference to the <code>Info</code> instance */
    protected PrefPortalPagesInfo info;

    /** The return URL */
    protected String returnUrl;

    /** The home page mode */
    protected String mode = "add";

    /** A reference to the <code>WcmWorkplaceConfig</code> object of the session */
    protected WcmWorkplaceConfig config;

    /** A reference to the <code>WcmSitePrefs</code> object of the session */
    protected WcmSitePrefs sitePrefs;

    /** A reference to the <code>WcmUserPrefs</code> object of the session */
    protected WcmUserPrefs userPrefs;

    /** List of registered portlets */
    protected List registerPortletsList;
    
    private static final WcmString wsPageTitle        = new WcmString("server.PrefGroupPageDesignOperation.PageTitle", "Design Group Page");
    private static final WcmString wsContinue         = new WcmString("server.PrefGroupPageDesignOperation.continue", "To proceed with changes, click {0}Continue{1}");
    private static final WcmString wsExit    		  = new WcmString("server.PrefGroupPageDesignOperation.exit", "To exit Portlet Settings, click {0}Exit{1}");
}
