/*
 * Builds the multi-panel information page for one repository object: a document, folder, custom
 * object, stored search or search template, publish template, object store, security policy or
 * template, link, workflow subscription or event. initialize reads the page parameters into the
 * shared WcmAuthoringState and turns a version series into a concrete object ID. It then loads the
 * label and version numbers and calls one configure method per object type to add panels before
 * super.initialize. onStartPage adds action links, the path title and tabs before rendering.
 * onStateChanged updates the version fields after version operations and redirects back, and
 * onExit returns to the caller with a StateChanged event when something changed.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.ContextMenu;
import com.fentanix.wcm.apps.server.presentation.ui.HeaderModule;
import com.fentanix.wcm.apps.server.presentation.util.ActionConfiguration;
import com.fentanix.wcm.apps.server.presentation.util.ActionDefinition;
import com.fentanix.wcm.apps.server.presentation.util.ActionLink;
import com.fentanix.wcm.apps.server.presentation.util.InfoPageViewDefinition;
import com.fentanix.wcm.apps.server.presentation.util.WorkplaceLayout;
import com.fentanix.wcm.apps.server.ui.MultiSelectMenu;
import com.fentanix.wcm.apps.server.ui.WcmInfoModule;
import com.fentanix.wcm.apps.server.ui.WcmPathLabel;
import com.fentanix.wcm.apps.server.ui.info.compounddocument.ChildDocumentsInfoPage;
import com.fentanix.wcm.apps.server.ui.info.compounddocument.ParentDocumentsInfoPage;
import com.fentanix.wcm.apps.server.ui.info.link.LinksInfoPage;
import com.fentanix.wcm.apps.server.ui.info.webcontent.WebContentCFWPropertiesInfoPage;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.HistoryState;
import com.fentanix.wcm.apps.server.util.InfoPageViewsConfiguration;
import com.fentanix.wcm.apps.server.util.ObjectStoreAccessUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.WorkplaceActionConfiguration;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentState;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.prefs.InfoPageConfig;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider;
import com.fentanix.wcm.toolkit.server.dp.HistoryDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WebContentDataProvider;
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
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSecurityPolicy;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class WcmObjectInfo extends WcmInfoModule
{
    private static final InternalApplicationLogger iaLogger = new InternalApplicationLogger(WcmObjectInfo.class);
    
    /**
     * Localized strings built from a resource key and default text; the {0} placeholders are
     * filled from the extra arguments given to toString, as getObjectTypeLabel does with
     * wsObjectStore.
     */
    private static final WcmString wsInformation = new WcmString("server.WcmObjectInfo.Information","Information");
    private static final WcmString wsObjectStore = new WcmString("server.WcmObjectInfo.ObjectStore","{0}");
    private static final WcmString wsPublishTemplate = new WcmString("server.WcmObjectInfo.PublishTemplate","Publish Template");
    private static final WcmString wsStoredSearch = new WcmString("server.WcmObjectInfo.StoredSearch","Stored Search");
    private static final WcmString wsSearchTemplate = new WcmString("server.WcmObjectInfo.SearchTemplate","Search Template");
    private static final WcmString wsDocument = new WcmString("server.WcmObjectInfo.Document","Document");
    private static final WcmString wsFolder = new WcmString("server.WcmObjectInfo.Folder","Folder");
    private static final WcmString wsCustomObject = new WcmString("server.WcmObjectInfo.CustomObject","Custom Object");
    private static final WcmString wsSecurityPolicy = new WcmString("server.WcmObjectInfo.SecurityPolicy","Security Policy");
    private static final WcmString wsSecurityTemplate = new WcmString("server.WcmObjectInfo.SecurityTemplate","Security Template");
    private static final WcmString wsWorkflowSubscription = new WcmString("server.WcmObjectInfo.WorkflowSubscription","Workflow Subscription");
    private static final WcmString wsLink = new WcmString("server.WcmObjectInfo.Link","Link From");
    private static final WcmString wsEvent = new WcmString("server.WcmObjectInfo.Event","Event");
    private static final WcmString wsNameUndefined = new WcmString("global.nameUndefined","undefined name");
    private static final WcmString wsFolderInformation = new WcmString("server.WcmObjectInfo.FolderInformation","Folder Information");
    private static final WcmString wsSearchInformation = new WcmString("server.WcmObjectInfo.searchTemplate","Stored Search Information");
    private static final WcmString wsObjectStoreInformation = new WcmString("server.WcmObjectInfo.objectStoreInformation","{0} Information");
    private static final WcmString wsSettings = new WcmString("server.WcmObjectInfo.Settings","Settings");
    /**
     * Passed to textLinksBarModule.addItem by addApplyButton and to setExitLinkText in initialize,
     * only on the convert-for-web path.
     */
    private static final WcmString wsAcceptMessage = new WcmString("server.WcmObjectInfo.AcceptMessage","To proceed with changes, click {0}Accept{1}");
    private static final WcmString wsCloseMessage = new WcmString("server.WcmObjectInfo.CloseMessage","To close the page, click {0}Close{1}");
            
    /**
     * Class tokens rather than instances: addVersionsPage and addFoldersFiledInPage hand these to
     * addPanel(Class, ...), so this class never builds those two pages itself.
     */
    private static final Class versionSeriesPageClass = WcmVersionSeriesInfoPage.class;
    private static final Class foldersFiledInPageClass = WcmFoldersFiledInInfoPage.class;

    /**
     * Accepted values of the pageNumber parameter. setPanelFromInit maps each one to a localized
     * panel title and selects the panel whose title matches, so these numbers do not depend on the
     * order in which panels are added.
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
    public static final int CHILD_DOCUMENTS_PANEL = 11;
    public static final int PARENT_DOCUMENTS_PANEL = 12;
    
    private Locale locale;
    private WcmPathLabel pathLabel;
    private CompoundDocumentDataProvider cddp;
    private WcmAuthoringDataProvider adp;
    private HistoryDataProvider audp;
    /**
     * Shared per-object state: object store name, selected and version-series IDs, object type,
     * class, MIME type and version numbers. Almost every method reads it, and onStateChanged may
     * replace it with another instance.
     */
    private WcmAuthoringState state;
    private WcmController controller;
    /**
     * Stays true unless setShowVersionsPage(false) is called. Its negation is passed as
     * setForSpecificVersion when actions and info views are validated, and it also picks the help
     * page and the version-link settings.
     */
    private boolean bShowVersionsPage = true;
    /**
     * When true, configureActions adds no action links at all.
     */
    private boolean bHideActions = false;
    /**
     * Set from controller.peekNewPageParameters. Several panel builders reset or clear their
     * cached state only when this is true, and the pageNumber parameter is honoured only then.
     */
    private boolean newPage = false;
    /**
     * Loaded from the "change" module property in onExit so that an earlier onStateChanged request
     * can mark the page as changed.
     */
    private boolean change;
    private String sPageURL;
    private String sReturnURL;
    private String sObjectType;
    private String sLabel;
    private WcmWorkplaceConfig config;
    private WcmSitePrefs sitePrefs;
    private WcmDataStore ds;
    /**
     * Built only for folders, custom objects, documents, stored searches and publish templates,
     * and handed to the properties page as an XSL parameter.
     */
    private String sPrintViewURL;
    /**
     * A value of -1 or any value that is not positive means no panel is preselected; otherwise it
     * holds one of the *_PANEL constants.
     */
    private int initPanel = -1;
    protected ObjectStoreAccessUtil osAccessUtil;
    /**
     * Set only by configureLinkInfoModules. It changes the properties and security page variants,
     * the title, the apply link and the redirect after apply.
     */
    private boolean isConvertForWeb = false;
	/**
	 * "1" marks a compound document (see changeToCompound in onStateChanged). It is cached in the
	 * state under CompoundDocumentState and decides whether the child documents panel is added.
	 */
	private String compoundDocumentState = "0";
    /**
     * Both menus are created only by addParentDocumentsPage. They start inactive and are switched
     * on and placed in the footer only while a child or parent documents panel is current.
     */
    private MultiSelectMenu multiSelectMenu;
    private ContextMenu contextMenu;
    

    /**
     * Runs once before rendering. The order of steps matters: the state must hold a concrete
     * object ID and label before any panel is built, all panels must exist before
     * super.initialize, and setPanelFromInit needs the panel list those calls fill.
     */
    public void initialize() throws Exception 
    {
        // The matching handler is onStateChanged(GlobalEvent) below.
        subscribeGlobalEvent("StateChanged");
        controller = getController();
        config = WcmWorkplaceConfig.getInstance(controller);
        sitePrefs = config.getSitePrefs();
        // The web content data provider is registered only when the site preferences report web
        // content management as installed.
        if(sitePrefs.getIsWebContentManagementInstalled()) 
        {
        	WebContentDataProvider.addWebContentDataProvider(this);
        }
        ds = controller.getDataStore();
        sPageURL = getBaseUrl();
        sObjectType = controller.getPageParameterString("objectType");
        controller.setHelpPage(null);
        locale = controller.getClientLocale();
        // Without an objectType parameter no panel set can be chosen, so the page fails at once
        // with a return link to the configured home page.
        if (sObjectType == null) 
        {
        	String sDefaultPage = controller.getConfiguredHome();
        	WcmException e = new WcmException(locale,"server.WcmObjectInfo.badUrlParameters","URL Parameters are invalid.  Click Return button to exit");
        	e.setReturnUrl(sDefaultPage);
            throw e;
        }
        newPage = controller.peekNewPageParameters();
        // Falls back to _responseURL, so either parameter can supply the caller's address. The
        // value is used later for error return links, action target URLs and tab detection.
        sReturnURL = controller.getPageParameterString("returnUrl");
        if(sReturnURL == null)
        {
        	sReturnURL = controller.getPageParameterString("_responseURL");
        }
        String sHideActions = controller.getPageParameterString("hideButtons");
        // Any value of hideButtons, even an empty one, hides the actions, and thick sub-windows
        // hide them as well.
        bHideActions = (sHideActions != null) || IntegrationUtil.isThickSubWindow(controller);     
        cddp = (CompoundDocumentDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider");
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        audp = (HistoryDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.HistoryDataProvider");
        state = WcmAuthoringState.getInstance(adp,controller);
        String panel = controller.getPageParameterString("pageNumber");
        // pageNumber is read only when the page parameters are new, so a later request on the same
        // page keeps whatever panel the user picked. A value that is not numeric makes parseInt
        // throw NumberFormatException.
        if (newPage && panel != null) 
        {
            initPanel = Integer.parseInt(panel);
        }
        else 
        {
            initPanel = -1;
        }
        osAccessUtil = new ObjectStoreAccessUtil(controller, null);
        // The access check runs before any object data is read, so a user without rights to the
        // object store gets an exception whose return link points to the configured home page.
        if (!osAccessUtil.canAccessObjectStore(state.objectStoreName))
        {
            Locale locale = getController().getClientLocale();
            WcmException exception = new WcmException("server.WcmObjectInfo.invalidObjectStore",
                                                      "You do not have access to the {0} for this page.  You may click the ''Return'' link to navigate to your configured home page instead.",
                                                      LabelConfiguration.getConfiguredLabelResource( "ObjectStore", locale ));
            exception.setReturnUrl( controller.getConfiguredHome());
            throw exception;
        }
        // With a version series ID, an empty selectedID resolves to the current major version, or
        // to the current version if there is no major one. The keywords "release" and "current"
        // resolve to one of those two explicitly. For example, vsId=V with id=current is replaced
        // by getCurrentVersionDocID(store, V).
        if (state.verSerID != null) 
        {
            if (state.selectedID == null || state.selectedID.length() ==0) 
            {
                state.selectedID = adp.getCurrentMajorVersionDocID(state.objectStoreName,state.verSerID);
                if (state.selectedID == null || state.selectedID.length() ==0)
                {
                	state.selectedID = adp.getCurrentVersionDocID(state.objectStoreName,state.verSerID);
                }
            } 
            else 
            {
                if (state.selectedID.equals("release")) 
                {
                    state.selectedID = adp.getCurrentMajorVersionDocID(state.objectStoreName,state.verSerID);
                }
                else if (state.selectedID.equals("current")) 
                {
                    state.selectedID = adp.getCurrentVersionDocID(state.objectStoreName,state.verSerID);
                }
            }
        } 
        else if (state.objectType != BaseObject.TYPE_OBJECT_STORE) 
        {
            if (state.selectedID == null || state.selectedID.length() ==0 || state.selectedID.equals("release") || state.selectedID.equals("current"))
            {
            	String sDefaultPage = controller.getConfiguredHome();
            	WcmException e = new WcmException(locale,"server.WcmObjectInfo.badUrlParameters","URL Parameters are invalid.  Click Return button to exit");
            	e.setReturnUrl(sDefaultPage);
                throw e;
            }
        }
        if (state.objectType == BaseObject.TYPE_OBJECT_STORE) 
        {
            state.selectedLabel = state.objectStoreName;
        }
        else if (state.objectType != BaseObject.TYPE_SECURITY_TEMPLATE)
        {
        	boolean wbRefresh = false;
        	// A refresh of the properties is forced only on a new page, and only when the return
        	// URL contains integrationResponseProxy at an index above 0 or the window is web
        	// based.
        	if(newPage && ((sReturnURL != null && sReturnURL.indexOf("integrationResponseProxy") > 0) || IntegrationUtil.isWebBasedWindow(controller)))
        	{
        		wbRefresh = true;
        	}        	
            state.selectedLabel = getObjectLabel(wbRefresh);
        }
        sLabel = state.selectedLabel;
        // On a new page the user's access is fetched again, and the label that getObjectLabel just
        // cached under label_<id> is cleared. Security templates and events skip this step.
        if (newPage &&
            state.objectType != BaseObject.TYPE_SECURITY_TEMPLATE && 
            state.objectType != BaseObject.TYPE_EVENT)
        {
            adp.getUserAccess(state.objectStoreName, state.selectedID, state.objectType, true);
            setModuleProperty("label_" + state.selectedID, null);
        }        
        // Only these five types get a print-view URL. Stored searches pass the raw objectType
        // parameter because stored searches and search templates share one type constant and are
        // told apart only by that string, as getMimeIconURL also does.
        if (state.objectType == BaseObject.TYPE_FOLDER ||
            state.objectType == BaseObject.TYPE_CUSTOMOBJECT ||
            state.objectType == BaseObject.TYPE_DOCUMENT ||
            state.objectType == BaseObject.TYPE_STORED_SEARCH ||
            state.objectType == BaseObject.TYPE_PUBLISH_TEMPLATE) 
        {
            String objectType;
            if (state.objectType == BaseObject.TYPE_STORED_SEARCH)
            {
                objectType = sObjectType;
            }
            else
            {
                objectType = WcmParameter.getObjectTypeString(state.objectType);
            }
            // Only the object store name and the label are encoded; IDs and version numbers are
            // joined in as they are. The getObjectLabel(false) call fetches the properties again
            // and stores the label in the module property once more.
            sPrintViewURL = "operations/" + "PropertyPrintView.jsp?objectStoreName=" + WcmEncodingUtil.encodeLabel(state.objectStoreName) + "&" +
                            "label" + "=" + WcmEncodingUtil.encodeLabel(getObjectLabel(false)) + "&" +
                            "id" + "=" + state.selectedID + "&" +
                            "objectType" + "=" + objectType + "&" +
                            "vsId" + "=" + state.verSerID + "&" +
                            "majorVersion" + "=" + state.majorVersion + "&" +
                            "minorVersion" + "=" + state.minorVersion + "&" +
                            "versionStatus" + "=" + state.versionStatus;
        }
        // Chooses the panel set by object type. Documents first need their compound state: it is
        // taken from the state cache if present, otherwise read from the properties and cached, so
        // later requests skip the properties call.
        switch (state.objectType) 
        {
        	case BaseObject.TYPE_PUBLISH_TEMPLATE:
        		configurePublishTemplateInfoModules();
        		break;
        	case BaseObject.TYPE_STORED_SEARCH:
        		configureStoredSearchInfoModules();
        		break;
        	case BaseObject.TYPE_DOCUMENT:
        		compoundDocumentState = (String)state.getValue("CompoundDocumentState");
        		if (compoundDocumentState == null)
        		{
        			Document properties = adp.getProperties(state.objectStoreName, state.selectedID, state.objectType, null, false);
        			compoundDocumentState = WcmPropertiesUtil.getCompoundDocumentState(properties);
        			state.setValue("CompoundDocumentState", compoundDocumentState);
        		}
        		configureDocumentInfoModules();
        		break;
        	case BaseObject.TYPE_FOLDER:
        		configureFolderInfoModules();
        		break;
        	case BaseObject.TYPE_OBJECT_STORE:
        		configureObjectStoreInfoModules();
        		break;
        	case BaseObject.TYPE_CUSTOMOBJECT:
        		configureCustomObjectInfoModules();
        		break;
        	case BaseObject.TYPE_SECURITY_TEMPLATE:
        		configureSecurityTemplateInfoModules();
        		break;
        	case BaseObject.TYPE_SECURITY_POLICY:
        			configureSecurityPolicyInfoModules();
        			break;
        	case BaseObject.TYPE_LINK:
        		configureLinkInfoModules();
        		break;
        	case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
                configureWorkflowSubscriptionInfoModules();
                break;
        	case BaseObject.TYPE_EVENT:
        		configureEventModules();
        		break;
        	default:
        		break;
        }
        // Configurable info views are appended after the type-specific panels, whatever the object
        // type.
        configureInfoViewPages();
        if (controller.getPageId() != null && controller.getPageId().equals("properties/WcmMoreObjectProperties"))
        {
        	controller.setHelpPage("properties/WcmMoreObject");
        }
        // The path label is built only for the types not listed here. onStartPage relies on this:
        // its final else branch, the only one that uses pathLabel, covers exactly the same types.
        // The constructor argument follows the same per-type pattern (6, 7, otherwise 5) as the
        // security and properties pages.
        if( state.objectType != BaseObject.TYPE_SECURITY_POLICY &&
            state.objectType != BaseObject.TYPE_SECURITY_TEMPLATE &&
            state.objectType != BaseObject.TYPE_LINK &&
            state.objectType != BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION &&
            state.objectType != BaseObject.TYPE_EVENT ) 
        {
            if (state.objectType == BaseObject.TYPE_FOLDER)
            {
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
            // For these container-like and search types, the path label shows no state icons and
            // no add-item link.
            switch (state.objectType) 
            {
                case BaseObject.TYPE_PUBLISH_TEMPLATE:
                case BaseObject.TYPE_STORED_SEARCH:
                case BaseObject.TYPE_FOLDER:
                case BaseObject.TYPE_OBJECT_STORE:
                case BaseObject.TYPE_CUSTOMOBJECT:
                    pathLabel.setStateIcons(false);
                    pathLabel.setAddItemLinkUrl(false);
                    break;
                default: 
                    break;
            }
            if(IntegrationUtil.isThickClientWindow(getController()) ||
                IntegrationUtil.isThickSubWindow(getController()))
            {
                pathLabel.setAddItemLinkUrl(false);
            }
            // Documents with this one declare-record entry-template MIME type also lose the
            // add-item link.
            if (state.objectType == BaseObject.TYPE_DOCUMENT && 
            	state.mimeType != null &&
        		state.mimeType.equalsIgnoreCase("application/x-filenet-declarerecordentrytemplate"))
            {
            	pathLabel.setAddItemLinkUrl(false);   	
            }
            addChild(pathLabel,"WcmObjectInfoPathLabel");
            layout.addModule("center",pathLabel);
        }
        // A non-empty path parameter sets the title path after super.initialize. Its absence or
        // emptiness is the second argument to setMultiPanelModuleTitle on the ordinary window
        // path.
        String titlePath = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("path"));
        // Client sub-windows get a type-specific title. The object store title is the configured
        // object store label put into the "{0} Information" template.
        if (IntegrationUtil.isClientSubWindow(controller))
        {
        	switch (state.objectType) 
        	{
        		case BaseObject.TYPE_DOCUMENT:
        			setMultiPanelModuleTitle(wsInformation, true);
        			break;
        		case BaseObject.TYPE_FOLDER:
        			setMultiPanelModuleTitle(wsFolderInformation, true);
        			break;
        		case BaseObject.TYPE_STORED_SEARCH:
        			setMultiPanelModuleTitle(wsSearchInformation, true);
        			break;
        		case BaseObject.TYPE_OBJECT_STORE:
        			PrefsLabel objectStoreLabel = LabelConfiguration.getConfiguredLabel("ObjectStore");
        			String objectStoreInformationLabel = wsObjectStoreInformation.toString(locale, objectStoreLabel.getResource(locale));
        			setMultiPanelModuleTitle(objectStoreInformationLabel, true);
        			break;
        		default:
        			setMultiPanelModuleTitle(wsInformation,true);
        	}
        }
        else
        {
        	// The convert-for-web link page is titled Settings and its exit link reads as a close
        	// message instead of the default.
        	if(isConvertForWeb)
        	{
        		setMultiPanelModuleTitle(wsSettings, true);
        		setExitLinkText(wsCloseMessage);
        	}
        	else
        	{
        		setMultiPanelModuleTitle(wsInformation, titlePath == null || titlePath.length() == 0);
        	}  
            layout.renderLeftRegionBar(true, "treeViewInfo");
        }
        layout.renderLeftRegionBar(true,"treeViewInfo");
        // For events, the display name from the request replaces the label read by getObjectLabel.
        // This must happen before super.initialize and onStartPage use state.selectedLabel.
        if(state.objectType == BaseObject.TYPE_EVENT)
        {
        	String displayName = controller.getPageParameter("displayName");
        	state.selectedLabel = WcmEncodingUtil.decodeLabel(displayName);
        }
        // Panels must all be added by now. setPanelFromInit then searches the panelList that the
        // addPanel calls filled.
        super.initialize();
        if (titlePath != null)
        	titleBarModule.setTitlePath(titlePath);
        setPanelFromInit();
        // Thick-client windows need a MIME type, so it is read from the object's properties when
        // the URL did not supply one.
        if(IntegrationUtil.isThickClientWindow(controller) && state.mimeType == null)
        {
            Document output = adp.getProperties(state.objectStoreName, state.selectedID, state.objectType, null, false);
            WcmXMLProperties propertiesXML = WcmXMLProperties.getXMLProperties(output);
            state.mimeType = propertiesXML.getObjectTagValue("mimetype");
        }
    }
    
    /**
     * A mode parameter equal to 27 together with a PropertiesXMLKey switches link pages to the
     * convert-for-web variant, which has only a properties page. Otherwise the link's class is
     * checked against the object store's configured link classes and their modify flags, and both
     * pages become read-only when that check fails.
     */
    private void configureLinkInfoModules() throws Exception
    {
        String mode = controller.getPageParameterString( "mode" );
        if( mode != null && mode.equals(String.valueOf(27)) )
        {
            String cfwXMLkey = controller.getPageParameterString("PropertiesXMLKey");
            if(cfwXMLkey != null)
            {
                isConvertForWeb = true;
                addCFWPropertiesPage();
            }            
        }
        if(!isConvertForWeb)
        {
            String classId = adp.getLinkClassId(state.objectStoreName, state.selectedID);
            WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance( controller );
            WcmObjectStorePrefs osPrefs = config.getObjectStorePrefs( state.objectStoreName );
            String[] linkClassIDs = osPrefs.getLinkClassIDs();
            boolean[] linkClassSubClasses = osPrefs.getincludeLinkSubclasses();
            boolean[] linkAllowModify = osPrefs.getAllowModify();
            boolean isReadOnly = !adp.checkLinkClass(state.objectStoreName, classId, linkClassIDs, linkClassSubClasses, linkAllowModify);
            addPropertiesPage(isReadOnly);
            addSecurityPage(isReadOnly);
        }
    }
    
    /**
     * Returns the display label from the configured name property, fetching properties from the
     * history provider for events and from the authoring provider otherwise. As a side effect it
     * fills the version fields and the version series ID of versionable types, and caches the
     * label under label_<selectedID> for later fallback.
     */
    private String getObjectLabel(boolean refresh) throws Exception
    {
        String sNameProperty = sitePrefs.getNameProperty(state.objectStoreName,state.objectType);
        Document output = null;
        try
        {
        	if(state.objectType == BaseObject.TYPE_EVENT )
        	{
        		output = audp.getSourcePropertiesXML(state.objectStoreName, state.selectedID, null);
        	}
        	else
        	{
        		output = adp.getProperties(state.objectStoreName,state.selectedID,state.objectType,null,refresh);
        	}           
        }
        catch(Exception e)
        {
        	// The stack trace is formatted only when low-level debug logging is on, so ordinary
        	// failures cost no string building.
        	if(iaLogger.isEnabledDebug(DebugLevel.LOW))
        	{
        		StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				iaLogger.debug(DebugLevel.LOW, sw.toString());
        	}
        	// If the fetch fails, a label cached by an earlier request lets the page still load.
        	// Without one, the page fails with the original exception attached and a link back to
        	// the caller.
        	String sLabel = (String)getModuleProperty("label_" + state.selectedID);
        	if(sLabel == null)
        	{
        		WcmException exc = new WcmException(locale, "server.WcmObjectInfo.cannotgetproperties", "Error: Cannot access this object");
        		exc.setTargetException(e);
        		exc.setReturnUrl(sReturnURL);
        		throw exc;
        	}
        	return sLabel;
        }
        WcmXMLProperties props = new WcmXMLProperties(output);
        String sLabel = props.getPropertyValueByName(sNameProperty);
        // An empty or absent name property shows the localized "undefined name" text rather than a
        // blank label.
        if (sLabel == null || sLabel.length() == 0)
        {
            sLabel = wsNameUndefined.toString(locale);
        }
        if (state.objectType == BaseObject.TYPE_DOCUMENT || 
        	state.objectType == BaseObject.TYPE_STORED_SEARCH ||
        	state.objectType == BaseObject.TYPE_PUBLISH_TEMPLATE) 
        {	
        	// && binds tighter than ||, so this reads (major == 0 && minor == 0) || refresh.
        	// Version 1.0 passed in the URL is kept unless refresh is true, while 0.0 is always
        	// replaced by the majorvernum and minorvernum tags.
        	if (state.majorVersion == 0 && state.minorVersion == 0 || refresh){
        		String major = props.getObjectTagValue("majorvernum");
        		String minor = props.getObjectTagValue("minorvernum");
        		state.majorVersion = Integer.parseInt(major);
        		state.minorVersion = Integer.parseInt(minor);
        	}
            if (state.versionStatus == 0 || refresh)
            {
            	String version = props.getObjectTagValue("verstatus");
                state.versionStatus = Integer.parseInt(version);
            }
            // A version series ID already set from the URL wins over the verserid tag.
            if (state.verSerID == null || state.verSerID.length() == 0)
            {
                state.verSerID = props.getObjectTagValue("verserid");
            }
        }
       
        setModuleProperty("label_" + state.selectedID, sLabel);
        return sLabel;
    }

    /**
     * Passing false makes action and info-view validation treat the page as showing one specific
     * version, and switches the document help page.
     */
    public void setShowVersionsPage(boolean on) 
    {
        bShowVersionsPage = on;
    }
    
    /**
     * Object stores show general properties and the root folder's security, not the object's own
     * security page.
     */
    private void configureObjectStoreInfoModules() throws Exception 
    {
        addPropertiesPage();
        addRootFolderSecurityPage();
    }

    private void configureFolderInfoModules() throws Exception 
    {
        addPropertiesPage();
        addSecurityPage();
        addLinksInfoPage();
        addHistoryInfoPage();
    }
    
    /**
     * The mode parameter picks one event panel. A mode that matches none of the four names adds no
     * panel.
     */
    private void configureEventModules() throws Exception
    {
    	String mode = controller.getPageParameter( "mode" );
    	if (mode.compareToIgnoreCase("UpdateEvent") == 0)
    		addModifiedProperties();
    	else if (mode.compareToIgnoreCase("FileEvent") == 0)
    		addObjectFileUnFile("FileEvent");
    	else if (mode.compareToIgnoreCase("UnFileEvent") == 0)
    		addObjectFileUnFile("UnFileEvent");
    	else if (mode.compareToIgnoreCase("DeletionEvent") == 0)
    		addDeletionProperties();
    }
    
    /**
     * Publish templates get the same panels as documents except the child documents panel, which
     * only compound documents receive.
     */
    private void configurePublishTemplateInfoModules() throws Exception 
    {
        addPropertiesPage();
        addSecurityPage();
        addParentDocumentsPage();
        addVersionsPage();
        addFoldersFiledInPage();
        addLinksInfoPage();
        addHistoryInfoPage();
        
    }
    
    private void configureCustomObjectInfoModules() throws Exception 
    {
    	addPropertiesPage();
        addSecurityPage();
        addFoldersFiledInPage();
        addLinksInfoPage();
        addHistoryInfoPage();
        // This page ID overrides the help page with the generic object help page.
        if (controller.getPageId().equals("properties/WcmMoreCustomObject"))
        {
        	controller.setHelpPage("properties/WcmMoreObject");
        }
    }
    
    /**
     * Security templates show their own template properties page and a security page that is
     * always read-only.
     */
    private void configureSecurityTemplateInfoModules() throws Exception
    {
        addSecurityTemplateInfoPage();        
        addSecurityPage(true);
    }

    /**
     * Security policies get read-only properties, their templates list, and read-only security.
     */
    private void configureSecurityPolicyInfoModules() throws Exception 
    {
        addWorkplacePropertiesPage(true);
        addSecurityTemplatesPage();
        addSecurityPage(true);
    }

    private void configureWorkflowSubscriptionInfoModules() throws Exception 
    {
        addWorkplacePropertiesPage(true);
        addSecurityPage(true);
    }
    
    private void configureStoredSearchInfoModules() throws Exception 
    {
        addPropertiesPage();
        addSecurityPage();
        addVersionsPage();
        addFoldersFiledInPage();
        addLinksInfoPage();
        addHistoryInfoPage();
    }

    /**
     * The child documents panel is added only when compoundDocumentState is "1", which initialize
     * sets before this call.
     */
    private void configureDocumentInfoModules() throws Exception 
    {
        addPropertiesPage();
        addSecurityPage();
        if (compoundDocumentState.equals("1"))
        {
        	addChildDcoumentsPage();
        }
        addParentDocumentsPage();
        addVersionsPage();
        addFoldersFiledInPage();
        addLinksInfoPage();
        addHistoryInfoPage();
    }

    /**
     * Filters the configured action list down to those valid for this object. Each definition is
     * checked against type, MIME type, class, version status, whether the major version is 0, and
     * compound state, then against the hidden-in-info-page and thick-client flags and the link
     * delete rule. The validator gets record information only for documents in object stores that
     * support declaring records while records management is installed.
     */
    private List configureActionsDefinitions() throws Exception
    {
        List actionDefinitions = ActionConfiguration.getActionDefinitions(IntegrationUtil.isThickClientWindow(controller));
        ActionConfiguration helper = new WorkplaceActionConfiguration(config, ds, getController());
        boolean bShowingSpecificVersion = !bShowVersionsPage;
        helper.setForSpecificVersion(bShowingSpecificVersion);
        List validActionDefinitions = new ArrayList();
        boolean isRecordManagement = false;
        if(state.objectType == BaseObject.TYPE_DOCUMENT)
        {
        	WcmObjectStorePrefs osPrefs = config.getObjectStorePrefs(state.objectStoreName);
        	if(osPrefs.getSupportDeclareRecords() && sitePrefs.getIsRecordsManagementInstalled())
        	{
        		isRecordManagement = true;
        	}
        }
        for (int i = 0; i < actionDefinitions.size(); i++)
        {
            ActionDefinition ad = (ActionDefinition)actionDefinitions.get(i);
            boolean noMajorVersion = (state.majorVersion == 0);
            if(isRecordManagement)
            {
                Object recInfoId = state.getValue("RecordInformationId");
                // The key name itself is passed, not the stored value, and only when preFetchData
                // found record information. This is why onStartPage calls preFetchData before
                // configureActions.
                String objectId = (recInfoId == null)?null:"RecordInformationId";
            	if(!helper.validateAction(ad, sObjectType, state.mimeType, state.classID, state.versionStatus, noMajorVersion, state.objectStoreName, state.objectID, objectId, compoundDocumentState))
            	{
                    continue;
            	}
            }
            else
            {
            	if(!helper.validateAction(ad, sObjectType, state.mimeType, state.classID, state.versionStatus, noMajorVersion, state.objectStoreName, state.objectID, null, compoundDocumentState))
            	{
                    continue;
            	}
            }            
            if( !ad.isHiddenInInfoPages() && (!ad.isHiddenInThickClientWindow() || !IntegrationUtil.isThickClientWindow(controller)) && !this.hideDeleteForLinkClass(ad))
            {
                validActionDefinitions.add(ad);
            }
        }
        return validActionDefinitions;
    }
    
    /**
     * Hides the delete action for links whose class fails the object store's delete permission
     * check. It also writes the link's class ID into state.classID, which is later used by action
     * links.
     */
    private boolean hideDeleteForLinkClass(ActionDefinition ad) throws Exception
    {
        if(ad.getId().equalsIgnoreCase("delete") && state.objectType == BaseObject.TYPE_LINK)
        {
            WcmObjectStorePrefs osPrefs = config.getObjectStorePrefs( state.objectStoreName );
            String[] linkClassIDs = osPrefs.getLinkClassIDs();
            boolean[] linkClassSubClasses = osPrefs.getincludeLinkSubclasses();
            boolean[] linkAllowDelete = osPrefs.getAllowDelete();
            state.classID = adp.getLinkClassId(state.objectStoreName, state.selectedID);
            return !adp.checkLinkClass(state.objectStoreName, state.classID, linkClassIDs, linkClassSubClasses, linkAllowDelete);
        }
        return false;
    }

    /**
     * Selects read-only security when the integration command is selectProperties
     * (case-insensitive), and editable security for any other or absent command.
     */
    private void addSecurityPage() throws Exception 
    {   	
    	String appIntCommandName = controller.getPageParameter("commandName");
    	if(appIntCommandName != null)
    	{
    		if(appIntCommandName.equalsIgnoreCase("selectProperties"))
    		{
    			addSecurityPage(true);
    		}
    		else
    		{
    			addSecurityPage(false);
    		}
    	}
    	else
    	{
    		addSecurityPage(false);
    	}
    }
    
    /**
     * The WcmSecurityInfoPage constructor argument is chosen per object type, and links use a
     * separate value on the convert-for-web path. On a new page the page is first attached as a
     * child and then unregistered from the controller; on later requests addPanel alone attaches
     * it.
     */
    private void addSecurityPage(boolean isReadOnly) throws Exception 
    {  
        WcmSecurityInfoPage securityPage;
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
            if(isConvertForWeb)
            {
                securityPage = new WcmSecurityInfoPage(27);
            }
            else
            {
                securityPage = new WcmSecurityInfoPage(26);
            }
        }
        else
        {
        	securityPage = new WcmSecurityInfoPage(5);
        }
        securityPage.setName("securityPage");
        if (isReadOnly)
        {
            securityPage.setReadOnly(true);
        }
        if (newPage)
        {
            addChild(securityPage);
            controller.unRegisterModule(securityPage);
        }
        addPanel(securityPage, WcmCommandString.SECURITY, WcmCommandString.SECURITY);
    }
    
    /**
     * The child documents state is keyed by selectedID. On a new page it is cleared only when the
     * window's previous ID is non-empty and contains no "/". The panel is read-only when mode is
     * exactly "readonly".
     */
    private void addChildDcoumentsPage() throws Exception
    {
    	ChildDocumentsInfoPage childDocumentsInfoPage = new ChildDocumentsInfoPage(); 
    	WcmString wsPanelLabel = new WcmString(locale, "server.WcmObjectInfo.childDocuments", "{0}", LabelConfiguration.getConfiguredLabelResource("ChildDocuments", locale));
    	addPanel (childDocumentsInfoPage, wsPanelLabel, wsPanelLabel);
    	CompoundDocumentState cdState = CompoundDocumentState.getInstance(cddp, state.selectedID);
    	if (newPage)
    	{
    		String prevId = controller.getWindowIdObject().getPrevId();
    		if(prevId != null && prevId.length() > 0 && prevId.indexOf("/") == -1)
    		{
    			cdState.clear();
    		}
    	}
    	String sReadOnly = controller.getPageParameterString("mode");
    	cdState.setIsReadOnly(sReadOnly != null && sReadOnly.equals("readonly"));
    }
    
    /**
     * Besides the parent documents panel, this creates the multi-select and context menus, both
     * inactive until onStartPage turns them on. Its state key carries a parentDocumentState prefix
     * so that it stays apart from the child documents state of the same object.
     */
    private void addParentDocumentsPage() throws Exception
    {
    	ParentDocumentsInfoPage parentDocumentsInfoPage = new ParentDocumentsInfoPage();
    	WcmString wsPanelLabel = new WcmString(locale, "server.WcmObjectInfo.parentDocuments", "{0}", LabelConfiguration.getConfiguredLabelResource("ParentDocuments", locale));
    	addPanel(parentDocumentsInfoPage, wsPanelLabel, wsPanelLabel);
    	WcmUserPrefs userPrefs = config.getUserPrefs();
        this.multiSelectMenu = new MultiSelectMenu();
        this.multiSelectMenu.setShowActionIcons(userPrefs.getShowActionIcons() );
        addChild( multiSelectMenu, "multiSelectMenu" );
        multiSelectMenu.setActive(false);

        this.contextMenu = new ContextMenu();
        contextMenu.setShowActionIcons(true);
        addChild(contextMenu, "contextMenu");        
        contextMenu.setActive(false);
        
    	CompoundDocumentState cdState = CompoundDocumentState.getInstance(cddp, "parentDocumentState" + state.selectedID);
    	if (newPage)
    	{
    		String prevId = controller.getWindowIdObject().getPrevId();
    		if(prevId != null && prevId.length() > 0 && prevId.indexOf("/") == -1)
    		{
    			cdState.clear();
    		}
    	}
    	String sReadOnly = controller.getPageParameterString("mode");
    	cdState.setIsReadOnly(sReadOnly != null && sReadOnly.equals("readonly"));
    }
    
    /**
     * Unlike addSecurityPage, this always attaches the page as a child and keeps it registered,
     * resetting it only on a new page.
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
     * Object stores get the general properties page. Other types first look for a properties page
     * class configured for the MIME type and class, which addPanel instantiates by class. Without
     * one, the workplace properties page is used, forced read-only in a client window whenever a
     * multiSelect parameter is present.
     */
    private void addPropertiesPage(boolean isReadOnly) throws Exception
    {
    	if (state.objectType == BaseObject.TYPE_OBJECT_STORE)
    	{
    		WcmGeneralPropsInfoPage generalPropsInfoPage = new WcmGeneralPropsInfoPage();
    		addPanel(generalPropsInfoPage, WcmCommandString.PROPERTIES, WcmCommandString.PROPERTIES);
    	}
    	else
    	{
	    	String className = InfoPageConfig.getPropertiesPageClass(state.mimeType, state.classID);
	    	if (className != null)
	    	{
	    		Class c = Class.forName(className);
	    		addPanel(c,WcmCommandString.PROPERTIES);
	    	}
	    	else    		    	
	    	{
	    		String multiSelect = controller.getPageParameter("multiSelect");
	    		if(IntegrationUtil.isClientWindow(controller) && multiSelect != null)
	    		{
	    			addWorkplacePropertiesPage(true);
	    		}
	    		else
	    		{
	    			addWorkplacePropertiesPage(isReadOnly);
	    		}    		
	    	}
    	}
    }
	
	/**
	 * The convert-for-web properties page is attached, reset and unregistered only on a new page,
	 * like the workplace properties page.
	 */
	private void addCFWPropertiesPage() throws Exception
    {
		WebContentCFWPropertiesInfoPage propertiesPage = new WebContentCFWPropertiesInfoPage();
    	if (newPage)
    	{
    		addChild(propertiesPage);
    		propertiesPage.reset();
    		controller.unRegisterModule(propertiesPage);
    	}
    	addPanel(propertiesPage, WcmCommandString.PROPERTIES, WcmCommandString.PROPERTIES);
    }
	
	private void addModifiedProperties() throws Exception
	{
		ModifiedPropertiesInfoPage modifiedPropertiesInfoPage = new ModifiedPropertiesInfoPage();
		addChild(modifiedPropertiesInfoPage);
		addPanel(modifiedPropertiesInfoPage, WcmCommandString.MODIFIED_PROPERTIES, WcmCommandString.MODIFIED_PROPERTIES);
	}
	
	/**
	 * The same page class serves both directions: mode is passed to the page, and the panel title
	 * is ITEM_FILED for FileEvent (any case) and ITEM_UNFILED for anything else.
	 */
	private void addObjectFileUnFile(String mode) throws Exception
	{
		ObjectFileUnfileInfoPage objectFileUnfileInfoPage = new ObjectFileUnfileInfoPage(mode);
		addChild(objectFileUnfileInfoPage);
		if ((mode.compareToIgnoreCase("FileEvent")) == 0)
		{
			addPanel(objectFileUnfileInfoPage, WcmCommandString.ITEM_FILED, WcmCommandString.ITEM_FILED);
		}
		else 
		{
			addPanel(objectFileUnfileInfoPage, WcmCommandString.ITEM_UNFILED, WcmCommandString.ITEM_UNFILED);
		}
	}
	
	private void addDeletionProperties() throws Exception
	{
		DeletionPropertiesInfoPage deletionPropertiesInfoPage = new DeletionPropertiesInfoPage();
		addChild(deletionPropertiesInfoPage,"deletionPropertiesInfoPage");
		addPanel(deletionPropertiesInfoPage, WcmCommandString.PROPERTIES, WcmCommandString.PROPERTIES);
	}

    /**
     * Each call creates a fresh page, attaches it, and resets it on a new page, so the reset
     * applies to the new instance.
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
     * The constructor argument follows the per-type pattern used for the security page. Folders,
     * custom objects and every type that reaches the final else branch also get print-view XSL
     * parameters; security policies and links get none.
     */
    private void addWorkplacePropertiesPage(boolean isReadOnly) throws Exception
    {
        WcmPropertiesInfoPage propertiesPage;
        if (state.objectType == BaseObject.TYPE_FOLDER)
        {
        	propertiesPage = new WcmPropertiesInfoPage(6);
            propertiesPage.setXSLParameter("printViewURL", sPrintViewURL);
            propertiesPage.setXSLParameter("printViewIcon", "images/action/PrintView16.gif");
            propertiesPage.setXSLParameter("printViewCommand", WcmCommandString.PRINTER_FRIENDLY_VIEW.toString(locale));
        }
        else if (state.objectType == BaseObject.TYPE_CUSTOMOBJECT)
        {
        	propertiesPage = new WcmPropertiesInfoPage(7);
            propertiesPage.setXSLParameter("printViewURL", sPrintViewURL);
            propertiesPage.setXSLParameter("printViewIcon", "images/action/PrintView16.gif");
            propertiesPage.setXSLParameter("printViewCommand", WcmCommandString.PRINTER_FRIENDLY_VIEW.toString(locale));
        }
        else if (state.objectType == BaseObject.TYPE_SECURITY_POLICY)
        {
        	propertiesPage = new WcmPropertiesInfoPage(15);
        }
        else if (state.objectType == BaseObject.TYPE_LINK)
        {
            if(isConvertForWeb)
            {
                propertiesPage = new WcmPropertiesInfoPage(27);
            }
            else
            {
                propertiesPage = new WcmPropertiesInfoPage(26);
            }
        }
        else
        {
        	propertiesPage = new WcmPropertiesInfoPage(5);
            propertiesPage.setXSLParameter("printViewURL", sPrintViewURL);
            propertiesPage.setXSLParameter("printViewIcon", "images/action/PrintView16.gif");
            propertiesPage.setXSLParameter("printViewCommand", WcmCommandString.PRINTER_FRIENDLY_VIEW.toString(locale));
        }
        if (newPage)
        {
            addChild(propertiesPage);
            propertiesPage.reset();
            controller.unRegisterModule(propertiesPage);
        }   
        // The page is read-only if the caller asked for it or if mode is exactly "readonly".
        String sReadOnly = controller.getPageParameterString("mode");
        if (isReadOnly || (sReadOnly != null && sReadOnly.equals("readonly")))
        {
            propertiesPage.setReadOnly(true);
        }
        addPanel(propertiesPage, WcmCommandString.PROPERTIES, WcmCommandString.PROPERTIES);
    }
    
    private void addFoldersFiledInPage() throws Exception
    {
        addPanel(foldersFiledInPageClass, WcmCommandString.FOLDERS_FILE_IN);
    }
    
    /**
     * On a new page the history state is reset (initialize flag set, previous query result
     * dropped) and stored under global.historyPageState, so the history panel queries again
     * instead of showing an earlier result.
     */
    private void addHistoryInfoPage() throws Exception
    {
       HistoryInfoPage HistoryPage = new HistoryInfoPage(sObjectType);
       
       if(newPage)
       {
           HistoryState hs = HistoryState.getInstance(this,locale);
           hs.initalize = true;
           hs.queryResult = null;
           WcmDataStore ds = getDataStore();
           ds.setValue("global.historyPageState", hs);
       }
       addPanel(HistoryPage, WcmCommandString.HISTORY, WcmCommandString.HISTORY);
    }

    private void addVersionsPage() throws Exception
    {
        addPanel(versionSeriesPageClass, WcmCommandString.VERSIONS);
    }

    /**
     * The links panel appears only when the site preferences enable link objects.
     */
    private void addLinksInfoPage() throws Exception
    {
    	if (sitePrefs.getShowLinkObjects())
    	{
    		LinksInfoPage linksPageClass = new LinksInfoPage();
    		addPanel(linksPageClass, WcmCommandString.LINKS);
    	}
    }
    
    /**
     * On the convert-for-web path the apply control becomes an Accept link that submits the form
     * with the Apply command and the current panel number. The same URL is stored as the current
     * module's action property. Every other page keeps the inherited apply button.
     */
    protected void addApplyButton() throws Exception
    {
        if(isConvertForWeb)
        {
            WcmViewPanelInterface panel = this.getCurrentViewPanel();
            if( panel != null )
            {
                String sApplyURL = this.getFormSubmitUrl( this.getFormName(),
                                                          "Apply",
                                                          "page=" + currentPanelNumber );
                this.textLinksBarModule.addItem( wsAcceptMessage, sApplyURL );
                this.currentModule.setModuleProperty( "action", sApplyURL );
            }
        }
        else
        {
            super.addApplyButton();
        }
    }

    /**
     * Picks the 16-pixel type icon. Documents take the icon for the mimeType page parameter, not
     * state.mimeType. Security templates read the cached OutputXML properties and choose the
     * application or version template icon by applyStateID. Types outside the switch return null.
     */
    private String getMimeIconURL() throws Exception
    {
        switch (state.objectType) 
        {
            case BaseObject.TYPE_PUBLISH_TEMPLATE:
                return "images/type/PublishTemplate16.gif";
            case BaseObject.TYPE_STORED_SEARCH:
                if (sObjectType.equalsIgnoreCase("searchtemplate"))
                {
                    return "images/type/SearchTemplate16.gif";
                }
                else if (sObjectType.equalsIgnoreCase("storedsearch"))
                {
                    return "images/type/StoredSearch16.gif";
                }
                break;
            case BaseObject.TYPE_SECURITY_POLICY:
                return "images/type/SecurityPolicy16.gif";
            case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
                return "images/type/WorkflowSubscription16.gif";
            case BaseObject.TYPE_DOCUMENT:
            {
                String sMimeType = controller.getPageParameterString("mimeType");
                return WcmIcons.getSmallIcon(sMimeType);
            }
            case BaseObject.TYPE_FOLDER:
                return "images/type/Folder16.gif";
            case BaseObject.TYPE_SECURITY_TEMPLATE: 
            {
                Document doc = (Document) adp.getClassProperty("OutputXML" + state.objectStoreName + state.selectedID);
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
                return "images/type/ObjectStore16.gif";
            case BaseObject.TYPE_CUSTOMOBJECT:
                break;
            default:
                return null;
        }
        // custom objects and unrecognised search types share the custom object icon
        return "images/type/CustomObject16.gif";
    }
    
    /**
     * Mirrors getMimeIconURL but returns localized type names. The object store name is the
     * configured label put into the "{0}" template.
     */
    private String getObjectTypeLabel() throws Exception
    {
        switch (state.objectType) 
        {
            case BaseObject.TYPE_PUBLISH_TEMPLATE:
                return wsPublishTemplate.toString(locale);
            case BaseObject.TYPE_STORED_SEARCH:
                if (sObjectType.equalsIgnoreCase("searchtemplate"))
                {
                    return wsSearchTemplate.toString(locale);
                }
                else if (sObjectType.equalsIgnoreCase("storedsearch"))
                {
                    return wsStoredSearch.toString(locale);
                }
                break;
            case BaseObject.TYPE_FOLDER:
                return wsFolder.toString(locale);
            case BaseObject.TYPE_SECURITY_POLICY:
                return wsSecurityPolicy.toString(locale);
            case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
                return wsWorkflowSubscription.toString(locale);
            case BaseObject.TYPE_DOCUMENT:
                return wsDocument.toString(locale);
            case BaseObject.TYPE_SECURITY_TEMPLATE:
                return wsSecurityTemplate.toString(locale);
            case BaseObject.TYPE_OBJECT_STORE:
                PrefsLabel objectStoreLabel = LabelConfiguration.getConfiguredLabel("ObjectStore");
                return wsObjectStore.toString(locale, objectStoreLabel.getResource(locale));
            case BaseObject.TYPE_CUSTOMOBJECT:
                break;
            case BaseObject.TYPE_LINK:
                return wsLink.toString(locale);
            case BaseObject.TYPE_EVENT:
            	return wsEvent.toString(locale);
            default:
                return null;
        }
        // custom objects and unrecognised search types share the custom object label
        return wsCustomObject.toString(locale);
    }

    /**
     * Sets the help page by type, then turns each valid action definition into an anchor whose URL
     * carries the object's identity and version data. The help page is set even when actions are
     * hidden, because that check comes after it.
     */
    private void configureActions() throws Exception 
    {
        if (state.objectType == BaseObject.TYPE_FOLDER)
        {
            controller.setHelpPage("properties/WcmMoreFolder");
        }
        else if (state.objectType == BaseObject.TYPE_STORED_SEARCH)
        {
            controller.setHelpPage("properties/WcmMoreSearch");
        }
        else if (state.objectType == BaseObject.TYPE_DOCUMENT &&
                 controller.getPageId() != null && controller.getPageId().equals("properties/WcmMoreObject"))
        {
            if (bShowVersionsPage)
            {
                controller.setHelpPage("properties/WcmMoreDocument");
            }
            else 
            {
                controller.setHelpPage("properties/WcmMoreVersion");
            }
        }
        if (!bHideActions) 
        {
            List actionDefinitions = configureActionsDefinitions();
            int len = actionDefinitions.size();
            TimeZone timeZone = DateControlUtil.getTimeZone(controller);
            for (int i = 0; i < len; i++) 
            {
                ActionDefinition ad = (ActionDefinition) actionDefinitions.get(i);
                ActionLink actionLink = new ActionLink(ad);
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
                actionLink.setReturnURL(this);
                actionLink.setTargetURL(sReturnURL, this);
                String sURL = actionLink.getActionURL();
                // URLs starting with "http" (so also https) are treated as absolute. Others are
                // joined to the records-management base when the key is "rm", the
                // content-management base when it is "wcm", and this application's base path
                // otherwise, in each case with a single "/" between the parts.
                if (!sURL.startsWith("http")) 
                {       	
                    String baseURLKey = ad.getBaseURLKey();
                    if (baseURLKey != null && baseURLKey.equalsIgnoreCase("rm"))
                    {
                        sURL = WcmStringEditor.catPathParts(sitePrefs.getRMbaseURL(),sURL,"/");
                    }    
                    else if (baseURLKey != null && baseURLKey.equalsIgnoreCase("wcm"))
                    {
                        sURL = WcmStringEditor.catPathParts(sitePrefs.getWCMBaseURL(),sURL,"/");
                    }
                    else 
                    {
                        sURL = WcmStringEditor.catPathParts(getBasePath(),sURL,"/");
                    }
                }
                // Token actions are sent through a ChangeApp controller event with the finished
                // URL encoded as targetUrl, so the base prefix above is already part of the
                // target.
                if (ad.getUseToken()) 
                {
                    String encodedURL = WcmEncodingUtil.encodeURL(sURL);
                    sURL = getControllerEventUrl("ChangeApp", "targetUrl=" + encodedURL);
                }
                // The windowIdMode parameter is appended only to popups that request a window ID;
                // every popup still gets its size below.
                if(ad.isPopup() && ad.requestWindowId())
                {
                    sURL += "&" + "windowIdMode" + "=" + "CREATE_POPUP";
                }
                WcmAnchor a;
                if (config.getUserPrefs().getShowActionIcons()) 
                {
                    a = new WcmIconAnchor(sURL, ad.getTitle(locale), ad.getIconURL());
                }
                else 
                {
                    a = new WcmAnchor(sURL, ad.getTitle(locale));
                }
                if (ad.isPopup())
                {
                    a.setPopup(true);
                    a.setWindowHeight(ad.getPopupHeight());
                    a.setWindowWidth(ad.getPopupWidth());
                }
                a.setId(ad.getId());
                addActionButton(a);
            }
        }
    }
    
    /**
     * Stores the document's RecordInformation value in the state for configureActionsDefinitions.
     * It runs under the same two conditions that make that method pass the record key.
     */
    protected void preFetchData(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	if(state.objectType == BaseObject.TYPE_DOCUMENT)
        {
        	WcmObjectStorePrefs osPrefs = config.getObjectStorePrefs(state.objectStoreName);
        	if(osPrefs.getSupportDeclareRecords() && sitePrefs.getIsRecordsManagementInstalled())
        	{
                String[] propsName = { "RecordInformation" };
                Hashtable propValues = adp.getPropertyValue(state.objectStoreName, state.selectedID, state.objectType, propsName);
                state.setValue("RecordInformationId", propValues.get("RecordInformation"));
        	}
        }
    }

    /**
     * Order matters here: preFetchData fills the record value read during action validation, and
     * configureActions runs before the inherited rendering in super.onStartPage.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {  
    	preFetchData(request, response);
        configureActions();
        sObjectTypeLabel = getObjectTypeLabel();
        if (state.objectType == BaseObject.TYPE_SECURITY_POLICY || 
            state.objectType == BaseObject.TYPE_SECURITY_TEMPLATE )
        {
            String sIconURL = getMimeIconURL();
            setPath(state.selectedLabel, sObjectTypeLabel, sIconURL, null);
        }
        else if(state.objectType == BaseObject.TYPE_EVENT)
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
            // For a link, the path shows the object it refers to. The referenced ID is read from
            // the state, or from the request on first use, and is stored back in the state.
            String referenceObjectId = getAuthorStateParameter(request,"referenceObjectId");
            String referenceObjectTypeStr = controller.getPageParameterString("referenceObjectType");
            int referenceObjectType = WcmParameter.getObjectTypeInt(referenceObjectTypeStr);
            state.setValue("referenceObjectId",referenceObjectId);
            WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
            WcmObjectStorePrefs osp = config.getObjectStorePrefs(state.objectStoreName);
            // A referenced document gets a title such as "Report (Version 2.1, X)", where X is
            // entry status-1 of the version status lookups (status 1 gives element 0). A zero or
            // absent status sets no path at all.
            if(referenceObjectType == BaseObject.TYPE_DOCUMENT)
            {
                String docNameProp = osp.getDocumentNameProperty();
                String[] props = {docNameProp, "VersionStatus", "MajorVersionNumber", "MinorVersionNumber", "MimeType"};
                Hashtable propValues = adp.getPropertyValue(state.objectStoreName, referenceObjectId, referenceObjectType, props);
                if(propValues.containsKey("VersionStatus"))
                {
                    Integer status = (Integer)propValues.get("VersionStatus");
                    if(status != null && status.intValue() != 0)
                    {
                        String[] versionStatus = adp.getVersionStatusLookups(state.objectStoreName);
                        Integer major = (Integer)propValues.get("MajorVersionNumber");
                        Integer minor = (Integer)propValues.get("MinorVersionNumber");
                        String label = (String)propValues.get(docNameProp);
                        if(label == null || label.length() == 0)
                        {
                            label = wsNameUndefined.toString(locale);
                        }
                        String mimeType= (String)propValues.get("MimeType");
                        
                        WcmString wsLabelInfo = new WcmString(locale, "server.WcmObjectInfo.linkTitleInfo", "{0} (Version {1}.{2}, {3})", new Object[] {label, String.valueOf(major.intValue()), String.valueOf(minor.intValue()), versionStatus[status.intValue() - 1]});
                        setPath(wsLabelInfo.toString(), sObjectTypeLabel, WcmIcons.getSmallIcon(mimeType), null);

                    }
                }
            }
            else 
            {
                // Folders and custom objects use their configured name property and type icon. Any
                // other reference type asks for an "id" property with no icon, and any failure or
                // missing value shows the "undefined name" text.
                String nameProp = "id";
                String icon = null;
                if(referenceObjectType == BaseObject.TYPE_FOLDER)
                {
                    icon = "images/type/Folder16.gif";
                    nameProp = osp.getFolderNameProperty();
                }
                else if(referenceObjectType == BaseObject.TYPE_CUSTOMOBJECT)
                {
                    icon= "images/type/CustomObject16.gif";
                    nameProp = osp.getCustomObjectNameProperty();
                }
                String label;
                try
                {
                    String[] props = {nameProp};
                    Hashtable propValues = adp.getPropertyValue(state.objectStoreName, referenceObjectId, referenceObjectType, props);
                    if(propValues != null && propValues.containsKey(nameProp))
                    {
                        label = (String)propValues.get(nameProp);
                    }
                    else 
                    {
                        label = wsNameUndefined.toString(locale);
                    }
                }
                catch(Exception e)
                {
                    label = wsNameUndefined.toString(locale);
                }
                setPath(label, sObjectTypeLabel, icon, null);
            }
        }
        else 
        {
            // This branch covers exactly the types for which initialize created pathLabel, so the
            // field is set here.
            pathLabel.setPathTitle(sObjectTypeLabel);
        }
        // A known version status comes from the state. Otherwise, only in a client window, the
        // three version properties are read and formatted the same way. Thick-client windows also
        // lose the add-item link in both cases.
        if (state.objectType == BaseObject.TYPE_DOCUMENT) 
        {            
            if (state.versionStatus != 0 ) 
            {
                String[] versionStatus = adp.getVersionStatusLookups(state.objectStoreName);
                WcmString wsLabelInfo = new WcmString(locale, "server.WcmObjectInfo.documentTitleInfo", "(Version {0}.{1}, {2})", new Object[] {String.valueOf(state.majorVersion), String.valueOf(state.minorVersion), versionStatus[state.versionStatus -1]});
                if(IntegrationUtil.isThickClientWindow(controller) ||
                    IntegrationUtil.isThickSubWindow(controller))
                {
                    pathLabel.setAddItemLinkUrl(false);
                }
                pathLabel.setLabelInfo(wsLabelInfo);
            }
            else if (IntegrationUtil.isClientWindow(controller)){            	
                String[] propsName = { "VersionStatus", "MajorVersionNumber", "MinorVersionNumber" };
                Hashtable propValues = adp.getPropertyValue(state.objectStoreName, state.selectedID, state.objectType, propsName);
                if(propValues.containsKey("VersionStatus"))
                {
                    Integer status = (Integer)propValues.get("VersionStatus");
                    if(status != null && status.intValue() != 0)
                    {
                        String[] versionStatus = adp.getVersionStatusLookups(state.objectStoreName);
                        Integer major = (Integer)propValues.get("MajorVersionNumber");
                        Integer minor = (Integer)propValues.get("MinorVersionNumber");
                        WcmString wsLabelInfo = new WcmString(locale, "server.WcmObjectInfo.noStatusTitleInfo", "(Version {0}.{1}, {2})", new Object[] {String.valueOf(major.intValue()), String.valueOf(minor.intValue()), versionStatus[status.intValue() - 1]});
                        if(IntegrationUtil.isThickClientWindow(controller) ||
                            IntegrationUtil.isThickSubWindow(controller))
                        {
                            pathLabel.setAddItemLinkUrl(false);
                        }
                        pathLabel.setLabelInfo(wsLabelInfo);
                    }
                }
            }
            // Get-content links in the versions panel are hidden in thick-client windows and thick
            // sub-windows.
            if (bShowVersionsPage && currentModule instanceof WcmVersionSeriesInfoPage) 
            {
                WcmVersionSeriesInfoPage uiModule = (WcmVersionSeriesInfoPage) currentModule;
                boolean showGetContentLinks = true;
                if (IntegrationUtil.isThickClientWindow(controller) ||
                    IntegrationUtil.isThickSubWindow(controller))
                {
                    showGetContentLinks = false;
                }
                uiModule.setShowCurrentLink(showGetContentLinks);
                uiModule.setShowReleaseLink(showGetContentLinks);
            }
            
            // Only while a child or parent documents panel is current are the menus made active,
            // and addFooterModules places them. In every other case the header's context menu is
            // turned off.
            if (currentModule instanceof ChildDocumentsInfoPage || currentModule instanceof ParentDocumentsInfoPage) 
        	{  
            	multiSelectMenu.setActive(true);
            	contextMenu.setActive(true);        		
        	}
            else
            {
            	HeaderModule headerModule = (HeaderModule) controller.getHeaderModule();
                headerModule.setIncludeContextMenu(false);            	
            }
        }
        // The top tab is worked out once from the Referer header, or from the return URL when that
        // header is absent, and kept in the TAB module property. It is worked out again on a new
        // page.
        String tab = (String) getModuleProperty("TAB");
        if (tab == null || newPage) 
        {
            String referer = request.getHeader("referer");
            if(referer == null)
            {
            	referer = sReturnURL;
            }
            if(referer != null)
            {
            	tab = WcmWorkplaceLayoutModule.getPageTabId(referer);
            }            
            setModuleProperty("TAB", tab);
        }  
        setTopTabBarLinks(tab, null);
        
		// Client windows, client sub-windows and popups render no top tab bar.
		if(IntegrationUtil.isClientWindow(controller) || IntegrationUtil.isClientSubWindow(controller) || controller.isPopup())
        {
            setRenderTopTabBarModule(false);
        }
		
        // In a client window, the selectProperties command hides the apply button, matching the
        // read-only security page chosen for the same command.
        String appIntCommandName = controller.getPageParameter("commandName");       
        if(IntegrationUtil.isClientWindow(controller))
        {
        	if(appIntCommandName != null && appIntCommandName.equalsIgnoreCase("selectProperties"))
        	{
        		setHideApplyButton(true);
        	}
        }
        super.onStartPage(request, response);
    }
    
    /**
     * The menus are placed only when the current panel is one of the two compound document panels,
     * the same condition under which onStartPage activates them.
     */
    protected void addFooterModules(WorkplaceLayout layout) throws Exception
    {
    	super.addFooterModules(layout);
    	if (currentModule instanceof ChildDocumentsInfoPage || currentModule instanceof ParentDocumentsInfoPage) 
    	{  
    		layout.addModule("footer", multiSelectMenu);
            layout.addModule("footer", contextMenu); 
    	}
    }
    
    /**
     * A value already in the state wins over the request. A null state value causes the request to
     * be read each time, and that result, even if null, is written back.
     */
    private String getAuthorStateParameter(HttpServletRequest request, String key)throws Exception
    {
        String param = (String)state.getValue(key);
        if(param == null)
        {
            param = request.getParameter(key);
            state.setValue(key,param);
        }
        
        return param;
    }
    
    /**
     * For example, pageNumber=7 gives the localized VERSIONS title, and each panel whose title
     * matches it ignoring case is selected. Unknown numbers and titles of panels this object lacks
     * select nothing.
     */
    private void setPanelFromInit() throws Exception 
    {
        if (initPanel > 0) 
        {
            String panelTitle = null;
            switch (initPanel) 
            {
                case SECURITY_PANEL:
                    panelTitle = "" + WcmCommandString.SECURITY.toString(locale);
                    break;
                case ROOT_FOLDER_SECURITY_PANEL:
                    panelTitle = "" + WcmCommandString.ROOT_FOLDER_SECURITY.toString(locale);
                    break;
                case TEMPLATES_PANEL:
                    panelTitle = "" + WcmCommandString.TEMPLATES.toString(locale);
                    break;
                case PROPERTIES_PANEL:
                    panelTitle = "" + WcmCommandString.PROPERTIES.toString(locale);
                    break;
                case FOLDERS_FILE_IN_PANEL:
                    panelTitle = "" + WcmCommandString.FOLDERS_FILE_IN.toString(locale);
                    break;
                case SYSTEM_PROPERTIES_PANEL:
                    panelTitle = "" + WcmCommandString.SYSTEM_PROPERTIES.toString(locale);
                    break;
                case VERSIONS_PANEL:
                    panelTitle = "" + WcmCommandString.VERSIONS.toString(locale);
                    break;
                case WEB_PROPERTIES_PANEL:
                    panelTitle = "" + WcmCommandString.WEB_PROPERTIES.toString(locale);
                    break;
                case LINKS_PANEL:
                    panelTitle = "" + WcmCommandString.LINKS.toString(locale);
                    break;
                case HISTORY_PANEL:
                    panelTitle = "" + WcmCommandString.HISTORY.toString(locale);
                    break;
                case CHILD_DOCUMENTS_PANEL:
                    panelTitle = "" + LabelConfiguration.getConfiguredLabelResource("ChildDocuments", locale);
                    break;
                case PARENT_DOCUMENTS_PANEL:
                    panelTitle = "" + LabelConfiguration.getConfiguredLabelResource("ParentDocuments", locale);
                    break;
                default:
                    break;
            }
            if (panelTitle != null) 
            {
                int numPanel = panelList.size();
                for (int i = 0; i < numPanel; i++) 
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
     * After the inherited apply, the convert-for-web page redirects to the return URL with
     * op=modified added. A return URL that is not a local target is replaced by null.
     */
    public void onApply(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        super.onApply(request, response);
        if(isConvertForWeb)
        {
            String returnUrl = controller.getPageParameterString( "returnUrl" );
            WcmURLBuilder url = new WcmURLBuilder( returnUrl );
            url.addParameter( "op", "modified" );
            controller.sendRedirect( returnUrl != null && !controller.isLocalTarget( returnUrl ) ? null : url.toString() );            
        }
    }
    
    public void onStateChanged(GlobalEvent e) throws Exception
    {
        onStateChanged(e.request,e.response);
    }

    /**
     * Updates the cached version fields after a version operation, then redirects. Requests
     * without an op do nothing, and promote and demote change the state only when the request's
     * majorVersion differs from the state's. Example: version 2.3 with a status other than 1 and
     * majorVersion=3 is promoted to 3.0 with status 1.
     */
    public void onStateChanged(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        String returnUrl = controller.getPageParameterString("returnUrl");
        String op = request.getParameter("op");
        if (op == null || op.length() == 0) 
        {
            return;
        }
        String majorVersion = request.getParameter("majorVersion");
        int majorVersionNumber = state.majorVersion;
        if (majorVersion != null && majorVersion.length() > 0) 
        {
            majorVersionNumber = Integer.parseInt(majorVersion);
        }
        // The change flag is set before the op is examined, so onExit will report StateChanged for
        // any non-empty op.
        setModuleProperty("change",Boolean.TRUE);
        if (op.equalsIgnoreCase("promote"))	
        {
            if (majorVersionNumber != state.majorVersion)
            {
                if (state.versionStatus == 1)
                {
                    state.versionStatus = 4;
                }
                else 
                {
                    state.majorVersion += 1;
                    state.minorVersion = 0;
                    state.versionStatus = 1;
                }                    
            }
        }
        else if (op.equalsIgnoreCase("demote")) 
        {
            if (majorVersionNumber != state.majorVersion)
            {
                // Demoting a status 1 version lowers the major number, reads the minor number
                // again from the server, and sets status 2.
                if (state.versionStatus == 1)
                {	
                    state.majorVersion -= 1;
                    Hashtable ht = adp.getPropertyValue(state.objectStoreName, state.selectedID, state.objectType,new String[]{ "MinorVersionNumber" });
                    if (ht != null && ht.size()> 0) 
                    {
                        Integer minor = (Integer) ht.get("MinorVersionNumber");
                        state.minorVersion = minor.intValue();
                    }
                    state.versionStatus = 2;
                }
            }
        } 
        else if (op.equals("checkin"))
        {
            WcmAuthoringState globalState = WcmAuthoringState.getGlobalInstance(adp);
            
            // Without a global state the version values are left unchanged.
            if (globalState != null)
            {
                // A check-in flag in the global state is used first. Without it, a request id
                // equal to the series' current major version ID counts as a major check-in, and a
                // request with no id ends the handler before the cache is cleared or any redirect
                // is sent.
                Boolean checkinAsMajor = (Boolean) globalState.getValue("checkinAsMajorVersion");
                if( checkinAsMajor == null )
                {
                    String objectId = request.getParameter("id");
                    if (objectId == null)
                    {
                    	return;
                    }
                    else            	
                    {
                        // Has a checked-in object id
                        String majorVersionId = adp.getCurrentMajorVersionDocID(state.objectStoreName, state.verSerID);
                        if (objectId.equals(majorVersionId))
                        {
                        	// checked-in object is the current release object.
                            checkinAsMajor = Boolean.TRUE;
                        }
                        else
                        {
                            checkinAsMajor = Boolean.FALSE;
                        }
                    }
                }
                // Major check-in: status 3 becomes the next major version (for example 1.4 becomes
                // 2.0) with status 1, and any other status becomes 4. Minor check-in changes
                // status 3 to 2 and 2 to 4, and leaves other statuses as they are.
                if (checkinAsMajor )
                {
                   if (state.versionStatus == 3) 
                   {
                       state.majorVersion += 1;
                       state.minorVersion = 0;
                       state.versionStatus = 1;
                   }
                   else 
                   {
                       state.versionStatus = 4;
                   }
                }
                else
                {
                    if (state.versionStatus == 3) 
                    {
                         state.versionStatus = 2;
                    }
                    else if (state.versionStatus == 2) 
                    {
                         state.versionStatus = 4;
                    }
                }
            }
        } 
        else if (op.equalsIgnoreCase("cancelCheckedOut") || op.equalsIgnoreCase("checkOut")) 
        {
            // Check-out and cancel only change the IsReserved property and the isreserved tag in
            // the cached properties, and only for the current version. These two ops are also the
            // only ones that do not redirect.
            String key = "OutputXML" + state.objectStoreName + state.selectedID;
            Document docProperties = (Document) adp.getWindowProperty(key);
            WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(docProperties);
            String isCurrentVersion = xmlProperties.getPropertyValueByName("IsCurrentVersion");
            if (isCurrentVersion.equalsIgnoreCase("1"))
            {
                String newValue = op.equalsIgnoreCase("checkOut")?"1":"0";
                xmlProperties.setPropertyByName("IsReserved",newValue);
                xmlProperties.setObjectTagValue("isreserved",newValue);
            }
        }
        else if(op.equalsIgnoreCase("launch"))
        {
            // The launch op replaces this page's state with the LaunchOperation global instance
            // and takes the return URL from the request instead of the page parameters.
            WcmAuthoringState cloneState = WcmAuthoringState.getGlobalInstance(adp, "LaunchOperation");
            WcmAuthoringState.setInstance(adp, cloneState);
            state = cloneState;
            returnUrl = request.getParameter("returnUrl");
        }
        else if (op.equals("changeToCompound"))
        {
        	compoundDocumentState = "1";
        	state.setValue("CompoundDocumentState", compoundDocumentState);
        }
        else if (op.equals("changeFromCompound"))
        {
        	compoundDocumentState = "0";
        	state.setValue("CompoundDocumentState", compoundDocumentState);
        }
        // The cached docVers window property is cleared for every op that gets this far.
        adp.setWindowProperty("docVers" + state.objectStoreName + state.selectedID, null, true);
        if( !op.equalsIgnoreCase("cancelCheckedOut") &&
            !op.equalsIgnoreCase("checkOut"))
        {
            WcmURLBuilder url;
            // With the security right requested here, the page reloads itself. The new URL carries
            // a StateChanged select event, the op, the updated version fields and the original
            // mode and hideButtons values, and the properties are refreshed first unless the op is
            // launch. Without that right the user is sent to the return URL, or to null when it is
            // not local, with a StateChanged event and the op.
            boolean viewProperties = adp.getSecurityRight( state.objectStoreName, state.selectedID, state.objectType,
                                                           1L,
                                                           true);
            if( viewProperties )
            {
                url = new WcmURLBuilder( WcmUi.encodeWindowId(controller.getWindowId(), sPageURL) );
                url.addParameter("selectEventTarget", getName());
                url.addParameter("selectEventName", "StateChanged");
                url.addParameter("selectEventCommand", op);                
                if (returnUrl != null)
                {
                    url.addParameter("returnUrl", returnUrl);
                }            
                url.addParameter( "id", state.selectedID);
                String sObjectType = WcmParameter.getObjectTypeString( state.objectType );
                url.addParameters("objectType" + "=" + sObjectType);

                url.addParameter( "objectStoreName", state.objectStoreName, true );

                if( state.verSerID != null )
                {
                    url.addParameter( "vsId", state.verSerID );
                }
                url.addParameter( "mimeType", state.mimeType );

                url.addParameter( "majorVersion", state.majorVersion );
                url.addParameter( "minorVersion", state.minorVersion );
                url.addParameter( "versionStatus", state.versionStatus );
                String mode = controller.getPageParameterString( "mode" );
                if( mode != null )
                {
                	url.addParameter( "mode", mode );                
                }
                String hideActions = controller.getPageParameterString("hideButtons");
                if (hideActions != null)
				{
                	url.addParameter("hideButtons", hideActions );
				}
                
                if(!op.equalsIgnoreCase("launch")) 
                {
                    adp.getProperties(state.objectStoreName,state.selectedID,state.objectType,null,true);
                }
            }
            else 
            {
                String target = controller.getPageParameterString("returnUrl");
                url = new WcmURLBuilder( WcmUi.encodeWindowId(controller.getWindowId(), target != null && !controller.isLocalTarget(target) ? null : target) );
                url.addParameter("eventName", "StateChanged");
                url.addParameter("op", op);
            }
            response.sendRedirect( url.toString());
        }
    }

    /**
     * Only a local return URL receives parameters. A StateChanged select event passes on its name,
     * op and major version without the target. With no select event, StateChanged is added only if
     * the change flag or the changeprops window property is set, and both are reset. Otherwise a
     * client window gets a completed response and any other window is closed.
     */
    public void onExit(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String returnUrl = controller.getPageParameterString( "returnUrl" );
        if( returnUrl != null && controller.isLocalTarget( returnUrl ) )
        {            
            String eventTarget = controller.getPageParameterString( "selectEventTarget" );
            String eventName = controller.getPageParameterString( "selectEventName" );
            String eventOp = controller.getPageParameterString( "selectEventCommand" );
            WcmURLBuilder url = new WcmURLBuilder(returnUrl);
            if( eventTarget != null && eventName != null )
            {
            	if (!eventName.equalsIgnoreCase("statechanged")) 
            	{
            		url.addParameter("eventTarget", eventTarget);
            	}
                url.addParameter( "eventName", eventName );
                url.addParameter( "op", eventOp );
                url.addParameter( "majorVersion", state.majorVersion );
            }
            else
            {
                Boolean changevalue = (Boolean)getModuleProperty("change");
                if(changevalue != null)
                {
                    change = changevalue.booleanValue();
                }
                String propsChanged = (String)adp.getWindowProperty("changeprops");
                if(change || (propsChanged != null))
                {
                    setModuleProperty("change",Boolean.FALSE);
                    adp.setWindowProperty("changeprops", null, true);
                    url.addParameter( "eventName", "StateChanged" );
                }
            }
            String redirectUrl = url.toString();
            controller.sendRedirect(redirectUrl);
        }
        else 
        {
            if(IntegrationUtil.isClientWindow(controller))
            {
                IntegrationUtil.sendCompletedResponse(controller);
            }
            else 
            {
                controller.closeWindow();
            }
        }
    }
    
    /**
     * Filters the configured info views in the same way as actions, but without record or compound
     * data. A null list produces an empty result.
     */
    private List configureInfoViewDefinitions()throws Exception
    {
        InfoPageViewsConfiguration ivc = new InfoPageViewsConfiguration(config, ds, getController());
        List infoViewDefinitions = InfoPageViewsConfiguration.getInfoViewDefinitions(IntegrationUtil.isThickClientWindow(controller));
        List validInfoVieDefinitions = new ArrayList();
        boolean bShowingSpecificVersion = !bShowVersionsPage;
        ivc.setForSpecificVersion(bShowingSpecificVersion);
        for (int i = 0; infoViewDefinitions != null && i < infoViewDefinitions.size(); i++) 
        {
            InfoPageViewDefinition id = (InfoPageViewDefinition) infoViewDefinitions.get(i);
            boolean noMajorVersion = (state.majorVersion == 0);
            if (ivc.validateView(id, sObjectType, state.mimeType, state.classID, state.versionStatus, noMajorVersion,state.objectStoreName,state.objectID,null,null))
            {
                validInfoVieDefinitions.add(id);
            }
        }
        return validInfoVieDefinitions;
    }
    
    /**
     * A view with criteria is checked against its first criterion only. The property's type comes
     * from the class descriptions, and a property with no type skips the view. The value is
     * compared using the type number. Views without criteria are always added, titled with their
     * decoded configured title.
     */
    private void configureInfoViewPages() throws Exception 
    {
        List infoViewDefinitions = configureInfoViewDefinitions();

        int len = infoViewDefinitions.size();
        for (int i = 0; i < len; i++) 
        {
            InfoPageViewDefinition id = (InfoPageViewDefinition) infoViewDefinitions.get(i);
            
            List criteriaList = id.getCriterias();
            
            if(criteriaList != null)
            {
                InfoPageViewDefinition.PropertyCondition pc = (InfoPageViewDefinition.PropertyCondition) criteriaList.get(0);
                String propertyName = pc.getPropertyName();
                
                WcmXMLPropDescs xmlPropDescs = WcmXMLPropDescs.getXMLPropDescs(adp.getClassProperties(state.objectStoreName, state.classID, false));
                String propType = xmlPropDescs.getPropTypeByName(propertyName);
                if(propType != null && propType.length() != 0)
                {
                    String propertyValue;
                    if(propType.equals("1")) // only the presence of a value is compared for this type
                    {
                        String[] propsName = {propertyName};
                        Hashtable propValues = adp.getPropertyValue(state.objectStoreName,state.selectedID,state.objectType,propsName);
                        if(propValues.get(propertyName) != null)
                        {
                            propertyValue = "hasValue";
                        }
                        else
                        {
                            propertyValue = null;
                        }
                    }
                    else
                    {
                        WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(adp.getProperties(state.objectStoreName,state.selectedID,state.objectType,null,false));
                        propertyValue = xmlProperties.getPropertyValueByName(pc.getPropertyName());
                    }
                    if(!pc.Compare(propertyValue,Integer.parseInt(propType), locale))
                    {
                        continue;
                    }
                }
                else
                {
                    continue;
                }
            }
            InfoPageView civ = new InfoPageView();
            civ.setViewDefinition(id);
            WcmString wsInfoViewLabel = new WcmString("server.WcmObjectInfo.InfoViewLabel", "{0}", WcmEncodingUtil.decodeLabel((id.getTitle(locale))));
            addPanel(civ,wsInfoViewLabel);
        }
    }        
}
