/*
 * Builds and drives the multi-panel information page for one repository object, choosing its
 * panels, path label, action buttons and window chrome from the object type held in the shared
 * authoring state. initialize reads the page parameters and resolves a version series to a
 * concrete document ID. It then builds the label and print-view URL and adds the panels for that
 * type, before calling the base initialize and selecting any requested panel. On each request
 * onStartPage rebuilds the actions and the path title. onStateChanged patches cached version data
 * after versioning operations and redirects, while onExit and onSelectProperties end the page, the
 * latter returning chosen properties to an integrating client window.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.util.ActionConfiguration;
import com.fentanix.wcm.apps.server.presentation.util.ActionDefinition;
import com.fentanix.wcm.apps.server.presentation.util.ActionLink;
import com.fentanix.wcm.apps.server.ui.WcmInfoModule;
import com.fentanix.wcm.apps.server.ui.WcmPathLabel;
import com.fentanix.wcm.apps.server.ui.info.link.LinksInfoPage;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.WorkplaceActionConfiguration;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.apps.server.util.prefs.InfoPageConfig;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.HistoryDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmIcons;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmPanel;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSecurityPolicy;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Information page whose whole setup depends on the WcmAuthoringState fetched in initialize. Most
 * helpers below read state.objectType, state.objectStoreName and state.selectedID, so they are
 * only valid after initialize has set state. The panel helpers are reached only from the configure
 * methods that initialize calls.
 */
public class WcmSelectedObjectInfo extends WcmInfoModule
{

    /**
     * Messages added to the text links bar in addDefaultButtons next to the current and release
     * download URLs.
     */
    private static final WcmString wsDownloadCurrentMessage = new WcmString("server.WcmObjectInfo.ClickCurrentMessage", "To open current version, click {0}Current{1}");
    private static final WcmString wsDownloadReleaseMessage = new WcmString("server.WcmObjectInfo.ClickReleaseMessage", "To open release version, click {0}Release{1}");
    private static final WcmString wsInformation = new WcmString("server.WcmObjectInfo.Information", "Information");
    /**
     * Its only text is the placeholder {0}; getObjectTypeLabel fills it with the configured Path
     * label resource, so the object store type name comes entirely from label configuration.
     */
    private static final WcmString wsObjectStore = new WcmString("server.WcmObjectInfo.ObjectStore", "{0}");
    private static final WcmString wsPublishTemplate = new WcmString("server.WcmObjectInfo.PublishTemplate", "Publish Template");
    private static final WcmString wsStoredSearch = new WcmString("server.WcmObjectInfo.StoredSearch", "Stored Search");
    private static final WcmString wsSearchTemplate = new WcmString("server.WcmObjectInfo.SearchTemplate", "Search Template");
    private static final WcmString wsDocument = new WcmString("server.WcmObjectInfo.Document", "Document");
    private static final WcmString wsFolder = new WcmString("server.WcmObjectInfo.Folder", "Folder");
    private static final WcmString wsCustomObject = new WcmString("server.WcmObjectInfo.CustomObject", "Custom Object");
    private static final WcmString wsSecurityPolicy = new WcmString("server.WcmObjectInfo.SecurityPolicy", "Security Policy");
    private static final WcmString wsSecurityTemplate = new WcmString("server.WcmObjectInfo.SecurityTemplate", "Security Template");
    private static final WcmString wsWorkflowSubscription = new WcmString("server.WcmObjectInfo.WorkflowSubscription", "Workflow Subscription");
    private static final WcmString wsLink = new WcmString("server.WcmObjectInfo.Link", "Link From");
    private static final WcmString wsEvent = new WcmString("server.WcmObjectInfo.Event", "Event");
    /**
     * Shown as the label when the configured name property is missing or empty in getObjectLabel;
     * it is cached like any real name.
     */
    private static final WcmString wsNameUndefined = new WcmString("global.nameUndefined", "undefined name");
    /**
     * Panel titles for integration client windows. initialize picks Select Properties or Select
     * Property by the multiSelect parameter, and picks Inserted Properties when an
     * insertedProperties parameter is present.
     */
    private static final WcmString wsSelectProperties = new WcmString("server.WcmObjectInfo.SelectProperties", "Select Properties");
    private static final WcmString wsSelectProperty = new WcmString("server.WcmObjectInfo.SelectProperty", "Select Property");
    private static final WcmString wsClientDocumentInformation = new WcmString("server.WcmObjectInfo.ClientInformation", "Information");
    private static final WcmString wsInsertedProperties = new WcmString("server.WcmObjectInfo.InsertedProperties", "Inserted Properties");

    /**
     * These panels are handed to addPanel as classes, while the security, properties and event
     * panels are built as instances and configured here first.
     */
    private static final Class versionSeriesPageClass = WcmVersionSeriesInfoPage.class;
    private static final Class foldersFiledInPageClass = WcmFoldersFiledInInfoPage.class;
    private static final Class linksPageClass = LinksInfoPage.class;

    /**
     * Panel numbers accepted through the pageNumber page parameter on a new page; setPanelFromInit
     * maps each one to a WcmCommandString title and selects the panel whose title matches. Values
     * outside 1 to 10 select nothing.
     */
    public static final int SECURITY_PANEL = 1;
    public static final int ROOT_FOLDER_SECURITY_PANEL = 2;
    public static final int TEMPLATES_PANEL = 3;
    public static final int PROPERTIES_PANEL = 4;
    public static final int FOLDERS_FILE_IN_PANEL = 5;
    public static final int SYSTEM_PROPERTIES_PANEL = 6;
    public static final int VERSIONS_PANEL = 7;
    public static final int WEB_PROPERTIES_PANEL = 8;
    public static final int LINKS_PANEL = 9;
    public static final int HISTORY_PANEL = 10;

    // Class Members
    private WcmPathLabel pathLabel;
    /**
     * Authoring provider used for properties, versions, security rights and cached entries such as
     * the OutputXML and docVers keys; audp is read only for event objects in getObjectLabel.
     */
    private WcmAuthoringDataProvider adp;
    private HistoryDataProvider audp;
    /**
     * Shared authoring state. initialize rewrites its selectedID when a version series ID is
     * present, and onStateChanged may replace it with the global launch state.
     */
    private WcmAuthoringState state;
    private WcmController controller;
    /**
     * When false the page shows one specific version: the versions and filed-in panels are
     * skipped, actions are validated in specific-version mode, no download links are added and
     * documents get the version help page. Panels are added during initialize, so
     * setShowVersionsPage must run before initialize to change them.
     */
    private boolean bShowVersionsPage = true;
    /**
     * Set in initialize when the hideButtons parameter is present or the page runs in a client
     * sub-window; when true, configureActions adds no action buttons.
     */
    private boolean bHideActions = false;
    /**
     * True when the controller reports new page parameters; it triggers the access refresh, label
     * cache reset, panel resets and a fresh TAB lookup.
     */
    private boolean newPage = false;
    private String sPageURL;
    private String sObjectType;
    private String sLabel;
    private WcmWorkplaceConfig config;
    private WcmSitePrefs sitePrefs;
    private WcmDataStore ds;
    private String titlePath;
    /**
     * Relative URL of the printer friendly view. initialize builds it only for folder, custom
     * object, document and stored search types; for every other type it stays null.
     */
    private String sPrintViewURL;
    /**
     * Panel number requested through pageNumber on a new page, or -1 for none; setPanelFromInit
     * ignores any value of zero or less.
     */
    private int initPanel = -1;
    private Locale locale;

    /**
     *  Initialize Page
     * @throws Exception Thrown from subclasses.
     */
    public void initialize() throws Exception
    {
        // Controller, locale, config, site prefs and data store are cached in fields first because
        // every later step and helper reads them.
        controller = getController();
        locale = controller.getClientLocale();

        // register global events
        subscribeGlobalEvent("StateChanged");

        config = WcmWorkplaceConfig.getInstance(controller);
        sitePrefs = config.getSitePrefs();
        ds = controller.getDataStore();

        // get url info from controller
        sPageURL = getBaseUrl();

        // get object type parameter
        sObjectType = controller.getPageParameterString("objectType");
        // The help page is cleared up front; later steps set it only for specific page IDs or
        // object types, so every other page ends with no help page.
        controller.setHelpPage(null);

        // objectType is the one required parameter, since without it no panel set can be chosen;
        // the exception carries the configured home page as its return URL.
        if (sObjectType == null)
        {
            // set the return url to the default
            String sDefaultPage = controller.getConfiguredHome();
            WcmException e = new WcmException(locale, "server.WcmObjectInfo.badUrlParameters", "URL Parameters are invalid.  Click Return button to exit");
            e.setReturnUrl(sDefaultPage);
            throw e;
        }

        // Read before any panel is built, because each panel helper resets, registers or adds
        // children differently on a new page.
        newPage = controller.peekNewPageParameters();

        // see if there are the hideButtons parameter
        String sHideActions = controller.getPageParameterString("hideButtons");
        // Actions are hidden when hideButtons is present with any value, even an empty one, or
        // whenever the page runs as a client sub-window.
        bHideActions = (sHideActions != null || IntegrationUtil.isClientSubWindow(controller));

        // connect to the data provider
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        // Both providers are looked up by class name; the history provider is only read for event
        // objects.
        audp = (HistoryDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.HistoryDataProvider");

        // retrieve the state from data store
        state = WcmAuthoringState.getInstance(adp, controller);
        // pageNumber counts only on a new page; on any later request initPanel goes back to -1, so
        // setPanelFromInit selects nothing. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        String panel = controller.getPageParameterString("pageNumber");
        if (newPage && panel != null)
        {
            initPanel = Integer.parseInt(panel);
        }
        else
        {
            initPanel = -1;
        }


        // On a new page the provider recomputes user access and the cached label is dropped, so
        // getObjectLabel reads the name again; security templates and events skip this. The cache
        // key uses selectedID as it arrived, before the version series resolution below.
        if (newPage && state.objectType != BaseObject.TYPE_SECURITY_TEMPLATE &&
            state.objectType != BaseObject.TYPE_EVENT)
        {
            // let the data provider set the user access parameters
            adp.getUserAccess(state.objectStoreName, state.selectedID, state.objectType, true);

            // invalidate cache
            setModuleProperty("label_" + state.selectedID, null);
        }

        // retrieve the selectedID from the version series ID
        if (state.verSerID != null)
        {
            // With a version series ID, a selectedID of release or current is swapped for the
            // matching document ID, and any other non-empty ID is kept as it is.
            if (state.selectedID != null && state.selectedID.length() != 0)
            {
                // try retrieving using versions status
                if (state.selectedID.equals("release"))
                {
                    state.selectedID = adp.getCurrentMajorVersionDocID(state.objectStoreName, state.verSerID);
                }
                else if (state.selectedID.equals("current"))
                {
                    state.selectedID = adp.getCurrentVersionDocID(state.objectStoreName, state.verSerID);
                }
            }
            else
            {
                // try retrieving major version
                state.selectedID = adp.getCurrentMajorVersionDocID(state.objectStoreName, state.verSerID);
                // With no ID, the current major version is tried first; if that lookup returns
                // null or empty, the current version's ID is used instead.
                if (state.selectedID == null || state.selectedID.length() == 0)
                {
                    // try retrieving minor version instead
                    state.selectedID = adp.getCurrentVersionDocID(state.objectStoreName, state.verSerID);
                }
            }
        }


        // create a url for a Printer Friendly view
        if (state.objectType == BaseObject.TYPE_FOLDER ||
            state.objectType == BaseObject.TYPE_CUSTOMOBJECT ||
            state.objectType == BaseObject.TYPE_DOCUMENT ||
            state.objectType == BaseObject.TYPE_STORED_SEARCH)
        {
            // Stored searches keep the raw objectType parameter, so a variant such as
            // searchtemplate survives into the print view; other types use the canonical string
            // for their numeric type.
            String objectType;
            if (state.objectType == BaseObject.TYPE_STORED_SEARCH)
            {
                objectType = sObjectType;
            }
            else
            {
                objectType = WcmParameter.getObjectTypeString(state.objectType);
            }
            // Built before the panels are configured, because addWorkplacePropertiesPage and
            // addSystemPropertiesPage copy it into XSL parameters. Building it calls
            // getObjectLabel, which fills the label cache. The store name and label are encoded,
            // while IDs and version numbers are appended as they are.
            sPrintViewURL = "operations/PropertyPrintView.jsp?" + "objectStoreName" + "=" +
                WcmEncodingUtil.encodeLabel(state.objectStoreName) + "&" +
                "label" + "=" + WcmEncodingUtil.encodeLabel(getObjectLabel()) + "&" +
                "id" + "=" + state.selectedID + "&" +
                "objectType" + "=" + objectType+ "&" +
                "vsId"+ "=" + state.verSerID + "&" +
                "majorVersion" + "=" + state.majorVersion + "&" +
                "minorVersion" + "=" + state.minorVersion + "&" +
                "versionStatus" + "=" + state.versionStatus;
        }

        // build the label
        if (state.objectType == BaseObject.TYPE_OBJECT_STORE)
        {
            // Object stores are labelled by their store name, and security templates keep whatever
            // selectedLabel the state already holds; every other type reads its configured name
            // property.
            state.selectedLabel = state.objectStoreName;
        }
        else if (state.objectType != BaseObject.TYPE_SECURITY_TEMPLATE)
        {
            state.selectedLabel = getObjectLabel();
        }

        // sLabel captures the label before events replace state.selectedLabel with their display
        // name further down; action links use this captured value.
        sLabel = state.selectedLabel;

        // set the appropriate panels for the current object type
        switch (state.objectType)
        {
            // Each object type gets its own panel set; a type with no case here gets no panels
            // from this switch.
            case BaseObject.TYPE_OBJECT_STORE:
                {
                    configureObjectStoreInfoModules();
                    break;
                }
            case BaseObject.TYPE_FOLDER:
                {
                    configureFolderInfoModules();
                    break;
                }
            case BaseObject.TYPE_CUSTOMOBJECT:
                {
                    configureCustomObjectInfoModules();
                    break;
                }
            case BaseObject.TYPE_SECURITY_POLICY:
                {
                    configureSecurityPolicyInfoModules();
                    break;
                }
            case BaseObject.TYPE_SECURITY_TEMPLATE:
                {
                    configureSecurityTemplateInfoModules();
                    break;
                }
            case BaseObject.TYPE_LINK:
                {
                    configureLinkInfoModules();
                    break;
                }
            case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
                {
                    configureWorkflowSubscriptionInfoModules();
                    break;
                }
            case BaseObject.TYPE_EVENT:
                {
                    configureEventModules();
                    break;
                }
            case BaseObject.TYPE_STORED_SEARCH:
                {
                    configureStoredSearchInfoModules();
                    break;
                }
            case BaseObject.TYPE_PUBLISH_TEMPLATE:
                {
                    configurePublishTemplateInfoModules();
                    break;
                }
            case BaseObject.TYPE_DOCUMENT:
                {
                    configureDocumentInfoModules();
                    break;
                }
            default:
                {
                    break;
                }
        }

        // set the help page id
        if (controller.getPageId() != null &&
            controller.getPageId().equals("properties/WcmMoreObjectProperties"))
        {
            // The more-object-properties page shares the generic object help page.
            // configureActions may overwrite this later for folders, stored searches and
            // documents, since it runs during onStartPage.
            controller.setHelpPage("properties/WcmMoreObject");
        }

        // Security policies, security templates, links, workflow subscriptions and events get no
        // path label. onStartPage shows these types through setPath and calls
        // pathLabel.setPathTitle only for the others.
        if (state.objectType != BaseObject.TYPE_SECURITY_POLICY &&
            state.objectType != BaseObject.TYPE_SECURITY_TEMPLATE &&
            state.objectType != BaseObject.TYPE_LINK &&
            state.objectType != BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION &&
            state.objectType != BaseObject.TYPE_EVENT)
        {
            // add path label
            if (state.objectType == BaseObject.TYPE_FOLDER)
            {
                // The constructor value follows the same per-type choice as the security and
                // properties pages: 6 for folders, 7 for custom objects and 5 for everything else.
                pathLabel = new WcmPathLabel(6);
            }
            else if (state.objectType == BaseObject.TYPE_CUSTOMOBJECT)
            {
                pathLabel = new WcmPathLabel(7);
            }
            else
            {
                pathLabel = new WcmPathLabel(5);
            }

            // For Publish Templates, Stored Searches, Folders, Object Stores and Custom Objects hide the state icons (from the Path Label)
            switch(state.objectType)
            {
                // These types show no state icons and no add-item link; with no default case,
                // documents and any other type keep both.
                case BaseObject.TYPE_PUBLISH_TEMPLATE:
                case BaseObject.TYPE_STORED_SEARCH:
                case BaseObject.TYPE_FOLDER:
                case BaseObject.TYPE_OBJECT_STORE:
                case BaseObject.TYPE_CUSTOMOBJECT:
                {
                    pathLabel.setStateIcons(false);
                    pathLabel.setAddItemLinkUrl(false);
                    break;
                }
            }

            // Client windows never show the add-item link, whatever the type.
            if (IntegrationUtil.isClientWindow(getController()))
            {
                pathLabel.setAddItemLinkUrl(false);
            }

            // Registered as a child first, then placed in the layout's center region.
            addChild(pathLabel);
            layout.addModule("center", pathLabel);
        }

        // The decoded path parameter serves twice: as the title-bar path after the base
        // initialize, and as the title flag, which is true when the path is null or empty.
        titlePath = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("path"));
        
        // set multiSelect Mode
    String multiSelect = getController().getPageParameter("multiSelect");
    // A missing multiSelect defaults to true, which onSelectProperties reads as check-box
    // selection; each method that reads the parameter repeats this default.
    if (multiSelect == null) multiSelect = "true";
    // set the Integration Command Name
    String appIntCommandName = controller.getPageParameter("commandName");
        
    // in Client Windows
    if ( IntegrationUtil.isClientWindow(controller) && appIntCommandName != null)
    {
      // check for inserted properties mode
      String insertedPropertiesXml = getController().getPageParameter("insertedProperties");
      // In an integration client window launched with a command name, insertedProperties takes
      // precedence over multiSelect when choosing the title. The tree view and the
      // appIntTreeViewInfo bar are switched off after either choice.
      if (insertedPropertiesXml != null)
      {
          setMultiPanelModuleTitle(wsInsertedProperties, titlePath == null ? true : titlePath.length() == 0);
      }
      else
      {
        if (multiSelect != null)
        {
          if (multiSelect.equalsIgnoreCase("true"))
          {
              setMultiPanelModuleTitle(wsSelectProperties, titlePath == null ? true : titlePath.length() == 0);
          }
          else
          {
            setMultiPanelModuleTitle(wsSelectProperty, titlePath == null ? true : titlePath.length() == 0);
          }
        }
      }
      layout.renderLeftRegionBar(false, "appIntTreeViewInfo");
      setRenderTreeView(false);
    } 
    // in Client Sub-Windows
    else if ( IntegrationUtil.isClientSubWindow(controller))
    {
            // Client sub-windows always pass true as the title flag, whatever the path parameter
            // holds.
            setMultiPanelModuleTitle(wsClientDocumentInformation, true);
    }
    else
    {
            // Regular windows show the treeViewInfo left region bar.
            setMultiPanelModuleTitle(wsInformation, (titlePath==null) ? true : titlePath.length() == 0);
      layout.renderLeftRegionBar(true, "treeViewInfo");
    }
    // appIntTreeViewInfo is rendered in every case except a client window launched with a command
    // name.
    if (!IntegrationUtil.isClientWindow(controller) || appIntCommandName == null)
      layout.renderLeftRegionBar(true, "appIntTreeViewInfo");

        // events show their display name as label
        if (state.objectType == BaseObject.TYPE_EVENT)
        {
            // Events are labelled by the displayName parameter; sLabel already holds the label
            // read through the history provider.
            state.selectedLabel = controller.getPageParameter("displayName");
        }

        // Panels, the path label and titles are all set before the base initialize runs; the title
        // path and panel selection are applied only after it returns.
        super.initialize();

        // set the path label
        if (titlePath != null)
        {
            titleBarModule.setTitlePath(titlePath);
        }

        // Runs last because it searches panelList, which the configure methods above filled
        // through addPanel.
        setPanelFromInit();
    }

    /**
     * Initialize modules for the Link Info Page
     * @throws Exception Thrown from subclasses.
     */
    private void configureLinkInfoModules() throws Exception
    {
        // test to make sure this link type exists in the grant link classes
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(controller);
        // Object store link preferences decide whether the link can be edited. The link is
        // read-only when its class fails checkLinkClass against the configured class IDs, subclass
        // flags and modify flags. That flag applies to both the properties and the security
        // panels.
        WcmObjectStorePrefs osPrefs = config.getObjectStorePrefs(state.objectStoreName);
        String[] linkClassIDs = osPrefs.getLinkClassIDs();
        boolean[] linkClassSubClasses = osPrefs.getincludeLinkSubclasses();
        boolean[] linkAllowModify = osPrefs.getAllowModify();
        String classId = adp.getLinkClassId(state.objectStoreName, state.selectedID);
        boolean isReadOnly = !adp.checkLinkClass(state.objectStoreName, classId, linkClassIDs, linkClassSubClasses, linkAllowModify);

        addPropertiesPage(isReadOnly);
        addSystemPropertiesPage();
        addSecurityPage(isReadOnly);
    }

  
    /**
     * Returns the object's display name from its configured name property and caches it under
     * label_ plus selectedID. Events read source properties from the history provider, and every
     * other type reads from the authoring provider. If the read fails, the cached label from an
     * earlier success is returned; with no cached label a WcmException is thrown.
     */
    private String getObjectLabel() throws Exception
    {
        String sNameProperty = sitePrefs.getNameProperty(state.objectStoreName, state.objectType);

        // errors are only rethrown when no cached label exists
        String sLabel;
        Document output = null;
        try
        {
               if (state.objectType == BaseObject.TYPE_EVENT)
               {
                output = audp.getSourcePropertiesXML(
                state.objectStoreName, state.selectedID, null);
               }
               else
               {
                   output = adp.getProperties(state.objectStoreName, state.selectedID, state.objectType, null, false);
               }
  }
        catch(Exception e)
        {
            String localLabel = (String) getModuleProperty("label_" + state.selectedID);
            if (localLabel == null)
                throw new WcmException(locale, "server.WcmObjectInfo.cannotgetproperties", "Error: Cannot access this object");
            return localLabel;
        }
        WcmXMLProperties props = new WcmXMLProperties(output);
        // This local sLabel shadows the field of the same name; the field is assigned only in
        // initialize.
        sLabel = props.getPropertyValueByName(sNameProperty);
        if (sLabel == null || sLabel.length() == 0)
        {
            sLabel = wsNameUndefined.toString(locale);
        }

        // put label in cache
        setModuleProperty("label_" + state.selectedID, sLabel);

        return sLabel;
    }

    /**
     * Calls made after initialize no longer change the panels, but still affect the actions, help
     * page and download links that are built on each request.
     */
    public void setShowVersionsPage(boolean on)
    {
        bShowVersionsPage = on;
    }

    /**
     * Initialize modules for the Object Store Info Page
     * @throws Exception Thrown from subclasses.
     */
    private void configureObjectStoreInfoModules() throws Exception
    {
        // Object stores show only system properties and root folder security; no properties panel
        // is built for them.
        addSystemPropertiesPage();
        addRootFolderSecurityPage();
    }

    /**
     * Initialize modules for the Folder Info Page
     * @throws Exception Thrown from subclasses.
     */
    private void configureFolderInfoModules() throws Exception
    {
        addPropertiesPage();
        addSystemPropertiesPage();
        addSecurityPage();
        addLinksInfoPage();
        addHistoryInfoPage();
    }

    /**
     * Initialize modules for the Updated Properties, Filed Properties, Unfiled Properties,
     * and Deleted Properties
     * @throws Exception Thrown from subclasses.
     */
    private void configureEventModules() throws Exception
    {
        // mode chooses the event panels, compared without regard to case. UpdateEvent, FileEvent
        // and UnFileEvent add one panel each, DeletionEvent adds properties and system properties,
        // and any other value adds none.
        String mode = controller.getPageParameter("mode");

        if (mode.compareToIgnoreCase("UpdateEvent") == 0)
        {
            addModifiedProperties();
        }
        else if (mode.compareToIgnoreCase("FileEvent") == 0)
        {
            addObjectFileUnFile("FileEvent");
        }
        else if (mode.compareToIgnoreCase("UnFileEvent") == 0)
        {
            addObjectFileUnFile("UnFileEvent");
        }
        else if (mode.compareToIgnoreCase("DeletionEvent") == 0)
        {
            addDeletionProperties();
            addDeletionSystemProperties();
        }
    }

    /**
     * Initialize modules for the Publish Template Info Page
     * @throws Exception Thrown from subclasses.
     */
    private void configurePublishTemplateInfoModules() throws Exception
    {
        addPropertiesPage();
        addSystemPropertiesPage();
        addSecurityPage();
        addVersionsPage();
        addFoldersFiledInPage();
        addLinksInfoPage();
    }

    /**
     * Initialize modules for the Custom Object Info Page
     * @throws Exception Thrown from subclasses.
     */
    private void configureCustomObjectInfoModules() throws Exception
    {
        addPropertiesPage();
        addSystemPropertiesPage();
        addSecurityPage();
        addFoldersFiledInPage();
        addLinksInfoPage();
        addHistoryInfoPage();

        // set the help page id
        if (controller.getPageId().equals("properties/WcmMoreCustomObject"))
        {
            // The more-custom-object page shares the generic object help page.
            controller.setHelpPage("properties/WcmMoreObject");
        }
    }

    /**
     * Initialize modules for the Security Template Info Page
     * @throws Exception Thrown from subclasses.
     */
    private void configureSecurityTemplateInfoModules() throws Exception
    {
        // Security templates show their properties page plus a security panel that is always
        // read-only.
        addSecurityTemplateInfoPage();
        // always put in Read-Only mode
        addSecurityPage(true);
    }

    /**
     * Initialize modules for the Security Policy Info Page
     * @throws Exception Thrown from subclasses.
     */
    private void configureSecurityPolicyInfoModules() throws Exception
    {
        // Security policies get a read-only properties page, system properties, their templates
        // list and a read-only security panel.
        addWorkplacePropertiesPage(true);
        addSystemPropertiesPage();
        addSecurityTemplatesPage();
        // always put in Read-Only mode
        addSecurityPage(true);
    }

    /**
     * Initialize modules for the Workflow Subscription Info Page
     * @throws Exception Thrown from subclasses.
     */
    private void configureWorkflowSubscriptionInfoModules() throws Exception
    {
        addWorkplacePropertiesPage(true);
        addSystemPropertiesPage();
        // always put in Read-Only mode
        addSecurityPage(true);
    }

    /**
     * Stored searches, including search templates, receive the same sequence of panels as
     * documents in a regular window.
     */
    private void configureStoredSearchInfoModules() throws Exception
    {
        addPropertiesPage();
        addSystemPropertiesPage();
        addSecurityPage();
        addVersionsPage();
        addFoldersFiledInPage();
        addLinksInfoPage();
        addHistoryInfoPage();
    }

    /**
     * Initialize modules for the Document Info Page
     * @throws Exception Thrown from subclasses.
     */
    private void configureDocumentInfoModules() throws Exception
    {
        // set multiSelect Mode
        String multiSelect = controller.getPageParameter("multiSelect");
        // With the default of true, the client-window test alone decides. Client windows get only
        // the properties page, which is read-only unless an external properties class is
        // configured, and other windows get the full set.
        if (multiSelect == null) multiSelect = "true";

        // client windows only show the properties page
        if (IntegrationUtil.isClientWindow(controller) && multiSelect != null)
        {
            addPropertiesPage();
        }                
        else
        {
            addPropertiesPage();
            addSystemPropertiesPage();
            addSecurityPage();
            addVersionsPage();
            addFoldersFiledInPage();
            addLinksInfoPage();
            addHistoryInfoPage();
        }
    }

    /**
     * Returns the configured action definitions filtered for this object. Each one must pass
     * validateAction with the objectType parameter, mime type, class, version status and store. It
     * is dropped if hidden in info pages, or if hidden in thick client windows when the page is
     * one. noMajorVersion is true when the state's major version is 0, for example a document at
     * 0.3.
     */
    private List configureActionsDefinitions() throws Exception
    {
        List actionDefinitions = ActionConfiguration.getActionDefinitions(IntegrationUtil.isThickClientWindow(controller));

        WorkplaceActionConfiguration helper = new WorkplaceActionConfiguration(config, ds, getController());
        // Showing a single version (versions panel off) switches the helper into specific-version
        // mode.
        boolean bShowingSpecificVersion = !bShowVersionsPage;
        helper.setForSpecificVersion(bShowingSpecificVersion);

        // run the list through the filter and return that version of the list
        List validActionDefinitions = new ArrayList();

        // Records management applies only to documents in stores that support declaring records,
        // and only when the site reports records management as installed.
        boolean isRecordManagement = false;
        if (state.objectType == BaseObject.TYPE_DOCUMENT)
        {
            WcmObjectStorePrefs osPrefs = config.getObjectStorePrefs(state.objectStoreName);
            if (osPrefs.getSupportDeclareRecords() && sitePrefs.getIsRecordsManagementInstalled())
            {
                isRecordManagement = true;
            }
        }

        for (int i = 0; i < actionDefinitions.size(); i++)
        {
            ActionDefinition ad = (ActionDefinition) actionDefinitions.get(i);

            // Remove actions based on the property values and configurations
            boolean noMajorVersion = (state.majorVersion == 0) ? true : false;
            if (isRecordManagement)
            {
                state.getValue("RecordInformationId");
    
                if (!helper.validateAction(ad, sObjectType, state.mimeType, state.classID, state.versionStatus, noMajorVersion, state.objectStoreName, state.objectID, null, null))
                {
                    continue;
                }
            }
            else
            {
                if (!helper.validateAction(ad, sObjectType, state.mimeType, state.classID, state.versionStatus, noMajorVersion, state.objectStoreName, state.objectID, null, null))
                {
                    continue;
                }
            }
           
            if (ad.isHiddenInInfoPages()) continue;
            if (ad.isHiddenInThickClientWindow() && IntegrationUtil.isThickClientWindow(controller))
                continue;

            validActionDefinitions.add(ad);
        }

        return validActionDefinitions;
    }

    /**
     * Builds the getContent page URL. Callers pass the word current or release instead of a
     * document ID, together with the version series ID. The store name and objectType parameter
     * are encoded, while the IDs are not.
     */
    private String getDownloadUrl(String selectedID) throws Exception
    {
        return getPageUrl("getContent", "id=" + selectedID + "&" +
                          "vsId" + "=" + state.verSerID + "&" +
                          "objectStoreName" + "=" + WcmEncodingUtil.encodeLabel(state.objectStoreName) + "&" +
                          "objectType" + "=" + WcmEncodingUtil.encodeLabel(sObjectType));
    }

    /////////////////////////////////////
    // Panel Creation Methods
    /////////////////////////////////////
    private void addSecurityPage() throws Exception
    {
        // Editable by default; read-only callers use the overload.
        addSecurityPage(false);
    }

    /**
     * Picks the security page mode from the object type and marks the page read-only when asked.
     * On a new page it adds the page as a child, resets it and unregisters it from the controller
     * before handing it to addPanel. On later requests the page goes straight to addPanel.
     */
    private void addSecurityPage(boolean isReadOnly) throws Exception
    {
        WcmSecurityInfoPage securityPage;

        // pick the security module mode for the object type
        if (state.objectType == BaseObject.TYPE_FOLDER)
        {
            securityPage = new WcmSecurityInfoPage(6);
        }
        else if (state.objectType == BaseObject.TYPE_CUSTOMOBJECT)
        {
            securityPage = new WcmSecurityInfoPage(7);
        }
        else if (state.objectType == BaseObject.TYPE_SECURITY_POLICY)
        {
            securityPage = new WcmSecurityInfoPage(15);
        }
        else if (state.objectType == BaseObject.TYPE_SECURITY_TEMPLATE)
        {
            securityPage = new WcmSecurityInfoPage(18);
        }
        else if (state.objectType == BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION)
        {
            securityPage = new WcmSecurityInfoPage(24);
        }
        else if (state.objectType == BaseObject.TYPE_LINK)
        {
            securityPage = new WcmSecurityInfoPage(26);
        }
        else
        {
            securityPage = new WcmSecurityInfoPage(5);
        }
        securityPage.setName("securityPage");

        if (isReadOnly)
        {
            // always put in Read-Only mode
            securityPage.setReadOnly(true);
        }

        if (newPage)
        {
            addChild(securityPage);
            securityPage.reset();

            // put the securityPage in restore state
            controller.unRegisterModule(securityPage);
        }

        addPanel(securityPage, WcmCommandString.SECURITY, WcmCommandString.SECURITY);
    }

    /**
     * Root folder security always uses the folder mode and is always added as a child. Only the
     * reset depends on newPage, and this helper has no unregister step.
     */
    private void addRootFolderSecurityPage() throws Exception
    {
        WcmSecurityInfoPage securityPage = new WcmSecurityInfoPage(6);
        securityPage.setName("securityPage");
        addChild(securityPage);

        if (newPage)
        {
            securityPage.reset();
        }

        addPanel(securityPage, WcmCommandString.ROOT_FOLDER_SECURITY, WcmCommandString.ROOT_FOLDER_SECURITY);
    }

    private void addPropertiesPage() throws Exception
    {
        addPropertiesPage(false);
    }

    /**
     * InfoPageConfig may name a replacement panel class for the object's mime type and class ID.
     * That class is loaded by name and added as a class, so an unknown name fails with
     * ClassNotFoundException. Otherwise the workplace properties page is used, and it is forced
     * read-only in any client window.
     */
    private void addPropertiesPage(boolean isReadOnly) throws Exception
    {
        // Allow for external Class Definitions to provide a properties page
        String className = InfoPageConfig.getPropertiesPageClass(state.mimeType, state.classID);
        if (className != null)
        {
            Class c = Class.forName(className);
            addPanel(c, WcmCommandString.PROPERTIES);
        }
        else
        {
            // check for the client window and multi select option
            String multiSelect = controller.getPageParameter("multiSelect");
            if (multiSelect == null) multiSelect = "true";
            if ( IntegrationUtil.isClientWindow(controller) && multiSelect != null)
            {
                addWorkplacePropertiesPage(true);
            }                
            else
            {
                addWorkplacePropertiesPage(isReadOnly);
            }
        }        
    }

    /**
     * Update events show a single modified properties panel.
     */
    private void addModifiedProperties() throws Exception
    {
        ModifiedPropertiesInfoPage modifiedPropertiesInfoPage = new ModifiedPropertiesInfoPage();
    addChild(modifiedPropertiesInfoPage);
    addPanel(modifiedPropertiesInfoPage , WcmCommandString.MODIFIED_PROPERTIES, WcmCommandString.MODIFIED_PROPERTIES);
    }

    /**
     * mode is FileEvent or UnFileEvent as passed by configureEventModules; any value other than
     * FileEvent gets the unfiled title.
     */
    private void addObjectFileUnFile(String mode) throws Exception
    {
        ObjectFileUnfileInfoPage objectFileUnfileInfoPage = new ObjectFileUnfileInfoPage(mode);
    addChild(objectFileUnfileInfoPage);

    if (mode.compareToIgnoreCase("FileEvent") == 0)
          {
           addPanel(objectFileUnfileInfoPage , WcmCommandString.ITEM_FILED, WcmCommandString.ITEM_FILED);
          }
        else
          {
           addPanel(objectFileUnfileInfoPage , WcmCommandString.ITEM_UNFILED, WcmCommandString.ITEM_UNFILED);
          }

     }

    /**
     * Both deletion panels are added under explicit child names; the other panels use addChild
     * without a name.
     */
    private void addDeletionProperties() throws Exception
    {
        DeletionPropertiesInfoPage deletionPropertiesInfoPage = new DeletionPropertiesInfoPage();
        addChild(deletionPropertiesInfoPage, "deletionPropertiesInfoPage");
        addPanel(deletionPropertiesInfoPage, WcmCommandString.PROPERTIES, WcmCommandString.PROPERTIES);
    }

    private void addDeletionSystemProperties() throws Exception
    {
        DeletionGeneralPropsInfoPage deletionGeneralPropsInfoPage = new DeletionGeneralPropsInfoPage();
        addChild(deletionGeneralPropsInfoPage, "deletionGeneralPropsInfoPage");
        addPanel(deletionGeneralPropsInfoPage, WcmCommandString.SYSTEM_PROPERTIES, WcmCommandString.SYSTEM_PROPERTIES);
    }

    /**
     * Lists the templates of a security policy, built in the same mode value (15) that security
     * policies use for their security and properties pages.
     */
    private void addSecurityTemplatesPage() throws Exception
    {
        WcmTemplatesInfoPage templateInfoPage = new WcmTemplatesInfoPage(15);
        addChild(templateInfoPage);
        if (newPage)
        {
            templateInfoPage.reset();
        }
        addPanel(templateInfoPage, WcmCommandString.TEMPLATES, WcmCommandString.TEMPLATES);
    }

    private void addSecurityTemplateInfoPage() throws Exception
    {
        WcmSecurityTemplatePropertiesInfoPage templateInfoPage = new WcmSecurityTemplatePropertiesInfoPage(18);
        addChild(templateInfoPage);
        if (newPage)
        {
            templateInfoPage.reset();
        }
        addPanel(templateInfoPage, WcmCommandString.PROPERTIES, WcmCommandString.PROPERTIES);
    }

    /**
     * Creates the properties panel in the mode chosen for the object type. Folders, custom objects
     * and the default branch receive the print view URL, icon and localized command as XSL
     * parameters, while security policies and links do not. In the default branch, types other
     * than documents and stored searches pass a null print view URL.
     */
    private void addWorkplacePropertiesPage(boolean isReadOnly) throws Exception
    {
	WcmSelectPropertiesPage propertiesPage;
		
        // pick the properties page mode for the object type
        if (state.objectType == BaseObject.TYPE_FOLDER)
        {
            propertiesPage = new WcmSelectPropertiesPage(6);
            propertiesPage.setXSLParameter("printViewURL", sPrintViewURL);
            propertiesPage.setXSLParameter("printViewIcon", "images/action/PrintView16.gif");
            propertiesPage.setXSLParameter("printViewCommand", WcmCommandString.PRINTER_FRIENDLY_VIEW.toString(locale));
        }
        else if (state.objectType == BaseObject.TYPE_CUSTOMOBJECT)
        {
            propertiesPage = new WcmSelectPropertiesPage(7);
            propertiesPage.setXSLParameter("printViewURL", sPrintViewURL);
            propertiesPage.setXSLParameter("printViewIcon", "images/action/PrintView16.gif");
            propertiesPage.setXSLParameter("printViewCommand", WcmCommandString.PRINTER_FRIENDLY_VIEW.toString(locale));
        }
        else if (state.objectType == BaseObject.TYPE_SECURITY_POLICY)
        {
            propertiesPage = new WcmSelectPropertiesPage(15);
        }
        else if (state.objectType == BaseObject.TYPE_LINK)
        {
            propertiesPage = new WcmSelectPropertiesPage(26);
        }
        else
        {
            propertiesPage = new WcmSelectPropertiesPage(5);
            propertiesPage.setXSLParameter("printViewURL", sPrintViewURL);
            propertiesPage.setXSLParameter("printViewIcon", "images/action/PrintView16.gif");
            propertiesPage.setXSLParameter("printViewCommand", WcmCommandString.PRINTER_FRIENDLY_VIEW.toString(locale));
        }

        if (newPage)
        {
            addChild(propertiesPage);
            propertiesPage.reset();

            // put the propertiesPage in restore state
            controller.unRegisterModule(propertiesPage);
        }

        // A mode page parameter equal to readonly also forces read-only, so a caller passing false
        // can still be overridden from the URL.
        String sReadOnly = controller.getPageParameterString("mode");
        if (isReadOnly || (sReadOnly != null && sReadOnly.equals("readonly")))
        {
            // always put in Read-Only mode
            propertiesPage.setReadOnly(true);
        }

        addPanel(propertiesPage, WcmCommandString.PROPERTIES, WcmCommandString.PROPERTIES);
    }

    /**
     * Filed-in folders are listed only when all versions are shown.
     */
    private void addFoldersFiledInPage() throws Exception
    {
        if (bShowVersionsPage)
        {
            addPanel(foldersFiledInPageClass, WcmCommandString.FOLDERS_FILE_IN);
        }
    }

    /**
     * Always adds the system properties panel. Print view parameters go only to the four types for
     * which initialize built sPrintViewURL, so here that URL is never null.
     */
    private void addSystemPropertiesPage() throws Exception
    {
        WcmGeneralPropsInfoPage generalPropsInfoPage = new WcmGeneralPropsInfoPage();
    
        // add the printer friendly view for the printable object types
        if (state.objectType == BaseObject.TYPE_FOLDER || 
            state.objectType == BaseObject.TYPE_CUSTOMOBJECT || 
            state.objectType == BaseObject.TYPE_DOCUMENT ||
            state.objectType == BaseObject.TYPE_STORED_SEARCH)
        {
            generalPropsInfoPage.setXSLParameter("printViewURL", sPrintViewURL);
            generalPropsInfoPage.setXSLParameter("printViewIcon", "images/action/PrintView16.gif");
            generalPropsInfoPage.setXSLParameter("printViewCommand", WcmCommandString.PRINTER_FRIENDLY_VIEW.toString(locale));
        }

        addPanel(generalPropsInfoPage, WcmCommandString.SYSTEM_PROPERTIES, WcmCommandString.SYSTEM_PROPERTIES);
    }

    private void addHistoryInfoPage() throws Exception
    {
    }

    /**
     * The versions panel appears only when all versions are shown and the version status is
     * neither 3 nor 4; for example status 1 or 2 gets it.
     */
    private void addVersionsPage() throws Exception
    {
        // add versions page
        if (bShowVersionsPage && state.versionStatus != 4 &&
                                 state.versionStatus != 3)
        {
            addPanel(versionSeriesPageClass, WcmCommandString.VERSIONS);
        }
    }

    private void addLinksInfoPage() throws Exception
    {
        addPanel(linksPageClass, WcmCommandString.LINKS);
    }

    /**
     * Returns the type icon path for the current object, or null for types with no case, such as
     * links and events. Documents take their icon from the mimeType page parameter rather than
     * from state.mimeType.
     */
    private String getMimeIconURL() throws Exception
    {
        switch (state.objectType)
        {
            case BaseObject.TYPE_DOCUMENT:
            {
                String sMimeType = controller.getPageParameterString("mimeType");
                return WcmIcons.getSmallIcon(sMimeType);
            }
            case BaseObject.TYPE_FOLDER:
            {
                return "images/type/Folder16.gif";
            }
            case BaseObject.TYPE_CUSTOMOBJECT:
            {
                return "images/type/CustomObject16.gif";
            }
            case BaseObject.TYPE_SECURITY_POLICY:
            {
                return "images/type/SecurityPolicy16.gif";
            }
            case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
            {
                return "images/type/WorkflowSubscription16.gif";
            }
            case BaseObject.TYPE_STORED_SEARCH:
            {
                // Stored search variants are told apart by the raw objectType parameter:
                // storedsearch and searchtemplate have their own icons, and any other value falls
                // back to the custom object icon.
                if (sObjectType.equalsIgnoreCase("storedsearch"))
                {
                    return "images/type/StoredSearch16.gif";
                }
                else if (sObjectType.equalsIgnoreCase("searchtemplate"))
                {
                    return "images/type/SearchTemplate16.gif";
                }
                return "images/type/CustomObject16.gif";
            }
            case BaseObject.TYPE_PUBLISH_TEMPLATE:
            {
                return "images/type/PublishTemplate16.gif";

            }
            case BaseObject.TYPE_SECURITY_TEMPLATE:
            {
                // we have to check for a version series object
                Document doc = (Document) adp.getClassProperty("OutputXML"+ state.objectStoreName + state.selectedID);
                WcmXMLSecurityPolicy securityXML = WcmXMLSecurityPolicy.getXMLSecurityPolicy(doc);
                if (securityXML.isApplicationTemplate(state.applyStateID))
                {
                    return "images/type/ApplicationTemplate16.gif";
                }
                else
                {
                    return "images/type/VersionTemplate16.gif";
                }
            }
            case BaseObject.TYPE_OBJECT_STORE:
            {
                return "images/type/ObjectStore16.gif";
            }
        }

        return null;
    }

    /**
     * Returns the localized type name that onStartPage uses as the path title; any type without a
     * case returns null.
     */
    private String getObjectTypeLabel() throws Exception
    {
        switch (state.objectType)
        {
            case BaseObject.TYPE_DOCUMENT:
            {
                return wsDocument.toString(locale);
            }
            case BaseObject.TYPE_FOLDER:
            {
                return wsFolder.toString(locale);
            }
            case BaseObject.TYPE_CUSTOMOBJECT:
            {
                return wsCustomObject.toString(locale);
            }
            case BaseObject.TYPE_SECURITY_POLICY:
            {
                return wsSecurityPolicy.toString(locale);
            }
            case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
            {
                return wsWorkflowSubscription.toString(locale);
            }
            case BaseObject.TYPE_EVENT:
            {
                return wsEvent.toString(locale);
            }
            case BaseObject.TYPE_STORED_SEARCH:
            {
                // Uses the same variant test as getMimeIconURL, so the label and the icon agree
                // for every stored search variant.
                if (sObjectType.equalsIgnoreCase("storedsearch"))
                {
                    return wsStoredSearch.toString(locale);
                }
                else if (sObjectType.equalsIgnoreCase("searchtemplate"))
                {
                    return wsSearchTemplate.toString(locale);
                }
                return wsCustomObject.toString(locale);
            }
            case BaseObject.TYPE_LINK:
            {
                return wsLink.toString(locale);
            }
            case BaseObject.TYPE_PUBLISH_TEMPLATE:
            {
                return wsPublishTemplate.toString(locale);
            }
            case BaseObject.TYPE_SECURITY_TEMPLATE:
            {
                return wsSecurityTemplate.toString(locale);
            }
            case BaseObject.TYPE_OBJECT_STORE:
            {
                PrefsLabel objectStoreLabel = LabelConfiguration.getConfiguredLabel("Path");
                return wsObjectStore.toString(locale, objectStoreLabel.getResource(locale));
            }
        }

        return null;
    }

    /**
     * Sets the help page for the type and, unless actions are hidden, turns each filtered action
     * definition into an anchor for the action buttons. onStartPage calls it on every request, so
     * the buttons always reflect the current state values.
     */
    private void configureActions() throws Exception
    {
        // Set the Help Page Link
        if (state.objectType == BaseObject.TYPE_FOLDER)
        {
            controller.setHelpPage("properties/WcmMoreFolder");
        }
        else if (state.objectType == BaseObject.TYPE_STORED_SEARCH)
        {
            controller.setHelpPage("properties/WcmMoreSearch");
        }
        else if (state.objectType == BaseObject.TYPE_DOCUMENT &&
                controller.getPageId() != null &&
                controller.getPageId().equals("properties/WcmMoreObject"))
        {
            // On the generic object page, documents get the document help when all versions are
            // shown and the version help when only one version is shown.
            if (bShowVersionsPage)
            {
                controller.setHelpPage("properties/WcmMoreDocument");
            }
            else
            {
                controller.setHelpPage("properties/WcmMoreVersion");
            }
        }

        // only create actions if they are not hidden
        if (!bHideActions)
        {
            List actionDefinitions = configureActionsDefinitions();
            int len = actionDefinitions.size();

            TimeZone timeZone = DateControlUtil.getTimeZone(controller);

            for (int i=0; i<len; i++)
            {
                ActionDefinition ad = (ActionDefinition) actionDefinitions.get(i);

                // automatically build an action link from these values
                ActionLink actionLink = new ActionLink(ad);
                // Each link carries sLabel captured in initialize and the raw objectType
                // parameter, not the canonical type string.
                actionLink.setObjectStoreName(state.objectStoreName);
                actionLink.setObjectID(state.selectedID);
                actionLink.setObjectLabel(sLabel);
                actionLink.setVersionSeriesID(state.verSerID);
                actionLink.setClassID(state.classID);

                actionLink.setMimeType(state.mimeType);
                actionLink.setObjectType(sObjectType);

                actionLink.setMinorVersion(state.minorVersion);
                actionLink.setMajorVersion(state.majorVersion);
                actionLink.setVersionStatus(state.versionStatus);
                actionLink.setTimeZone(timeZone);

                // build the url with the parameters
                String sURL = actionLink.getActionURL();
                // Relative action URLs are made absolute from the base chosen by the definition's
                // key. rm uses the records management base URL, wcm the configured base URL, and
                // anything else, including no key, the page's base path. Each is joined to the
                // relative URL by catPathParts with a slash, and URLs starting with http are left
                // unchanged.
                if (!sURL.startsWith("http"))
                {
                    // create absolute action url
                    String baseURLKey = ad.getBaseURLKey();
                    if (baseURLKey != null && baseURLKey.equalsIgnoreCase("rm"))
                    {
                        sURL = WcmStringEditor.catPathParts(sitePrefs.getRMbaseURL(), sURL, "/");
                    }
                    else if (baseURLKey != null && baseURLKey.equalsIgnoreCase("wcm"))
                    {
                        sURL = WcmStringEditor.catPathParts(sitePrefs.getWCMBaseURL(), sURL, "/");
                    }
                    else
                    {
                        sURL = WcmStringEditor.catPathParts(getBasePath(), sURL, "/");
                    }
                }

                // use the change app url
                if (ad.getUseToken())
                {
                    // encode the target url so that no parameters are parsed
                    String encodedURL = WcmEncodingUtil.encodeURL(sURL);
                    // The final URL becomes the ChangeApp controller event URL, with the whole
                    // action URL carried in targetUrl.
                    sURL = getControllerEventUrl("ChangeApp", "targetUrl="+encodedURL);
                }

                // if the url should be a popup,
                if (ad.isPopup() && ad.requestWindowId())
                {
                    // create a window id specific action url
                    sURL += "&" + "windowIdMode" + "=" + "CREATE_POPUP";
                }

                // add the button to the standard buttons bar
                // check to see if icons can be used
                WcmAnchor anchor = null;
                // User preferences choose between icon anchors and text-only anchors; popup size
                // and the definition ID are then applied to either kind.
                if (config.getUserPrefs().getShowActionIcons())
                {
                    anchor = new WcmIconAnchor(sURL, ad.getTitle(locale), ad.getIconURL());
                }
                else
                {
                    anchor = new WcmAnchor(sURL, ad.getTitle(locale));
                }

                // set the anchor options
                if (ad.isPopup())
                {
                    anchor.setPopup(true);
                    anchor.setWindowHeight(ad.getPopupHeight());
                    anchor.setWindowWidth(ad.getPopupWidth());
                }
                anchor.setId(ad.getId());

                addActionButton(anchor);
            }
        }
    }

    /**
     * Runs on each request after initialize. It rebuilds the actions, sets the path title or path
     * for the object type, adds version details to document labels and restores the navigation
     * tab. Only then does it call the base onStartPage.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // set multiSelect Mode
        String multiSelect = controller.getPageParameter("multiSelect");
        if (multiSelect == null) multiSelect = "true";

        // configure the actions
        if (multiSelect != null) configureActions();

        // set the label to the path
        sObjectTypeLabel = getObjectTypeLabel();
        // Security policies, security templates, events and workflow subscriptions have no path
        // label, so their label, type name and icon go through setPath.
        if (state.objectType == BaseObject.TYPE_SECURITY_POLICY ||
            state.objectType == BaseObject.TYPE_SECURITY_TEMPLATE)
        {
            String sIconURL = getMimeIconURL();
            setPath(state.selectedLabel, sObjectTypeLabel, sIconURL, null);
        }
        else if (state.objectType == BaseObject.TYPE_EVENT)
        {
            String sIconURL = getMimeIconURL();
            setPath(state.selectedLabel, sObjectTypeLabel, sIconURL, null);
        }
        else if (state.objectType == BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION)
        {
            String sIconURL = getMimeIconURL();
            setPath(state.selectedLabel, sObjectTypeLabel, sIconURL, null);
        }
        else if (state.objectType == BaseObject.TYPE_LINK)
        {
            // For links, the target object's ID comes from the state or, on first use, from the
            // request, and is stored in the state; its type comes from the referenceObjectType
            // page parameter.
            String referenceObjectId = getAuthorStateParameter(request, "referenceObjectId");
            String referenceObjectTypeStr = controller.getPageParameterString("referenceObjectType");    
            int referenceObjectType = WcmParameter.getObjectTypeInt(referenceObjectTypeStr);
            state.setValue("referenceObjectId", referenceObjectId);

            WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
            WcmObjectStorePrefs osp = config.getObjectStorePrefs(state.objectStoreName);

            // get the name and mime type of the object    
            if (referenceObjectType == BaseObject.TYPE_DOCUMENT)
            {
                // A linked document is titled with its name and version. For example, name Plan at
                // version 2.1 with status 1 gives Plan (Version 2.1, lookups[0]), because the
                // status lookup array is indexed by status minus one. A missing or zero status
                // leaves the path unset.
                String docNameProp = osp.getDocumentNameProperty();
                String[] props = new String[] {docNameProp, "VersionStatus", "MajorVersionNumber", "MinorVersionNumber", "MimeType"};
                Hashtable propValues = adp.getPropertyValue(state.objectStoreName, referenceObjectId, referenceObjectType, props);                                        

                // Check to see if the reference is a document and retrieve the status
                if (propValues.containsKey("VersionStatus"))
                {
                    Integer status = (Integer)propValues.get("VersionStatus");

                    if (status != null && status.intValue() != 0)
                    {
                        String[] versionStatus = adp.getVersionStatusLookups(state.objectStoreName);

                        Integer major = (Integer)propValues.get("MajorVersionNumber");
                        Integer minor = (Integer)propValues.get("MinorVersionNumber");
                        String label = (String)propValues.get(docNameProp);
                        String mimeType = (String)propValues.get("MimeType");

                        WcmString wsLabelInfo =
                            new WcmString(locale, "server.WcmObjectInfo.linkTitleInfo", "{0} (Version {1}.{2}, {3})",
                            new Object[] {label, String.valueOf(major.intValue()), String.valueOf(minor.intValue()), versionStatus[status.intValue() - 1]});

                        setPath(wsLabelInfo.toString(), sObjectTypeLabel, WcmIcons.getSmallIcon(mimeType), null);
                    }
                }
            }            
            else // Get the name and icon for the target object
            {
                // Folders and custom objects use their configured name property and type icon. Any
                // other target type requests the id property and passes no icon. The path is set
                // only when the provider returns the requested property.
                String nameProp = "id";
                String icon = null;
                switch (referenceObjectType)
                {
                    case BaseObject.TYPE_FOLDER: 
                        icon = "images/type/Folder16.gif";
                        nameProp = osp.getFolderNameProperty();
                        break;
                    case BaseObject.TYPE_CUSTOMOBJECT: 
                        icon = "images/type/CustomObject16.gif";
                        nameProp = osp.getCustomObjectNameProperty();
                        break;
                }

                String[] props = new String[] {nameProp}; 
                Hashtable propValues = adp.getPropertyValue(state.objectStoreName, referenceObjectId, referenceObjectType, props);                                    
                if (propValues.containsKey(nameProp))
                {
                    setPath((String)propValues.get(nameProp), sObjectTypeLabel, icon, null);
                }
            }
        }
        else
        {
            // Every type reaching this branch was given a path label in initialize, so only the
            // type title is set here.
            pathLabel.setPathTitle(sObjectTypeLabel);
        }

        // add the version info to the label if it is a document
        if (state.objectType == BaseObject.TYPE_DOCUMENT && state.versionStatus != 0)
        {
            // Documents with a non-zero version status get a version suffix on the path label; for
            // example major 3, minor 0 and status 2 give (Version 3.0, lookups[1]).
            String[] versionStatus = adp.getVersionStatusLookups(state.objectStoreName);

            WcmString wsLabelInfo =
                new WcmString(locale, "server.WcmObjectInfo.documentTitleInfo", "(Version {0}.{1}, {2})",
                new Object[] {String.valueOf(state.majorVersion), String.valueOf(state.minorVersion), versionStatus[state.versionStatus - 1]});

                if (IntegrationUtil.isClientWindow(getController()))
                {
                    pathLabel.setAddItemLinkUrl(false);
                }
            pathLabel.setLabelInfo(wsLabelInfo);
        }
        else if (state.objectType == BaseObject.TYPE_DOCUMENT &&
              state.versionStatus == 0 &&
              IntegrationUtil.isClientWindow(getController()))
        {
            // test for status if Document has no status
            String[] propsName = new String[]{
                                              "VersionStatus",
                                              "MajorVersionNumber",
                                              "MinorVersionNumber"};
            // In a client window, a document opened without a version status reads its status and
            // version numbers from the repository; the suffix is added only when that status is
            // non-zero.
            Hashtable propValues = adp.getPropertyValue(state.objectStoreName, state.selectedID, state.objectType, propsName);
            // Check to see if the reference is a document and retrieve the status
            if (propValues.containsKey("VersionStatus"))
            {
                Integer status = (Integer) propValues.get("VersionStatus");

                if (status != null && status.intValue() != 0)
                {
                    String[] versionStatus = adp.getVersionStatusLookups(state.objectStoreName);

                    Integer major = (Integer)propValues.get("MajorVersionNumber");
                    Integer minor = (Integer)propValues.get("MinorVersionNumber");
                    WcmString wsLabelInfo =
                    new WcmString(locale, "server.WcmObjectInfo.noStatusTitleInfo", "(Version {0}.{1}, {2})",
                    new Object[] {String.valueOf(major.intValue()), String.valueOf(minor.intValue()), versionStatus[status.intValue() - 1]});

                    if (IntegrationUtil.isClientWindow(getController()))
                    {
                        pathLabel.setAddItemLinkUrl(false);
                    }
                    pathLabel.setLabelInfo(wsLabelInfo);
                }
            }
        }

        // define the navigation module settings before the onstartpage of the modules
        String tab = (String) getModuleProperty("TAB");
        // The TAB module property keeps the tab across requests and is recomputed from the Referer
        // header on a new page or when it is unset. With no Referer, null is stored and then
        // passed to setTopTabBarLinks.
        if (tab == null || newPage)
        {
            String referer = request.getHeader("referer");
            if (referer != null)
            {
                tab = WcmWorkplaceLayoutModule.getPageTabId(referer);
            }
            setModuleProperty("TAB", tab);
        }
        setTopTabBarLinks(tab, null);

        // don't show the top tab bar module for
        // client windows
        if (IntegrationUtil.isClientWindow(controller) ||
            IntegrationUtil.isClientSubWindow(controller) ||
            controller.isPopup())
        {
            // Client windows, client sub-windows and popups never render the top tab bar, even
            // though its links were set just above.
            setRenderTopTabBarModule(false);
        }

        // perform the normal onstartpage
        super.onStartPage(request, response);
        
        // check for inserted properties mode
        String insertedPropertiesXml = getController().getPageParameter("insertedProperties");
        // In inserted-properties mode the path label shows the info icon and returns to this
        // page's URL; this is applied after the base onStartPage.
        if (insertedPropertiesXml != null)
        {
            pathLabel.setShowInfoIcon(true);
            pathLabel.setReturnUrl(getPageUrl());            
        }
    }

    /**
     * Returns the value stored in the authoring state under key, or else reads it from the request
     * and stores it. A null request value is stored too, so the next call reads the request again.
     */
    private String getAuthorStateParameter(HttpServletRequest request, String key) throws Exception
    {
        String param = (String)state.getValue(key);
        if (param == null)
        {
            param = request.getParameter(key);
            state.setValue(key, param);
        }

        return param;
    }

    /**
     * Turns initPanel into the matching command title and selects each panel whose title in the
     * page locale equals it, ignoring case. The loop does not stop at the first match, so if two
     * panels share a title the later one stays selected. For example, pageNumber=4 on a new page
     * looks for the PROPERTIES title.
     */
    private void setPanelFromInit() throws Exception
    {
        // select a panel based on the init parameter
        if (initPanel > 0)
        {
            String panelTitle = null;
            switch (initPanel)
            {
                case SECURITY_PANEL:
                    // Concatenating with an empty string calls toString() on the command string,
                    // giving the text that is compared with each panel title.
                    panelTitle = "" + WcmCommandString.SECURITY;
                    break;
                case ROOT_FOLDER_SECURITY_PANEL:
                    panelTitle = "" + WcmCommandString.ROOT_FOLDER_SECURITY;
                    break;
                case TEMPLATES_PANEL:
                    panelTitle = "" + WcmCommandString.TEMPLATES;
                    break;
                case PROPERTIES_PANEL:
                    panelTitle = "" + WcmCommandString.PROPERTIES;
                    break;
                case FOLDERS_FILE_IN_PANEL:
                    panelTitle = "" + WcmCommandString.FOLDERS_FILE_IN;
                    break;
                case SYSTEM_PROPERTIES_PANEL:
                    panelTitle = "" + WcmCommandString.SYSTEM_PROPERTIES;
                    break;
                case VERSIONS_PANEL:
                    panelTitle = "" + WcmCommandString.VERSIONS;
                    break;
                case WEB_PROPERTIES_PANEL:
                    panelTitle = "" + WcmCommandString.WEB_PROPERTIES;
                    break;
                case LINKS_PANEL:
                    panelTitle = "" + WcmCommandString.LINKS;
                    break;
                case HISTORY_PANEL:
                    panelTitle = "" + WcmCommandString.HISTORY;
                    break;
            }

            if (panelTitle != null)
            {
                // loop through panels to select
                int numPanel = panelList.size();
                for (int i = 0 ; i < numPanel; i++)
                {
                    WcmPanel curPanel = (WcmPanel) panelList.get(i);
                    if (panelTitle.compareToIgnoreCase(curPanel.title.toString(locale)) == 0)
                    {
                        selectPanel(i);
                    }
                }
            }
        }
    }

    /**
     * onStateChanged
     */
    public void onStateChanged(GlobalEvent e) throws Exception
    {
        // Global StateChanged events, subscribed to in initialize, are handled exactly like a
        // direct request.
        onStateChanged(e.request, e.response);
    }

    /**
     * Updates the cached version numbers and status in state for the operation named by op without
     * reloading the object, then may redirect. When the request's majorVersion is present, it is
     * compared with the state's to tell whether a promote or demote changed the major version.
     */
    public void onStateChanged(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String returnUrl = controller.getPageParameterString("returnUrl");
        String majorVersion = request.getParameter("majorVersion");
        int majorVersionNumber = state.majorVersion;

        if (majorVersion != null && majorVersion.length() > 0)
        {
            majorVersionNumber = Integer.parseInt(majorVersion);
        }

        String op = request.getParameter("op");
        // Set the status based on operation
        if (op.equalsIgnoreCase("promote"))
        {
            // Promote with a changed major version turns status 1 into 4. Any other status bumps
            // the major version, zeroes the minor one and sets status 1; for example 2.3 with
            // status 2 and majorVersion=3 in the request becomes 3.0 with status 1.
            if (majorVersionNumber != state.majorVersion)
            {
                if (state.versionStatus == 1)
                {
                    state.versionStatus = 4;
                }
                else
                {
                    state.majorVersion++;
                    state.minorVersion = 0;
                    state.versionStatus = 1;
                }
            }
        }
        else if (op.equalsIgnoreCase("demote"))
        {
            // Demote applies only to status 1 with a changed major version: the major number drops
            // by one, the minor number is reread from the object when the provider returns it, and
            // the status becomes 2.
            if (majorVersionNumber != state.majorVersion && state.versionStatus == 1)
            {
                state.majorVersion--;

                // restore the minor version from the object
                Hashtable ht = adp.getPropertyValue(state.objectStoreName, state.selectedID, state.objectType, new String[] {"MinorVersionNumber"});
                if (ht != null && ht.size() > 0)
                {
                    Integer minor = (Integer) ht.get("MinorVersionNumber");
                    state.minorVersion = minor.intValue();
                }

                state.versionStatus = 2;
            }
        }
        else if (op.equalsIgnoreCase("checkinMajor"))
        {
            // A major check-in from status 3 moves version N.m to N+1.0 with status 1; from any
            // other status only the status changes, to 4.
            if (state.versionStatus == 3)
            {
                state.majorVersion++;
                state.minorVersion = 0;
                state.versionStatus = 1;
            }
            else
            {
                state.versionStatus = 4;
            }
        }
        else if (op.equalsIgnoreCase("checkinMinor"))
        {
            // A minor check-in maps status 3 to 2 and status 2 to 4; other statuses stay as they
            // are.
            if (state.versionStatus == 3)
            {
                state.versionStatus = 2;
            }
            else if (state.versionStatus == 2)
            {
                state.versionStatus = 4;
            }
        }
        else if (op.equalsIgnoreCase("cancelCheckedOut") || op.equalsIgnoreCase("checkOut"))
        {
            // change the checked out property for this object so we don't have to re-retrieve
            String key = "OutputXML" + state.objectStoreName + state.selectedID;
            // Check-out and cancel only patch the cached properties document under OutputXML plus
            // store plus ID. When IsCurrentVersion is 1, both IsReserved and the isreserved tag
            // become 1 for checkOut and 0 for cancel.
            Document docProperties = (Document) adp.getWindowProperty(key);
            WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(docProperties);

            // Only change the IsReserved for the current version
            String isCurrentVersion = xmlProperties.getPropertyValueByName("IsCurrentVersion");
            if (isCurrentVersion.equalsIgnoreCase("1"))
            {
                String newValue = (op.equalsIgnoreCase("checkOut")) ? "1" : "0";
                xmlProperties.setPropertyByName("IsReserved", newValue);
                xmlProperties.setObjectTagValue("isreserved", newValue);
            }
        }
        else if (op.equalsIgnoreCase("launch"))
        {
            // get the next instance from the op
            WcmAuthoringState cloneState = WcmAuthoringState.getGlobalInstance(adp, "LaunchOperation");
            // Launch replaces both the window's state instance and this page's state with the
            // global LaunchOperation state, and takes the return URL from the request instead of
            // the page parameters.
            WcmAuthoringState.setInstance(adp, cloneState);
            state = cloneState;

            // replace the state and return url
            returnUrl = request.getParameter("returnUrl");
        }

        // invalidate cached versions
        adp.setWindowProperty("docVers" + state.objectStoreName + state.selectedID, null, true);

        // check out and cancel check out stay on the current page
        if (!op.equalsIgnoreCase("cancelCheckedOut") && !op.equalsIgnoreCase("checkOut"))
        {
            // see if user can view properties
            boolean viewProperties = adp.getSecurityRight(state.objectStoreName, state.selectedID, state.objectType, 1L, true);

            // finally build a redirect url for changing operation
            WcmURLBuilder url;
            // Every op has already cleared the cached docVers entry, keyed with the possibly
            // replaced state's selectedID. Only ops other than checkOut and cancelCheckedOut
            // redirect. With the right checked by getSecurityRight, the redirect rebuilds this
            // page's URL; without it, the user is sent back to the return URL.
            if (viewProperties)
            {
                // copy all of the same parameters
                url = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), sPageURL));

                // replace the state id with the new one (modified in state object)
                if (!controller.getPageId().equals("properties/WcmMoreObject"))
                {
                    // Outside the generic object page, the select event parameters ask onExit to
                    // replay StateChanged with this op on the return page.
                    url.addParameter("selectEventTarget", getName());
                    url.addParameter("selectEventName", "StateChanged");
                    url.addParameter("selectEventCommand", op);
                }

                // Version numbers and status come from the updated state, so the reloaded page
                // shows the new version; mode and hideButtons are carried over when present.
                url.addParameter("returnUrl", returnUrl);
                url.addParameter("id", state.selectedID);

                // This local sObjectType shadows the field; it is the canonical string for
                // state.objectType, not the original parameter.
                String sObjectType = WcmParameter.getObjectTypeString(state.objectType);
                url.addParameters("objectType" + "=" + sObjectType);

                url.addParameter("objectStoreName", state.objectStoreName, true);

                if (state.verSerID != null)
                {
                    url.addParameter("vsId", state.verSerID);
                }

                url.addParameter("mimeType", state.mimeType);
                url.addParameter("majorVersion", state.majorVersion);
                url.addParameter("minorVersion", state.minorVersion);
                url.addParameter("versionStatus", state.versionStatus);

                String mode = controller.getPageParameterString("mode");
                if (mode != null) url.addParameter("mode", mode);

                String hideActions = controller.getPageParameterString("hideButtons");
                if (hideActions != null) url.addParameter("hideButtons", hideActions);
            }
            else
            {
                String target = controller.getPageParameterString("returnUrl");
                // A return URL that is not local is replaced by null before the window ID is
                // encoded; the event parameters let the returning page react to the operation.
                url = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), target != null && !controller.isLocalTarget(target) ? null : target));

                if (!controller.getPageId().equals("properties/WcmMoreObject"))
                {
                    url.addParameter("eventTarget", getName());
                    url.addParameter("eventName", "StateChanged");
                    url.addParameter("op", op);
                }
            }

            // redirect the response
            response.sendRedirect(url.toString());
        }
    }

    /**
     * Leaves the page. A local return URL gets a redirect, which adds eventTarget, eventName, op
     * and the current majorVersion when the select event target and name are both present. A
     * client window without a local return URL gets a cancelled response, and any other window is
     * closed.
     */
    public void onExit(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // get the return URL from the page parametes
        String returnUrl = controller.getPageParameterString("returnUrl");

        // goto the return url
        if (returnUrl != null && controller.isLocalTarget(returnUrl))
        {
            String eventTarget = controller.getPageParameterString("selectEventTarget");
            String eventName = controller.getPageParameterString("selectEventName");
            String eventOp = controller.getPageParameterString("selectEventCommand");

            WcmURLBuilder url = new WcmURLBuilder(returnUrl);
            if ((eventTarget != null) & (eventName != null))
            {
                url.addParameter("eventTarget", eventTarget);
                url.addParameter("eventName", eventName);
                url.addParameter("op", eventOp);
                url.addParameter("majorVersion", state.majorVersion);
            }

            String redirectUrl = url.toString();
            controller.sendRedirect(redirectUrl);
        }
        else if (IntegrationUtil.isClientWindow(getController()))
        {
            // send a cancelled response
            IntegrationUtil.sendCancelledResponse(getController());
        }
            else
        {
            // close this window
            controller.closeWindow();
        }
    }
    
    /**
     * When the versions panel is the current module of a document page, adds a current download
     * link and, depending on version status, a release link, before the base default buttons.
     */
    protected void addDefaultButtons() throws Exception
    {
        // add download link to text bar if one is visible
        if (bShowVersionsPage && (currentModule instanceof WcmVersionSeriesInfoPage) &&
            (state.objectType == BaseObject.TYPE_DOCUMENT))
        {
            String sURL = getDownloadUrl("current");
            textLinksBarModule.addItem(wsDownloadCurrentMessage, sURL, "_blank");

            // display according to the version status
            boolean addReleaseLink = false;
            // Status 2 or 4 adds the release link only if the series has a current major version
            // ID. Status 1 always adds it, and any other status, such as 3, adds none.
            switch (state.versionStatus)
            {
                case 2:
                case 4:
                {
                    String id = adp.getCurrentMajorVersionDocID(state.objectStoreName, state.verSerID);
                    addReleaseLink = id != null;
                    break;
                }
                case 1:
                {
                    addReleaseLink = true;
                }
            }

            // add link for downloading the version
            if (addReleaseLink)
            {
                sURL = getDownloadUrl("release");
                textLinksBarModule.addItem(wsDownloadReleaseMessage, sURL, "_blank");
            }
        }

        // add super defaults
        super.addDefaultButtons();
    }

    /**
     * Returns selected properties to the window that initiated the request
     */
    public void onSelectProperties(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // only return properties in client windows
        if (IntegrationUtil.isClientWindow(controller))
        {
            // Only client windows answer. The object's store, ID, version series ID and numeric
            // type go into the response map, then each selected item adds its property data. When
            // nothing is selected, a cancelled response is sent instead.
            String[] selectedItem;

            // set multiSelect mode
            String multiSelect = controller.getPageParameter("multiSelect");
            if (multiSelect == null) multiSelect = "true";

            // create map for client parameters
            Map parameters = new HashMap();
            parameters.put("objectStoreName", state.objectStoreName);
            parameters.put("id", state.selectedID);
            parameters.put("vsId", state.verSerID);
            parameters.put("objectType", Integer.toString(state.objectType));

            // A multiSelect of true, the default, reads the check boxes named selectCheckBox; any
            // other value reads the radio group selectRadio.
            if ( multiSelect.equalsIgnoreCase("true"))
            {
                // selected check boxes
                selectedItem = request.getParameterValues("selectCheckBox");

            }
            else
            {
                // selected radio button
                selectedItem = request.getParameterValues("selectRadio");
            }

            if (selectedItem != null)
            {
                // allocate arrays for selected values
                int count = selectedItem.length;
                String sn[] = new String[count];
                String dn[] = new String[count];
                String lb[] = new String[count];
                String dt[] = new String[count];
                String vl[] = new String[count];
                boolean addUserLabel = false;

                // The launched window ID's prefix picks the reply format: C_THICK! sends one
                // parameter per property, C_WB! sends parallel arrays, and any other prefix sends
                // only the object parameters.
                String windowId = IntegrationUtil.getCommandCall(controller).getLaunchedWindowId();

                // Thick client windows get the properties back in XML format
                if (windowId.startsWith("C_THICK!"))
                {
                    // Build the Response Call
                    parameters.put("ReturnPropertiesXML", "ReturnPropertiesXML");

                    for (int i = 0 ; i < selectedItem.length; i++ )
                    {
                        // parse the symbolic name
                        String sPropertyData = selectedItem[i];

                        int iPos;
                        int iLen;
                        String sName;
                        
                        // get the object class name
                        iPos = sPropertyData.indexOf("dc:=");
                        iLen = sPropertyData.length();

                        // Each item is a packed string cut from its end. The text after dc:= is
                        // the object class, taken from the first item only, and the text before it
                        // is parsed further.
                        String className = sPropertyData.substring(iPos + 4, iLen);
                        sPropertyData = sPropertyData.substring(0, iPos);

                        if (i == 0)
                        {
                            // retrieve the object class name
                            parameters.put("class", className);
                            }

                        // get the property value
                        iPos = sPropertyData.indexOf("vl:=");
                        iLen = sPropertyData.length();
                        // For thick clients, the parameter key is everything before vl:=, with its
                        // name and type markers included, and the value is everything after it.
                        sName = sPropertyData.substring(0, iPos);
                        String sPropValue = sPropertyData.substring(iPos + 4, iLen);

                        // get the datatype information
                        iPos = sName.indexOf("dt:=");
                        iLen = sName.length();
                        // Use dt information to tell if Multi val property or not.
                        String sMV = sName.substring(4, 6);
                        // Characters 4 and 5 of that key decide multi-value handling: MV splits
                        // the value with buildPropertyValueStringArray, and anything else becomes
                        // a one-element array.
                        String[] PropertyValueArray = new String[1];
                        if (sMV.equalsIgnoreCase("MV"))
                        {
                        String[] VMPropertyValueArray = buildPropertyValueStringArray(sPropValue);
                        parameters.put(sName, VMPropertyValueArray);
                        }
                        else
                        {
                          PropertyValueArray[0]= sPropValue ;                              
                          parameters.put(sName, PropertyValueArray);
                        }
                    }
                }
                // Subwindow Case     
                else if (windowId.startsWith("C_WB!"))
                {
                    // get all the returned parameters
                    for (int i = 0 ; i < selectedItem.length; i++ )
                    {
                        // parse the symbolic name
                        String sPropertyData = selectedItem[i];

                        int iPos;
                        int iLen;
                        
                        // get the object class name
                        iPos = sPropertyData.indexOf("dc:=");
                        iLen = sPropertyData.length();

                        // Sub-window items are parsed right to left, each marker cutting off a
                        // tail: dc:= class, vl:= value, dt:= data type, optional lb:= label, dn:=
                        // display name. What remains, minus its first four characters, is the
                        // symbolic name. For example sn:=Titledn:=Headingdt:=Stringvl:=Qdc:=Doc
                        // gives class Doc, value Q, type String, display name Heading and symbolic
                        // name Title.
                        String className = sPropertyData.substring(iPos + 4, iLen);
                        sPropertyData = sPropertyData.substring(0, iPos);

                        if (i == 0)
                        {
                            // retrieve the object class name
                            parameters.put("class", className);
                        }

                        // get the property value
                        iPos = sPropertyData.indexOf("vl:=");
                        iLen = sPropertyData.length();
                        String sPropValue = sPropertyData.substring(iPos + 4, iLen);
                        sPropertyData = sPropertyData.substring(0, iPos);
                        vl[i] = sPropValue;

                        // get the datatype information
                        iPos = sPropertyData.indexOf("dt:=");
                        iLen = sPropertyData.length();
                        String sDataType = sPropertyData.substring(iPos + 4, iLen);
                        sPropertyData = sPropertyData.substring(0, iPos);
                        dt[i] = sDataType;

                        // get the user facing label for the property
                        iPos = sPropertyData.indexOf("lb:=");
                        String sLabel = null;
                        // lb:= is the only optional marker; if any item carries it, the label
                        // array is sent with null entries for items that had none.
                        if (iPos != -1)
                        {
                            iLen = sPropertyData.length();
                            sLabel = sPropertyData.substring(iPos + 4, iLen);
                            sPropertyData = sPropertyData.substring(0, iPos);
                            lb[i] = sLabel;

                            addUserLabel = true;
                        }

                        // get the display name of the property
                        iPos = sPropertyData.indexOf("dn:=");
                        iLen = sPropertyData.length();
                        String sDisplayName = sPropertyData.substring(iPos + 4, iLen);
                        sPropertyData = sPropertyData.substring(0, iPos);
                        dn[i] = sDisplayName;

                        // get the symbolic name of the property
                        iLen = sPropertyData.length();
                        String sSymname = sPropertyData.substring(4, iLen);
                        sn[i] = sSymname;
                    }

                    // Build the Response Call
                    parameters.put("symname", sn); 
                    // The arrays stay index-aligned with selectedItem, so entry i of each array
                    // describes the same property.
                    parameters.put("displayname", dn); 
                    parameters.put("datatype", dt); 
                    parameters.put("value", vl); 
                    if (addUserLabel) parameters.put("label", lb); 
                }

                // create the response call from the parameters and send on
                ResponseCall responseCall = IntegrationUtil.createResponseCall(getController(), parameters);
                IntegrationUtil.sendResponse(getController(), responseCall);
            }
            else
            {
                // send a cancelled response
                IntegrationUtil.sendCancelledResponse(getController());
            }
        }
    }

    /**
     * Splits a multi-valued property string whose values are each wrapped in one character on both
     * sides and separated by a semicolon plus one more character. For example "red"; "blue" yields
     * red and blue. Null or empty input yields one empty string, and a semicolon at position 0 is
     * not treated as a separator.
     */
    private String[] buildPropertyValueStringArray(String PropertyValue)
      throws Exception
    {
        String EmptyValue[] = new String[1];
        if (PropertyValue == null || PropertyValue.length() == 0)
        {
            EmptyValue[0] = "";
            return EmptyValue;
        }

        // Find the indexes delimiting values in the passed string
        int count = 1, i=0;
        int iPos;
        String Value = PropertyValue;
        iPos = Value.indexOf(";");
        // This first pass counts separators to size the array, skipping the semicolon and the
        // character after it each time; the second pass below repeats the same walk to fill the
        // array.
        while (iPos > 0)
        {
            count ++;
            Value = Value.substring(iPos+2);
            iPos = Value.indexOf(";");  
        }
        String ValueStringArray[] = new String[count];

        // Find the individual Values between delimiters
        iPos = PropertyValue.indexOf(";");
        while (iPos > 0)
        {
            // Drops the first character and the character just before the semicolon; for example
            // "red" at positions 0 to 4, with the semicolon at 5, gives substring(1, 4), which is
            // red.
            ValueStringArray[i]=PropertyValue.substring(1, iPos-1);
            PropertyValue = PropertyValue.substring(iPos+2);
            iPos = PropertyValue.indexOf(";");
            i++;
            }
        int iLen=PropertyValue.length();
        // The text after the last separator is the final value, again without its first and last
        // characters.
        ValueStringArray[i]=PropertyValue.substring(1, iLen-1);
        return ValueStringArray;
    }
}
