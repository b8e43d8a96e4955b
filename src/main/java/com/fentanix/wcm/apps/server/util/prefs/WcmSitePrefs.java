package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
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
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import com.fentanix.wcm.api.BaseObject;

/**
 * Abstraction for site preferences.
 */
public class WcmSitePrefs extends WcmBasePrefs {
    
    /** Reserved group name <code>Advanced Author</code>. */
    public static final String ADVANCED_AUTHOR = "advancedAuthor";
    
    private static final String[] defaultPageOrder = { "home", "tasks", "favorites", "browse", "search", "author", "admin" };
    

    //=========================================================================
    
    protected String startPage;
    protected int navigationRowSize;
    protected String defaultObjectStoreName;
    protected int choiceListSize; // max items in a choice list
    protected int filterDocumentMaxResults;
    protected int filterFolderMaxResults;
    protected int filterCustomObjectMaxResults;
    protected int absoluteMaxResults;
    protected boolean addAsMajorVersion;
    protected boolean annotUseSecurity;
    protected boolean showStepName; // Show the step or workflow name in task lists and work flow details pages
    protected int activeWorkflowMaxResults;
    protected boolean checkinAsMajorVersion;
    protected boolean requireFolderSelection;
    protected boolean enableFileTracking;
    protected String defaultDocDir;
    protected String appendedPath;
    protected boolean deleteLocalCopy;
    protected boolean deleteLocalCopyReadOnly;
    protected boolean webContentManagementInstalled;
    protected boolean recordsManagementInstalled; // True if Records Management is installed on this system
    protected boolean eformsInstalled; //True if eForms is installed
    protected boolean showCustomObjects; //If false, do not show this nav item in browse page
    protected boolean showLinkObjects; //If false, do not show this nav item in browse page
    protected boolean showBrowseTreeview; //If false, do not show this nav item in browse page
    protected boolean useFolderCaching; //Does advanced browse use caching?
    protected boolean defineFolderInheritance; //Allow users to define folder attributes using inheritance settings
    protected boolean showFolderFilterAlways; //Does advanced browse apear always?
    protected boolean showSecurityPage;
    protected boolean usePathBasedURLs;
    protected boolean multiSelectDownloadZip; // Whether document selected for download will be zipped into a single file
    protected boolean multiContentDownloadZip; // Whether document selected for download will be zipped into a single file
    protected int keepAliveInterval; // interval to reach out to the server in minutes; zero indicates no query
    protected int keepFolderCacheInterval; // interval for keeping the folder cache, in minutes
    protected String connectionPoint;
    protected String mailHost;
    protected String mailUser;
    protected String mailPassword;
    protected boolean mailZipFiles;
    protected String simulatorEngineHost;
    protected int stepMilestoneLevel;
    private boolean showTasksFilter; // Show the filter button on the tasks page.
    private int taskFilterThreshold; // threshold for the tasks filter
    protected int granteeMaximumFilterSize; //Maximum number of entries for security page
    
    protected List registeredPalettes = new ArrayList();
    protected List referenceServices = new ArrayList();
    protected List  authorPageLinks = new ArrayList();
    protected List  registeredPortlets = new ArrayList(); 
    protected List  portalPlaces = new ArrayList(); //List of places bookmarked from portal
    protected String homePageMasterGroup; // name of group of master users
    protected String homePageMasterGroupId; // UID of group of master users
    private String[] pageOrder;
    private String[] rmPageOrder;
    protected List outlookProfiles = new ArrayList();
    protected WebDAVPrefs webDAVPrefs = new WebDAVPrefs();
    protected boolean showTime = false;
    protected AppIntPrefs appintprefs = new AppIntPrefs();
    protected Set rmRecordTemplateRoles = new HashSet();
    protected Set multiSelectRoles = new HashSet(); // set of roles allowed to multi-select docs
    protected Set multiDownloadRoles = new HashSet(); // set of roles allowed to multi-select and download docs
    protected Set multiSaveRoles = new HashSet(); // set of roles allowed to multi-select and save docs
    protected Set defineFolderInheritanceRoles = new HashSet(); //Allow users to define folder attributes using inheritance settings

    protected String workplaceBaseURL;
    protected String rMbaseURL;
    protected String wcmBaseURL;
    protected String  wcmEJBServer;
    protected String  wcmInitialContextFactory;
    private boolean showFooterLinks;
    private boolean showTabBar=true;
    
    protected String defaultFilePlanObjectStoreName;
    protected String defaultFilePlan;
    protected String defaultFilePlanId;
    protected String reportServerPath;
    protected int chap4Properties;
    protected Map objectStoreSettings = new Hashtable();
    protected Map inboxSettings = new Hashtable();
    protected Map restrictedFeatures = new Hashtable();
    protected CompoundDocumentPrefs compoundDocumentPrefs = new CompoundDocumentPrefs();
    protected Map compoundDocumentObjectStoreSettings = new Hashtable();
    
    /**
     * Get the value for the showTabBar field.
     * @return showTabBar field
     */
    public boolean getShowTabBar() {
        return showTabBar;
    }
    
    /**
     * Set the value for the showTabBar field.
     * @param showTabBar showTabBar field
     */
    public void setShowTabBar(boolean showTabBar) {
        this.showTabBar = showTabBar;
    }

    /**
     * Whether the footer links are shown.
     * @return the showFooterLinks flag
     */
    public boolean getShowFooterLinks() {
        return showFooterLinks;
    }
    /**
     * Set whether the footer links are shown.
     *
     * @param showFooterLinks The showFooterLinks flag
     */
    public void setShowFooterLinks(boolean showFooterLinks) {
        this.showFooterLinks = showFooterLinks;
    }
    
    /**
     * @return the order of pages
     */
    public String[] getPageOrder() {
        // Returns the stored array itself, which may be the shared default order, so callers must
        // not write into it.
        return pageOrder;
    }

    /**
     * Set the value for the pageOrder field.
     *
     * @param pageOrder pageOrder field
     */
    public void setPageOrder(String[] pageOrder) {
        this.pageOrder = pageOrder;
    }
    public String getWorkplaceBaseURL() {
        return workplaceBaseURL;
    }
    
    /**
     * Set the value for the workplaceBaseURL field.
     *
     * @param baseURL workplaceBaseURL field
     */
    public void setWorkplaceBaseURL(String baseURL) {
        workplaceBaseURL = baseURL;
    }

    public String getRMbaseURL() {
        return rMbaseURL;
    }
    
    /**
     * Set the value for the rMbaseURL field.
     *
     * @param RMbaseURL rMbaseURL field
     */
    public void setRMbaseURL(String RMbaseURL) {
        rMbaseURL = RMbaseURL;
    }

    
    /**
     * Get the base url path for the WCM server.
     *
     * @return base url path for WCM server
     */
    public String getWcmBaseURL() {
        return wcmBaseURL;
    }
    
    /**
     * Set the wcm base url.
     *
     * @param url WCM application server URL
     */
    public void setWcmBaseURL( String url ){
        wcmBaseURL = url;
    }

    
    /**
     * Alias of getWcmBaseURL. Both getter and setter pairs read and write the same wcmBaseURL
     * field.
     */
    public String getWCMBaseURL() {
        return wcmBaseURL;
    }
    /**
     * Set the wcm base url.
     *
     * @param url WCM application server URL
     */
    public void setWCMBaseURL( String url ){
        wcmBaseURL = url;
    }
    
    public void setWCMEJBServer( String url ){
        wcmEJBServer = url;
    }
    
    public String getWCMEJBServer() {
        return wcmEJBServer;
    }
    
    public void setWCMInitialContextFactory( String initialContextFactory ){
        wcmInitialContextFactory = initialContextFactory;
    }
    
    public String getWCMInitialContextFactory() {
        return wcmInitialContextFactory;
    }
    
    public String[] getRMPageOrder() {
        return rmPageOrder;
    }

    /**
     * Set the value for the rmPageOrder field.
     *
     * @param pageOrder rmPageOrder field
     */
    public void setRMPageOrder(String[] pageOrder) {
        rmPageOrder = pageOrder;
    }


    public boolean getIsWebContentManagementInstalled() {
        return false;
    }

    public void setIsWebContentManagementInstalled(boolean on) {
        webContentManagementInstalled = false;
    }

    public boolean getIsRecordsManagementInstalled() {
        return recordsManagementInstalled;
    }

    public void setIsRecordsManagementInstalled(boolean on) {
        recordsManagementInstalled = on;
    }
    
    public String getDefaultFilePlanName() {
        return defaultFilePlan;
    }

    public void setDefaultFilePlanName(String filePlan) {
        defaultFilePlan = filePlan;
    }

    public String getDefaultFilePlanId() {
        return defaultFilePlanId;
    }

    public void setDefaultFilePlanId(String Id) {
        defaultFilePlanId = Id;
    }

    public String getDefaultFilePlanObjectStoreName() {
        return defaultFilePlanObjectStoreName;
    }

    public void setDefaultFilePlanObjectStoreName(String name) {
        defaultFilePlanObjectStoreName = name;
    }

    /**
     * This is a read-only view of the live map. Later changes show through, but put or remove on
     * the view throws UnsupportedOperationException.
     */
    public Map getObjectStoreSettingsMap(){
        return Collections.unmodifiableMap( objectStoreSettings );
    }
    
    public Map getCompoundDocumentObjectStoreSettingsMap(){
        return Collections.unmodifiableMap( compoundDocumentObjectStoreSettings );
    }
    
    public Map getInboxSettingMap(){
        return Collections.unmodifiableMap( inboxSettings );
    }

    /**
     * Builds a new map on every call, mapping each file-plan-capable store name to itself. Changes
     * to the result do not affect objectStoreSettings.
     */
    public Map getFilePlanObjectStoreMap(){
        Map resultMap = new Hashtable();
        Set keySet = objectStoreSettings.keySet();
        for ( Iterator it = keySet.iterator(); it.hasNext(); ) {
            String objectStoreName = (String)it.next();
            WcmObjectStorePrefs d = (WcmObjectStorePrefs)objectStoreSettings.get( objectStoreName );
            if ( d != null && d.getSupportFilePlan() ){
                resultMap.put( objectStoreName, objectStoreName );
            }
        }
        return resultMap;
    }

    public void setCanClassifyRecord(int value) {
        chap4Properties = value;
    }
	
    public int getCanClassifyRecord() {
        return chap4Properties;
    }
	
    public void setReportServerPath(String newPath) {
        reportServerPath = newPath;
    }

    public String getReportServerPath() {
        return reportServerPath;
    }

    public boolean getIsEformsInstalled() {
        return eformsInstalled;
    }

    public void setIsEformsInstalled(boolean on) {
        eformsInstalled = on;
    }
    
    /**
     * Set the value for the startPage field.
     *
     * @param newHomePage The initial page to display
     */
    public void setHomePage(String newHomePage) {
        startPage = newHomePage;
    }


    /**
     * Get the value for the startPage field.
     *
     * @return The initial page to display
     */
    
    public String getHomePage() {
        return startPage;
    }

    /**
     * Set the Default Object Store.
     *
     * @param defaultObjectStoreName The new value
     */
    public void setDefaultObjectStoreName(String defaultObjectStoreName) {
        this.defaultObjectStoreName = defaultObjectStoreName;
    }


    /**
     * Get the Default Object Store.
     *
     * @return The value (null if undefined)
     */
    
    public String getDefaultObjectStoreName() {
        // An empty name is reported as null, so callers only need to test for null. saveToXML()
        // still writes the raw field, empty string included.
        return (defaultObjectStoreName != null && defaultObjectStoreName.length() > 0 ? defaultObjectStoreName : null);
    }

    /**
     * Set the max results.
     *
     * @param newFilterDocumentMaxResults The new value
     */
    public void setFilterDocumentMaxResults(int newFilterDocumentMaxResults) {
        filterDocumentMaxResults = newFilterDocumentMaxResults;
    }

    public void setFilterFolderMaxResults(int newFilterFolderMaxResults) {
        filterFolderMaxResults = newFilterFolderMaxResults;
    }

    /**
     * Get the max results.
     * @return The value
     */
    
    public int getFilterDocumentMaxResults() {
        return filterDocumentMaxResults;
    }
    public int getFilterFolderMaxResults() {
        return filterFolderMaxResults;
    }

    public void setFilterCustomObjectMaxResults(int newFilterCustomObjectMaxResults) {
        filterCustomObjectMaxResults = newFilterCustomObjectMaxResults;
    }

    /**
     * Get the max results.
     * @return The value
     */
    
    public int getFilterCustomObjectMaxResults() {
        return filterCustomObjectMaxResults;
    }


    public int getAbsoluteMaxResults() {
        return absoluteMaxResults;
    }
    public void setAbsoluteMaxResults(int absoluteMaxResults) {
        this.absoluteMaxResults = absoluteMaxResults;
    }

    public void setDesignerToolsGroups(String[] groups){
    }
    public String[] getDesignerToolsGroups(){
        return null;
    }
    
    /**
     * Set the row size.
     *
     * @param newNavigationRowSize The new value
     */
    public void setNavigationRowSize(int newNavigationRowSize) {
        navigationRowSize = newNavigationRowSize;
    }


    /**
     * Get the row count.
     * @return The value
     */
    
    public int getNavigationRowSize() {
        return navigationRowSize;
    }


    /**
     * Set the choice list size.
     *
     * @param newChoiceListSize The new value
     */
    public void setChoiceListSize(int newChoiceListSize) {
        choiceListSize = newChoiceListSize;
    }


    /**
     * Get the choice list size.
     * @return The value
     */
    
    public int getChoiceListSize() {
        return choiceListSize;
    }


    /**
     * Set the AddAsMajorVersion flag.
     *
     * @param newAddAsMajorVersion The new value
     */
    public void setAddAsMajorVersion(boolean newAddAsMajorVersion) {
        addAsMajorVersion = newAddAsMajorVersion;
    }


    /**
     * Get the AddAsMajorVersion flag.
     * @return The value
     */
    public boolean getAddAsMajorVersion() {
        return addAsMajorVersion;
    }
    
    /**
     * Set the AnnotationUseSecurity flag.
     *
     * @param newAnnotUseSecurity The new value
     */
    public void setAnnotUseSecurity(boolean newAnnotUseSecurity) {
        annotUseSecurity = newAnnotUseSecurity;
    }


    /**
     * Get the AnnotationUseSecurity flag.
     * @return The value
     */
    public boolean getAnnotUseSecurity() {
        return annotUseSecurity;
    }
    
    /**
     * Set the maximum number of active workflows.
     *
     * @param newActiveWorkflowMaxResults The new value
     */
    public void setActiveWorkflowMaxResults(int newActiveWorkflowMaxResults) {
        activeWorkflowMaxResults = newActiveWorkflowMaxResults;
    }


    /**
     * Get the maximum number of active workflows.
     * @return The value
     */
    
    public int getActiveWorkflowMaxResults() {
        return activeWorkflowMaxResults;
    }


    /**
     * Set the ShowStepName flag.
     * Show the step or workflow name in task lists and work flow details pages
     *
     * @param newShowStepName The new value
     */
    public void setShowStepName(boolean newShowStepName) {
        showStepName = newShowStepName;
    }


    /**
     * Get the ShowStepName flag.
     * Show the step or workflow name in task lists and work flow details pages
     *
     * @return The value
     */ 
    public boolean getShowStepName() {
        return showStepName;
    }

    /**
     * Set the CheckinAsMajorVersion flag.
     *
     * @param newCheckinAsMajorVersion The new value
     */
    public void setCheckinAsMajorVersion(boolean newCheckinAsMajorVersion) {
        checkinAsMajorVersion = newCheckinAsMajorVersion;
    }


    /**
     * Get the CheckinAsMajorVersion flag.
     * @return The value
     */
    
    public boolean getCheckinAsMajorVersion() {
        return checkinAsMajorVersion;
    }


    /**
     * Set the RequireFolderSelection flag.
     *
     * @param newRequireFolderSelection The new value
     */
    public void setRequireFolderSelection(boolean newRequireFolderSelection) {
        requireFolderSelection = newRequireFolderSelection;
    }


    /**
     * Get the RequireFolderSelection flag.
     *
     * @return The value
     */
    
    public boolean getRequireFolderSelection() {
        return requireFolderSelection;
    }

    
    /**
     * Set the EnableFileTracking flag.
     *
     * @param newEnableFileTracking The new value
     */
    public void setEnableFileTracking(boolean newEnableFileTracking) {
        enableFileTracking = newEnableFileTracking;
    }

    /**
     * Get the EnableFileTracking flag.
     *
     * @return The value
     */
    
    public boolean getEnableFileTracking() {
        return enableFileTracking;
    }

    /**
     * Gets the default document directory.
     *
     * @return the default document directory
     */
    public String getDefaultDocumentDirectory() {
        return defaultDocDir;
    }

    
    /**
     * Sets the default document directory.
     */
    public void setDefaultDocumentDirectory(String newDefaultDocDir) {
        defaultDocDir = newDefaultDocDir;
    }

    /**
     * Gets the appended path.
     *
     * @return the appended path
     */
    public String getAppendedPath() {
        return appendedPath;
    }

    
    /**
     * Sets the appended path.
     */
    public void setAppendedPath(String newAppendedPath) {
        appendedPath = newAppendedPath;
    }

    /**
     * Get the DeleteLocalCopy parameter status
     *
     * @return the status
     */
    public boolean getDeleteLocalCopy() {
        return deleteLocalCopy;
    }

    /**
     * Set the DeleteLocalCopy paramter status
     *
     * @param newDeleteLocalCopy the new status
     */
    public void setDeleteLocalCopy(boolean newDeleteLocalCopy) {
        deleteLocalCopy = newDeleteLocalCopy;
    }

    /**
     * Get the DeleteLocalCopyReadOnly parameter status
     *
     * @return the status
     */
    public boolean getDeleteLocalCopyReadOnly() {
        return deleteLocalCopyReadOnly;
    }

    /**
     * Set the DeleteLocalCopyReadOnly paramter status
     *
     * @param deleteLocalCopyReadOnly the new status
     */
    public void setDeleteLocalCopyReadOnly(boolean deleteLocalCopyReadOnly) {
        this.deleteLocalCopyReadOnly = deleteLocalCopyReadOnly;
    }
    
    public void setShowSecurityPage(boolean newShowSecurityPage ){
        showSecurityPage = newShowSecurityPage;
    }
    public boolean getShowSecurityPage (){
        return showSecurityPage ;
    }

    public boolean getShowCustomObjects() {
        return showCustomObjects ;
    }

    public void setShowCustomObjects(boolean newShowCustomObjects) {
        showCustomObjects = newShowCustomObjects;
    }


    public boolean getShowLinkObjects() {
        return showLinkObjects ;
    }

    public void setShowLinkObjects(boolean newShowLinkObjects) {
        showLinkObjects = newShowLinkObjects;
    }


    public boolean getShowBrowseTreeview() {
        return showBrowseTreeview ;
    }

    public void setShowBrowseTreeview(boolean newShowBrowseTreeview) {
        showBrowseTreeview = newShowBrowseTreeview;
    }


    public boolean getUseFolderCaching() {
        return useFolderCaching ;
    }

    public void setUseFolderCaching(boolean newUseFolferCaching) {
        useFolderCaching = newUseFolferCaching;
    }


    
    public boolean getDefineFolderInheritance(){
        return defineFolderInheritance;
    }

    public void setDefineFolderInheritance(boolean newDefineFolderInheritance){
        defineFolderInheritance = newDefineFolderInheritance;
    }

    
    /**
     * Show the filter folders button always
     *
     * @param newShowFolderFilterAlways new value
     */
    public void setShowFolderFilterAlways(boolean newShowFolderFilterAlways){
        showFolderFilterAlways = newShowFolderFilterAlways;
    }
    
    /** 
     * Should this filter button apear all the time?
     *
     * @return flag value
     */
    public boolean getShowFolderFilterAlways(){
        return showFolderFilterAlways;
    }
    
    public void setShowDesignerTools(boolean newShowDesignerTools){
    }
    public boolean getShowDesignerTools(){
        return true;
    }

    public void setUsePathBasedURLs(boolean newUsePathBasedURLs){
        usePathBasedURLs = newUsePathBasedURLs;
    }
    
    public boolean getUsePathBasedURLs(){
        return usePathBasedURLs;
    }

    /**
     * Set the value for the KeepAliveInterval field.
     *
     * @param newKeepAliveInterval the value for this preference.
     */
    public void setKeepAliveInterval(int newKeepAliveInterval) {
        keepAliveInterval = newKeepAliveInterval;
    }
    
    /**
     * Get the keepAlive interval for connecting back to the server.
     * @return The keepAlive interval: zero means no query back to server.
     */
    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }
    
    /**
     * Set the value for the keepFolderCacheInterval field.
     *
     * @param newKeepFolderCacheInterval the value for this preference.
     */
    public void setKeepFolderCacheInterval(int newKeepFolderCacheInterval) {
        keepFolderCacheInterval = newKeepFolderCacheInterval;
    }
    
    /**
     * Get the interval to keep the folder cache alive
     * @return The interval in minutes
     */
    public int getKeepFolderCacheInterval() {
        return keepFolderCacheInterval;
    }
    
    /** set value for showTasksFilter getter */
    public void setShowTasksFilter(boolean newValue) {
      showTasksFilter = newValue;
    }
    
    /** return the showTaskFilter value */
    public boolean getShowTasksFilter() {
        return showTasksFilter;
    }
    
    /** set value for the mailZipFiles property */
    public void setMailZipFiles(boolean newValue) {
      mailZipFiles = newValue;
    }
    
    /** return the mailZipFiles value */
    public boolean getMailZipFiles() {
        return mailZipFiles;
    }
    
    /** set value for taskfilterthreshold */
    public void setTasksFilterThreshold(int newValue) {
      taskFilterThreshold = newValue;
    }
    
    /** 
     * Get the tasks filter threshold.
     * 
     * @return the value
     */ 
    public int getTasksFilterThreshold() {
        return taskFilterThreshold;
    }
    
    /**
     * Same as setConnectionPoint.
     *
     * @param newRouterHost - this should have been "connectionPoint"
     */
    public void setRouterHost(String newRouterHost) {
        // Shares the connectionPoint field with setConnectionPoint. The value is saved only under
        // the "connectionPoint" key.
        connectionPoint = newRouterHost;
    }
    
    /** get value for router (should have been connection point) */
    public String getRouterHost() {
        return connectionPoint;
    }
    
    /**
     * Set the value for the connection Point field
     *
     * @param newConnectionPoint The connection point
     */
    public void setConnectionPoint(String newConnectionPoint) {
        connectionPoint = newConnectionPoint;
    }
    
    /**
     * Get the connection point
     * @return the connection point
     */
    
    public String getConnectionPoint() {
        return connectionPoint;
    }
    
    /**
     * Set the mail host.
     *
     * @param newMailHost The new value for the mail host
     */
    public void setMailHost(String newMailHost) {
        mailHost = newMailHost;
    }


    /**
     * Get the mail host.
     * @return The value
     */
    
    public String getMailHost() {
        return mailHost;
    }

    /**
     * Set the mail user.
     *
     * @param newMail The new value for the mail user.
     */
    public void setMailUser(String newMail) {
        mailUser = newMail;
    }

    /**
     * Get the user id used to authenticate outgoing mail.
     *
     * @return The value
     */
    
    public String getMailUser() {
        return mailUser;
    }

     /**
      * Any exception from the encoder is swallowed and null is returned, so callers see null
      * rather than an error.
      */
     private static String encode(String input) {
     	String encodedString = null;
     	try {
     		encodedString = WcmEncodingUtil.encodeBase64(input);
     	} catch (Exception e) {
     		// ignored; null is returned
     	}
     	return encodedString;
     }
    
    /**
     * A stored value that fails to decode yields null, so getMailPassword() returns null for such
     * text instead of throwing.
     */
    private static String decode(String input){
    	String decodedString = null;
    	try {
    		decodedString = WcmEncodingUtil.decodeBase64(input);
    	} catch (Exception e) {
    		// ignored; null is returned
    	}
    	return decodedString;
    }
    
    
    
    /**
     * Set the mail user's password.
     *
     * @param newMail The new value for the mail password.
     */
    public void setMailPassword(String newMail) {
        // Stores the Base64 form, which getMailPassword() decodes. If encoding throws, the field
        // becomes null and the previous password is gone.
        this.mailPassword = encode(newMail);
    }

    /**
     * Get the mail user's password.
     *
     * @return The value
     */
    
    public String getMailPassword() {
        return decode(mailPassword);
    }

    /**
     * Get the mail user's password WITHOUT decoding.
     * This is for the upgrade process only.
     *
     * @return The value
     */
    public String getMailPasswordForUpgrade() {
        // Returns the stored encoded text as is, without decoding.
        return mailPassword;
    }
    
    /**
     * Set the value for the stepMilestoneLevel field.
     *
     * @param newStepMilestoneLevel The milestone filter level to use
     */
    public void setStepMilestoneLevel(int newStepMilestoneLevel) {
        stepMilestoneLevel = newStepMilestoneLevel;
    }

    /**
     * Set the value for the granteeMaximumFilterSize field.
     *
     * @param newGranteeMaximumFilterSize The size of the number of grantees to show
     */
    public void setGranteeMaximumFilterSize(int newGranteeMaximumFilterSize) {
        granteeMaximumFilterSize = newGranteeMaximumFilterSize;
    }
    
    public int getStepMilestoneLevel() {
       return stepMilestoneLevel;
    }

    public int getGranteeMaximumFilterSize() {
       return granteeMaximumFilterSize;
    }

    
    /**
     * get the default object store prefs
     *
     * @return default object store prefs
     */
    public WcmObjectStorePrefs getDefaultObjectStorePrefs(){
        return defaultPrefsObjects.getDefaultObjectStorePrefs();
    }

    /**
     * get the default inbox prefs
     *
     * @return default inbox prefs
     */
    public InboxPrefs getDefaultInboxPrefs(){
        return defaultPrefsObjects.getDefaultInboxPrefs();
    }
    
    /**
     * Get the reference services.
     *
     * @return a List of reference services
     */
    public List getReferenceServices() {
        // Returns the live list. Additions made through it are written by the next saveToXML()
        // until initialize() replaces the list.
        return referenceServices;
    }
    

    
    /**
     * Get the master users group.
     *
     * @return The group
     */
    public String getHomePageMasterGroup() {
        return homePageMasterGroup;
    }
    
    /**
     * Set the master users group.
     *
     * @param group The group
     */
    public void setHomePageMasterGroup(String group) {
        homePageMasterGroup = group;
    }
  
    /**
     * Gets the UID of home page manager group
     *
     * @return The group
     */
    public String getHomePageMasterGroupId() {
        return homePageMasterGroupId;
    }

    /**
     * Sets the UID of home page manager group
     *
     * @param id The group
     */
    public void setHomePageMasterGroupId(String id) {
        homePageMasterGroupId = id;
    }
 

    // ==================================================================
    // CONVENIENCE METHODS
    // ==================================================================
    /**
     * Get the preferences associated with the specified object store.
     * If the preferences haven't been loaded or created yet, then they will
     * be copied from the base preferences.
     *
     * @return The preferences
     * @param objectStoreName Object Store name
     */
    
    public WcmObjectStorePrefs getObjectStorePrefs(String objectStoreName) {
        // A null or empty name returns the shared default object itself, not a copy, so changing
        // it alters every store cloned from it later. An unknown name gets a clone of the
        // defaults, which is named and stored. Later calls then return that same instance, and
        // saveToXML() writes it.
        WcmObjectStorePrefs d;
        if(objectStoreName == null || objectStoreName.length() == 0)
            return getDefaultObjectStorePrefs();
        d=(WcmObjectStorePrefs)objectStoreSettings.get(objectStoreName);
        if(d == null) {
            // Clone before renaming, otherwise setObjectStoreName would rename the shared default
            // prefs.
            d=(WcmObjectStorePrefs)(getDefaultObjectStorePrefs()).clone();
            d.setObjectStoreName(objectStoreName);
            objectStoreSettings.put(objectStoreName, d);
        }
        return d;
    }
    
    /**
     * Get the CompoundDocumentPrefs.
     *
     * @return The CompoundDocumentPrefs
     */
    
    public CompoundDocumentPrefs getCompoundDocumentPrefs() {
        // Returns the live object, so changes to it are written by the next saveToXML().
        return compoundDocumentPrefs;
    }
    
    
    public CompoundDocumentObjectStorePrefs getCompoundDocumentObjectStorePrefs(String objectStoreName) {
        CompoundDocumentObjectStorePrefs cdosp;
        // objectStoreName must not be null, since Hashtable.get throws NullPointerException on a
        // null key. Unlike getObjectStorePrefs, an empty name gets its own entry here, but
        // initialize() drops entries with empty names on the next load.
        cdosp=(CompoundDocumentObjectStorePrefs)compoundDocumentObjectStoreSettings.get(objectStoreName);
        if(cdosp == null) {
            cdosp= new CompoundDocumentObjectStorePrefs(objectStoreName);
            compoundDocumentObjectStoreSettings.put(objectStoreName, cdosp);
        }
        return cdosp;
    }
    
    
    /**
     * Get the preferences associated with the specified inbox.
     * If the preferences haven't been loaded or created yet, then they will
     * be copied from the base preferences.
     *
     * @return The preferences
     * @param inboxName inbox name
     */
     
    public InboxPrefs getInboxPrefs(String inboxName, Locale locale) throws Exception
    {
        InboxPrefs d;
        if(inboxName == null || inboxName.length() == 0)
            return getDefaultInboxPrefs();
        d=(InboxPrefs)inboxSettings.get(inboxName);
        if(d == null) {
            // Clone with the caller's locale before naming, so the shared default inbox prefs stay
            // unnamed. Any exception from the clone propagates to the caller.
            d = getDefaultInboxPrefs().clone(locale);
            d.setInboxName(inboxName);
            inboxSettings.put(inboxName, d);
        }
        return d;
    }
    
    /**
     * Get the RestrictedFeature associated with a specified page ID.
     *
     * @return The restricted feature
     */
    
    public RestrictedFeature getRestrictedFeature(String pageId) {
        // A null page id gets a fresh feature that is never registered, so changes to it are not
        // saved. An unknown id gets a visible feature registered under that id, which saveToXML()
        // then writes.
        if (pageId==null)
            return (new RestrictedFeature());
        RestrictedFeature p= (RestrictedFeature)restrictedFeatures.get(pageId);
        if (p== null) {
            p= new RestrictedFeature();
            p.id=pageId;
            restrictedFeatures.put(pageId, p);
        }
        return p;
    }
    
    /**
     * Unlike the other map getters, this returns the live map, so callers can add or remove
     * features directly and saveToXML() will write them.
     */
    public Map getRestrictedFeatureMap() {
        return restrictedFeatures;
    }
    
    /**
     * Every key written here must match the key initialize() removes, or the setting is silently
     * lost on save or ignored on load. Several keys differ from their field names. defaultDocDir
     * is written as "defaultDocumentDirectory", rMbaseURL as "RMBaseURL", wcmBaseURL as
     * "WCMBaseURL" and appintprefs as "appIntPrefs".
     */
    protected void saveToXML(Writer w) throws IOException {
        super.saveToXML(w);
        // convert Maps into Lists for XML generation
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
        writeSetting(w, "activeWorkflowMaxResults", activeWorkflowMaxResults);
        writeSetting(w, "showStepName", showStepName);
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
        writeSetting(w, "webContentManagementInstalled", false);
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
        // The password is written in its stored Base64 form. initialize() reads it back unchanged,
        // so the field and the file hold the same encoded text.
        writeSetting(w, "mailPassword", mailPassword);
        writeSetting(w, "simulatorEngineHost", simulatorEngineHost);
        writeSetting(w, "stepMilestoneLevel", stepMilestoneLevel);
        writeSetting(w, "granteeMaximumFilterSize", granteeMaximumFilterSize);
        
        // Only the map values are written. initialize() rebuilds the keys from each entry's own
        // object store name, so an entry whose name is null or empty is dropped on the next load.
        writeSetting(w, "objectStoreSettings", lstObjectStoreSettings);
        
        writeSetting(w, "restrictedFeatures", lstRestrictedFeatures);
        writeSetting(w, "referenceServices", referenceServices);
        writeSetting(w, "registeredPalettes", registeredPalettes);
        writeSetting(w, "authorPageLinks", authorPageLinks);
        writeSetting(w, "registeredPortlets", registeredPortlets);
        writeSetting(w, "portalPlaces", portalPlaces);
        writeSetting(w, "homePageMasterGroup", homePageMasterGroup);
        writeSetting(w, "homePageMasterGroupId", homePageMasterGroupId);
        // Written even when pageOrder still refers to the default array, so a save after loading
        // without an order stores the default order in the file.
        writeSetting(w, "pageOrder", pageOrder);
        writeSetting(w, "rmPageOrder", rmPageOrder);
        writeSetting(w, "outlookProfiles", outlookProfiles);
        writeSetting(w, "appIntPrefs", appintprefs);
        writeSetting(w, "workplaceBaseURL", workplaceBaseURL);
        writeSetting(w, "RMBaseURL", rMbaseURL);
        writeSetting(w, "WCMBaseURL", wcmBaseURL);
        writeSetting(w, "WCMEJBServer", wcmEJBServer);
        writeSetting(w, "WCMInitialContextFactory", wcmInitialContextFactory);
        writeSetting(w, "inboxSettings", lstInboxSettings);
        writeSetting(w, "showTasksFilter", showTasksFilter);
        writeSetting(w, "mailZipFiles", mailZipFiles);
        writeSetting(w, "taskFilterThreshold", taskFilterThreshold);
        writeSetting(w, "showFooterLinks", showFooterLinks);
        writeSetting(w, "showTabBar", showTabBar);
        writeSetting(w, "webDAVPrefs", webDAVPrefs);
        writeSetting(w, "compoundDocumentPrefs", compoundDocumentPrefs);
        writeSetting(w, "multiSelectDownloadZip", multiSelectDownloadZip);
        writeSetting(w, "multiContentDownloadZip", multiContentDownloadZip);
        
        List lstCDObjectStoreSettings = new ArrayList(compoundDocumentObjectStoreSettings.values());
        writeSetting(w, "compoundDocumentObjectStoreSettings", lstCDObjectStoreSettings);

        // Each role set is written as a String[] because initialize() casts the stored value back
        // to String[]. Element order follows HashSet iteration and is not fixed.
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
        // same key as read back in initialize()
        writeSetting(w, "defineFolderInheritanceRoles", defineFolderInheritanceRolesArray);
    }
    
    /**
     * super.initialize() runs first, then each setting is read with remove(). When a key is
     * absent, some fields get an explicit default and the rest keep their current value: the Java
     * default or the field initializer for a new object.
     */
    protected void initialize() {
        super.initialize();
        Object value;

        value=remove("startPage");
        if (value!=null)
            startPage=(String)value;
        value=remove("defaultObjectStoreName");
        if (value!=null)
            defaultObjectStoreName=(String)value;
        // When a key is absent, the document, folder and custom object filters each default to 100
        // results and the absolute cap to 500.
        value=remove("filterDocumentMaxResults");
        if (value!=null)
            filterDocumentMaxResults=convertToInt(value);
        else
            filterDocumentMaxResults = 100;
        value=remove("filterFolderMaxResults");
        if (value!=null)
            filterFolderMaxResults=convertToInt(value);
        else
            filterFolderMaxResults = 100;
            
        value=remove("absoluteMaxResults");
        if (value!=null)
            absoluteMaxResults=convertToInt(value);
        else
            absoluteMaxResults = 500;

        value=remove("filterCustomObjectMaxResults");
        if (value!=null)
            filterCustomObjectMaxResults=convertToInt(value);
        else
            filterCustomObjectMaxResults = 100;

        value=remove("navigationRowSize");
        if (value!=null)
            navigationRowSize=convertToInt(value);
        value=remove("choiceListSize");
        if (value!=null)
            choiceListSize=convertToInt(value);
        value=remove("addAsMajorVersion");
        if (value!=null)
            addAsMajorVersion=convertToBoolean(value);
        value=remove("annotUseSecurity");
        if (value!=null)
            annotUseSecurity=convertToBoolean(value);
        // When the key is absent, step names are shown.
        value=remove("showStepName");
        if (value!=null)
            showStepName=convertToBoolean(value);
        else
            showStepName = true;
        // When the key is absent, up to 1000 active workflows are allowed.
        value=remove("activeWorkflowMaxResults");
        if (value!=null)
            activeWorkflowMaxResults=convertToInt(value);
        else 
            activeWorkflowMaxResults = 1000;
        value=remove("checkinAsMajorVersion");
        if (value!=null)
            checkinAsMajorVersion=convertToBoolean(value);
        // When the key is absent, a folder selection is required.
        value=remove("requireFolderSelection");
        if (value!=null)
            requireFolderSelection=convertToBoolean(value);
        else
            requireFolderSelection = true;
        value=remove("enableFileTracking");
        if (value!=null)
            enableFileTracking=convertToBoolean(value);
        else
            enableFileTracking = false;
        // When the key is absent, the directory defaults to "MYDOCS".
        value=remove("defaultDocumentDirectory");
        if (value!=null)
            defaultDocDir=(String)value;
        else
            defaultDocDir="MYDOCS";
        // There is no null check here, so a missing key sets appendedPath to null rather than
        // keeping the current value.
        appendedPath=(String)remove("appendedPath");
        value=remove("deleteLocalCopy");
        if (value!=null)
            deleteLocalCopy=convertToBoolean(value);
        else
            deleteLocalCopy = false;
        value=remove("deleteLocalCopyReadOnly");
        if (value!=null)
            deleteLocalCopyReadOnly=convertToBoolean(value);
        else
            deleteLocalCopyReadOnly = false;

        value=remove("showCustomObjects");
        if (value!=null)
            showCustomObjects=convertToBoolean(value);
        value=remove("showLinkObjects");
        if (value!=null)
            showLinkObjects=convertToBoolean(value);
        else
            showLinkObjects = false;
        value=remove("showBrowseTreeview");
        if (value!=null)
            showBrowseTreeview=convertToBoolean(value);
        value=remove("useFolderCaching");
        if (value!=null)
            useFolderCaching=convertToBoolean(value);
        else
            useFolderCaching = true;//default true for folder caching
        value=remove("defineFolderInheritance");
        if (value!=null)
            defineFolderInheritance=convertToBoolean(value);

        value=remove("showFolderFilterAlways");
        if (value!=null)
            showFolderFilterAlways=convertToBoolean(value);
        value=remove("showSecurityPage");
        if (value!=null)
            showSecurityPage=convertToBoolean(value);
        value=remove("showFooterLinks");
        if(value!=null)
            showFooterLinks=convertToBoolean(value);
        // When the key is absent, showTabBar is reset to true even if it was set to false before
        // this load.
        value=remove("showTabBar");
        if(value!=null)
            showTabBar=convertToBoolean(value);
        else
            showTabBar=true;
        value=remove("usePathBasedURLs");
        if (value!=null)
            usePathBasedURLs=convertToBoolean(value);
        value=remove("webContentManagementInstalled");
        if (value!=null)
            webContentManagementInstalled=false;
        value=remove("recordsManagementInstalled");
        if (value!=null)
            recordsManagementInstalled=convertToBoolean(value);
        value=remove("defaultFilePlan");
        if (value!=null)
            defaultFilePlan=(String)value;
        value=remove("defaultFilePlanId");
        if (value!=null)
            defaultFilePlanId=(String)value;
        value=remove("defaultFilePlanObjectStoreName");
        if (value!=null)
            defaultFilePlanObjectStoreName=(String)value;
        value=remove("reportServerPath");
        if (value!=null)
            reportServerPath=(String)value;
        value=remove("eformsInstalled");
        if (value!=null)
            eformsInstalled=convertToBoolean(value);
        // This is a legacy boolean key. It only fills timeZoneID while that is still null, so a
        // time zone id already present wins. true maps to "useServerTimeZone" and false to
        // "useClientTimeZone".
        value=remove("useServerTimezone"); //backward compatibility
        if (value!=null && timeZoneID==null)
            timeZoneID= convertToBoolean(value)? "useServerTimeZone" : "useClientTimeZone";
        value=remove("showTime");
        if (value!=null)
            showTime=convertToBoolean(value);
        // When the key is absent the current value is kept, which is 0 for a new object, and zero
        // means no query back to the server.
        value=remove("keepAliveInterval");
        if (value!=null)
            keepAliveInterval=convertToInt(value);
        
        // When the key is absent, the folder cache is kept for 15 minutes.
        value=remove("keepFolderCacheInterval");
        if (value!=null)
            keepFolderCacheInterval=convertToInt(value);
        else
            keepFolderCacheInterval=15;
        value=remove("stepMilestoneLevel");
        if (value!=null)
            stepMilestoneLevel=convertToInt(value);
        
        // When the key is absent, up to 500 grantees are shown.
        value=remove("granteeMaximumFilterSize");
        if (value!=null)
            granteeMaximumFilterSize=convertToInt(value);
        else
            granteeMaximumFilterSize=500;

        value=remove("connectionPoint");
        if (value!=null)
            connectionPoint=(String)value;
        value=remove("mailHost");
        if (value!=null)
            mailHost=(String)value;
        value=remove("mailUser");
        if (value!=null)
            mailUser=(String)value;
        value=remove("mailPassword");
        if (value!=null)
            mailPassword=(String)value;
        value=remove("simulatorEngineHost");
        if (value!=null)
            simulatorEngineHost=(String)value;
        
        // The loaded list replaces the list object. A list obtained earlier from
        // getReferenceServices() keeps the old contents. The other list settings below behave the
        // same way.
        value=remove("referenceServices");
        if (value!=null)
            referenceServices=(List)value;
        
        value = remove("objectStoreSettings");
        // The map is cleared and rebuilt, keyed by each entry's own name rather than by list
        // position. Entries with a null or empty name are skipped, and for a duplicated name the
        // later entry wins.
        if(value != null) {
            // convert a list of WcmObjectStorePrefs into a Map
            List lstObjectStoreSettings = (List)value;
            int len = lstObjectStoreSettings.size();
            objectStoreSettings.clear();
            for(int i = 0; i < len; i++) {
                WcmObjectStorePrefs o = (WcmObjectStorePrefs)lstObjectStoreSettings.get(i);
                String key = o.getObjectStoreName();
                if(key == null || key.length() == 0)
                    continue;
                objectStoreSettings.put(key, o);
            }
        }
        value = remove("compoundDocumentPrefs");
        if ( value != null ) {
            // The loaded object replaces the whole CompoundDocumentPrefs, so a reference obtained
            // earlier from getCompoundDocumentPrefs() keeps the old settings.
            compoundDocumentPrefs = (CompoundDocumentPrefs)value;
        }
        value = remove("compoundDocumentObjectStoreSettings");
        // Same rebuild as for objectStoreSettings: cleared, keyed by each entry's store name,
        // empty names skipped, later duplicates win.
        if ( value != null ) {
            // convert a list of CompoundDocumentObjectStorePrefs into a Map
            List lstObjectStoreSettings = (List)value;
            int len = lstObjectStoreSettings.size();
            compoundDocumentObjectStoreSettings.clear();
            for( int i = 0; i < len; i++ ) {
                CompoundDocumentObjectStorePrefs o = 
                    (CompoundDocumentObjectStorePrefs)lstObjectStoreSettings.get(i);
                String key = o.getObjectStoreName();
                if( key == null || key.length() == 0 ) {
                    continue;
                }
                compoundDocumentObjectStoreSettings.put( key, o );
            }
        }
        value=remove("registeredPalettes");
        if (value!=null)
            registeredPalettes=(List)value;
        value=remove("authorPageLinks");
        if (value!=null)
            authorPageLinks=(List)value;
        value=remove("registeredPortlets");
        if (value!=null)
            registeredPortlets=(List)value;
        value=remove("portalPlaces");
        if (value!=null)
            portalPlaces=(List)value;
        value = remove("homePageMasterGroup");
        if (value!=null)
            homePageMasterGroup =(String)value;
        value = remove("homePageMasterGroupId");
        if (value!=null)
            homePageMasterGroupId =(String)value;
        value = remove("restrictedFeatures");
        // The map is not cleared first, so loaded features are added to the existing ones or
        // replace them by id. A feature whose id is null makes Hashtable.put throw
        // NullPointerException.
        if (value!=null){
            List pages= (List) value;
            int len = pages.size();
            for(int i = 0; i < len; i++) {
                RestrictedFeature o = (RestrictedFeature)pages.get(i);
                String key = o.id;
                restrictedFeatures.put(key, o);
            }
        }
        // With no stored order, pageOrder and rmPageOrder both refer to the one static
        // defaultPageOrder array. The getters return it directly, so writing into the returned
        // array changes the default order for every instance.
        value = remove("pageOrder");
        if(value != null)
            pageOrder = (String[]) value;
        else
            pageOrder = defaultPageOrder;

        value = remove("rmPageOrder");
        if(value != null)
            rmPageOrder = (String[]) value;
        else
            rmPageOrder = defaultPageOrder;

        value=remove("outlookProfiles");
        if (value!=null)
            outlookProfiles=(List)value;
        value=remove("webDAVPrefs");
        if (value!=null)
            webDAVPrefs=(WebDAVPrefs)value;
        value=remove("appIntPrefs");
        if (value!=null)
            appintprefs=(AppIntPrefs)value;
        // A stored String[] becomes a set, so duplicate role names collapse into one. When the key
        // is absent the set is reset to empty.
        value = remove("rmRecordTemplateRoles");
        if (value!=null)  {
        	String[] roles = (String[]) value;
        	rmRecordTemplateRoles = new HashSet(Arrays.asList(roles));
        } else {
        	rmRecordTemplateRoles = new HashSet();
        }
        
        value = remove("multiSelectRoles");
        if (value!=null)  {
        	String[] roles = (String[]) value;
        	multiSelectRoles = new HashSet(Arrays.asList(roles));
        } else {
    		multiSelectRoles = new HashSet();
        }
        
        // When this key is absent the current set is kept, which is empty for a new object. The
        // same holds for multiSaveRoles below, while the other role sets are reset to empty.
        value = remove("multiDownloadRoles");
        if (value!=null)  {
        	String[] roles = (String[]) value;
        	multiDownloadRoles = new HashSet(Arrays.asList(roles));
        }
        
        value = remove("multiSaveRoles");
        if (value!=null) {
        	String[] roles = (String[]) value;
        	multiSaveRoles = new HashSet(Arrays.asList(roles));
        }
        
        value = remove("defineFolderInheritanceRoles");
        if (value!=null)  {
        	String[] roles = (String[]) value;
        	defineFolderInheritanceRoles = new HashSet(Arrays.asList(roles));
        } else {
        	defineFolderInheritanceRoles = new HashSet();
        }

        value=remove("workplaceBaseURL");
        if (value!=null)
            workplaceBaseURL = (String) value;
        value=remove("RMBaseURL");
        if (value!=null)
            rMbaseURL = (String) value;
        value=remove("WCMBaseURL");
        if (value!=null)
            wcmBaseURL = (String) value;
        value=remove("WCMEJBServer");
        if (value!=null)
            wcmEJBServer = (String) value;
        value=remove("WCMInitialContextFactory");
        if (value!=null)
            wcmInitialContextFactory = (String) value;
        
        value = remove("inboxSettings");
        // Same rebuild keyed by inbox name: cleared first, null or empty names skipped, later
        // duplicates win.
        if(value != null) {
            // convert a list of InboxPrefs into a Map
            List lstInboxSettings = (List)value;
            int len = lstInboxSettings.size();
            inboxSettings.clear();
            for(int i = 0; i < len; i++) {
                InboxPrefs o = (InboxPrefs)lstInboxSettings.get(i);
                String key = o.getInboxName();
                if(key == null || key.length() == 0)
                    continue;
                inboxSettings.put(key, o);
            }
        }
        
        // When the keys are absent, the tasks filter is shown and its threshold defaults to 100.
        value = remove("showTasksFilter");
        if (value != null)
        	showTasksFilter = convertToBoolean(value);
        else
            showTasksFilter = true;
        
        value=remove("taskFilterThreshold");
        if (value!=null)
            taskFilterThreshold=convertToInt(value);
        else
            taskFilterThreshold=100;
        
        // When the key is absent, mailed files are zipped.
        value=remove("mailZipFiles");
        if (value!=null)
            mailZipFiles=convertToBoolean(value);
        else
            mailZipFiles = true;
        
        // When the keys are absent, both multi-select and multi-content downloads are zipped.
        value=remove("multiSelectDownloadZip");
        if (value!=null)
            multiSelectDownloadZip=convertToBoolean(value);
        else
            multiSelectDownloadZip = true;
        value=remove("multiContentDownloadZip");
        if (value!=null)
            multiContentDownloadZip=convertToBoolean(value);
        else
            multiContentDownloadZip = true;

    }
    
    //=========================================================================================
    // Name property to use for a given object type
    public String getNameProperty(String objectStoreName, int objectType) {
        // This goes through getObjectStorePrefs, so asking about an unknown store creates and
        // registers prefs for it as a side effect. A null or empty store name uses the defaults.
        WcmObjectStorePrefs osp = getObjectStorePrefs(objectStoreName);
        // Several type codes share the document name property. Any code not listed falls back to
        // "Id".
        switch(objectType) {
            case BaseObject.TYPE_PUBLISH_TEMPLATE:
            case BaseObject.TYPE_STORED_SEARCH:
            case BaseObject.TYPE_DOCUMENT:
            case BaseObject.TYPE_WORKFLOWDEFINITION:
                return osp.getDocumentNameProperty();
            case BaseObject.TYPE_FOLDER: return osp.getFolderNameProperty();
            case BaseObject.TYPE_OBJECT_STORE: return "DisplayName";
            case BaseObject.TYPE_CUSTOMOBJECT: return osp.getCustomObjectNameProperty();
            case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
            case BaseObject.TYPE_SECURITY_POLICY:
                return "Name";
            default: return "Id";
        }
    }

    //=========================================================================================
    // Accessors for more complex settings
    public List getAuthorPageLinks() {
        return authorPageLinks;
    }
    
    public List getRegisteredPalettes() {
        return registeredPalettes;
    }
    public List getOutlookProfiles() {
        return outlookProfiles;
    }
    
    
    public WebDAVPrefs getFolderTemplateAssociations(){
        return webDAVPrefs;
    }
    
    public AppIntPrefs getAppIntPrefs(){
        return appintprefs;
    }
    
    public void setRMAuthorRecordTemplateAccess(Set recordTemplateAccess) {
        rmRecordTemplateRoles = recordTemplateAccess;
    }

    public Set getRMAuthorRecordTemplateAccess() {
        return rmRecordTemplateRoles;
    }
    
    public Set getMultiSelectRoles() {
        return multiSelectRoles;
    }

    public void setMultiSelectRoles(Set multiSelectRoles) {
        this.multiSelectRoles = multiSelectRoles;
    }
    
    public Set getMultiDownloadAccessRoles() {
        return multiDownloadRoles;
    }

    public void setMultiDownloadAccessRoles(Set multiSelectRoles) {
        this.multiDownloadRoles = multiSelectRoles;
    }
    
    public Set getMultiSaveAccessRoles() {
        return multiSaveRoles;
    }

    public void setMultiSaveAccessRoles(Set multiSelectRoles) {
        this.multiSaveRoles = multiSelectRoles;
    }
    
    public Set getDefineFolderInheritanceRoles() {
        return defineFolderInheritanceRoles;
    }

    public void setDefineFolderInheritanceRoles(Set defineFolderInheritanceRoles) {
        this.defineFolderInheritanceRoles = defineFolderInheritanceRoles;
    }

    /**
     * Get the registered portlets.
     * @return the list of registered portlets
     */
    public List  getRegisteredPortlets() {
        return registeredPortlets;
    }
    
    /**
     * Get the portal places.
     * @return the list of portal places
     */
    public List  getPortalPlaces() {
        return portalPlaces;
    }
    
    /**
     * Get the value for the simulatorEngineHost field.
     *
     * @return The value
     */
    public String getSimulatorEngineHost() {
        return simulatorEngineHost;
    }


    /**
     * Set the value for the simulatorEngineHost field.
     *
     * @param newSimulatorEngineHost The host ID to use
     */
    public void setSimulatorEngineHost(String newSimulatorEngineHost) {
        simulatorEngineHost = newSimulatorEngineHost;
    }

    /**
     * Callers may use this method rather than testing the value directly.
     *
     * @return The format style id, or 0 if the stored value is out of range
     */
    
    public int getDateFormat() {
        // Clamps to the index range of DateTimeControl.FORMAT_STYLES. With a three-entry array,
        // stored values 0 to 2 are returned as they are, while -1 or 3 yield 0.
        return dateFormat >= 0 && dateFormat < DateTimeControl.FORMAT_STYLES.length ? dateFormat : 0;
    }
    
    /**
     * Callers may use this method rather than testing the value directly.
     *
     * @return The format style id, or 0 if the stored value is out of range
     */
     
    public int getTimeFormat() {
        // Same clamp as getDateFormat. With a three-entry array, a stored 5 returns 0.
        return timeFormat >= 0 && timeFormat < DateTimeControl.FORMAT_STYLES.length ? timeFormat : 0;
    }
    
    /**
     * Is time (i.e. date and time) to be considered when sorting modification dates?
     *
     * @return true if time should be considered
     */
    public boolean getShowTime() {
        return showTime;
    }
    
    /**
     * Set whether time (i.e. date and time) should to be considered when sorting modification dates
     *
     * @param showTime considerTime
     */
    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    //========================================================================
    // Convenience
    public void setWcmURL(String url) {
        // When no "wcm" link exists this does nothing, and the URL is not kept anywhere else.
        WcmAuthorPageLink link = findAuthorPageLinkByType("wcm");
        if(link != null)
            link.setURL(url);
    }
    
    /**
     * Returns null when no "wcm" link exists, the same as a link whose URL is null.
     */
    public String getWcmURL() {
        WcmAuthorPageLink link = findAuthorPageLinkByType("wcm");
        if(link != null)
            return link.getURL();
        else
            return null;
    }
    
    /**
     * When no "rm" link exists this does nothing, and the URL is not kept anywhere else.
     */
    public void setRmURL(String url) {
        WcmAuthorPageLink link = findAuthorPageLinkByType("rm");
        if(link != null)
            link.setURL(url);
    }
    
    public String getRmURL() {
        WcmAuthorPageLink link = findAuthorPageLinkByType("rm");
        if(link != null)
            return link.getURL();
        else
            return null;
    }
    
    public void setMultiSelectDownloadZip(boolean newValue) {
      multiSelectDownloadZip = newValue;
    }
    
    public boolean getMultiSelectDownloadZip() {
        return multiSelectDownloadZip;
    }   
    
    public void setMultiContentDownloadZip(boolean newValue) {
      multiContentDownloadZip = newValue;
    }
    
    public boolean getMultiContentDownloadZip() {
        return multiContentDownloadZip;
    }   
    
    /**
     * Returns the first link whose type equals the given one, skipping links with a null type, or
     * null when none match. Every list entry must be a WcmAuthorPageLink, otherwise the cast
     * throws ClassCastException.
     */
    public WcmAuthorPageLink findAuthorPageLinkByType(String type) {
        // loop through to find
        int size = authorPageLinks.size();
        for(int i=0; i<size; i++) {
            WcmAuthorPageLink link = (WcmAuthorPageLink)authorPageLinks.get(i);
            if(link.getType() != null && link.getType().equals(type))
                return link;
        }
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * A page or feature restricted to a set of roles.
     */
    public static class RestrictedFeature extends WcmPrefsObject {
        /** unique ID of page */
        String id;
        /** set of roles permitted to access this page */
        String[] roles;
        /** flag whether page is visible */
        boolean visibility;
        
        /**
         * A new feature is visible until set otherwise, so features created on demand by
         * getRestrictedFeature start visible.
         */
        public RestrictedFeature(){
            visibility = true; //default is visible
        }

        protected void initialize() {
            // A missing id leaves id null. Such a feature cannot be stored in the owning Hashtable
            // when loaded.
            id=(String)remove("id");
            roles=(String[])remove("roles");
            String sVisible = (String)remove("visibility");
            // Only the exact string "false" hides the feature. A missing key or any other value
            // leaves it visible.
            if (sVisible != null && sVisible.equals("false"))
                visibility =false; //user set this to false so respect that.
            else
                visibility =true;
        }
        
        protected void saveToXML(Writer w) throws IOException {
            writeSetting(w, "id", id);
            writeSetting(w, "roles", roles);
            writeSetting(w, "visibility", visibility);
        }

        /**
         * Get the value for the id field.
         *
         * @return Id of page
         */
        public String getId(){
            return id;
        }
        public void setId(String id){
            this.id = id;
        }
        /**
         * Get the roles that are allowed to see this page.
         *
         * @return The roles to use
         */
        public String[] getRoles(){
            return roles;
        }
        public void setRoles(String[] roles){
            this.roles=roles;
        }
        /**
         * Get whether this page is visible.
         *
         * @return the visibility flag
         */
        public boolean getVisibility(){
            return visibility;
        }
        public void setVisibility(boolean visibility ){
            this.visibility=visibility;
        }
    }
    
    
    /**
     * A persisted palette entry. saveToXML() writes the same three keys that initialize() removes,
     * and a missing key leaves its field null.
     */
    public static class Palette extends WcmPrefsObject{
        String fileName;
        String fileVersion;
        String[] files;
        
        protected void initialize() {
            fileName=(String)remove("fileName");
            fileVersion=(String)remove("fileVersion");
            files=(String[])remove("files");
        }
        
        protected void saveToXML(Writer w) throws IOException {
            writeSetting(w, "fileName", fileName);
            writeSetting(w, "fileVersion", fileVersion);
            writeSetting(w, "files", files);
        }
        public String getFileName() {
            return fileName;
        }
        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
        public String getFileVersion() {
            return fileVersion;
        }
        public void setFileVersion(String fileVersion) {
            this.fileVersion = fileVersion;
        }
        public String[] getFiles() {
            return files;
        }
        public void setFiles(String[] files) {
            this.files = files;
        }
    }
}
