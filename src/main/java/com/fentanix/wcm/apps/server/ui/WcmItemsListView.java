package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.presentation.ui.HeaderModule;
import com.fentanix.wcm.apps.server.presentation.ui.ItemsListView;
import com.fentanix.wcm.apps.server.presentation.util.ActionConfiguration;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.WorkplaceActionConfiguration;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.prefs.PagingConfig;
import com.fentanix.wcm.apps.server.util.prefs.WcmCommonPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmHeaderModuleInterface;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
  * WcmItemsListView extends ItemsListView in order to add some initialization work for
  * ItemList rendering and provide some XSL configuration method for
  * the derived classes.
  *
  */
public class WcmItemsListView extends ItemsListView
{
       
    /**
     * The path is built with the platform separator, giving "list/WcmSelectableListView.xsl" on
     * Unix.
     */
    private static final String XSL_TEMPLATE = "list" + File.separator + "WcmSelectableListView.xsl";

    protected WcmWorkplaceConfig config;
    protected WcmSitePrefs sitePrefs;

    protected boolean contextMenuVersionSeriesMode;
    protected ActionConfiguration contextMenuHelper;
    
    protected boolean showReleaseOnly = false;

    protected boolean showPageSizeDropDown = true;
    
    public void setShowReleaseOnly(boolean on)
    {
        this.showReleaseOnly = on; 
    }
    
    public void onStartPage(HttpServletRequest request, HttpServletResponse response)
        throws Exception 
    {
        super.onStartPage(request, response);
        // When the drop-down is off, page sizes stay as the superclass set them.
        if (showPageSizeDropDown)
        {
            String[] pageSizes = PagingConfig.getPageSizes();
            setAvailablePageSizes(pageSizes);
        }
    }
    
    /*
     * Override render method to set "getinfo" XSL parameter according 
     * to context menu setup.
     */
    public void render(Writer w)
        throws Exception
    {
        // The cast relies on any value set under "showInfoLink" being a Boolean.
        Boolean XSLShowInfoLink = (Boolean) getXSLParameter("showInfoLink");
        
        // An explicit false is kept as is; only an unset or true parameter is checked against the
        // context menu configuration.
        if( (XSLShowInfoLink == null) || 
            (XSLShowInfoLink.booleanValue() == true) )
        {
            /*
             * If the developer has not explicitly set the XSL parameter 
             * to force rendering of the infolink, then check with context 
             * menu configuration. 
             */
            Boolean showGetInfoObject  = 
                (Boolean) getModuleProperty("showInfoLink");
            // The check runs once per module. Its result is stored as a module property, so later
            // renders skip building the helper.
            if (showGetInfoObject == null )
            {
                WcmDataStore ds = getDataStore();
                // config can still be null here if render runs before initialize.
                if (config == null)
                    config = (WcmWorkplaceConfig)getConfiguration();
                WorkplaceActionConfiguration helper =
                    new WorkplaceActionConfiguration(config, ds, getController());
                    
                boolean showGetInfo = helper.getInfoLinkRenderingAllowed();
                showGetInfoObject = new Boolean(showGetInfo);
                
                //store this value into the module
                setModuleProperty("showInfoLink", showGetInfoObject);
            }
            
            // A true result leaves the XSL parameter untouched; this block can only turn the link
            // off.
            if( !showGetInfoObject.booleanValue() )
            {
                //if flag is set to false, then turn off the rendering of the infolink
                this.setXSLParameter("showInfoLink", false);
            }            
        }
        
        // A row's Actions link only where the page has the menus it opens.
        WcmHeaderModuleInterface header = getController().getHeaderModule();
        if (header instanceof HeaderModule && !((HeaderModule) header).getIncludeContextMenu())
            setXSLParameter("contextMenuHelper", "");

        // The superclass renders after the parameter is settled, so the XSL sees the final value.
        super.render(w);
    }       
        
    public void onViewChange(GlobalEvent e)
        throws Exception
    {
        String view = e.request.getParameter("type");
        // parseInt throws NumberFormatException when "type" is missing or not numeric.
        int mode = Integer.parseInt(view);
        config.getUserPrefs().setListViewMode(mode);
        // The current page goes back to 1 because the old page number may not exist in the new
        // mode.
        setCurrentPage(1);
    }
    
    public void onPageSizeChange(GlobalEvent e)
        throws Exception
    {
        String view = e.request.getParameter("type");
        int mode = Integer.parseInt(view);
        String size = e.request.getParameter("size");
        int pageSize = Integer.parseInt(size);
        WcmUserPrefs userPrefs = config.getUserPrefs();
        // Mode 2 stores the magazine page size; every other mode stores the detailed page size.
        if (mode == 2)
            userPrefs.setMagazinePageSize(pageSize);
        else
            userPrefs.setDetailedPageSize(pageSize);
        setCurrentPage(1);
    }
    public void setShowPageSizeDropDown(boolean on)
    {
        this.showPageSizeDropDown = on; 
    }    
    /** accessor method for a particula XSL template for this class
      *
      * @return the XSL Template pathname
      */
    protected String getXSLTemplate()
    {
        return XSL_TEMPLATE;
    }
    
    /**
     *
     * @param objectStoreName (optional) - configuration name for the object store (used to look up settings)
     */
    public WcmObjectStorePrefs configListViewPrefs( String objectStoreName, boolean detailedView )
    {
        WcmObjectStorePrefs osp = config.getObjectStorePrefs(objectStoreName);
        configNameProperties( osp );
		setDetailedView(detailedView);
        WcmCommonPrefs commonPrefs = config.getCommonPrefs();
        // The initial page size comes from common prefs, chosen by the view kind.
        if (detailedView) {
            setPageSize( commonPrefs.getDetailedPageSize() );
        }
        else {
            setPageSize(commonPrefs.getMagazinePageSize() );
        }
        return osp;
    }

    protected void configureDateFormat()
        throws Exception
    {
        WcmController controller = getController();
        DateControlUtil.setXSLParameters(controller, this, null);
    }
    
    /** Shows version numbers and makes the context menu version specific
     *  @param on - true to show version number, false otherwise
     */
    public void setVersionSeriesMode(boolean on)
    {
        super.setVersionNumbers(on);
        // Remembered so that configureContextMenu applies it to a helper created later.
        contextMenuVersionSeriesMode = on;
        if (contextMenuHelper != null)
        {
            contextMenuHelper.setForSpecificVersion(on);
        }
        this.setIncludeIdForGetContent(on);
        
    }    

    protected void configureContextMenu()
    {
        // Any failure here is swallowed, leaving contextMenuHelper as it was before, possibly
        // null.
        try {
            contextMenuHelper = 
                new WorkplaceActionConfiguration(config, getDataStore(), getController());
            this.setXSLParameter("contextMenuHelper", contextMenuHelper);
                contextMenuHelper.setForSpecificVersion(contextMenuVersionSeriesMode);
        }
        catch (Exception e)
        {
            //eat this exception
        }
    }
    
    public void initialize()
        throws Exception
    {
        // config and sitePrefs are set first, so the event handlers and render can use them.
        config = (WcmWorkplaceConfig)getConfiguration();
        sitePrefs = config.getSitePrefs();
             
        // These events are handled by onViewChange and onPageSizeChange, which both dereference
        // config.
        subscribeGlobalEvent("ViewChange");
        subscribeGlobalEvent("PageSizeChange");
        super.initialize();
        
        // Thick client windows get no add-item link URL.
        if (IntegrationUtil.isThickClientWindow(getController()) )
        {
            this.setAddItemLinkUrl(false);
        }
                
    }

	public void setErrorMessage(WcmString ws)
	{
		String s = ws.toString(locale);
		setErrorMessage(s);
	}
	
	public void setErrorMessage(String s)
	{
		setXSLParameter("errmsg", s);		
	}
	
    /**
     *
     * @param custom name property for a document
     */

    public final void setDocumentNameProperty(String sSymbolicName)
    {
        // Name-property handling is shared through static helpers on WcmGenericListView.
        WcmGenericListView.setDocumentNameProperty(this, sSymbolicName);
    }

    /**
     *
     * @param custom name property for a custom object
     */

    public final void setCustomObjectNameProperty(String sSymbolicName)
    {
        WcmGenericListView.setCustomObjectNameProperty(this, sSymbolicName);
    }

    /**
     *
     * @param custom name property for a folder
     */

    public final void setFolderNameProperty(String sSymbolicName)
    {
        WcmGenericListView.setFolderNameProperty(this, sSymbolicName);
    }

    /**
     *
     *
     * @param name property set for an object store
     */

    public void configNameProperties(WcmObjectStorePrefs osp)
    {
        WcmGenericListView.configNameProperties(this, osp);
    }

    /**
     *
     *
     * @param name property set for an object store
     */

    public WcmObjectStorePrefs configNameProperties(String objectStoreName)
    {
        return (WcmGenericListView.configNameProperties(this, config, objectStoreName));
    }

}
