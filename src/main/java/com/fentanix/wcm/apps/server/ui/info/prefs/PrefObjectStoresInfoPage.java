/*
 * Renders and saves per-object-store preferences: name properties, detailed, magazine and version
 * view columns, system property filter views, records options, a default file plan, link classes
 * and access roles. Edits for each store are held in a WcmObjectStoreState kept in a module-level
 * map keyed by store name. getObjectStoreState loads that state lazily from the workplace
 * configuration, and panelSave reads the submitted form back into it before most event handlers
 * change it. render draws the form from the current state, with a defaults column taken from a
 * static state built from the default prefs. Popups opened by onAddLinkClass and onDefaultFilePlan
 * return through the SetLinkClass and SetFilePlan events. panelFinish writes every cached state
 * into the configuration and saves the system properties view document and site preferences.
 */
package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.nav.WcmObjectStoreNavigation;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.SystemPropertiesFilterUtil;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.ConfigurationUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmEventURL;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Object stores
 */
public class PrefObjectStoresInfoPage extends WcmObjectStoreNavigation
                                      implements WcmViewPanelInterface, WcmPanelValidationInterface
{
    // constants
    private static final WcmString wsNames =
        new WcmString("server.PrefObjectStoresInfoPage.names",
                      "Names");

    private static final WcmString wsDetailedView =
        new WcmString("server.PrefObjectStoresInfoPage.detailedView",
                      "Detailed View");

    private static final WcmString wsMagazineView =
        new WcmString("server.PrefObjectStoresInfoPage.magazineView",
                      "Magazine View");

    private static final WcmString wsVersionView =
        new WcmString("server.PrefObjectStoresInfoPage.versionView",
                      "Version View");

    private static final WcmString wsRecordsManage =
        new WcmString("server.PrefObjectStoresInfoPage.recordsManage",
                      "Records Management");

    private static final WcmString wsSitePublisherManagement =
        new WcmString("server.PrefObjectStoreInfoPage.sitePublisher",
                	  "Site Publisher Management");       

    /**
     * Placeholders such as {0} in these messages are filled at render time from configured labels,
     * here the classes label, so the wording follows label configuration.
     */
    private static final WcmString wsLinkClass =
        new WcmString("server.PrefObjectStoresInfoPage.linkClass",
                      "Editable Link {0}");

    private static final WcmString wsAddLink =
        new WcmString("server.PrefObjectStoresInfoPage.addLink",
                      "Add Link {0}");

    private static final WcmString wsIncludeSubclasses =
        new WcmString("server.PrefObjectStoresInfoPage.includeSubclasses",
                      "Include {0}");

    private static final WcmString wsAllowCreate =
        new WcmString("server.PrefObjectStoresInfoPage.allowCreate",
                      "Allow Create");

    private static final WcmString wsAllowModify =
        new WcmString("server.PrefObjectStoresInfoPage.allowModify",
                      "Allow Modify");

    private static final WcmString wsAllowDelete =
        new WcmString("server.PrefObjectStoresInfoPage.allowDelete",
                      "Allow Delete");

    private static final WcmString wsRemove =
        new WcmString("server.PrefObjectStoresInfoPage.remove",
                      "Remove");

    private static final WcmString wsNone =
        new WcmString("server.PrefObjectStoresInfoPage.none",
                      "None");

    private static final WcmString wsEveryOne =
        new WcmString("server.PrefObjectStoresInfoPage.everyone",
                      "Everyone");

    private static final WcmString wsDefaultSettings =
        new WcmString("server.PrefObjectStoresInfoPage.defaultSettings",
                      "Default Settings");

    private static final WcmString wsDocumentName =
        new WcmString("server.PrefObjectStoresInfoPage.documentName",
                      "Document name");

    private static final WcmString wsFolderName =
        new WcmString("server.PrefObjectStoresInfoPage.folderName",
                      "Folder name");

    private static final WcmString wsCustomObjectName =
        new WcmString("server.PrefObjectStoresInfoPage.customObjectName",
                      "Custom Object name");

    private static final WcmString wsColumn =
        new WcmString("server.PrefObjectStoresInfoPage.column",
                      "Column");

    private static final WcmString wsField =
        new WcmString("server.PrefObjectStoresInfoPage.field",
                      "Field");

    private static final WcmString wsFormat =
        new WcmString("server.PrefObjectStoresInfoPage.format",
                      "Format");

    /**
     * The links bar receives this text in addRestoreDefaultsLink together with the RestoreDefaults
     * event.
     */
    private static final WcmString wsRestoreDefaultsText =
        new WcmString("server.PrefObjectStoresInfoPage.restoreDefaultsText",
                  	  "To restore defaults, click {0}Restore{1}");
    
    private static final WcmString wsYes =
        new WcmString("server.PrefObjectStoresInfoPage.yes",
                      "Yes");

    private static final WcmString wsNo =
        new WcmString("server.PrefObjectStoresInfoPage.no",
                      "No");

    private static final WcmString wsEllipsis =
        new WcmString("server.PrefObjectStoresInfoPage.ellipsis",
                      "...");
    
    private static final WcmString wsSitePublisherEnabled =
        new WcmString("server.PrefObjectStoresInfoPage.SitePublisherEnabled",
                      "Site Publisher Enabled");

	private static final WcmString wsSupportFilePlan =
        new WcmString("server.PrefObjectStoresInfoPage.supportFilePlan",
                      "Support {0}");

    private static final WcmString wsSupportDeclareRecords =
        new WcmString("server.PrefObjectStoresInfoPage.supportDeclareRecords",
                      "Support Declare Records");

	private static final WcmString wsDefaultFilePlan =
        new WcmString("server.PrefObjectStoresInfoPage.DefaultFilePlan",
        		      "Default {0}");

	private static final WcmString wsResetDefaultFilePlan =
        new WcmString("server.PrefObjectStoresInfoPage.ResetDefaultFilePlan",
        		      "Reset Default {0}");

	private static final WcmString wsSystemPropertyFilter =
        new WcmString("server.PrefObjectStoresInfoPage.systemPropertyFilter",
                      "System Properties View");

	private static final WcmString wsDocumentView =
        new WcmString("server.PrefObjectStoresInfoPage.documentView",
                      "Document");

	private static final WcmString wsFolderView =
        new WcmString("server.PrefObjectStoresInfoPage.folderView",
                      "Folder");

	private static final WcmString wsCustomObjView =
        new WcmString("server.PrefObjectStoresInfoPage.customObjectView",
                      "Custom Object");

	private static final WcmString wsLinkView =
        new WcmString("server.PrefObjectStoresInfoPage.linkView",
                      "Link");

	private static final WcmString wsSecurityPolicyView =
        new WcmString("server.PrefObjectStoresInfoPage.securityPolicyView",
                      "Security Policy");

	private static final WcmString wsWorkflowSubscrView =
        new WcmString("server.PrefObjectStoresInfoPage.workflowSubscrView",
                      "Workflow Subscription");

	/**
	 * The caption is only a placeholder, filled in render with the configured object store label.
	 */
	private static final WcmString wsObjectStoreView =
        new WcmString("server.PrefObjectStoresInfoPage.objectStoreView",
                      "{0}");	/* object store */

	private static final WcmString wsComponentRelationship =
        new WcmString("server.PrefObjectStoresInfoPage.componentRelationship",
                      "Component Relationship");

	private static final WcmString wsCustomSettings =
        new WcmString("server.PrefObjectStoresInfoPage.customSetting",
                      "Custom settings");

	private static final WcmString wsDefault =
        new WcmString("server.PrefObjectStoresInfoPage.defaultset",
                      "Default settings");

	private static final WcmString wsChange =
        new WcmString("server.PrefObjectStoresInfoPage.change",
                      "Change");

	private static final WcmString wsRestore =
        new WcmString("server.PrefObjectStoresInfoPage.restore",
                      "Restore");
    
    /**
     * Class ID passed as rootClass to the class picker popup that onAddLinkClass opens.
     */
    private static final String LINK_CLASS_ID =
            "{21036306-574C-4917-B0F3-F181E215A536}";

    /**
     * Name of the form that render opens; event links submit it, and the class picker popup
     * receives it as parentFormId.
     */
    private static final String FORM_NAME =
            "objectStorePropertyForm";
    
    // Cache collator
    private static Collator collator = Collator.getInstance();
    
    // Data providers
    private WcmAuthoringDataProvider adp;

    // Workplace configuration object.
    private WcmWorkplaceConfig config;

    // Page state.
    private WcmObjectStoreState state;

    // Navigation state.
    private WcmNavigationState navState;

    // Object stores preferences.
    private WcmPreferenceSetting s;

    // Labels
    private PrefsLabel filePlanLabel;
    /**
     * These labels are fetched in initialize and fill message placeholders; subclassesLabel,
     * classLabel and subclassLabel also build the conflict message in panelValidate.
     */
    private PrefsLabel subclassesLabel;
    private PrefsLabel subclassLabel;
    private PrefsLabel classLabel;
    private PrefsLabel classesLabel;
    private PrefsLabel objectstoreLabel;

    // Default state.
    private static volatile WcmObjectStoreState defaultState;
    
    // Modified state.
    private boolean isModified = false;

    /**
     * Object stores properties page initialization.
     * @throws Exception if there are errors during page initialization.
     */
    public void initialize() throws Exception
    {
        // Cache data providers.
        adp = (WcmAuthoringDataProvider)
            queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        // The navigation provider is needed only to build navState, so it stays local; adp is kept
        // in a field because panelValidate uses it for subclass checks.
        WcmNavigationDataProvider ndp = (WcmNavigationDataProvider)
            queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");

        // Cache workplace configuration object.
        config = WcmWorkplaceConfig.getInstance(getController());

        // Get domains and object stores.
        navState = WcmNavigationState.getInstance(ndp);

        // Get object store state, making sure it is cached.
        String sObjectStoreName = navState.objectStoreName;
        // This must follow navState because it uses the selected store name, which may be null; in
        // that case the state is built without combo box lists (see getObjectStoreState).
        state = getObjectStoreState(sObjectStoreName);
        
        // Get configured labels.
        filePlanLabel    = LabelConfiguration.getConfiguredLabel("FilePlan");
        subclassesLabel  = LabelConfiguration.getConfiguredLabel("Subclasses");
        subclassLabel    = LabelConfiguration.getConfiguredLabel("Subclass");
        classLabel       = LabelConfiguration.getConfiguredLabel("Class");
        classesLabel     = LabelConfiguration.getConfiguredLabel("Classes");
        objectstoreLabel = LabelConfiguration.getConfiguredLabel("ObjectStore");

        // Defaults are built only while the shared static field is still null. Every instance then
        // uses them for the defaults column and for onRestoreDefaults, and the magazine format
        // string stays in the locale of the instance that built them.
        if(defaultState == null)
        {
        	// The local variable is filled first and written to the volatile field only at the
        	// end, so an instance that sees a non-null value also sees all of its fields set.
        	WcmObjectStoreState defaultState = new WcmObjectStoreState();
	        WcmObjectStorePrefs defaultConfig = 
	                                        WcmWorkplaceConfig.getDefaultPrefsObjects().getDefaultObjectStorePrefs();
	        defaultState.documentNameProperty       = defaultConfig.getDocumentNameProperty();
	        defaultState.folderNameProperty         = defaultConfig.getFolderNameProperty();
	        defaultState.customObjectNameProperty       = defaultConfig.getCustomObjectNameProperty();
	        // Get magazine format string as a resource because this property is localizable.
	        defaultState.magazineFormatString = defaultConfig.getMagazineFormatStringPrefsLabel().getResource(locale);
	        defaultState.magazineDocumentProps   = defaultConfig.getMagazineProps();
	        defaultState.detailedDocumentProps   = defaultConfig.getDetailedProps();
	        defaultState.versionProps         = defaultConfig.getVersionProps();
	        defaultState.supportDeclareRecords          = defaultConfig.getSupportDeclareRecords();
	        defaultState.supportFilePlan                = defaultConfig.getSupportFilePlan();
	        defaultState.defaultFilePlan                = defaultConfig.getDefaultFilePlan();
	        defaultState.defaultFilePlanId              = defaultConfig.getDefaultFilePlanId();
	        defaultState.customObjectTypeEnabled = defaultConfig.getCustomObjectTypeEnabled();
	        defaultState.webContentManagementEnabled = defaultConfig.getWebContentManagementEnabled();
	        defaultState.rmPropertyViewRoles    = defaultConfig.getRMPropertyViewAccess();
	        defaultState.linkClassIDs    = defaultConfig.getLinkClassIDs();
	        defaultState.includeLinkSubclasses = defaultConfig.getincludeLinkSubclasses();
	        defaultState.allowCreate    = defaultConfig.getAllowCreate();
	        defaultState.allowModify    = defaultConfig.getAllowModify();
	        defaultState.allowDelete    = defaultConfig.getAllowDelete();
	        defaultState.accessRoles        = defaultConfig.getObjectStoreAccess();
	        PrefObjectStoresInfoPage.defaultState = defaultState;
        }

        // One row renderer is reused for every setting row in render: each row is configured and
        // then rendered in turn. It gets this page as its parent and starts inactive.
        s = new WcmPreferenceSetting();
        s.setParent(this);
        s.setActive(false);

        // Parent initialization runs once state and labels exist; the form name set next is the
        // one event links built with getFormSubmitUrl submit.
        super.initialize();

        // Name of the form that event links submit.
        setFormSubmitName(FORM_NAME);
    }

    /**
     * Returns the orderable properties of a base class.
     * @param  objectStoreName the name of the object store for which
     *         the properties should be returned.
     * @param  baseClass the id of the base class.
     * @return an array of <code>WcmProperty</code> instances.
     * @throws Exception if an <code>Exception</code> occurs during execution.
     */
    private WcmProperty[] getBaseClassProperties(String objectStoreName, String baseClass)
            throws Exception
    {
        // The session comes from the data store's server credentials; getAvailableProperties and
        // lookupClassName obtain it the same way.
        WcmDataStore datastore = getDataStore();
        WcmServerCredentials serverCredentials = datastore.getServerCredentials();
        Session session = serverCredentials.getSession();
        
        ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, session);
        // Fetches the class description by its ID and reads its property descriptions as an XML
        // string.
        ClassDescription classDesc = (ClassDescription)objectStore.getObject(BaseObject.TYPE_CLASSDESCRIPTION, baseClass);
        String sXML = classDesc.getPropertyDescriptionsXML(null);
        // Only descriptions that are not hidden and are selectable and orderable are kept, so
        // these lists can be narrower than the store-wide lists from getAvailableProperties.
        List propDescNodes = getOrderablePropDescNodeList(sXML);

        List lst = new ArrayList();
        int len = propDescNodes.size();
        for (int i = 0; i < len; i++)
        {
            Element e = (Element)propDescNodes.get(i);
            WcmProperty propObject = new WcmProperty(e);
            lst.add(propObject);
        }

        // Sorting uses each property's collation key of the display name, built with the shared
        // default-locale collator (see WcmProperty.compareTo).
        Collections.sort(lst);

        // The result is an array because the state keeps fixed WcmProperty arrays for the combo
        // boxes and for findDisplayName lookups.
        WcmProperty[] props = new WcmProperty[lst.size()];
        lst.toArray(props);

        return props;
    }

    /**
     * Returns available properties.
     * @param  objectStoreName the name of the object store for which
     *         available properties should be returned.
     * @param  objectType an object type value.
     * @param  addEmptyOne true to add an empty one that represents the undefined choice.
     * @return an array of <code>WcmProperty</code> instances.
     * @throws Exception if an <code>Exception</code> occurs during execution.
     */
    private WcmProperty[] getAvailableProperties(String objectStoreName, int objectType, boolean addEmptyOne)
            throws Exception
    {
        WcmDataStore datastore = getDataStore();
        WcmServerCredentials serverCredentials = datastore.getServerCredentials();
        Session session = serverCredentials.getSession();
        
        ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, session);
        // Asks the store for property descriptions of the one object type given;
        // getObjectStoreState passes the codes 1 and 15.
        String sXML = objectStore.getPropertyDescriptionsXML(new int[] { objectType });
        List propDescNodes = getPropDescNodeList(sXML);

        List lst = new ArrayList();
        // The empty entry has empty display and symbolic names, so a combo box can offer no
        // property. readFormProperties later drops that empty value, so choosing it removes the
        // column.
        if (addEmptyOne)
        {
            WcmProperty propObjectUndefined = new WcmProperty();
            propObjectUndefined.displayName = "";
            propObjectUndefined.symbolicName = "";
            lst.add(propObjectUndefined);
        }

        int len = propDescNodes.size();
        for (int i = 0; i < len; i++)
        {
            Element e = (Element)propDescNodes.get(i);
            WcmProperty propObject = new WcmProperty(e);
            lst.add(propObject);
        }

        // The empty entry's collation key comes from an empty string, so the sort places it before
        // entries with non-empty names.
        Collections.sort(lst);

        WcmProperty[] props = new WcmProperty[lst.size()];
        lst.toArray(props);

        return props;
    }

    /**
     * Extracts non-hidden, selectable properties from the XML document.
     * @param  sXML a <code>String</code> representing a properties description XML.
     * @return a <code>List</code> of <code>Element</code> instances representing descendants
     *         of <code>propdesc</code> <code>Element</code>.
     * @throws Exception if an <code>Exception</code> occurs during execution.
     */
    private static List getPropDescNodeList(String sXML) throws Exception
    {
        // Parses the XML and collects every propdesc element in the document, at any depth.
        Document doc = WcmXMLUtil.getDocumentFromString(sXML);
        NodeList nodes = doc.getElementsByTagName("propdesc");

        List results = new ArrayList();

        int size = nodes.getLength();
        for (int i=0;i<size;i++)
        {
            Element element = (Element)nodes.item(i);
            String hidden = WcmXMLUtil.getChildElementText(element, "ishidden");
            // A missing ishidden child counts as visible; only the exact text 1 hides an element.
            // Example: ishidden 0 keeps it, ishidden 1 drops it.
            if ((hidden == null) || (!hidden.equals("1")))
            {
                String selectable = WcmXMLUtil.getChildElementText(element, "isselectable");
                // Selectable works the other way round: a missing child or the text 1 keeps the
                // element, and any other text, such as 0, drops it.
                if ((selectable == null) || (selectable.equals("1")))
                    results.add(element);
            }
        }

        return results;
    }

    /**
     * Extracts non-hidden, selectable, orderable properties from the XML document.
     * @param  sXML a <code>String</code> representing a properties description XML.
     * @return a <code>List</code> of <code>Element</code> instances representing descendants
     *         of <code>propdesc</code> <code>Element</code>.
     * @throws Exception if an <code>Exception</code> occurs during execution.
     */
    private static List getOrderablePropDescNodeList(String sXML) throws Exception
    {
        Document doc = WcmXMLUtil.getDocumentFromString(sXML);
        NodeList nodes = doc.getElementsByTagName("propdesc");

        List results = new ArrayList();

        int size = nodes.getLength();
        for (int i=0;i<size;i++)
        {
            Element element = (Element)nodes.item(i);
            String hidden = WcmXMLUtil.getChildElementText(element, "ishidden");
            if ((hidden == null) || (!hidden.equals("1")))
            {
                String selectable = WcmXMLUtil.getChildElementText(element, "isselectable");
                if ((selectable == null) || (selectable.equals("1")))
                {
                    // These are the same tests as in getPropDescNodeList plus isorderable, which
                    // also keeps the element when missing or 1. Example: ishidden 0, isselectable
                    // missing and isorderable 0 is dropped.
                    String orderable = WcmXMLUtil.getChildElementText(element, "isorderable");
                    if ((orderable == null) || (orderable.equals("1")))
                        results.add(element);
                }
            }
        }

        return results;
    }
    
    /**
     * Page rendering.
     */
    public void render(Writer w) throws Exception
    {
        // The form opens before the parent renders, so the parent's output also sits inside it.
        // The closing tag at the end is written even when no store is selected.
        w.write(getEventFormTag(null));
        super.render(w);

        // Render object stores preferences page for the selected object store, guarding
        // against null object store name.
        String sObjectStoreName = navState.objectStoreName;
        if (sObjectStoreName != null)
        {
            // The defaults column shows display names for the default symbolic names, resolved
            // against the current store's lists; a default the store lacks shows as an empty
            // string.
            String sDefDocNameProp    = findDisplayName(state.documentNameProps, defaultState.documentNameProperty);
            String sDefFolderNameProp = findDisplayName(state.folderNameProps, defaultState.folderNameProperty);
            String sDefCustomObjectNameProp = findDisplayName(state.customObjectNameProps, defaultState.customObjectNameProperty);
            String sDefMagFormatString = defaultState.magazineFormatString;
            // The arrays are padded to the row counts used below (6, 4 and 6), so indexing by row
            // stays in range even when fewer defaults are set.
            String[] defaultDetailedLabels  = findDisplayNames(state.documentProps, defaultState.detailedDocumentProps, 6);
            String[] sDefMagazineLabels = findDisplayNames(state.documentProps, defaultState.magazineDocumentProps, 4);
            String[] sDefVersionLabels = findDisplayNames(state.documentProps, defaultState.versionProps, 6);
            
            // Render edit table
            s.renderStartTable(w);
            
            // Heading text built from the configured object store label; for example, a label
            // Repository gives Repository Access.
            WcmString label = new WcmString("server.PrefObjectStoresInfoPage.objectStoreAccess",
            		                         "{0} Access", 
            		                         objectstoreLabel.getResource(locale));
            s.renderSubHeader(w, label, wsDefaultSettings);
            String defaultColumn = wsEveryOne.toString(locale);
            // The role list is named objectstoreaccess, the value onAddRole and onRemoveRole
            // compare their op and page parameters against to pick state.accessRoles. The default
            // column shows Everyone.
            WcmPreferenceSetting.renderSelectRoles(getController(), w, "objectstoreaccess", state.accessRoles, this, null, false, defaultColumn);
            
            // Render different sections based on the selected object store.
            s.renderSubHeader(w, wsNames, wsDefaultSettings);
            
            s.setDescriptionColumnText(wsDocumentName);
            s.setInputFieldName("documentNameProperty");
            // Input names here must match the parameters readFormData reads: documentNameProperty,
            // folderNameProperty and customObjectNameProperty.
            addPropertiesToComboBox(s, state.documentNameProps, state.documentNameProperty);
            
            s.setDefaultColumnText(sDefDocNameProp);
            s.render(w);
            
            s.setDescriptionColumnText(wsFolderName);
            s.setInputFieldName("folderNameProperty");
            addPropertiesToComboBox(s, state.folderNameProps, state.folderNameProperty);
            s.setDefaultColumnText(sDefFolderNameProp);
            s.render(w);
            
            s.setDescriptionColumnText(wsCustomObjectName);
            s.setInputFieldName("customObjectNameProperty");
            addPropertiesToComboBox(s, state.customObjectNameProps, state.customObjectNameProperty);
            s.setDefaultColumnText(sDefCustomObjectNameProp);
            s.render(w);
                
            // Render detailed view properties.
            s.renderSubHeader(w, wsDetailedView, wsDefaultSettings);

            // Six rows are always drawn; rows past the saved array get no explicit selection. The
            // count must equal the 6 that readFormData passes for detailedProp_, otherwise extra
            // rows would not be read back.
            for(int i = 0; i < 6; i++)
            {
                String sSelected = null;
                if(i < state.detailedDocumentProps.length)
                    sSelected = state.detailedDocumentProps[i];

                s.setInputFieldName("detailedProp_" + i);
                // Rows are numbered from 1 for display while field names use 0-based indexes, so
                // detailedProp_0 is Column 1.
                s.setDescriptionColumnText(wsColumn.toString(locale) + ' ' + (i + 1));
                addPropertiesToComboBox(s, state.documentProps, sSelected);
                s.setDefaultColumnText(defaultDetailedLabels[i]);
                s.render(w);
            }
                
            // Render magazine view properties.
            s.renderSubHeader(w, wsMagazineView, wsDefaultSettings);

            // Four magazine rows, matching the 4 in readFormData. Each description shows its index
            // in braces, so the row for magazineProp_2 reads Field {2}.
            for(int i = 0; i < 4; i++)
            {
                String sSelected = null;
                if(i < state.magazineDocumentProps.length)
                    sSelected = state.magazineDocumentProps[i];

                s.setInputFieldName("magazineProp_" + i);
                s.setDescriptionColumnText(wsField.toString(locale) + " {"+i+'}');
                addPropertiesToComboBox(s, state.documentProps, sSelected);
                s.setDefaultColumnText(sDefMagazineLabels[i]);
                s.render(w);
            }

            // The format string row is a text area holding the current state's string; its default
            // is the string resolved when defaultState was built.
            s.setInputFieldName("magazineFormatString");
            s.setRenderTextArea(true);
            s.setTextBoxValue(state.magazineFormatString);
            s.setDescriptionColumnText(wsFormat);
            s.setDefaultColumnText(sDefMagFormatString);
            s.render(w);

            // Render version view properties.
            s.renderSubHeader(w, wsVersionView, wsDefaultSettings);

            // Same pattern as the detailed rows: six version columns, read back by
            // readFormProperties under versionProp_.
            int versionPropsCount = state.versionProps.length;
            for(int i = 0; i < 6; i++)
            {
                String sSelected = null;
                if(i < versionPropsCount)
                    sSelected = state.versionProps[i];

                s.setInputFieldName("versionProp_" + i);
                s.setDescriptionColumnText(wsColumn.toString(locale) + ' ' + (i + 1));
                addPropertiesToComboBox(s, state.documentProps, sSelected);
                s.setDefaultColumnText(sDefVersionLabels[i]);
                s.render(w);
            }
            
           // Render system properties filter view properties.
            s.renderSubHeader(w, wsSystemPropertyFilter, wsDefaultSettings);
            // One row per object type. The second argument is the type key used both for
            // SystemPropertiesFilterUtil lookups and as the objectType parameter of the Change and
            // Restore links.
            renderSystemPropertiesRow(w, wsDocumentView.toString(locale), "document");
            renderSystemPropertiesRow(w, wsFolderView.toString(locale), "folder");
            renderSystemPropertiesRow(w, wsCustomObjView.toString(locale), "customobject");
            renderSystemPropertiesRow(w, wsLinkView.toString(locale), "link");
            renderSystemPropertiesRow(w, wsSecurityPolicyView.toString(locale), "securitypolicy");
            renderSystemPropertiesRow(w, wsWorkflowSubscrView.toString(locale), "workflowclasssubscription");
            PrefsLabel objectStoreLabel = LabelConfiguration.getConfiguredLabel("ObjectStore");
            // The object store row's caption is only the configured object store label, placed
            // into the {0} of wsObjectStoreView.
            renderSystemPropertiesRow(w, wsObjectStoreView.toString(locale, objectStoreLabel.getResource(locale)), "objectstore");
            renderSystemPropertiesRow(w, wsComponentRelationship.toString(locale), "componentrelationship");

            // Render records properties.
            s.renderSubHeader(w, wsRecordsManage, wsDefaultSettings);

            // Records rows are yes/no list boxes; readFormData treats only a case-insensitive true
            // as yes. The default column shows No for both rows.
            s.setInputFieldName("supportFilePlan");
            s.setDescriptionColumnText(wsSupportFilePlan.toString(locale,filePlanLabel.getResource(locale)));
            s.addListBoxItem(wsYes, true);
            s.addListBoxItem(wsNo, false);
            s.setSelectedListBoxItem(state.supportFilePlan);
            s.setDefaultColumnText(wsNo);
            s.render(w);
           
            s.setInputFieldName("supportDeclareRecords");
            s.setDescriptionColumnText(wsSupportDeclareRecords);
            s.addListBoxItem(wsYes,  true);
            s.addListBoxItem(wsNo, false);
            s.setSelectedListBoxItem(state.supportDeclareRecords);
            s.setDefaultColumnText(wsNo);
            s.render(w);
            
            w.write("<tr>");
            w.write("<td class='wcmPrefsRow wcmPrefsDescription' scope='row' width='25%' height='20'>");
            // Without file plan support the label is plain text and the state's default file plan
            // is cleared, so a later save in panelFinish also writes null for both name and ID.
            if(!state.supportFilePlan )
            {
                w.write(wsDefaultFilePlan.toString(locale,filePlanLabel.getResource(locale)));
                // make these values null, so that details is not shown at rendering time. 	
                state.defaultFilePlan = null;
                state.defaultFilePlanId = null;
            }
            else
            {
                // Otherwise the label is a link that posts the form with the DefaultFilePlan
                // event, handled by onDefaultFilePlan.
                w.write("<a class='wcmListViewActionLink' href=\"");
                w.write(getFormSubmitUrl(FORM_NAME, "DefaultFilePlan", null));
                w.write("\">");
                w.write(wsDefaultFilePlan.toString(locale,filePlanLabel.getResource(locale)));
                w.write("</a>");
            }
            w.write("</td>");

            w.write("<td class='wcmPrefsRow wcmFormText' align='bottom' width='50%'>");
            // Show the default file plan only if both its name and id are set.
            if (state.defaultFilePlan  == null || state.defaultFilePlan.length() == 0 ||  
               state.defaultFilePlanId == null || state.defaultFilePlanId.length() == 0)
            {
                  w.write(wsNone.toString(locale));
            }
            else
            {
            	// The shown name is HTML-escaped; the Reset link fires ResetDefaultFilePlan, which
            	// clears both name and ID.
            	w.write(escapeHtml(state.defaultFilePlan));
                w.write("  (");
                w.write("<a class='wcmListViewActionLink' href=\"");
                w.write(getFormSubmitUrl(FORM_NAME, "ResetDefaultFilePlan", null));
                w.write("\">");
                w.write(wsResetDefaultFilePlan.toString(locale, filePlanLabel.getResource(locale)));
                w.write("</a>");
                w.write(")");
            }
            w.write("</td>");
           w.write("<td width='25%' class='wcmPrefsRow wcmPrefsDefaults'>&nbsp;</td>");
            w.write("</tr>");

            // Heading of the link class table, filled with the configured classes label.
            s.renderSubHeader(w,
        	                  wsLinkClass.toString(locale,
        			                               classesLabel.getResource(locale),
        							               wsDefaultSettings));

            w.write("<tr>");
            w.write("<td class='wcmListViewActionLink wcmPrefsDescription' scope='row' align='left' width='25%'>");
            w.write("<a class='wcmListViewActionLink' href=\"");
            // The Add link fires AddLinkClass, which opens the class picker popup in
            // onAddLinkClass.
            w.write(getFormSubmitUrl(FORM_NAME, "AddLinkClass", null));
            w.write("\">");
            w.write(wsAddLink.toString(locale, classLabel.getResource(locale)));
            w.write("</a>");
            w.write("</td>");

            // Column headings for the four checkboxes and the Remove column, each taking 20% of
            // the nested table, in the same order as the cells of each row below.
            w.write("<td class='wcmPrefsRow wcmPrefsHeader' align='left' width='50%'>");
            w.write("<table width='100%' border='0' cellpadding='0' cellspacing='0'>");
            w.write("<tr>");
            w.write("<td class='wcmPrefsRow' align='center' width='20%'>");
            w.write(wsIncludeSubclasses.toString(locale,subclassesLabel.getResource(locale)));
            w.write("</td>");
            w.write("<td class='wcmPrefsRow' align='center' width='20%'>");
            w.write(wsAllowCreate.toString(locale));
            w.write("</td>");
            w.write("<td class='wcmPrefsRow' align='center' width='20%'>");
            w.write(wsAllowModify.toString(locale));
            w.write("</td>");
            w.write("<td class='wcmPrefsRow' align='center' width='20%'>");
            w.write(wsAllowDelete.toString(locale));
            w.write("</td>");
            w.write("<td class='wcmPrefsRow' align='left' width='20%'>&nbsp;</td>");
            w.write("</tr>");
            w.write("</table>");
            w.write("</td>");
            w.write("<td width='25%' class='wcmPrefsRow wcmPrefsDefaults'>&nbsp;</td>");
            w.write("</tr>");
            
            // Null means no link classes; onRemoveLink sets all five arrays to null when it
            // removes the last one.
            if (state.linkClassIDs != null)
            {
                for( int i = 0; i < state.linkClassIDs.length; i++)
                {
                    w.write("<tr>");
                    w.write("<td class='wcmPrefsRow wcmPrefsDescription' scope='row' align='left' width='25%'>");
                    String id = state.linkClassIDs[i];
                    // Names come from the per-module name cache in lookupClassName, so repeated
                    // renders do not fetch the class description again.
                    String name = lookupClassName(sObjectStoreName, id);
                    w.write(escapeHtml(name));
                    w.write("</td>");
                    w.write("<td class='wcmPrefsRow' width='50%'>");
                    w.write("<table width='100%' border='0' cellpadding='0' cellspacing='0'>");
                    w.write("<tr>");
                    w.write("<td class='wcmPrefsRow' align='center' width='20%'>");
                    // Checkbox names carry the row index and must match the prefixes
                    // readBooleanProperties reads. includeLinkSubclasses_ has an underscore and
                    // the allow names do not, e.g. allowCreate0. Each boolean array is read at the
                    // same index as linkClassIDs.
                    w.write("<input type='checkbox' name='includeLinkSubclasses_"+ i + '\'' +
                    		(state.includeLinkSubclasses[i] ? " checked" : "") + '>');
                    w.write("</td>");
                    w.write("<td class='wcmPrefsRow' align='center' width='20%'>");
                    w.write("<input type='checkbox' name='allowCreate"+ i + '\'' +
                    		(state.allowCreate[i] ? " checked" : "") + '>');
                    w.write("</td>");
                    w.write("<td class='wcmPrefsRow' align='center' width='20%'>");
                    w.write("<input type='checkbox' name='allowModify"+ i + '\'' +
                    		(state.allowModify[i]? " checked" : "") + '>');
                    w.write("</td>");
                    w.write("<td class='wcmPrefsRow' align='center' width='20%'>");
                    w.write("<input type='checkbox' name='allowDelete" + i + '\'' +
                    		(state.allowDelete[i] ? " checked" : "") + '>');
                    w.write("</td>");
                    w.write("<td class='wcmListViewActionLink' align='center' width='20%'>");
                    w.write("<a class='wcmListViewActionLink' href=\"");
                    // Remove passes the row index as id; onRemoveLink reads the form first and
                    // then drops that index from all five arrays.
                    w.write(getFormSubmitUrl(FORM_NAME, "RemoveLink", "id=" + i));
                    w.write("\">");
                    w.write(wsRemove.toString(locale));
                    w.write("</a>");
                    w.write("</td>");
                    w.write("</tr>");
                    w.write("</table>");
                    w.write("</td>");
                    w.write("<td width='25%' class='wcmPrefsRow wcmPrefsDefaults'>&nbsp;</td>");
                    w.write("</tr>");
                }            	
            }
            
            s.renderEndTable(w);
        }

        w.write("</form>\n");
    }

    
    /**
     * Escapes HTML special characters so that the text shows as plain text.
     * @param text the text to escape; may be null.
     * @return the escaped text, or an empty string for null.
     */
    private static String escapeHtml(String text)
    {
        // Null gives an empty string. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        if (text == null)
            return "";
        // Capacity starts at the input length and grows as entities are appended; each of the five
        // special characters becomes an entity, and all other characters are copied unchanged.
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * @param w the <code>java.io.Writer</code> used to write HTML.
     * @param propertyName
     * @param objectType
     * @throws Exception
     */
    private void renderSystemPropertiesRow(Writer w, String propertyName, String objectType) throws Exception
    {
        w.write("<tr>");
        w.write("<td class='wcmPrefsRow wcmPrefsDescription'>");
        w.write("<a>");
        w.write(propertyName);
        w.write("&nbsp;&nbsp;&nbsp;");
        w.write("</a>");
        w.write("</td>");

    	// This one test decides both the caption (Custom settings or Default settings) and whether
    	// the Restore link is shown.
    	boolean showRestore = propertiesModified(objectType);
        
        w.write("<td class='wcmPrefsRow wcmFormText' align='bottom' width='50%'>");
        w.write("<a>");
        if (showRestore)
        	w.write(wsCustomSettings.toString(locale));
        else
        	w.write(wsDefault.toString(locale));
        w.write("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        w.write("</a>");
        w.write("<a class='wcmListViewActionLink' href=\"");
        // Change posts the form with the SystemPropertiesFilter event and the type key;
        // onSystemPropertiesFilter handles it.
        w.write(getFormSubmitUrl(FORM_NAME, "SystemPropertiesFilter", "objectType=" + objectType));
        w.write("\">");
        w.write(wsChange.toString(locale));
        w.write("</a>");
        if (showRestore)
        {
        	w.write("&nbsp;&nbsp;&nbsp;");
        	w.write("<a class='wcmListViewActionLink' align='left' href=\"");
	        // Restore fires SetDefaultSystemProperties, which removes this store's entry for the
	        // type from the filter document.
	        w.write(getFormSubmitUrl(FORM_NAME, "SetDefaultSystemProperties", "objectType=" + objectType));
	        w.write("\">");
	        w.write(wsRestore.toString(locale));
	        w.write("</a>");
        }
        w.write("</td>");
        w.write("<td>&nbsp;</td>");
        w.write("</tr>"); 
    }

    /**
     * Checks if properties filtering is done for this object type
     * @param objectType
     * @return boolean
     * @throws Exception 
     */
    private boolean propertiesModified(String objectType) throws Exception 
    {
    	// Local flag, separate from the isModified field; it stays false when the filter document
    	// has no list for this store and type.
    	boolean isModified = false;
    	//check if a modified exist for the object store and document type.
        Document xml = (Document)getModuleProperty("filteredProperties");
        // Reads the document that onStartPage put in the module property filteredProperties; a
        // null result means this store has no custom list for the type.
        String[] props = SystemPropertiesFilterUtil.getPropDescsList(xml, navState.objectStoreName, objectType );
        if (props != null)
        {
	    	// compare modified list with default list here. 
	    	String[] defaultProps = SystemPropertiesFilterUtil.getPropDescsList("default", objectType);
	        
	        // Both arrays become lists so RecordInformation can be removed and List.equals used;
	        // the defaults come from the entry named default.
	        List newObjPropsList = new ArrayList();
	        for (int j=0; j < props.length; j++)
	        	newObjPropsList.add(props[j]);
	        
	        List defaultObjPropsList = new ArrayList();
	        for (int j=0; j < defaultProps.length; j++)
	        	defaultObjPropsList.add(defaultProps[j]);
	        
	        // With declare records off, RecordInformation is dropped from the defaults before
	        // comparing. Example: defaults [A, RecordInformation, B] and custom [A, B] compare
	        // equal, so the result is false.
	        if (objectType.equalsIgnoreCase("document") && !state.supportDeclareRecords)
	        	defaultObjPropsList.remove("RecordInformation");
	        
	        // List.equals compares element by element, so the same names in a different order
	        // count as custom.
	        if(!newObjPropsList.equals(defaultObjPropsList))
	        	isModified = true;
        }
        return isModified;
	}

    /**
     * @param sObjectStoreName
     * @param id
     * @return
     * @throws Exception 
     */
    private String lookupClassName(String sObjectStoreName, String id)
            throws Exception
    {
        // Class names are cached in a Hashtable kept as the module property _cnc, created on first
        // use and reused by later calls in this module.
        Map cache = (Map)getModuleProperty("_cnc");
        if(cache == null)
        {
            cache = new Hashtable();
            setModuleProperty("_cnc", cache);
        }
        
        // The key is the store name followed by the class ID, e.g. OS1 and {X} give OS1{X}, so the
        // same ID in two stores gets separate entries.
        String key = sObjectStoreName+id;
        String name = (String)cache.get(key);
        // On a miss, fetches the class description from the store with the data store's session
        // and caches its name.
        if(name == null)
        {
        	WcmDataStore dataStore = getDataStore();
		    Session s = dataStore.getServerCredentials().getSession();
		    ObjectStore objectStore = ObjectFactory.getObjectStore(sObjectStoreName, s);
            ClassDescription c = (ClassDescription)objectStore.getObject(BaseObject.TYPE_CLASSDESCRIPTION, id);
            name = c.getName();
            cache.put(key, name);
        }
        return name;
    }

    /**
     * Builds a combo box label. For the UI, names over 31 characters keep their first 30 plus the
     * ellipsis, through a message that starts with a space. Only untrimmed system-generated names
     * get a star, plus a configured label in parentheses if one exists. That longer text is cut to
     * 32 characters plus the ellipsis when it exceeds 33. With bForUI false the raw display name
     * is returned.
     */
    private String getPropertyDisplayName(WcmProperty p, boolean bForUI)
    {
        if(bForUI)
        {
            String trimmed;
            boolean isTrimmed = false;
            // A 31-character name is kept whole; a name of 32 characters or more is trimmed, e.g.
            // 40 characters give a space, the first 30 characters and the ellipsis.
            if(p.displayName.length() > 31)
            {
                String trimmedName = p.displayName.substring(0, 30);
                String ellipsis = wsEllipsis.toString(locale);
                WcmString trimmedLabel = new WcmString(locale, 
                                                       "server.PrefObjectStoresInfoPage.ellipsisFormated", 
                                                       " {0}{1}", 
                                                       trimmedName,
                                                       ellipsis);
                trimmed = trimmedLabel.toString();
                isTrimmed = true;
            }
            else
            {
                trimmed = p.displayName;
            }
            // Trimmed names skip the star and label, so a long system-generated name shows no
            // marker.
            if (p.systemGenerated && !isTrimmed)
            {
                String customLabel = LabelConfiguration.getPropertyLabel(p.symbolicName, locale);
                if ((customLabel != null) && (customLabel.length() > 0))
                {
                    trimmed = trimmed + " * (" + customLabel + ')';
                    if (trimmed.length() > 33) 
                    {
                        String trimmedName = trimmed.substring(0, 32);
                        String ellipsis = wsEllipsis.toString(locale);
                        WcmString trimmedLabel = new WcmString(locale, 
                                                               "server.PrefObjectStoresInfoPage.ellipsisFormated", 
                                                               " {0}{1}", 
                                                               trimmedName,
                                                               ellipsis);
                        trimmed = trimmedLabel.toString();
                    }
                }
                else
                {
                    trimmed = trimmed + " *";
                }            
            }
            return trimmed;
        }
        else
        {
        	return p.displayName;
        }
	}

    /**
     * Method for returning the display name
     * @param p
     * @return
     */
    private String getPropertyDisplayFullName(WcmProperty p)
    {
        // Adds the same star and label suffix as getPropertyDisplayName but never trims;
        // findDisplayName uses it for the defaults column. Example: system-generated Date Created
        // with label Created On gives Date Created * (Created On).
        String displayName = p.displayName;
        if (p.systemGenerated)
        {
            String customLabel = LabelConfiguration.getPropertyLabel(p.symbolicName, locale);
            if ((customLabel != null) && (customLabel.length() > 0))
            {
                displayName = displayName + " * (" + customLabel + ')';
            }
            else
            {
                displayName = displayName + " *";
            }            
        }
        return displayName;
    }

    /**
     * @param s
     * @param props
     * @param sSelectedProperty
     */
    private void addPropertiesToComboBox(WcmPreferenceSetting s, WcmProperty[] props, String sSelectedProperty)
    {
        // Each item shows the trimmed UI name and carries the symbolic name as its value, which is
        // the value readFormData stores.
        for(int i = 0; i < props.length; i++)
        {
            WcmProperty p = props[i];

            String sDisplayName = getPropertyDisplayName(p, true);
            s.addListBoxItem(sDisplayName, p.symbolicName);
        }

        // With null no item is explicitly selected, as for rows past the saved array in render.
        if(sSelectedProperty != null)
            s.setSelectedListBoxItem(sSelectedProperty);
    }

    /**
     * @return null
     */
    public Iterator getValidationErrors()
    {
    	// Always null; panelValidate reports a problem by throwing WcmException instead of
    	// collecting errors.
    	return null;
    }

    /**
     * @return boolean
     * @throws Exception
     */
    public boolean panelValidate() throws Exception
    {
        // With no link classes there is nothing to check.
        if (state.linkClassIDs == null)
            return true;
        // Checks every pair i < j in which both rows include subclasses; a pair fails when
        // adp.isSubclassOf holds in either direction. Example: include flags true, false, true
        // test only the pair 0 and 2.
        for(int i = 0; i < state.linkClassIDs.length; i++)
        {
            if (state.includeLinkSubclasses[i])
            {
                for(int j = i + 1; j < state.linkClassIDs.length; j++)
                {
                    if (state.includeLinkSubclasses[j])
                    {
                        String linkClassI = state.linkClassIDs[i];
                        String linkClassJ = state.linkClassIDs[j];
                        // Both names are looked up before the subclass test so they are ready for
                        // the message; after a render they come from the _cnc cache.
                        String linkClassNameI = lookupClassName(navState.objectStoreName, linkClassI);
                        String linkClassNameJ = lookupClassName(navState.objectStoreName, linkClassJ);
                        if( adp.isSubclassOf(navState.objectStoreName, linkClassI, linkClassJ))
                        {
                            // Seven values fill {0} to {6}: five configured labels, then the two
                            // class names. In this branch {5} is class j and {6} is class i.
                            String[] exceptionLabels = { 
                            		                     subclassesLabel.getResource(locale), 
                            		                     classLabel.getResource(locale), 
                            		                     subclassLabel.getResource(locale), 
                            		                     subclassLabel.getResource(locale), 
                            		                     classLabel.getResource(locale), 
                            		                     linkClassNameJ, 
                            		                     linkClassNameI};
                            throw new WcmException(locale,
                                                   "server.PrefObjectStoresInfoPage.subclassError1",
                                                   "Cannot check include {0} on a {1} that is already included as a {2}.<br/>{3} = {4}<br/>Parent {5} = {6}",
                                                   exceptionLabels);
                        }
                        else if( adp.isSubclassOf(navState.objectStoreName, linkClassJ, linkClassI))
                        {
                            // Reverse case, with isSubclassOf arguments swapped, so {5} is class i
                            // and {6} is class j.
                            String[] exceptionLabels = { 
                            		                     subclassesLabel.getResource(locale), 
                            		                     classLabel.getResource(locale), 
                            		                     subclassLabel.getResource(locale), 
                            		                     subclassLabel.getResource(locale), 
                            		                     classLabel.getResource(locale), 
                            		                     linkClassNameI, 
                            		                     linkClassNameJ};
                            throw new WcmException(locale,
                                    "server.PrefObjectStoresInfoPage.subclassError2",
                                    "Cannot check include {0} on a {1} that is already included as a {2}.<br/>{3} = {4}<br/>Parent {5} = {6}",
                                    exceptionLabels);
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Makes the system properties filter document available to this module.
     * It is taken from the data store; if it is not there, from this module,
     * and if it is not there either, it is read and put into the data store.
     * @param request
     * @param response
     * @throws Exception
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	// get filtered properties from datastore.
    	Document filterProps = (Document)getDataStore().getValue("organizedPropertiesXml");
    	// The data store copy is preferred. The module copy is used only when the data store has
    	// none, and the file is read only when both are missing; a freshly read document is also
    	// put into the data store.
    	if (filterProps == null)
    	{
    		filterProps = (Document)getModuleProperty("filteredProperties");
    		// Not yet read, so read it.
    		if (filterProps == null)
    		{
    			filterProps = SystemPropertiesFilterUtil.getSystemPropertiesDocument();
    			getDataStore().setValue("organizedPropertiesXml", filterProps);
    		}
    	}
	    // Runs on every path, so the module property always holds the document chosen above for
	    // this request.
	    setModuleProperty("filteredProperties", filterProps);
    	
        super.onStartPage(request, response);
    }

    /**
     * Returns the same name as FORM_NAME, which popups receive as parentFormId.
     */
    public String getFormName ()
    {
        return FORM_NAME;
    }

    public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // This class is stateful, so avoid losing any state if a null object store name is
        // encountered.
        String sObjectStoreName = navState.objectStoreName;
        // readFormData writes into the state field, so this must run before state is switched to
        // another store, as the selection handlers do.
        if(sObjectStoreName != null)
        {
            readFormData(request);
        }
    }
    
    public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Every store visited in this session is written, not only the selected one. The map is
        // then cleared except for the selected store, so the next visit to another store reads
        // fresh values from the configuration.
        panelSave(request, response);

        // Save all objects store preferences in the map into the configuration
        Map m = getInternalMap();
        Iterator iter = m.entrySet().iterator();
        while (iter.hasNext())
        {
             Map.Entry entry = (Map.Entry)iter.next();
             String sObjectStoreName = (String)entry.getKey();
             // A null name can come from getObjectStoreState, which caches a state without combo
             // lists under a null key; the guard below skips such entries.
             WcmObjectStoreState state = (WcmObjectStoreState)entry.getValue();

             // Guard against having no name or no values.
             if(sObjectStoreName != null && state != null)
             {
                 // Every edited field of the state is copied onto the store's prefs object in the
                 // configuration.
                 WcmObjectStorePrefs osp = config.getObjectStorePrefs(sObjectStoreName);
                 osp.setDocumentNameProperty(state.documentNameProperty);
                 osp.setFolderNameProperty(state.folderNameProperty);
                 osp.setCustomObjectNameProperty(state.customObjectNameProperty);
                 // Set the localized magazine property format string.
                 PrefsLabel formatString = osp.getMagazineFormatStringPrefsLabel();
                 if (formatString == null)
                 {
                     formatString = new PrefsLabel();
                     osp.setMagazineFormatStringPrefsLabel(formatString);
                 }
                 // Only the current locale's text of the format string is set on the label.
                 formatString.setResource(locale, state.magazineFormatString);
                 osp.setMagazineProps(state.magazineDocumentProps);
                 osp.setDetailedProps(state.detailedDocumentProps);
                 osp.setVersionProps(state.versionProps);
                 osp.setSupportFilePlan(state.supportFilePlan);
                 osp.setSupportDeclareRecords(state.supportDeclareRecords);

                 // Without file plan support, name and ID are also cleared in the state, so they
                 // stay null if the page is rendered again.
                 if(!state.supportFilePlan)
                 {
                 	 state.defaultFilePlan = null;
                 	 state.defaultFilePlanId = null;
                 }
                 osp.setDefaultFilePlan(state.defaultFilePlan);
                 osp.setDefaultFilePlanId(state.defaultFilePlanId);
                 osp.setWebContentManagementEnabled(state.webContentManagementEnabled);
                 osp.setRMPropertyViewAccess(state.rmPropertyViewRoles);
                 osp.setCustomObjectTypeEnabled(state.customObjectTypeEnabled);
                 osp.setObjectStoreAccess(state.accessRoles);

                 // Recomputed after the name and view lists have been copied onto osp.
                 osp.calculateQueryProps();
                 osp.setLinkClassIDs(state.linkClassIDs);
                 osp.setincludeLinkSubclasses(state.includeLinkSubclasses);
                 osp.setAllowCreate(state.allowCreate);
                 osp.setAllowModify(state.allowModify);
                 osp.setAllowDelete(state.allowDelete);
                 // set magazine custom object properties
                 Set magCOProps = new HashSet();
                 // Keeps magazine columns that are also custom object properties. A HashSet drops
                 // duplicates and order, e.g. magazine [A, B, C] with custom object names {B, C,
                 // X} gives {B, C} in no fixed order.
                 for (int i=0; i< state.magazineDocumentProps.length; i++)
                 {
                	 String prop = state.magazineDocumentProps[i];
                	 if (state.customObjectProps.contains(prop))
                		 magCOProps.add(prop);
                 }

                 state.magazineCustomObjectProps = new String[magCOProps.size()];
                 magCOProps.toArray(state.magazineCustomObjectProps);
                 osp.setMagazinePropsForCustomObject(state.magazineCustomObjectProps);
                 // set detailed view custom object properties
                 Set detCOProps = new HashSet();
                 // Same filter for the detailed view columns.
                 for (int i=0; i<state.detailedDocumentProps.length; i++)
                 {
                	 String prop = state.detailedDocumentProps[i];
                	 if (state.customObjectProps.contains(prop))
                		 detCOProps.add(prop);
                 }
                 state.detailedCustomObjectProps = new String[detCOProps.size()];
                 detCOProps.toArray(state.detailedCustomObjectProps);
                 osp.setDetailedPropsForCustomObject(state.detailedCustomObjectProps);
             }
        }
        m.clear();
        // The page's current state is put back under the selected name, so editing continues on
        // the same object after finishing.
        m.put(navState.objectStoreName, state);
        
        // save system properties filter of the active object store
        Document filteredProps = (Document)getModuleProperty("filteredProperties");
        // Filter edits are written only for the active store, with its declare records flag; the
        // whole view document is then saved to SystemPropertiesView.xml.
        if (navState.objectStoreName != null && navState.objectStoreName.length() > 0)
	        SystemPropertiesFilterUtil.setSystemPropertiesDocument(filteredProps, navState.objectStoreName, this.state.supportDeclareRecords);
	    
        SystemPropertiesFilterUtil.save(ConfigurationUtil.getConfigFileOutputStream("SystemPropertiesView.xml", request.getSession().getServletContext()));
        
        // Cleared before the site preferences are written to file.
        isModified = false;
        
        // Save the preferences in the configuration to the file.
        config.saveSitePreferences();

    }

    /**
     * True after a role was added or removed, until panelFinish resets it; form edits alone do not
     * set it.
     */
    public boolean isModified() throws Exception
    {
        return isModified;
    }
    
    /**
     * Always asks for an Apply button.
     */
    public boolean isApplyButtonRequired() throws Exception{return true;}

    /**
     * @param request
     * @throws Exception
     */
    private void readFormData(HttpServletRequest request) throws Exception
    {
        // Read in properties.
        state.documentNameProperty = request.getParameter("documentNameProperty");
        state.folderNameProperty = request.getParameter("folderNameProperty");
        state.customObjectNameProperty = request.getParameter("customObjectNameProperty");
        state.magazineFormatString = request.getParameter("magazineFormatString");
        // The counts 6, 4 and 6 match the row counts in render; empty selections are dropped.
        state.detailedDocumentProps = readFormProperties(request, "detailedProp_", 6);
        state.magazineDocumentProps = readFormProperties(request, "magazineProp_", 4);
        state.versionProps = readFormProperties(request, "versionProp_", 6);
        
        String temp = request.getParameter("supportDeclareRecords");
        // Only a case-insensitive true sets the flag; a missing parameter gives false.
        state.supportDeclareRecords = (temp != null && temp.equalsIgnoreCase("true")) ? true : false;
        
        temp = request.getParameter("supportFilePlan");
        state.supportFilePlan = (temp != null && temp.equalsIgnoreCase("true")) ? true : false; 
        
        temp = request.getParameter("ContentManagementEnabled");
        // Reads the configuration from the controller into a local that is separate from the
        // config field.
        WcmWorkplaceConfig config = (WcmWorkplaceConfig)getController().getConfiguration();
        WcmSitePrefs sitePrefs = config.getSitePrefs();
        // Web content management can be on only when the site prefs say it is installed; otherwise
        // it is set to false whatever the form holds.
        if(sitePrefs.getIsWebContentManagementInstalled())
        	state.webContentManagementEnabled = (temp != null && temp.equalsIgnoreCase("true")) ? true : false;
        else
        	state.webContentManagementEnabled = false;
                
        // Checkboxes are read back only for existing arrays and at their current length, so
        // indexes match the rows render drew. An unchecked box sends nothing and becomes false.
        if(state.includeLinkSubclasses != null)
        	state.includeLinkSubclasses  = readBooleanProperties(request, "includeLinkSubclasses_", state.includeLinkSubclasses.length);
        if(state.allowCreate != null)
        	state.allowCreate   = readBooleanProperties(request, "allowCreate", state.allowCreate.length);
        if(state.allowModify != null)
            state.allowModify   = readBooleanProperties(request, "allowModify", state.allowModify.length);
        if(state.allowDelete != null)
            state.allowDelete   = readBooleanProperties(request, "allowDelete", state.allowDelete.length);
    }
    
    /**
     * @param request
     * @param sBeginWith
     * @param iCount
     * @return String[]
     */
    private static String[] readFormProperties(HttpServletRequest request,
                                               String sBeginWith,
                                               int iCount)
    {
        // Collects non-empty values in index order, e.g. A, empty, B under detailedProp_0 to 2
        // give [A, B], so a blanked column moves later ones up.
        List lstProps = new ArrayList();
        for(int i = 0; i < iCount; i++)
        {
            String sProp = request.getParameter(sBeginWith + i);
            if(sProp != null && sProp.length() != 0)
                lstProps.add(sProp);
        }

        String[] retVal = new String[lstProps.size()];
        lstProps.toArray(retVal);
        return retVal;
    }

    /**
     * @param request
     * @param sBeginWith
     * @param iCount
     * @return boolean[]
     */
    private static boolean[] readBooleanProperties(HttpServletRequest request,
                                               String sBeginWith,
                                               int iCount)
    {
        // Browsers send on for a checked checkbox that has no value attribute and nothing for an
        // unchecked one; the test ignores case. The result always has iCount entries.
        boolean[] retVal = new boolean[iCount];
        for(int i = 0; i < iCount; i++)
        {
            String sProp = request.getParameter(sBeginWith + i);
            retVal[i] = ((sProp != null) && (sProp.equalsIgnoreCase("ON")));
        }
        return retVal;
    }
    
    /**
     * @param request
     * @param response
     * @throws Exception
     */
    public void onRemoveLink(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // The form is read first so checkbox edits in the other rows survive the removal.
        panelSave(request, response);
        // id is the row index from the Remove link. A missing or non-numeric id makes parseInt
        // throw NumberFormatException, and an out-of-range index leaves the state unchanged.
        int index = Integer.parseInt(request.getParameter("id"));
        int length = state.linkClassIDs.length;
        if (index < 0 || index >= length)
            return;
        String[] tempIDs = state.linkClassIDs;
        boolean[] tempIncludeLinkSubclasses = state.includeLinkSubclasses;
        boolean[] tempAllowCreate = state.allowCreate;
        boolean[] tempAllowModify = state.allowModify;
        boolean[] tempAllowDelete = state.allowDelete;
        
        // Removing the only class sets all five arrays to null, the same as having none.
        if (length == 1)
        {
            state.linkClassIDs = null;
            state.includeLinkSubclasses = null;
            state.allowCreate = null;
            state.allowModify = null;
            state.allowDelete = null;
            return;
        }
               
        // Example: length 3 and index 1 copy entry 0 to 0 and entry 2 to 1, leaving two entries.
        state.linkClassIDs = new String[length -1];
        state.includeLinkSubclasses = new boolean[length -1];
        state.allowCreate = new boolean[length -1];
        state.allowModify = new boolean[length -1];
        state.allowDelete = new boolean[length -1];
        
        for (int i = 0; i < index; i++)
        {
            state.linkClassIDs[i] = tempIDs[i];
            state.includeLinkSubclasses[i] = tempIncludeLinkSubclasses[i];
            state.allowCreate[i] = tempAllowCreate[i];
            state.allowModify[i] = tempAllowModify[i];
            state.allowDelete[i] = tempAllowDelete[i];
        }
        for (int i = index +1; i < length; i++)
        {
            state.linkClassIDs[i-1] = tempIDs[i];
            state.includeLinkSubclasses[i-1] = tempIncludeLinkSubclasses[i];
            state.allowCreate[i-1] = tempAllowCreate[i];
            state.allowModify[i-1] = tempAllowModify[i];
            state.allowDelete[i-1] = tempAllowDelete[i];
        }
    }
    
    /**
     * @param request
     * @param response
     * @throws Exception
     */
    public void onSetLinkClass(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Target of the SetLinkClass return URL built in onAddLinkClass; label carries the encoded
        // class name and id the class ID.
        panelSave(request, response);
        String className = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
        String classId = request.getParameter("id");
        // An empty or missing label adds nothing.
        if ((className != null) && (className.length() > 0))
        { 
           int length = 0;
           String[] tempID = null;
           boolean[] tempIncludeLinkSubclasses = null;
           boolean[] tempAllowCreate = null;
           boolean[] tempAllowModify = null;
           boolean[] tempAllowDelete = null;

           if (state.linkClassIDs != null)
           {
        	   length = state.linkClassIDs.length;
        	   // IDs are compared ignoring case; a class already in the list returns without
        	   // change.
        	   for (int i = 0; i < length; i++)
        		   // class already in list
        		   if (state.linkClassIDs[i].equalsIgnoreCase(classId))
    	        	   return;

        	   tempID = state.linkClassIDs;
        	   tempIncludeLinkSubclasses = state.includeLinkSubclasses;
        	   tempAllowCreate = state.allowCreate;
        	   tempAllowModify = state.allowModify;
        	   tempAllowDelete = state.allowDelete;
           }
           state.linkClassIDs = new String[length + 1];
           state.includeLinkSubclasses = new boolean[length + 1];
           state.allowCreate = new boolean[length + 1];
           state.allowModify = new boolean[length + 1];
           state.allowDelete = new boolean[length + 1];
           // preserve existing entries
           for (int i = 0; i < length; i++)
           {
        	   state.linkClassIDs[i] = tempID[i];
        	   state.includeLinkSubclasses [i] = tempIncludeLinkSubclasses [i];
        	   state.allowCreate[i] = tempAllowCreate[i];
        	   state.allowModify[i] = tempAllowModify[i];
        	   state.allowDelete[i] = tempAllowDelete[i];
           }
           // New entries go last, with include subclasses off and create, modify and delete on.
           // Example: two existing classes give arrays of three, with the new class at index 2.
           state.linkClassIDs[length] = classId;
           state.includeLinkSubclasses [length] = false;
           state.allowCreate[length] = true;
           state.allowModify[length] = true;
           state.allowDelete[length] = true;
        }
    }

    /**
     * @param request
     * @param response
     * @throws Exception
     */
    public void onAddLinkClass(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        panelSave(request, response);

        // Display select class page, so that user can choose the link class.
        WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/operations/SelectClass.jsp" + '?');
        url.addParameter("parentFormId", FORM_NAME);
        url.addParameter("objectStoreName", WcmEncodingUtil.encodeLabel(navState.objectStoreName));
        url.addParameter("objectType", WcmParameter.getObjectTypeString(BaseObject.TYPE_LINK));
        url.setParameter("windowIdMode", "CREATE_POPUP");
        url.addParameter("classSymName", "Link");
        url.addParameter("rootClass", LINK_CLASS_ID);

        // The return URL fires this module's SetLinkClass event in the current window and is
        // encoded into the picker URL.
        WcmURLBuilder returnUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),
                                                                         getEventUrl("SetLinkClass")));
        url.setParameter("returnUrl", WcmEncodingUtil.encodeURL(returnUrl.toString()));
        getController().openPopup(url.toString());
    }

    /**
     * @param request
     * @param response
     * @throws Exception
     */
    public void onDefaultFilePlan(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	panelSave(request, response);
        // refreshUrl fires SetFilePlan in this window; it goes to WcmCloseWindow.jsp inside
        // returnUrl, and the file plan popup receives that return URL.
        WcmURLBuilder refreshUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),
                                                     getEventUrl("SetFilePlan")));

        WcmURLBuilder returnUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),
                                                    getBasePath() + "/WcmCloseWindow.jsp"));
        returnUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl.toString()));
        
        // The query string is built by hand, with the store name and return URL encoded.
        String url = getBasePath() + "/operations/DefaultFilePlan.jsp?" +
        "windowIdMode" + '=' + "CREATE_POPUP" + '&' +
        "objectStoreName" +  '=' + WcmEncodingUtil.encodeLabel(navState.objectStoreName) + '&' +
        "returnUrl" + '=' + WcmEncodingUtil.encodeURL(returnUrl.toString());
        getController().openPopup(url);	
    }
    
    /**
     * @param request
     * @param response
     * @throws Exception
     */
    public void onSystemPropertiesFilter(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	panelSave(request, response);
    	// The objectType from the Change link is forwarded to the popup in WP mode; the refresh
    	// URL fires SetSystemPropertiesFilter.
    	String objType = request.getParameter("objectType");
        WcmURLBuilder refreshUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),
                												getEventUrl("SetSystemPropertiesFilter")));

        WcmURLBuilder returnUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),
                													getBasePath() + "/WcmCloseWindow.jsp"));
        returnUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl.toString()));
        
        String url = getBasePath() + "/operations/SystemPropertiesFilter.jsp?" +
        "windowIdMode" + '=' + "CREATE_POPUP" + '&' +
        "objectStoreName" +  '=' + WcmEncodingUtil.encodeLabel(navState.objectStoreName) + '&' +
        "mode" +  '=' +  "WP" + '&' +
        "objectType" + '=' + objType + '&' +
        "returnUrl" + '=' + WcmEncodingUtil.encodeURL(returnUrl.toString());
        getController().openPopup(url);	
    }
    
    public void onSetDefaultSystemProperties(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	// Removes this store's entry for the type from the filter document and stores the result
    	// in both the module property and the data store, the two places onStartPage reads. It is
    	// written to file only by panelFinish.
    	String objectType = request.getParameter("objectType");
    	String objectStore = navState.objectStoreName; 
    	
    	Document filteredProps = (Document)getModuleProperty("filteredProperties");
    	
    	Document modProps = SystemPropertiesFilterUtil.removeObject(objectStore, objectType, filteredProps);
    	
    	setModuleProperty("filteredProperties", modProps);
    	
    	getDataStore().setValue("organizedPropertiesXml", modProps);
    }
    
    
    /**
     * @param request
     * @param response
     * @throws Exception
     */
    public void onRMSystemPropertiesFilter(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	// Like onSystemPropertiesFilter, but the popup opens in RM mode and gets no object type.
    	panelSave(request, response);
        WcmURLBuilder refreshUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),
                												getEventUrl("SetSystemPropertiesFilter")));

        WcmURLBuilder returnUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),
                													getBasePath() + "/WcmCloseWindow.jsp"));
        returnUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl.toString()));
        
        String url = getBasePath() + "/operations/SystemPropertiesFilter.jsp?" +
        "windowIdMode" + '=' + "CREATE_POPUP" + '&' +
        "objectStoreName" +  '=' + WcmEncodingUtil.encodeLabel(navState.objectStoreName) + '&' +
        "mode" +  '=' +  "RM" + '&' +
        "returnUrl" + '=' + WcmEncodingUtil.encodeURL(returnUrl.toString());
        getController().openPopup(url);	
    }

    /**
     * @param request
     * @param response
     * @throws Exception
     */
    public void onRemoveRole(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        panelSave(request, response);
        // The role's type is removed too when it is set, e.g. role r1 of type t removes both r1
        // and t from the chosen set.
        String roleId = request.getParameter("id");	
        Set toRemove = new HashSet ();
        toRemove.add(roleId);
        AccessRoles roles = AccessRoles.getInstance(getDataStore());
        AccessRoles.Role currentRole = roles.getRole(roleId);
        if (currentRole != null)
        {
        	String type = currentRole.getType();
        	if (type != null && type.length() != 0)
        		toRemove.add(type);
        }        
        // The page parameter picks the set; any other value changes no set, though isModified is
        // still set.
        String pageId = request.getParameter("page");
        this.isModified = true;
        if (pageId.equals("rmpropertyviewroles"))
        	this.state.rmPropertyViewRoles.removeAll(toRemove);    
        else if(pageId.equals("objectstoreaccess"))
            this.state.accessRoles.removeAll(toRemove);     	
    }

    /**
     * @param request
     * @param response
     * @throws Exception
     */
    public void onAddRole(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        panelSave(request, response);
        // All ids are added to the set chosen by op; adding an id already present changes nothing.
        String[] roleIds = request.getParameterValues("id");
        if (roleIds != null)
        {
            String pageId = request.getParameter("op");
            if (pageId.equals("rmpropertyviewroles"))
            {
                Set multiSelectRoles = this.state.rmPropertyViewRoles;
    	        for(int i =0; i < roleIds.length; i++)
    	        	multiSelectRoles.add(roleIds[i]);
            }
            else if (pageId.equals("objectstoreaccess"))
            {
        	    Set multiSelectRoles = this.state.accessRoles;
    	        for(int i =0; i < roleIds.length; i++)
    	        	multiSelectRoles.add(roleIds[i]);
            }
        }
        // The page is marked modified even when no ids arrived.
        this.isModified = true;
    }

    /**
     * @param request
     * @param response
     * @throws Exception
     */
    public void onSetFilePlan(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Target of the SetFilePlan refresh URL built in onDefaultFilePlan. Name and ID are each
        // updated only when non-empty, so a missing value keeps the old one; the form is not read
        // first.
        String temp = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
        if ((temp != null) && (temp.length() > 0))
        { 
        	state.defaultFilePlan = temp;
        }
        temp = WcmEncodingUtil.decodeLabel(request.getParameter("id"));
        if ((temp != null) && (temp.length() > 0))
        { 
        	state.defaultFilePlanId = temp;
        }
    }

    /**
     * @param request
     * @param response
     * @throws Exception
     */
    public void onResetDefaultFilePlan(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        panelSave(request, response);
        // Both are cleared, so render shows None and panelFinish writes null.
        state.defaultFilePlan = null;
        state.defaultFilePlanId = null;
    }

    /**
     * @param request
     * @param response
     * @throws Exception
     */
    public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Saving before super.onSelect reads the form into the state it was drawn from; state is
        // then switched to whichever store the navigation now selects.
        panelSave(request, response);
        super.onSelect(request, response);
        String sObjectStoreName = navState.objectStoreName;
        state = getObjectStoreState(sObjectStoreName);
    }

    /**
     * @param request
     * @param response
     * @throws Exception
     */
    public void onSelectDomain(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Saves the form; the state field is not switched here.
        panelSave(request, response);
        super.onSelectDomain(request, response);
    }

    /**
     * @param request
     * @param response
     * @throws Exception
     */
    public void onSelectObjectStore(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        panelSave(request, response);
        // Same order as onSelect: save into the old state, navigate, then load the newly selected
        // store's state.
        super.onSelectObjectStore(request, response);
        String sObjectStoreName = navState.objectStoreName;
        state = getObjectStoreState(sObjectStoreName);
    }

    /**
     * @param request
     * @param response
     * @throws Exception
     */
    public void onGetInfo(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Saves the form before the parent handles the event; state is not switched.
        panelSave(request, response);
        super.onGetInfo(request, response);
    }

    /**
     * @param request
     * @param response
     * @throws Exception
     */
    public void onRestoreDefaults(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Restore the default settings; link classes are kept.
    	 state.accessRoles            = defaultState.accessRoles == null ? null : new HashSet(defaultState.accessRoles);
        // Access roles are copied into a new HashSet so later role edits do not change the shared
        // defaults. Property view roles, the content management flag and the link class settings
        // keep their current values.
        state.documentNameProperty     = defaultState.documentNameProperty;
        state.folderNameProperty       = defaultState.folderNameProperty;
        state.customObjectNameProperty = defaultState.customObjectNameProperty;
        state.magazineFormatString     = defaultState.magazineFormatString;
        state.detailedDocumentProps    = defaultState.detailedDocumentProps;
        state.detailedCustomObjectProps = defaultState.detailedCustomObjectProps; 
        state.magazineDocumentProps    = defaultState.magazineDocumentProps;
        state.magazineCustomObjectProps = defaultState.magazineCustomObjectProps; 
        state.versionProps             = defaultState.versionProps;
        state.supportDeclareRecords              = defaultState.supportDeclareRecords;
        state.supportFilePlan                    = defaultState.supportFilePlan;
        state.defaultFilePlan                    = defaultState.defaultFilePlan;
        state.defaultFilePlanId                  = defaultState.defaultFilePlanId;
        state.customObjectTypeEnabled = defaultState.customObjectTypeEnabled;
    }

    public void addRestoreDefaultsLink(WcmTextLinksBar linksBar) throws Exception
    {
        // The link appears only when a store is selected; it fires the RestoreDefaults event,
        // handled by onRestoreDefaults.
        if(navState.objectStoreName != null)
        {
            WcmEventURL event = new WcmEventURL(this, "RestoreDefaults", null);
            linksBar.addItem(wsRestoreDefaultsText, event);
        }
    }

    /**
     * Returns the internal map of object stores.
     * @return a <code>Map</code> instance.
     * @throws Exception if an <code>Exception</code> occurs during execution.
     */
    private Map getInternalMap() throws Exception
    {
        // Maps store name to state; it is kept as the module property _objectStoresMap, created on
        // first use, and a null name is a valid key.
        Map m = (Map)getModuleProperty("_objectStoresMap");
        if(m == null)
        {
            m = new HashMap();
            setModuleProperty("_objectStoresMap", m);
        }
        return m;
    }

    /**
     * Returns the named state bundle.
     * @param  objectStoreName the name of the object store.
     * @return a <code>WcmObjectStoreState</code> instance.
     * @throws Exception if an <code>Exception</code> occurs during execution.
     */
    private WcmObjectStoreState getObjectStoreState(String objectStoreName) throws Exception
    {
        Map m = getInternalMap();
        WcmObjectStoreState state = (WcmObjectStoreState)m.get(objectStoreName);
        if(state == null)
        {
            // On a miss the state is copied from the store's prefs in the configuration, with the
            // magazine format string taken in this page's locale.
            WcmObjectStorePrefs osc = config.getObjectStorePrefs(objectStoreName);

            state = new WcmObjectStoreState();

            // Cache existing properties.
            state.documentNameProperty       = osc.getDocumentNameProperty();
            state.folderNameProperty         = osc.getFolderNameProperty();
            state.customObjectNameProperty       = osc.getCustomObjectNameProperty();
            state.detailedDocumentProps      = osc.getDetailedProps();
            state.magazineDocumentProps      = osc.getMagazineProps();
            // Get magazine format string as a resource because this property is localizable.
            state.magazineFormatString       = osc.getMagazineFormatStringPrefsLabel().getResource(locale);
            state.versionProps               = osc.getVersionProps();
            state.supportDeclareRecords      = osc.getSupportDeclareRecords();
            state.supportFilePlan            = osc.getSupportFilePlan();
            state.defaultFilePlan            = osc.getDefaultFilePlan();
            state.defaultFilePlanId          = osc.getDefaultFilePlanId();
            state.linkClassIDs               = osc.getLinkClassIDs();
            state.includeLinkSubclasses      = osc.getincludeLinkSubclasses();
            state.allowCreate                = osc.getAllowCreate();
            state.allowModify                = osc.getAllowModify();
            state.allowDelete                = osc.getAllowDelete();
            state.webContentManagementEnabled = osc.getWebContentManagementEnabled();
            state.customObjectTypeEnabled = osc.getCustomObjectTypeEnabled();
            state.rmPropertyViewRoles = osc.getRMPropertyViewAccess();
            state.accessRoles               = osc.getObjectStoreAccess();
            
            // Cache combo box items.
            if(objectStoreName != null)
            {
                // Combo lists need a named store. documentProps has an empty choice first;
                // customObjectProps collects the symbolic names of the type 15 list, including the
                // empty choice's empty name.
                state.documentProps     = getAvailableProperties(objectStoreName, 1, true);

                state.customObjectProps   = new HashSet();               
                WcmProperty[] coProps   = getAvailableProperties(objectStoreName, 15, true);
                for(int i = 0; i < coProps.length; i++)
                {
                	WcmProperty coProp = coProps[i];
                	state.customObjectProps.add(coProp.symbolicName);
                }
                
       
                // The name property lists come from the orderable properties of the two classes
                // given by ID; customObjectNameProps has no empty choice.
                state.documentNameProps = getBaseClassProperties(objectStoreName, "{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}");
                state.folderNameProps   = getBaseClassProperties(objectStoreName, "{01A3A8CA-7AEC-11D1-A31B-0020AF9FBB1C}");
                state.customObjectNameProps = getAvailableProperties(objectStoreName, 15, false);
            }

            // Cached even for a null name, so the next lookup of that name returns the same state.
            m.put(objectStoreName, state);
        }
        return state;
    }

    /**
     * @param props
     * @param symbolicName
     * @return String
     */
    private String findDisplayName(WcmProperty[] props, String symbolicName)
    {
        // A null name, or one that is not in props, yields an empty string, so that defaults cell
        // stays blank.
        if (symbolicName == null)
            return "";
        for(int i = 0; i < props.length; i++)
        {
            WcmProperty p = props[i];
            if(p.symbolicName.equals(symbolicName))
            {
                return getPropertyDisplayFullName(p);
            }
        }
        return "";
    }

    /**
     * @param props
     * @param symbolicNames
     * @param retArraySize
     * @return String[]
     */
    private String[] findDisplayNames(WcmProperty[] props, String[] symbolicNames, int retArraySize)
    {
        // Pads or cuts to retArraySize. Example: size 6 with two names gives two display names
        // followed by four empty strings; a seventh name would be ignored.
        String[] retVal = new String[retArraySize];
        for(int i = 0; i < retArraySize; i++)
        {
            String sSymName = null;
            if(i <= symbolicNames.length - 1)
                sSymName = symbolicNames[i];
            String sDisplayName = findDisplayName(props, sSymName);
            retVal[i] = sDisplayName;
        }
        return retVal;
    }

    /**
     * Page state kept for one object store.
     */
    private static class WcmObjectStoreState
	{
        /**
         * Combo box lists, filled only for a named store.
         */
        private WcmProperty[] folderNameProps;
        private WcmProperty[] documentNameProps;
        private WcmProperty[] customObjectNameProps;
        private WcmProperty[] documentProps;
        /**
         * Symbolic names usable for custom objects; panelFinish intersects the magazine and
         * detailed columns with this set.
         */
        private Set customObjectProps;

        private String documentNameProperty;
        private String folderNameProperty;
        private String customObjectNameProperty;
        private String magazineFormatString;
        /**
         * Saved column selections; readFormData replaces them with compacted arrays on every save.
         */
        private String[] magazineDocumentProps;
        private String[] magazineCustomObjectProps;
        private String[] detailedDocumentProps;
        private String[] detailedCustomObjectProps;
        private String[] versionProps;
        private boolean supportDeclareRecords;
        private boolean supportFilePlan;
        private String defaultFilePlan;
        private String defaultFilePlanId;
        /**
         * Role sets that onAddRole and onRemoveRole edit in place.
         */
        private Set rmPropertyViewRoles;
        private boolean webContentManagementEnabled;
        private boolean customObjectTypeEnabled;
        /**
         * Parallel arrays: entry i of each boolean array belongs to linkClassIDs[i].
         * onSetLinkClass and onRemoveLink resize all five together, and null means no link
         * classes.
         */
        private String[] linkClassIDs;
        private boolean[] includeLinkSubclasses;
        private boolean[] allowCreate;
        private boolean[] allowModify;
        private boolean[] allowDelete;
        private Set accessRoles;
    }
    
    /**
     * Class instance keeps track of available properties.
     */
    private static class WcmProperty implements Comparable
    {
        private String symbolicName;
        private String displayName;
        private boolean systemGenerated;
        /**
         * Collation key of displayName; it is set at construction for the empty entry and computed
         * lazily in compareTo for parsed entries.
         */
        private CollationKey key;

        private WcmProperty()
        {
            // The empty entry's key comes from an empty string.
            key = collator.getCollationKey("");
        }

        private WcmProperty(Element propdesc)
        {
            String isSysGen = WcmXMLUtil.getChildElementText(propdesc, "issysgen");
            // A property is system-generated only when issysgen is exactly 1;
            // getPropertyDisplayName and getPropertyDisplayFullName mark such names with a star.
            this.systemGenerated = isSysGen != null && isSysGen.equals("1");
            this.displayName = WcmXMLUtil.getChildElementText(propdesc, "name");
            this.symbolicName = WcmXMLUtil.getChildElementText(propdesc, "symname");
        }

        public int compareTo(Object o)
        {
            // Any object that is not a WcmProperty makes this property sort first.
            if (!(o instanceof WcmProperty))
                return -1;

            WcmProperty prop = (WcmProperty)o;

            // Keys are stored on both objects, so each display name is collated only once during a
            // sort.
            if (key == null)
                key = collator.getCollationKey(this.displayName);

            if (prop.key == null)
                prop.key = collator.getCollationKey(prop.displayName);

            int retVal = key.compareTo(prop.key);

            return retVal;
        }
    }
}
