package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmPropertyNameUtil;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSorter;
import com.fentanix.wcm.toolkit.util.WcmString;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Items List view displaying Containment information for the selected document.
 * Extends WcmItemsListView.
 */
public class WcmFoldersFiledInInfoPage extends WcmItemsListView
{
    /** No items localized string */
    private static final WcmString wsNotFiled = 
            new WcmString("server.WcmFoldersFiledInInfoPage.notFiled", "This object is not filed in any folder");

    /** Containment name localized string */
    private static final WcmString wsContainmentName = 
            new WcmString("server.WcmFoldersFiledInInfoPage.containmentName", "Containment Name");
    
    /** Array of properties to be displayed and available for sorting */
    private static final String[] sColumnProps = new String[] {
            "PathName",
            "ContainmentName",
            "DateCreated",
            "Creator" };
    
    /** A data providers for authoring and retrieving entry template data */
    private WcmAuthoringDataProvider adp;

    /** An authoring state bean for the document being authored */
    private WcmAuthoringState state;

    /** XML representing the folders being filed in */
    private Document folderFiledInXML;

    /** WcmObjectStorePrefs for the current object store */
    private WcmObjectStorePrefs objectStorePrefs;
    
    private WcmController controller;

    //-------------------------- WcmXSLModule implementation ----------------------------

    /**
    * Initialize this object. Query data providers, get authoring state, prefs etc 
    * 
    * @see com.fentanix.wcm.toolkit.server.ui.WcmXSLModule#initialize()
    * 
    * @throws Exception if any error
    */
    public void initialize() throws Exception
    {
        super.initialize();     
        controller = getController();

        setNoItemsText(wsNotFiled);
        setStateIcons(false);
        setEnableSorting(true);

        adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        state = WcmAuthoringState.getInstance(adp);

        WcmWorkplaceConfig wcmConfig = WcmWorkplaceConfig.getInstance( controller );
        // Store preferences for the authored object's store. onStartPage and sort both read them.
        objectStorePrefs = wcmConfig.getObjectStorePrefs(state.objectStoreName);
    }
    
    /**
    * On start page initialization.
    * 
    * @see com.fentanix.wcm.toolkit.server.ui.WcmXSLModule#onStartPage
    * 
    * @param request     the HttpServletRequest object
    * @param response    the HttpServletResponse object
    *  
    * @throws Exception if any error
    */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String sFolderNameProp = objectStorePrefs.getFolderNameProperty();
        setFolderNameProperty(sFolderNameProp);
        WcmDataStore ds = getDataStore();
        
        String sPathName = LabelConfiguration.getConfiguredLabelResource("Path", locale);
        String sDateCreated = WcmPropertyNameUtil.lookupPropertyName("DateCreated", ds, state.objectStoreName);
        String sCreator = WcmPropertyNameUtil.lookupPropertyName("Creator", ds, state.objectStoreName);
        
        // Labels match sColumnProps by index: path, containment name, date created, creator.
        String[] asColumnLabels = new String[] {sPathName, wsContainmentName.toString(locale), sDateCreated, sCreator};

        // Set the label and properties to display    
        setDisplayedProperties(sColumnProps);
        setColumnLabels(asColumnLabels);

        // No item links in thick client windows
        if (IntegrationUtil.isThickClientWindow(controller) || IntegrationUtil.isThickSubWindow(controller))
        {
            setAddItemLinkUrl(false);
        }
        if (state.mode != null)
            setMode(state.mode);
        
        String sHideActions = getController().getPageParameter("hideButtons");
        // Any value of "hideButtons", even an empty one, hides the buttons.
        setHideButtonsInInfo(sHideActions != null);
        
        // The configured folder name property and ContainerType are queried but are not among the
        // displayed columns.
        String[] queryProps = new String[] {sFolderNameProp, "PathName",
                                "DateCreated", "Creator",
                                "ContainerType"};
        
        int objType = state.objectType;
        String objID;
        // Object type 15 uses the selected ID directly. Other types resolve the version series to
        // the current major version, then the current version, then the selected ID.
        if (objType == BaseObject.TYPE_CUSTOMOBJECT)
        {
            objID = state.selectedID;
        }
        else
        {
            // prefer the current major version
            objID = adp.getCurrentMajorVersionDocID(state.objectStoreName,state.verSerID);
            
            // otherwise the current version
            if (objID == null)
            {
                objID = adp.getCurrentVersionDocID(state.objectStoreName,state.verSerID);
            }
                
            // finally the selected id
            if (objID == null)
                objID = state.selectedID;
        }
        // Query the folders this document is filed in and display it as XML
        folderFiledInXML = adp.getFoldersFiledIn(state.objectStoreName, objID, queryProps, objType,true, true, true);
        setXML(folderFiledInXML);
        
        // set the sort column and order if already default sort not set 
        if (getSortColumn() == null)
        {
            // "!" is the value sort() treats as a name sort using the store's name properties,
            // ascending by default. It is set before super.onStartPage so the default applies on
            // the first display.
            setSortColumn("!");
            setSortOrder(true);
            sortEvent = true;
        }
        super.onStartPage(request, response);
    }

    /**
     * Sort by given column using the given order.
     * 
     * @param sortBy the column to sort on
     * @param sortOrder sort order true indicating ascending false indicating descending order
     */
    public void sort(String sortBy, boolean sortOrder)
    {
        WcmXMLSorter xmlSorter = new WcmXMLSorter();
        // A null or "!" column sorts by the name property for each object kind. Any other value
        // sorts on that property.
        if (sortBy == null || sortBy.equals("!"))
        {
            xmlSorter.setCustomObjectNameProperty(objectStorePrefs.getCustomObjectNameProperty());
            xmlSorter.setFolderNameProperty(objectStorePrefs.getFolderNameProperty());
            xmlSorter.setDocumentNameProperty(objectStorePrefs.getDocumentNameProperty());
        }
        else
        {
            xmlSorter.setKeyProperty(sortBy);
        }
        xmlSorter.setSortOrder(sortOrder);
        // Sorts the document loaded by onStartPage. Calling sort before that passes a null
        // document.
        xmlSorter.sortXML(folderFiledInXML);
    }
}
