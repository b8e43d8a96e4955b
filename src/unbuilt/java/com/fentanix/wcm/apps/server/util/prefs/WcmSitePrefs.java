package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * WcmSitePrefs class
 * Stores information about the various preferences for a site.
 */
public class WcmSitePrefs extends WcmBasePrefs
{	
	public static final String ADVANCED_AUTHOR = "advancedAuthor";

	protected String startPage;
	protected String defaultObjectStoreName;
	protected int navigationRowSize;
	protected int choiceListSize;
	protected int filterDocumentMaxResults;
	protected int filterFolderMaxResults;
	protected int filterCustomObjectMaxResults;
	protected int absoluteMaxResults;
	protected boolean addAsMajorVersion;
	protected boolean annotUseSecurity;
	protected boolean checkinAsMajorVersion;
	protected boolean requireFolderSelection;
	protected boolean enableFileTracking;
	protected String defaultDocDir;
	protected String appendedPath;
    protected boolean deleteLocalCopy;
    protected boolean deleteLocalCopyReadOnly;
    protected boolean webContentManagementInstalled;
    protected boolean recordsManagementInstalled;
    protected boolean eformsInstalled;
	protected boolean showFolderFilterAlways;					
	protected boolean showCustomObjects;
	protected boolean showLinkObjects;
	protected boolean showBrowseTreeview;
	protected boolean useFolderCaching;
	protected boolean defineFolderInheritance;
	protected boolean showSecurityPage;
	protected boolean usePathBasedURLs;
	protected int keepAliveInterval;
	protected int keepFolderCacheInterval;
	protected String mailHost;
	protected String mailUser;
	protected String mailPassword;
	protected String connectionPoint;
	protected String simulatorEngineHost;
	protected int stepMilestoneLevel;
	protected int granteeMaximumFilterSize;
	
	protected List registeredPalettes = new ArrayList();
	protected List referenceServices = new ArrayList();
	protected List authorPageLinks = new ArrayList();
	protected List registeredPortlets = new ArrayList();
	protected List portalPlaces = new ArrayList();
	protected String homePageMasterGroup;
	protected String homePageMasterGroupId;
	
	private String[] pageOrder;
	private String[] rmPageOrder;
	
	protected List outlookProfiles = new ArrayList();
	
	protected boolean showTime = false;
	protected Set rmRecordTemplateRoles = new HashSet();
	
	protected Set multiSelectRoles = new HashSet();
	protected Set multiDownloadRoles = new HashSet();
	protected Set multiSaveRoles = new HashSet();
	
	protected Set defineFolderInheritanceRoles = new HashSet();

	protected String workplaceBaseURL;
    protected String rMbaseURL;
	
    protected String	wcmBaseURL; 	// base WCM url
    
    protected String	wcmEJBServer; 	// WCM EJB server

    protected String	wcmInitialContextFactory; 	// WCM initial context factory
    
	private boolean showTasksFilter;
	private boolean showFooterLinks;
	private boolean showTabBar = true;
	
	private int taskFilterThreshold;
	
	protected String defaultFilePlanObjectStoreName;    // Object store name of default File Plan
  	protected String defaultFilePlan;      		// default File Plan name	
  	protected String defaultFilePlanId;     		// default File Plan ID
	protected String reportServerPath;		        // Report Server Path
    
	protected int chap4Properties ;
	
	public boolean getShowTabBar()
	{
		return showTabBar;
	}
	
	public void setShowTabBar( boolean showTabBar )
	{
		this.showTabBar = showTabBar;
	}
	
	public boolean getShowFooterLinks()
	{
		return showFooterLinks;
	}
	
	public void setShowFooterLinks( boolean showFooterLinks )
	{
		this.showFooterLinks = showFooterLinks;
	}
	
	public String[] getPageOrder()
	{
		return pageOrder;
	}
	
	public void setPageOrder( String[] pageOrder )
	{
		this.pageOrder = pageOrder;
	}

	public String getWorkplaceBaseURL()
	{
		return workplaceBaseURL;
	}
	public void setWorkplaceBaseURL( String baseURL )
	{
		workplaceBaseURL = baseURL;
	}
	
    /**
     * @return Returns the relative base URL of the records management server.
     */
    public String getRMbaseURL()
    {
        return rMbaseURL;
    }

    /**
     * @param RMbaseURL The relative base URL of the records management server.
     */
    public void setRMbaseURL(String RMbaseURL)
    {
        this.rMbaseURL = RMbaseURL;
    }

    /**
     * @return Returns the relative base URL of the WCM server.
     */
    public String getWcmBaseURL()
    {
        return wcmBaseURL;
    }

    /**
     * @param url The relative base URL of the WCM server.
     */
    public void setWcmBaseURL( String url )
    {
        this.wcmBaseURL = url;
    }
    
    /**
     * @return Returns the relative base URL of the WCM server.
     */
    public String getWCMBaseURL()
    {
        return wcmBaseURL;
    }

    /**
     * @param url The relative base URL of the WCM server.
     */
    public void setWCMBaseURL( String url )
    {
        this.wcmBaseURL = url;
    }
    
    /**
     * @param url The base URL of the WCM EJB server.
     */
    public void setWCMEJBServer( String url )
    {
        this.wcmEJBServer = url;
    }
    
    /**
     * @return Returns the base URL of the WCM EJB server.
     */
    public String getWCMEJBServer()
    {
        return wcmEJBServer;
    }

    public void setWCMInitialContextFactory( String initialContextFactory )
    {
        this.wcmInitialContextFactory = initialContextFactory;
    }

    /**
     * @return Returns the WCM initial context factory.
     */
    public String getWCMInitialContextFactory()
    {
        return wcmInitialContextFactory;
    }
    
	public String[] getRMPageOrder()
	{
		return rmPageOrder;
	}
	
	public void setRMPageOrder( String[] pageOrder )
	{
		this.rmPageOrder = pageOrder;
	}

    /**
     * @return Returns the webContentManagementInstalled.
     */
    public boolean getIsWebContentManagementInstalled()
    {
        // Reports installed only when the flag is set and a WCM base URL is present. A stored true
        // with no WCMBaseURL reads back as false here. saveToXML still writes the raw flag.
        return webContentManagementInstalled && wcmBaseURL != null;
    }

    /**
     * @param on If true, WebContent Management is installed. 
     */
    public void setIsWebContentManagementInstalled(boolean on)
    {
        this.webContentManagementInstalled = on;
    }

    /**
     * @return Returns the recordsManagementInstalled.
     */
    public boolean getIsRecordsManagementInstalled()
    {
        return recordsManagementInstalled;
    }

    /**
     * @param on If true, RecordsManagement is installed. 
     */
    public void setIsRecordsManagementInstalled(boolean on)
    {
        this.recordsManagementInstalled = on;
    }
    
    /**
     * @return The default FilePlan Name
     */
    public String getDefaultFilePlanName()
    {
        return defaultFilePlan;
    }

    /**
     * @param filePlan the default file plan name 
     */
    public void setDefaultFilePlanName(String filePlan)
    {
        this.defaultFilePlan = filePlan;
    }
    
    /**
     * @setDefaultFilePlanId
     * @param Id    the default file plan id
     */
    public void setDefaultFilePlanId( String Id)
    {
    	defaultFilePlanId= Id;
    }
    
    /**
     * @getDefaultFilePlanId
     * @return The default FilePlan Id
     */
    public String getDefaultFilePlanId()
    {
    	return defaultFilePlanId;
    }
    
    /**
     * @getDefaultFilePlanObjectStoreName
     * @return The default FilePlan Object Store Name
     */
    public String getDefaultFilePlanObjectStoreName()
    {
        return defaultFilePlanObjectStoreName;
    }

    /**
     * @setDefaultFilePlanObjectStoreName
     * @param name the default file plan object store name
     */
    public void setDefaultFilePlanObjectStoreName(String name)
    {
        this.defaultFilePlanObjectStoreName = name;
    }

	/**
	 * @getObjectStoreSettingsMap, get object store setting map
	 * @return object store settings map
	 */
	public Map getObjectStoreSettingsMap()
	{
		// A read-only view. Changes made through getObjectStorePrefs still show through it, but
		// callers cannot write to it.
		return Collections.unmodifiableMap(objectStoreSettings);
	}

	public Map getCompoundDocumentObjectStoreSettingsMap()
	{
		return Collections.unmodifiableMap(compoundDocumentObjectStoreSettings);
	}

	/**
	 * @getInboxSettingMap, get inbox setting map
	 * @return inbox settings map
	 */
	public Map getInboxSettingMap()
	{
		return Collections.unmodifiableMap(inboxSettings);
	}
    
	/**
	 * @getFilePlanObjectStoreMap, get fileplan enabled object store map. Only object store supports fileplan 
	 * @return object store map
	 */
	public Map getFilePlanObjectStoreMap()
	{
	    // A new map on every call, holding each file-plan-capable store name mapped to itself.
	    // Stores whose prefs are null or do not support file plans are left out.
	    Map resultMap = new Hashtable();
	    Set keySet = objectStoreSettings.keySet();
	    Iterator it = keySet.iterator();
	    while (it.hasNext()) {
	        String objectStoreName = (String) it.next(); 
	        WcmObjectStorePrefs d = (WcmObjectStorePrefs)objectStoreSettings.get(objectStoreName);                                 
            if(d != null && d.getSupportFilePlan())
            {
        	    resultMap.put(objectStoreName, objectStoreName);
            }            
        }
	    return resultMap;
	}
	
	/**
	 * @setCanClassifyRecord, set current user can create new record
	 */
	public void setCanClassifyRecord(int value){
		
		chap4Properties = value;
		
	}

	/**
	 * @getCanClassifyRecord , get current user can create new record
	 */	
	public int getCanClassifyRecord()
	{
		return chap4Properties;
	}

    /**
     * @setReportServerPath , set which report server to integrate with when launching reports
     */
	public void setReportServerPath(String newPath) 
    {
        reportServerPath = newPath;
    }

    /**
     * @getReportServerPath, get which report server to integrate with when launching reports
     */
	public String getReportServerPath() 
    {
        return reportServerPath;
    }
    
    /**
     * @return Returns the eformsInstalled.
     */
    public boolean getIsEformsInstalled()
    {
        return eformsInstalled;
    }

    /**
     * @param on If true, eForms is installed. 
     */
    public void setIsEformsInstalled(boolean on)
    {
        this.eformsInstalled = on;
    }

	/**
	 * setHomePage, set the startup page
	 * @param newHomePage
	 */
	public void setHomePage(String newHomePage)
	{
		startPage = newHomePage;
	}

	/**
	 * getHomePage, get the startup page
	 * @return url for the home page
	 */
	public String getHomePage()
	{
		return startPage;
	}
	
	/**
	 * setDefaultObjectStoreName, set the default object store name
	 * @param defaultObjectStoreName
	 */
	public void setDefaultObjectStoreName(String defaultObjectStoreName)
	{
		this.defaultObjectStoreName = defaultObjectStoreName;
	}

	/**
	 * getDefaultObjectStoreName, get the default object store name
	 * @return default object store name
	 */
	public String getDefaultObjectStoreName()
	{
		// An empty stored name is reported as null, so callers only need a null check. The raw
		// field, empty or not, is what saveToXML writes.
		return defaultObjectStoreName != null && defaultObjectStoreName.length() > 0 ? defaultObjectStoreName : null;
	}
	
	/**
	 * setFilterDocumentMaxResults, set the maximum number of documents to retrieve on filter
	 * @param newFilterDocumentMaxResults
	 */
	public void setFilterDocumentMaxResults(int newFilterDocumentMaxResults)
	{
		filterDocumentMaxResults = newFilterDocumentMaxResults;
	}
	
	/**
	 * setFilterFolderMaxResults, set the maximum number of folders to retrieve on filter
	 * @param newFilterFolderMaxResults
	 */
	public void setFilterFolderMaxResults(int newFilterFolderMaxResults)
	{
		filterFolderMaxResults = newFilterFolderMaxResults;
	}

    /**
     * getFilterDocumentMaxResults, get the maximum number of documents to retrieve on filter
     * @return
     */
	public int getFilterDocumentMaxResults()
	{
		return filterDocumentMaxResults;
	}
	
	 /**
	  * getFilterFolderMaxResults, get the maximum number of folders to retrieve on filter
     * @return
     */
	public int getFilterFolderMaxResults()
	{
		return filterFolderMaxResults;
	}

	/** 
	 * setFilterCustomObjectMaxResults, set the maximum number of custom objects to retrieve on filter
	 * @param newFilterCustomObjectMaxResults
	 */
	public void setFilterCustomObjectMaxResults(int newFilterCustomObjectMaxResults)
	{
		filterCustomObjectMaxResults = newFilterCustomObjectMaxResults;
	}

	/**
	 * getFilterCustomObjectMaxResults, get the maximum number of custom objects to retrieve on filter
     * @return
     */
	public int getFilterCustomObjectMaxResults()
	{
		return filterCustomObjectMaxResults;
	}

    /**
     * Get the absolute maximum number of results
     */
    public int getAbsoluteMaxResults()
    {
        return absoluteMaxResults;
    }

    /**
     * Set the absolute maximum number of results
     * @param absoluteMaxResults
     */
    public void setAbsoluteMaxResults(int absoluteMaxResults)
    {
        this.absoluteMaxResults = absoluteMaxResults;
    }

	/**
	 * Accepted and discarded. getDesignerToolsGroups always returns null.
	 */
	public void setDesignerToolsGroups(String[] groups) {}
	
    public String[] getDesignerToolsGroups() 
    {
    	return null;
    }

    /**
     * Sets the navigation row size
     * @param newNavigationRowSize
     */
    public void setNavigationRowSize(int newNavigationRowSize)
    {
        navigationRowSize = newNavigationRowSize;
    }
    
    /**
     * Gets the navigation row size
     * @return
     */
    public int getNavigationRowSize()
    {
        return navigationRowSize;
    }

    /**
     * Sets the number of items in a choice list.
     * @param newChoiceListSize
     */
    public void setChoiceListSize(int newChoiceListSize)
    {
        choiceListSize = newChoiceListSize;
    }
    
    /**
     * Gets the number of items in a choice list
     * @return
     */
    public int getChoiceListSize()
    {
        return choiceListSize;
    }

    /**
     * Sets the flag indicating if documents should be added as major version
     * @param newAddAsMajorVersion
     */
    public void setAddAsMajorVersion(boolean newAddAsMajorVersion)
    {
        addAsMajorVersion = newAddAsMajorVersion;
    }
    
    /**
     * Gets the flag indicating if documents should be added as major version
     * @return
     */
    public boolean getAddAsMajorVersion()
    {
        return addAsMajorVersion;
    }

    /**
     * Sets the flag indicating if annotations should use security
     * @param newAnnotUseSecurity
     */
    public void setAnnotUseSecurity(boolean newAnnotUseSecurity)
    {
        annotUseSecurity = newAnnotUseSecurity;
    }
    
    /**
     * Gets the flag indicating if annotations should use security
     * @return
     */
    public boolean getAnnotUseSecurity()
    {
        return annotUseSecurity;
    }

    public void setCheckinAsMajorVersion(boolean newCheckinAsMajorVersion)
    {
        checkinAsMajorVersion = newCheckinAsMajorVersion;
    }

    public boolean getCheckinAsMajorVersion()
    {
        return checkinAsMajorVersion;
    }

    /**
     * Sets the flag indicating if a folder must be selected on checkin
     * @param newRequireFolderSelection
     */
    public void setRequireFolderSelection(boolean newRequireFolderSelection)
    {
        requireFolderSelection = newRequireFolderSelection;
    }
    
    /**
     * Gets the flag indicating if a folder must be selected on checkin
     * @return
     */
    public boolean getRequireFolderSelection()
    {
        return requireFolderSelection;
    }

    public void setEnableFileTracking(boolean newEnableFileTracking)
    {
        enableFileTracking = newEnableFileTracking;
    }
    
    public boolean getEnableFileTracking()
    {
        return enableFileTracking;
    }

    public String getDefaultDocumentDirectory()
    {
        return defaultDocDir;
    }

    public void setDefaultDocumentDirectory(String newDefaultDocDir)
    {
        defaultDocDir = newDefaultDocDir;
    }

    public String getAppendedPath()
    {
        return appendedPath;
    }

    public void setAppendedPath(String newAppendedPath)
    {
        appendedPath = newAppendedPath;
    }
    
    /**
     * @return Returns the deleteLocalCopy.
     */
    public boolean getDeleteLocalCopy()
    {
        return deleteLocalCopy;
    }

    /**
     * @param newDeleteLocalCopy The deleteLocalCopy to set.
     */
    public void setDeleteLocalCopy(boolean newDeleteLocalCopy)
    {
        deleteLocalCopy = newDeleteLocalCopy;
    }

	/**
	 * @return the deleteLocalCopyReadOnly
	 */
	public boolean getDeleteLocalCopyReadOnly()
	{
		return deleteLocalCopyReadOnly;
	}

	/**
	 * @param deleteLocalCopyReadOnly the deleteLocalCopyReadOnly to set
	 */
	public void setDeleteLocalCopyReadOnly(boolean deleteLocalCopyReadOnly)
	{
		this.deleteLocalCopyReadOnly = deleteLocalCopyReadOnly;
	}
	
	
    /**
     * setShowSecurityPage, set whether to show the security page or not
     * @param newShowSecurityPage
     */
    public void setShowSecurityPage(boolean newShowSecurityPage)
    {
        showSecurityPage = newShowSecurityPage;
    }

    /**
     * getShowSecurityPage, get whether to show the security page or not
     * @return
     */
    public boolean getShowSecurityPage()
    {
        return showSecurityPage;
    }

    /**
     * getShowCustomObjects, get whether custom object should be shown or not
     * @return
     */
    public boolean getShowCustomObjects()
    {
        return showCustomObjects;
    }

    /**
     * setShowCustomObjects, set whether custom object should be shown or not
     * @param newShowCustomObjects
     */
    public void setShowCustomObjects(boolean newShowCustomObjects)
    {
        showCustomObjects = newShowCustomObjects;
    }

    /**
     * getShowLinkObjects, get whether link objects should be shown or not
     * @return
     */
    public boolean getShowLinkObjects()
    {
        return showLinkObjects;
    }

    /**
     * setShowLinkObjects, set wheter link objects should be shown or not
     * @param newShowLinkObjects
     */
    public void setShowLinkObjects(boolean newShowLinkObjects)
    {
        showLinkObjects = newShowLinkObjects;
    }

    /**
     * getShowBrowseTreeview, get wheter browse page should be showned as tree mode
     * if the value is true, the browse page shows as folder tree
     * if the value is false, the browse page shows as list of current container (same to desktop UI)
     * @return
     */
    public boolean getShowBrowseTreeview()
    {
        return showBrowseTreeview;
    }

    /**
     * setShowBrowseTreeview, set wheter to show in tree view 
     * @param newShowBrowseTreeview
     */
    public void setShowBrowseTreeview(boolean newShowBrowseTreeview)
    {
        showBrowseTreeview = newShowBrowseTreeview;
    }

    /**
     * getUseFolderCaching, get whether or not folders should be cached
     * @return
     */
    public boolean getUseFolderCaching()
    {
        return useFolderCaching;
    }

    /**
     * setUseFolderCaching, set whether or not folders should be cached
     * @param newUseFolferCaching
     */
    public void setUseFolderCaching(boolean newUseFolferCaching)
    {
        useFolderCaching = newUseFolferCaching;
    }

    /**
     * getDefineFolderInheritance, get whether or not folders can be defined inheritance from a template
     * @return
     */
    public boolean getDefineFolderInheritance()
    {
        return defineFolderInheritance;
    }

    /**
     * setDefineFolderInheritance, set whether or not folders can be defined inheritance from a template
     * @param newDefineFolderInheritance
     */
    public void setDefineFolderInheritance(boolean newDefineFolderInheritance)
    {
        defineFolderInheritance = newDefineFolderInheritance;
    }

    /**
     * getShowFolderFilterAlways, get whether the folder filter should always be displayed
     * @return
     */
    public boolean getShowFolderFilterAlways()
    {
        return showFolderFilterAlways;
    }

    /**
     * setShowFolderFilterAlways, set whether the folder filter should always be displayed
     * @param newShowFolderFilterAlways
     */
    public void setShowFolderFilterAlways(boolean newShowFolderFilterAlways)
    {
        showFolderFilterAlways = newShowFolderFilterAlways;
    }

	/**
	 * Has no effect; designer tools are always shown.
	 */
	public void setShowDesignerTools(boolean newShowDesignerTools)
	{
	}

	public boolean getShowDesignerTools()
	{
		return true;
	}

	/**
	 * Whether to use path-based (true) or parameter-based (false, default) 
	 * URLs for references to items within the repository.
	 * 
	 * @param newUsePathBasedURLs true to use path-based URLs, false to use parameter-based URLs 
	 */
	public void setUsePathBasedURLs( boolean newUsePathBasedURLs )
	{
		this.usePathBasedURLs = newUsePathBasedURLs;
	}

	/**
	 * Whether to use path-based (true) or parameter-based (false, default) 
	 * URLs for references to items within the repository.
	 * 
	 * @return true if using path-based URLs, false if using parameter-based URLs 
	 */
	public boolean getUsePathBasedURLs()
	{
		return usePathBasedURLs;
	}

    public void setKeepAliveInterval(int newKeepAliveInterval)
    {
    	keepAliveInterval = newKeepAliveInterval;
    }
    
    public int getKeepAliveInterval()
    {
    	return keepAliveInterval;
    }

    public void setKeepFolderCacheInterval(int newKeepFolderCacheInterval)
    {
    	keepFolderCacheInterval = newKeepFolderCacheInterval;
    }
    
    public int getKeepFolderCacheInterval()
    {
    	return keepFolderCacheInterval;
    }    
    
	/**
	 * setShowTasksFilter, set whether or not to show the Tasks filter
	 * @param newValue
	 */
	public void setShowTasksFilter(boolean newValue)
	{
		this.showTasksFilter = newValue;
	}

	/**
	 * getShowTasksFilter, get whether or not to show the Tasks filter
	 * @return
	 */
	public boolean getShowTasksFilter()
	{
		return showTasksFilter;
	}

	/**
	 * setTasksFilterThreshold, set the Tasks filter threshold
	 * @param newValue
	 */
	public void setTasksFilterThreshold(int newValue)
	{
		this.taskFilterThreshold = newValue;
	}

	/**
	 * getTasksFilterThreshold, get the Tasks filter threshold
	 * @return
	 */
	public int getTasksFilterThreshold()
	{
		return taskFilterThreshold;
	}

    /**
     * Shares the connectionPoint field with setConnectionPoint. The two names are interchangeable,
     * and only "connectionPoint" is persisted.
     */
    public void setRouterHost(String newRouterHost)
    {
        connectionPoint = newRouterHost;
    }
    
    public String getRouterHost()
    {
        return connectionPoint;
    }

    public void setConnectionPoint(String newConnectionPoint)
    {
        connectionPoint = newConnectionPoint;
    }
    
    public String getConnectionPoint()
    {
        return connectionPoint;
    }

    public void setMailHost(String newMailHost)
	{
		mailHost = newMailHost;
	}

	public String getMailHost()
	{
		return mailHost;
	}

	public void setMailUser(String newMail)
	{
		mailUser = newMail;
	}

	public String getMailUser()
	{
		return mailUser;
	}

	private static String encode(String input)
	{
		try
		{
			return WcmEncodingUtil.encodeBase64(input);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static String decode(String input)
	{
		try
		{
			return WcmEncodingUtil.decodeBase64(input);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Stores the Base64-encoded form, not the plain text. If encoding throws, the stored value
	 * becomes null.
	 */
	public void setMailPassword(String newMail)
	{
		mailPassword = encode(newMail);
	}

	/**
	 * Decodes on every read. Returns null when nothing is stored or when decoding throws.
	 */
	public String getMailPassword()
	{
		return decode(mailPassword);
	}

    // Returns the stored (encoded) password as is
	public String getMailPasswordForUpgrade()
	{
		return mailPassword;
	}

    public void setStepMilestoneLevel(int newStepMilestoneLevel)
    {
    	stepMilestoneLevel = newStepMilestoneLevel;
    }
    
    public int getStepMilestoneLevel()
    {
    	return stepMilestoneLevel;
    }

    public void setGranteeMaximumFilterSize(int newGranteeMaximumFilterSize)
    {
    	granteeMaximumFilterSize = newGranteeMaximumFilterSize;
    }

    public int getGranteeMaximumFilterSize()
    {
        return granteeMaximumFilterSize; 
    }
    
	public WcmObjectStorePrefs getDefaultObjectStorePrefs()
	{
		// The default prefs come from defaultPrefsObjects, and every lazily created store entry is
		// cloned from them.
		return defaultPrefsObjects.getDefaultObjectStorePrefs();
	}

	/**
	 * Returns the live list. initialize replaces it only when "referenceServices" is present.
	 */
	public List getReferenceServices()
	{
		return referenceServices;
	}

    public String getHomePageMasterGroup()
	{
		return homePageMasterGroup;
	}
    public void setHomePageMasterGroup( String group)
	{
		this.homePageMasterGroup = group;
	}
    public String getHomePageMasterGroupId()
	{
		return homePageMasterGroupId;
	}
    public void setHomePageMasterGroupId( String id )
	{
		this.homePageMasterGroupId = id;
	}
	
	/**
	 * Never returns null for a non-empty name. An unknown name gets a clone of the default object
	 * store prefs, renamed and cached in objectStoreSettings. So a plain lookup adds a permanent
	 * entry, and saveToXML writes it out later. A null or empty name returns the default prefs
	 * without caching anything.
	 */
	public WcmObjectStorePrefs getObjectStorePrefs(String objectStoreName)
	{
		if (objectStoreName == null || objectStoreName.length() == 0)
			return getDefaultObjectStorePrefs();

		// check object store table
		WcmObjectStorePrefs d = (WcmObjectStorePrefs)objectStoreSettings.get(objectStoreName);
		if (d == null)
		{
			// clone default object store preperties for new object store
			d = (WcmObjectStorePrefs)getDefaultObjectStorePrefs().clone();
			// The clone carries the default store's name until it is renamed here. Without this,
			// the entry would be saved under the wrong name.
			d.setObjectStoreName(objectStoreName);
			objectStoreSettings.put(objectStoreName, d);
		}			
		return d;
	}
	
	/**
	 * Same lazy pattern as getObjectStorePrefs. An unknown pageId creates a RestrictedFeature with
	 * default visibility true and stores it in the map. A null pageId returns a new, unstored
	 * object each time, because Hashtable rejects null keys.
	 */
	public RestrictedFeature getRestrictedFeature(String pageId)
	{
		if (pageId == null)
			return new RestrictedFeature();

		// check page table
		RestrictedFeature p = (RestrictedFeature)restrictedFeatures.get(pageId);
		if (p == null)
		{			
			p = new RestrictedFeature();
			p.setId(pageId);
			restrictedFeatures.put(pageId, p);
		}
			
		return p;
	}

	/**
	 * Unlike the object store and inbox getters, this returns the live, writable map.
	 */
	public Map getRestrictedFeatureMap()
	{
		return restrictedFeatures;
	}

	/**
	 * Keyed by object store name, inbox key and page id respectively. Hashtable rejects null keys
	 * and null values.
	 */
	protected Map objectStoreSettings      	= new Hashtable();
	protected Map inboxSettings      		= new Hashtable();
	protected Map restrictedFeatures       	= new Hashtable();
	protected Map compoundDocumentObjectStoreSettings = new Hashtable();
	
	/**
	 * Calls the base class first so its settings are written before these. Every setting name here
	 * must match the key removed in initialize, including case, as in "RMBaseURL", "WCMBaseURL"
	 * and "WCMEJBServer".
	 */
	@Override
	protected void saveToXML(Writer w) throws IOException
	{
		super.saveToXML(w);

		// The map values are copied into lists for writing. Hashtable gives no defined order, so
		// the entry order in the output can vary between saves.
		List lstObjectStoreSettings = new ArrayList(objectStoreSettings.values());
		List lstInboxSettings = new ArrayList(inboxSettings.values());
		List lstRestrictedFeatures = new ArrayList(restrictedFeatures.values());
		
		writeSetting(w, "startPage", startPage);
		writeSetting(w, "defaultObjectStoreName", defaultObjectStoreName);
		writeSetting(w, "navigationRowSize", navigationRowSize);
		writeSetting(w, "filterDocumentMaxResults", filterDocumentMaxResults);
		writeSetting(w, "filterFolderMaxResults", filterFolderMaxResults);
		writeSetting(w, "filterCustomObjectMaxResults", filterCustomObjectMaxResults);
		writeSetting(w, "absoluteMaxResults", absoluteMaxResults);
		writeSetting(w, "choiceListSize", choiceListSize);
		writeSetting(w, "addAsMajorVersion", addAsMajorVersion);
		writeSetting(w, "checkinAsMajorVersion", checkinAsMajorVersion);
		writeSetting(w, "annotUseSecurity", annotUseSecurity);
		writeSetting(w, "requireFolderSelection", requireFolderSelection);
		writeSetting(w, "enableFileTracking", enableFileTracking);
		writeSetting(w, "defaultDocumentDirectory", defaultDocDir);
		writeSetting(w, "appendedPath", appendedPath);
		writeSetting(w, "deleteLocalCopy", deleteLocalCopy);
		writeSetting(w, "deleteLocalCopyReadOnly", deleteLocalCopyReadOnly);
		writeSetting(w, "showCustomObjects", showCustomObjects);
		writeSetting(w, "showLinkObjects", showLinkObjects);
		writeSetting(w, "showBrowseTreeview", showBrowseTreeview);
		writeSetting(w, "useFolderCaching", useFolderCaching);
		writeSetting(w, "defineFolderInheritance", defineFolderInheritance);
		writeSetting(w, "showFolderFilterAlways", showFolderFilterAlways);
		writeSetting(w, "showSecurityPage", showSecurityPage);
        writeSetting(w, "webContentManagementInstalled", webContentManagementInstalled);
        writeSetting(w, "recordsManagementInstalled", recordsManagementInstalled);
        writeSetting(w, "defaultFilePlan", defaultFilePlan);
        writeSetting(w, "defaultFilePlanId", defaultFilePlanId);
        writeSetting(w, "defaultFilePlanObjectStoreName", defaultFilePlanObjectStoreName);
        writeSetting(w, "reportServerPath", reportServerPath);
        writeSetting(w, "eformsInstalled", eformsInstalled);
        writeSetting(w, "showTime", showTime);
		writeSetting(w, "usePathBasedURLs", usePathBasedURLs);
		writeSetting(w, "keepAliveInterval", keepAliveInterval);
		writeSetting(w, "keepFolderCacheInterval", keepFolderCacheInterval);
	    writeSetting(w, "connectionPoint", connectionPoint);
		writeSetting(w, "mailHost", mailHost);
		writeSetting(w, "mailUser", mailUser);
		// Writes the encoded form. initialize reads it back unchanged, so a save/load round trip
		// does not encode twice.
		writeSetting(w, "mailPassword", mailPassword);
		writeSetting(w, "simulatorEngineHost", simulatorEngineHost);
		writeSetting(w, "stepMilestoneLevel", stepMilestoneLevel);
        writeSetting(w, "granteeMaximumFilterSize", granteeMaximumFilterSize);
		writeSetting(w, "objectStoreSettings", lstObjectStoreSettings);
		writeSetting(w, "restrictedFeatures", lstRestrictedFeatures);
		writeSetting(w, "referenceServices", referenceServices);
		writeSetting(w, "registeredPalettes", registeredPalettes);
		writeSetting(w, "authorPageLinks", authorPageLinks);
		writeSetting(w, "registeredPortlets", registeredPortlets);
		writeSetting(w, "portalPlaces", portalPlaces);
		writeSetting(w, "homePageMasterGroup", homePageMasterGroup);
		writeSetting(w, "homePageMasterGroupId", homePageMasterGroupId);
		writeSetting(w, "pageOrder", pageOrder);
		writeSetting(w, "rmPageOrder", rmPageOrder);
		writeSetting(w, "outlookProfiles", outlookProfiles);
		writeSetting(w, "workplaceBaseURL", workplaceBaseURL);
        writeSetting(w, "RMBaseURL", rMbaseURL);
        writeSetting(w, "WCMBaseURL", wcmBaseURL);
        writeSetting(w, "WCMEJBServer", wcmEJBServer);
		writeSetting(w, "inboxSettings", lstInboxSettings);
		writeSetting(w, "showTasksFilter", showTasksFilter);
		writeSetting(w, "taskFilterThreshold", taskFilterThreshold);
		writeSetting(w, "showFooterLinks", showFooterLinks);
		writeSetting(w, "showTabBar", showTabBar);
		
		// Written last among the maps, after the scalar and list settings.
		List lstCDObjectStoreSettings = new ArrayList(compoundDocumentObjectStoreSettings.values());
		writeSetting(w, "compoundDocumentObjectStoreSettings", lstCDObjectStoreSettings);
		
		// Role sets are written as String arrays, and initialize casts them back with (String[]).
		// A non-String element in a set makes toArray throw ArrayStoreException.
		String[] rmRecordTemplateRolesArray = new String[rmRecordTemplateRoles.size()];
		rmRecordTemplateRoles.toArray(rmRecordTemplateRolesArray);
		writeSetting(w, "rmRecordTemplateRoles", rmRecordTemplateRolesArray);	
		
		String[] multiSelectRolesArray = new String[multiSelectRoles.size()];
		multiSelectRoles.toArray(multiSelectRolesArray);
		writeSetting(w, "multiSelectRoles", multiSelectRolesArray);	
		
		String[] downloadRolesArray = new String[multiDownloadRoles.size()];
		multiDownloadRoles.toArray(downloadRolesArray);
		writeSetting(w, "multiDownloadRoles", downloadRolesArray);	
		
		String[] multiSaveRolesArray = new String[multiSaveRoles.size()];
		multiSaveRoles.toArray(multiSaveRolesArray);
		writeSetting(w, "multiSaveRoles", multiSaveRolesArray);	
		
		String[] defineFolderInheritanceRolesArray = new String[defineFolderInheritanceRoles.size()];
		defineFolderInheritanceRoles.toArray(defineFolderInheritanceRolesArray);
		writeSetting(w, "defineFolderInheritanceRoles", defineFolderInheritanceRolesArray);	
	}

	/**
	 * Calls the base class first, then consumes each key with remove(). A key that is read here
	 * must not be read again later, because it is gone after the first remove. Where a key is
	 * absent and there is no else branch, the field keeps its current value: the Java default, or
	 * the field initializer.
	 */
	@Override
	protected void initialize()
	{
		super.initialize();
		
		Object value;
		
		value = remove("startPage");
		if (value != null)
			startPage = (String)value;
			
		value = remove("defaultObjectStoreName");
		if (value != null)
			defaultObjectStoreName = (String)value;

		// Defaults when the key is absent: 100 documents, 100 folders and 100 custom objects per
		// filter, and 500 for absoluteMaxResults.
		value = remove("filterDocumentMaxResults");
		if (value != null)
			filterDocumentMaxResults = convertToInt(value);
		else		
			filterDocumentMaxResults = 100;
			
		value = remove("filterFolderMaxResults");
		if (value != null)
			filterFolderMaxResults = convertToInt(value);
		else		
			filterFolderMaxResults = 100;
			
		value = remove("absoluteMaxResults");
		if (value != null)
		{
			absoluteMaxResults = convertToInt(value);
		}
		else
		{
			// Absent means 500.
			absoluteMaxResults = 500;
		}

		value = remove("filterCustomObjectMaxResults");
		if (value != null)
			filterCustomObjectMaxResults = convertToInt(value);
		else		
			filterCustomObjectMaxResults = 100;

		value = remove("navigationRowSize");
		if (value != null)
			navigationRowSize = convertToInt(value);

		value = remove("choiceListSize");
		if (value != null)
			choiceListSize = convertToInt(value);
			
		value = remove("addAsMajorVersion");
		if (value != null)
		{
			addAsMajorVersion = convertToBoolean(value);
		}

		value = remove("annotUseSecurity");
		if (value != null)
		{
			annotUseSecurity = convertToBoolean(value);
		}

		value = remove("checkinAsMajorVersion");
		if (value != null)
		{
			checkinAsMajorVersion = convertToBoolean(value);
		}

		// Absent means true. A fresh site requires a folder selection unless a setting says
		// otherwise.
		value = remove("requireFolderSelection");
		if (value != null)
			requireFolderSelection = convertToBoolean(value);
		else
			requireFolderSelection = true;

		value = remove("enableFileTracking");
		if (value != null)
			enableFileTracking = convertToBoolean(value);
		else
			enableFileTracking = false;

		// Assigned unconditionally, so a missing key sets appendedPath to null rather than keeping
		// a previous value.
		appendedPath = (String)remove("appendedPath");

		value = remove("defaultDocumentDirectory");
		if (value != null)
			defaultDocDir = (String)value;
        
        value = remove("deleteLocalCopy");
        if (value != null)
            deleteLocalCopy = convertToBoolean(value);
		else
			deleteLocalCopy = false;
		
        value = remove("deleteLocalCopyReadOnly");
        if (value != null)
            deleteLocalCopyReadOnly = convertToBoolean(value);
		else
			deleteLocalCopyReadOnly = false;
    
        value = remove("showCustomObjects");
		if (value != null)
		{
			showCustomObjects = convertToBoolean(value);
		}

        value = remove("showLinkObjects");
		if (value != null)
		{
			showLinkObjects = convertToBoolean(value);
		}
		else
		{
			// Absent means false.
			showLinkObjects = false;
		}

        value = remove("showBrowseTreeview");
		if (value != null)
		{
			showBrowseTreeview = convertToBoolean(value);
		}

        // Absent means true, so folder caching is on by default.
        value = remove("useFolderCaching");
		if (value != null)
		{
			useFolderCaching = convertToBoolean(value);
		}
		else
		{
			useFolderCaching = true;
		}

        value = remove("defineFolderInheritance");
		if (value != null)
		{
			defineFolderInheritance = convertToBoolean(value);
		}

        value = remove("showFolderFilterAlways");
		if (value != null)
		{
			showFolderFilterAlways = convertToBoolean(value);
		}

        value = remove("showSecurityPage");
		if (value != null)
		{
			showSecurityPage = convertToBoolean(value);
		}

		value = remove("showFooterLinks");
		if (value != null)
		{
			showFooterLinks = convertToBoolean(value);
		}

		// Absent means true, which matches the field initializer.
		value = remove("showTabBar");
		if (value != null)
		{
			showTabBar = convertToBoolean(value);
		}
		else
		{
			showTabBar = true;
		}
		
		value = remove("usePathBasedURLs");
		if (value != null)
			usePathBasedURLs = convertToBoolean(value);

		value = remove("webContentManagementInstalled");
		if (value != null)
			webContentManagementInstalled = convertToBoolean(value);

		value = remove("recordsManagementInstalled");
		if (value != null)
			recordsManagementInstalled = convertToBoolean(value);
			
        //FilePlan
        value = remove("defaultFilePlan");
        if (value != null)
            defaultFilePlan = (String)value;

		//FilePlan ID
		value = remove("defaultFilePlanId");
        if (value != null)
            defaultFilePlanId = (String)value;
        
        //FilePlan Object Store Name
        value = remove("defaultFilePlanObjectStoreName");
        if (value != null)
            defaultFilePlanObjectStoreName = (String)value;
            
        //Report Server Path
        value = remove("reportServerPath");
        if (value != null)
            reportServerPath = (String)value;
            
		value = remove("eformsInstalled");
		if (value != null)
			eformsInstalled = convertToBoolean(value);
		
		// Runs after super.initialize(), so a timeZoneID that is already set takes precedence over
		// this legacy key. The key is removed either way. A true value maps to "useServerTimeZone"
		// and anything else to "useClientTimeZone".
		value = remove("useServerTimezone"); // legacy name for timezone option
		if(value != null && timeZoneID == null)
		{
			timeZoneID = convertToBoolean(value) ? "useServerTimeZone" : "useClientTimeZone";
		}
		
		value = remove("showTime");
		if (value != null)
			showTime = convertToBoolean(value);
			
        value = remove("keepAliveInterval");
        if (value != null)
			keepAliveInterval = convertToInt(value);
        // Absent means 15.
        value = remove("keepFolderCacheInterval");
        if (value != null) {
			keepFolderCacheInterval = convertToInt(value);
        } else {
			// Overrides the Java default of 0 when the key is missing.
			keepFolderCacheInterval = 15;
        }

        value = remove("stepMilestoneLevel");
        if (value != null)
			stepMilestoneLevel = convertToInt(value);

        // Absent means 500.
        value = remove("granteeMaximumFilterSize");
        if (value != null)
            granteeMaximumFilterSize = convertToInt(value);
        else
            granteeMaximumFilterSize = 500;

		value = remove("connectionPoint");
		if (value != null)
			connectionPoint = (String)value;
			
		value = remove("mailHost");
		if (value != null)
			mailHost = (String)value;

		value = remove("mailUser");
		if (value != null)
			mailUser = (String)value;

		// The persisted value is already encoded, so it is assigned directly rather than going
		// through setMailPassword.
		value = remove("mailPassword");
		if (value != null)
			mailPassword = (String)value;

		value = remove("simulatorEngineHost");
		if (value != null)
			simulatorEngineHost = (String)value;

		value = remove("referenceServices");
		if (value != null)
			referenceServices = (List)value;

		// The map is cleared only when the key is present. Without it, existing entries stay as
		// they are. With duplicate store names in the list, the later entry wins.
		value = remove("objectStoreSettings");
		if (value != null)
		{			
			List lstObjectStoreSettings = (List)value;
			
			int len = lstObjectStoreSettings.size();
			objectStoreSettings.clear();
			
			WcmObjectStorePrefs o;
			String key;

			for (int i = 0; i < len; i++)
			{
				o = (WcmObjectStorePrefs)lstObjectStoreSettings.get(i);
				key = o.getObjectStoreName();			
				
				// ignore items without an object store name
				if (key != null && key.length() != 0)
					objectStoreSettings.put(key, o);
			}
		}	

		value = remove("compoundDocumentObjectStoreSettings");
		if (value != null)
		{
			List lstCDObjectStoreSettings = (List)value;
			compoundDocumentObjectStoreSettings.clear();
			for (int i = 0; i < lstCDObjectStoreSettings.size(); i++)
			{
				CompoundDocumentObjectStorePrefs o = (CompoundDocumentObjectStorePrefs)lstCDObjectStoreSettings.get(i);
				String key = o.getObjectStoreName();
				if (key != null && key.length() != 0)
					compoundDocumentObjectStoreSettings.put(key, o);
			}
		}
		
		value = remove("registeredPalettes");
		if (value != null)
			registeredPalettes = (List)value;

		value = remove("authorPageLinks");
		if (value != null)
			authorPageLinks = (List)value;

		value = remove("registeredPortlets");
		if (value != null)
			registeredPortlets = (List)value;

		value = remove("portalPlaces");
		if (value != null)
			portalPlaces = (List)value;
                
		value = remove("homePageMasterGroup");
		if (value != null)
			homePageMasterGroup = (String)value;

		value = remove("homePageMasterGroupId");
		if (value != null)
			homePageMasterGroupId = (String) value;

		value = remove("pageOrder");
		if (value != null)
			pageOrder = (String[])value;

		value = remove("rmPageOrder");
		if (value != null)
			rmPageOrder = (String[])value;

		value = remove("outlookProfiles");
		if (value != null)
			outlookProfiles = (List)value;

		// This map is not cleared first, so entries already in it survive and same-id entries are
		// overwritten. An entry whose id is null makes Hashtable.put throw NullPointerException.
		value = remove("restrictedFeatures");
		if (value != null)
		{
			List pages = (List)value;
			int len = pages.size();
			RestrictedFeature o;
			String key;
			for (int i = 0; i < len; i++)
			{
				o = (RestrictedFeature)pages.get(i);
				key = o.getId();
				
				// Keys come from each feature's own id, so the id written by saveToXML is what
				// links a page to its feature after reload.
				restrictedFeatures.put(key, o);
			}
		}
		
		// Absent means an empty set, replacing any earlier contents. Duplicate role names in the
		// stored array collapse into one entry.
		value = remove("rmRecordTemplateRoles");
		if (value != null)
		{
			String[] roles = (String[])value;		
			rmRecordTemplateRoles = new HashSet(Arrays.asList(roles));
		}
		else
		{
			rmRecordTemplateRoles = new HashSet();
		}
		
		value = remove("multiSelectRoles");
		if(value != null )
		{
			String[] roles = (String[])value;
			multiSelectRoles = new HashSet(Arrays.asList(roles));
		}
		else
		{
			multiSelectRoles = new HashSet();
		}
		value = remove("multiDownloadRoles");
		if(value != null )
		{
			String[] roles = (String[])value;
			multiDownloadRoles = new HashSet(Arrays.asList(roles));
		}
		value = remove("multiSaveRoles");
		if(value != null )
		{
			String[] roles = (String[])value;
			multiSaveRoles = new HashSet(Arrays.asList(roles));
		}
		
		value = remove("defineFolderInheritanceRoles");
		if(value != null )
		{
			String[] roles = (String[])value;
			defineFolderInheritanceRoles = new HashSet(Arrays.asList(roles));
		}
		else
		{
			defineFolderInheritanceRoles = new HashSet();
		}

		value = remove("workplaceBaseURL");
		if (value != null)
		{
			workplaceBaseURL = (String)value;
		}

		value = remove("RMBaseURL");
		if (value != null)
			rMbaseURL = (String)value;
            
        value = remove("WCMBaseURL");
        if (value != null)
            wcmBaseURL = (String)value;
            
        value = remove("WCMEJBServer");
        if (value != null)
            wcmEJBServer = (String)value;

		value = remove("inboxSettings");
		if (value != null)
		{
			List lstInboxSettings = (List)value;
			inboxSettings.clear();
			for (int i = 0; i < lstInboxSettings.size(); i++)
			{
				InboxPrefs o = (InboxPrefs)lstInboxSettings.get(i);
				String key = o.getInboxName();
				if (key != null && key.length() != 0)
					inboxSettings.put(key, o);
			}
		}

        // Absent means true, unlike the field's Java default of false.
        value = remove("showTasksFilter");
		if (value != null)
		{
			showTasksFilter = convertToBoolean(value);
		}
		else
		{
			showTasksFilter = true;
		}

        // Absent means 100.
        value = remove("taskFilterThreshold");
		if (value != null)
		{
			taskFilterThreshold = convertToInt(value);
		}
		else
		{
			taskFilterThreshold = 100;
		}
	}

	/**
	 * Uses getObjectStorePrefs, so asking about a store that is not yet known creates and caches
	 * its settings entry as a side effect. Only the codes listed below are mapped. Any other
	 * objectType falls through to "Id".
	 */
	public String getNameProperty(String objectStoreName, int objectType)
	{
		WcmObjectStorePrefs osp = getObjectStorePrefs(objectStoreName);

		// objectType is a class type code
		switch (objectType)
		{
		// Codes -101, -100, 1 and 1160 all use the document name property of the store.
		case -101:
		case -100:
		case 1:
		case 1160:
			return osp.getDocumentNameProperty();

		case 2:
			return osp.getFolderNameProperty();

		case 4:
			return "DisplayName";

		case 15:
			return osp.getCustomObjectNameProperty();

		// Codes 1166 and 1170 use the fixed property "Name", not a per-store setting.
		case 1166:
		case 1170:
			return "Name";

		default:
			return "Id";
		}
	}

	public List getAuthorPageLinks()
	{
		return authorPageLinks;
	}
	public List getRegisteredPalettes()
	{
		return registeredPalettes;
	}
	public List getOutlookProfiles()
	{
		return outlookProfiles;
	}

	/**
	 * Replaces the set with the caller's instance, so later changes to that set are seen here and
	 * are written by saveToXML.
	 */
	public void setRMAuthorRecordTemplateAccess(Set recordTemplateAccess)
	{
		this.rmRecordTemplateRoles = recordTemplateAccess;
	}
	
	public Set getRMAuthorRecordTemplateAccess()
	{
		return rmRecordTemplateRoles;
	}
	
	/**
	 * Returns the live set, so changes made by callers are persisted on the next save.
	 */
	public Set getMultiSelectRoles()
	{
		return multiSelectRoles;
	}
	
	public void setMultiSelectRoles(Set multiSelectRoles)
	{
		this.multiSelectRoles = multiSelectRoles;
	}
	
	public Set getMultiDownloadAccessRoles()
	{
		return multiDownloadRoles;
	}
	
	public void setMultiDownloadAccessRoles(Set multiSelectRoles)
	{
		multiDownloadRoles = multiSelectRoles;
	}
	public Set getMultiSaveAccessRoles()
	{
		return multiSaveRoles;
	}
	
	public void setMultiSaveAccessRoles(Set multiSelectRoles)
	{
		multiSaveRoles = multiSelectRoles;
	}
	
	public Set getDefineFolderInheritanceRoles()
	{
		return defineFolderInheritanceRoles;
	}
	
	public void setDefineFolderInheritanceRoles(Set defineFolderInheritanceRoles)
	{
		this.defineFolderInheritanceRoles = defineFolderInheritanceRoles;
	}

	public List getRegisteredPortlets() {
		return this.registeredPortlets;
	}
	public List getPortalPlaces() {
		return this.portalPlaces;
	}
	public String getSimulatorEngineHost() {
		return this.simulatorEngineHost;
	}

	public void setSimulatorEngineHost(String newSimulatorEngineHost)
	{
		simulatorEngineHost = newSimulatorEngineHost;
	}

	public boolean getShowTime()
	{
		return showTime;
	}

	public void setShowTime(boolean showTime)
	{
		this.showTime = showTime;
	}

	/**
	 * Settings for one registered palette. All three fields are null when their keys are absent.
	 */
	public static class Palette extends WcmPrefsObject
	{
		String fileName;
		String fileVersion;
		String[] files;

		@Override
		protected void initialize()
		{
			fileName = (String)remove( "fileName" );
			fileVersion = (String)remove( "fileVersion" );
			// The stored "files" value is expected to be a String array. Any other type fails this
			// cast.
			files = (String[])remove( "files" );
		}

		@Override
		protected void saveToXML(Writer w) throws IOException
		{
			writeSetting(w, "fileName", fileName);
			writeSetting(w, "fileVersion", fileVersion);
			writeSetting(w, "files", files);
		}

		public String getFileName()
		{
			return fileName;
		}

		public void setFileName(String fileName)
		{
			this.fileName = fileName;
		}

		public String getFileVersion()
		{
			return fileVersion;
		}

		public void setFileVersion(String fileVersion)
		{
			this.fileVersion = fileVersion;
		}

		public String[] getFiles()
		{
			return files;
		}

		public void setFiles(String[] files)
		{
			this.files = files;
		}
	}
	
	/**
	 * Role and visibility settings for one page or feature, identified by id. A feature is visible
	 * unless it is explicitly set to false.
	 */
	public static class RestrictedFeature extends WcmPrefsObject
	{
		String id; 

		String[] roles;
		boolean visibility = true;
		
		@Override
		protected void initialize()
		{
			id = (String)remove("id");
			roles = (String[])remove("roles");
			
			String sVisible = (String)remove("visibility");
			
			// Only the exact, case-sensitive string "false" hides the feature. A missing value or
			// any other text leaves it visible.
			if(sVisible != null &&
				sVisible.equals("false"))
			{
				visibility = false;
			}
			else
			{
				visibility = true;
			}
		}

		@Override
		protected void saveToXML(Writer w) throws IOException
		{
			writeSetting(w, "id", id);
			writeSetting(w, "roles", roles);
			// Written as a boolean and read back in initialize as a String compared against
			// "false".
			writeSetting(w, "visibility", visibility	);
		}

		public String getId()
		{
			return id;
		}

		public void setId(String id)
		{
			this.id = id;
		}

		public String[] getRoles()
		{
			return roles;
		}

		public void setRoles(String[] roles)
		{
			this.roles = roles;
		}

		/**
		 * @return the visibility
		 */
		public boolean getVisibility()
		{
			return visibility;
		}

		/**
		 * @param visibility the visibility to set
		 */
		public void setVisibility(boolean visibility)
		{
			this.visibility = visibility;
		}
	}

}
