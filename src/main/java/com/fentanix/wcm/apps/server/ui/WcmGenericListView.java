package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.presentation.ui.GenericListView;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;

/**
 * List view whose XSL name-property parameters come from the object store preferences.
 */
public class WcmGenericListView extends GenericListView 
{
    protected WcmWorkplaceConfig config;

	public void initialize() throws Exception 
	{
      // Throws ClassCastException if the configuration is not a WcmWorkplaceConfig.
      config = (WcmWorkplaceConfig)getConfiguration();  
	  super.initialize();
    }

	/**
	 * The instance setters delegate to the static versions, so any WcmXSLModule can be configured
	 * the same way.
	 */
	public final void setDocumentNameProperty(String sSymbolicName)
	{
		setDocumentNameProperty(this, sSymbolicName);
	}
	
	public final void setCustomObjectNameProperty(String sSymbolicName)
	{
		setCustomObjectNameProperty(this, sSymbolicName);
	}
	
	public final void setFolderNameProperty(String sSymbolicName)
	{
		setFolderNameProperty(this, sSymbolicName);
	}
    
   
	/**
  	 * To configure name property preferences, we must first
  	 * know the object store in use.  The values from that object store
  	 * preferences become the values of the corrsponding XSL parameter
  	 */
  	public void configNameProperties (WcmObjectStorePrefs osp)
  	{
  		configNameProperties(this, osp);
  	}

    /**
     * Configure XSL parameters from name resolution preferences
     * set for a specific object store
     */
  	public WcmObjectStorePrefs configNameProperties(String objectStoreName)
  	{
  		return configNameProperties(this, config, objectStoreName);
  	}
	
	/**
	 * The symbolic name is passed unchanged as the "documentNameProperty" XSL parameter.
	 */
	static public void setDocumentNameProperty(WcmXSLModule m, String sSymbolicName)
	{
		m.setXSLParameter("documentNameProperty", sSymbolicName);
	}
	
	static public void setCustomObjectNameProperty(WcmXSLModule m, String sSymbolicName)
	{
		m.setXSLParameter("customObjectNameProperty", sSymbolicName);
	}
	
	static public void setFolderNameProperty(WcmXSLModule m, String sSymbolicName)
	{
		m.setXSLParameter("folderNameProperty", sSymbolicName);
	}
	
	  /**
	    * To configure name property preferences, we must first
	    * know the object store in use.  The values from that object store
	    * preferences become the values of the corrsponding XSL parameter
	    */
	  static public void configNameProperties (WcmXSLModule m, WcmObjectStorePrefs osp)
	  {
		// All three name parameters are set from the same preferences object. A null osp throws
		// NullPointerException before any parameter is set.
		setDocumentNameProperty(m, osp.getDocumentNameProperty());
		setFolderNameProperty(m, osp.getFolderNameProperty());
		setCustomObjectNameProperty(m, osp.getCustomObjectNameProperty());
	  }

	  /**
	    * Configure XSL parameters from name resolution preferences
	    * set for a specific object store
	    */
	  static public WcmObjectStorePrefs configNameProperties(WcmXSLModule m, WcmWorkplaceConfig config, String objectStoreName)
	  {
		WcmSitePrefs sitePrefs = config.getSitePrefs();
	    // The preferences are looked up by object store name and returned, so the caller can reuse
	    // them without a second lookup.
	    WcmObjectStorePrefs osp = sitePrefs.getObjectStorePrefs(objectStoreName);
		configNameProperties(m, osp);
		return osp;
	  }

}
