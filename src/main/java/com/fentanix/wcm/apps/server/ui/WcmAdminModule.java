package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.util.prefs.WcmAuthorPageLink;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.ui.WcmJSPModule;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

/**
 * This module renders the administration page through WcmAdminModuleJSP.jsp.
 */
public class WcmAdminModule extends WcmJSPModule
{

    /**
     * This string constant is used as an identifier for 
     * Process Administrator applet descriptor.
     */
    public static final String processAdministrator = "processAdministrator";
    
    
    /**
     * This string constant is used as an identifier for 
     * Process Configuration Console applet descriptor.
     */
    public static final String processConfigurationConsole = "processConfigurationConsole";

	/**
	 * Only setTree assigns this.
	 */
	private WcmAnchorTree treeModule;
    private WcmWorkplaceConfig config;	

	private List         authorLinks;
	private WcmEProcessDataProvider eProcessDataProvider;
    
	/**
	 * Module initialization code.
	 * 
	 * This method subscribes this module to the Reset event, reads the
	 * configured page links and the process data provider, and selects
	 * the admin node in the tree.
	 * 
	 */
	public void initialize() throws Exception
	{
		subscribeGlobalEvent("Reset");
		// Get the workplace configuration object
        config = WcmWorkplaceConfig.getInstance(getController());
        WcmSitePrefs sitePrefs = config.getSitePrefs();
        authorLinks = sitePrefs.getAuthorPageLinks();
		// Get data provider
		eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		// treeModule must already be set through setTree before initialize runs, or the call below
		// throws a NullPointerException.
		super.initialize();
		// Select the admin node in the tree
		treeModule.setSelectedNode("admin");
		// Set JSP for this module
		setJSP("apps/WcmAdminModuleJSP.jsp");
	}

	/**
	 *  Handles the Reset event; this module has nothing to reset.
	 *  
	 *  @param evt Event object.
	 *  @throws Exception if any error occurs.
	 */
	public void onReset(GlobalEvent evt) throws Exception
	{
	}
	
	/**
	 * Sets the tree that this module is connected to.  
	 * 
	 * @param tree Tree object.
	 */
	public void setTree(WcmAnchorTree tree)
	{
		treeModule = tree;
	}

	/**
	 * Returns the configured page links of the given view, in reverse order.
	 * 
	 * @param view View name.
	 * @return List of matching page links.
	 */
	public List filterByView(String view)
	{
		List filtered = new ArrayList();
		// Walks the list backwards, so matching links come out in reverse configured order. For
		// example, configured A, B, C all in the view give C, B, A. Links with no view never
		// match, and a null view matches nothing.
		for(int i=authorLinks.size()-1; i>=0; i--)
		{
			WcmAuthorPageLink link = (WcmAuthorPageLink)authorLinks.get(i);
			String linkView = link.getView();
			if( (linkView!=null) && linkView.equals(view))
				filtered.add(link);
		}
		return filtered;
	}
    /**
     * Gets the dimension for a specified applet definition.  
     * 
     * @param appletName Applet name.
     * @return Dimension specified for this applet
     */
    public Dimension getAppletDimension(String appletName) throws Exception
    {
        // appletName must not be null. Names other than the two constants get a fixed 800 x 600
        // size.
        if(appletName.equals(processAdministrator))
            return eProcessDataProvider.getProcessAdministratorDimension();
        if(appletName.equals(processConfigurationConsole))
            return eProcessDataProvider.getProcessConfigurationConsoleDimension();
        return new Dimension(800, 600);
    }

}
