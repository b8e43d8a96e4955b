package com.fentanix.wcm.apps.server.ui.wizard.webcontent;

import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.ContextMenu;
import com.fentanix.wcm.apps.server.presentation.ui.HeaderModule;
import com.fentanix.wcm.apps.server.presentation.ui.ToolBar;
import com.fentanix.wcm.apps.server.presentation.util.ActionDefinition;
import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.presentation.util.PulldownLink;
import com.fentanix.wcm.apps.server.ui.SelectObjectModule;
import com.fentanix.wcm.apps.server.ui.operation.webcontent.TextEditorConfiguration;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmHeaderModuleInterface;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WebContentDataProvider;
import com.fentanix.wcm.toolkit.server.servlet.WebContentPreviewServlet;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.server.util.webcontent.DpLayout;
import com.fentanix.wcm.toolkit.server.util.webcontent.DpLocalSection;
import com.fentanix.wcm.toolkit.server.util.webcontent.DpSection;
import com.fentanix.wcm.toolkit.server.util.webcontent.ReferenceDefinitionValidator;
import com.fentanix.wcm.toolkit.server.util.webcontent.ReferenceUtil;
import com.fentanix.wcm.toolkit.server.util.webcontent.WebContentEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class WebContentEntryDesignerContentPage extends WcmXSLModule implements WcmSequencePanelInterface, WcmPanelValidationInterface
{
	public static final String AUTHOR_STATE_KEY = "_contentPageAuthorPageState";
	private static final WcmString wsSelectedLayout = new WcmString("server.WebContentEntryDesignerContentPage.selectedLayout", "Selected Layout:");
	private static final WcmString wsSelectLayout = new WcmString("server.WebContentEntryDesignerContentPage.selectLayout", "Select Layout");
	private static final WcmString wsBrowseLayout = new WcmString("server.WebContentEntryDesignerContentPage.browseLayout", "Browse/Search for Layout");
	private static final WcmString wsSetValue = new WcmString("server.WebContentEntryDesignerContentPage.setValue", "Component Reference - Set Value");
	private static final WcmString wsSelectTemplate = new WcmString("server.WebContentEntryDesignerContentPage.selectTemplate", "Select Entry Template");
	protected static final String ASSIGNED_OBJECTS = "_ASSIGNED_OBJECTS_";
	private static final String NAME = "WebContentEntryDesignerContentPage";
        // the properties needed for showing selected objects
    	protected static final String[] props = new String[] { "DocumentTitle", "Creator","DateCreated", "ObjectType", "Id" };
	protected WcmAuthoringDataProvider authoringDataProvider = null;
	protected WcmAuthoringState authoringState = null;
	protected WebContentDataProvider wcdp = null;
	// the details of objects assigned to component references.
	protected Document assignedObjects = null;
	// the entry construct
	protected WebContentEntryTemplate entryTemplate;
	protected WcmController controller;
	protected WcmWorkplaceConfig config;
	protected WcmObjectStorePrefs osp;
	// the sub modules
    private WebContentSelectLayoutModule selectLayout;
    private WebContentContextMenu webContentMenu;
	// whether the select layout module and context menu are shown
    protected boolean showSelectLayoutModule = true;
	protected Document refValuesXML;
	protected int mode; // the design mode
	private List modifiedRefDefList;
	
	public WebContentEntryDesignerContentPage(int mode) throws Exception
	{
		super();
		setName(NAME); 
		this.mode = mode;
	}
	
	/**
	 * Initialize data providers.
	 * Initialize sub modules: select layout and contextmenu.
	 * @return none
	 * @exception Exception.
	 */
	public void initialize() throws Exception
	{
		super.initialize();
		controller = getController();
		
		// register the authoring state key
		WcmAuthoringState.setKey(AUTHOR_STATE_KEY, this);

		// query data providers
		authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		wcdp = (WebContentDataProvider) queryDataProvider(WebContentDataProvider.TYPE);
			
		if (authoringDataProvider != null && wcdp != null)
		{
			// authoringStateKey is set only while the state and sub modules are obtained, and is
			// reset to null afterwards.
			authoringDataProvider.setModuleProperty("authoringStateKey", "_entryTemplateAuthorPageState");
			authoringState = WcmAuthoringState.getInstance(authoringDataProvider);

			entryTemplate = (WebContentEntryTemplate)authoringDataProvider.getWindowProperty("_entryTemplate");
			refValuesXML = (Document)getWindowProperty("refValuesXML");
			modifiedRefDefList = (List)getWindowProperty("modifiedRefDefList");

			// Checked once here: render and the event handlers use selectLayout and webContentMenu
			// only when this flag is true.
			if (showSelectLayoutModule)
			{
				selectLayout = new WebContentSelectLayoutModule();
	    	    addChild(selectLayout, "selectLayout");
	    	    
				webContentMenu = new WebContentContextMenu();
				addChild(webContentMenu, "webContentMenu");
				setIncludeContextMenu(false); // do not show the context menu by default
			}

			authoringDataProvider.setModuleProperty("authoringStateKey", null);
			
			// initialize time controls if any date fields are present
			DateTimeControl.includeHeaders(controller, DateControlUtil.getLocale(controller));
			// set up XSL Parameters
			DateControlUtil.setXSLParameters(controller, this, null);

			config = WcmWorkplaceConfig.getInstance(controller);
		}
		else
			throw new WcmException(locale, "server.WebContentEntryDesignerContentPage.DataProviderUndefined", "DataProviderUndefined undefined: {0}", getName());
		
	}
	
	/** 
	 * Show the content page and select layout.
	 * @param request the http servlet request.
	 * @param response the http servlet response.
	 * @return none
	 * @exception Exception if error occurs.
	 */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
		// Initialize refValuesXML when the page is displayed for the first time.
		// Values kept in the window property are retained when the page is shown again.
        if (refValuesXML == null)
        {
			entryTemplate = (WebContentEntryTemplate)authoringDataProvider.getWindowProperty("_entryTemplate");
			
			String layoutId = entryTemplate.getLayoutId();
			if (layoutId != null)
			{
				DpLayout dpLayout = wcdp.getLayout(entryTemplate.getObjectStoreName(),
					entryTemplate.getSiteId(), layoutId, false);
				refValuesXML = dpLayout.getReferenceValuesXML(false);
			}
			setWindowProperty("refValuesXML", refValuesXML, false);
        }

        String objectStoreName = entryTemplate.getObjectStoreName();
		osp = config.getObjectStorePrefs(objectStoreName); 
        // An object id with version 0.0 means the layout was set without its version details, so
        // they are reloaded. If the reference no longer resolves, the selection and the template
        // layout are both cleared instead of failing the page.
        if ((authoringState.objectID != null) && (authoringState.majorVersion == 0) && (authoringState.minorVersion == 0))
        {
        	// the version numbers are not set, reload the properties of the selected object
			try
			{
				getSelectedObjectProperties();
			}
			catch (BadReferenceException bre)
			{
				authoringState.clearObjectStoreData();
				entryTemplate.setLayout(null, null, null);
			}
        }

		setXSL(new StringBuffer().append("wizard").append(File.separator).append("WebContentEntryDesignerContentPage.xsl").toString());
    	Document template = entryTemplate.getDocumentElement();
        setXML(template);
        setXSLParameter("formName", getFormName());
        setXSLParameter("currentPageURL", getBaseUrl());
        setXSLParameter("eventURL", getEventUrl());
        // Type codes the XSL compares against. The reference types 1 to 6 match the typeImage to
        // typePage values below and the numbers used by the event handlers.
        setXSLParameter("textType", 3.0);
        setXSLParameter("sectionType", 3006.0);
        setXSLParameter("localSectionObjType", 3005.0);
        setXSLParameter("singleLineEditor", "singleline");
        setXSLParameter("htmlEditor", "htmleditor");
        setXSLParameter("typeImage", 1.0);
		setXSLParameter("typeText", 2.0);
		setXSLParameter("typeSection", 3.0);
		setXSLParameter("typeDocument", 4.0);
		setXSLParameter("typeFolder", 5.0);
		setXSLParameter("typePage", 6.0);

		setXSLParameter("refValuesXML", refValuesXML);
		setXSLParameter("newLayoutExist", getWindowProperty("newLayoutAvailable") != null);

		String documentNameProperty = osp.getDocumentNameProperty(); 
		String[] magazineProps = osp.getMagazineProps();
		// query the assigned objects with the magazine props plus the document name prop
		if (assignedObjects == null)
		{
			// try to get from data store first
			assignedObjects = (Document)this.getWindowProperty(ASSIGNED_OBJECTS);
			if (assignedObjects == null)
			{
				// need to query assigned objects now
				String[] docProps =magazineProps;
				// The document name property is appended only if the magazine properties lack it.
				// For example, ["A","B"] with name property "DocumentTitle" becomes
				// ["A","B","DocumentTitle"]. If it is already present, the magazine array is used
				// as is.
				List docPropList = new ArrayList(Arrays.asList(magazineProps));
				if (!docPropList.contains(documentNameProperty))
				{
					docPropList.add(documentNameProperty);
					docProps = (String[]) docPropList.toArray(new String[docPropList.size()]);
				}
				assignedObjects = getAssignedObjectXML(docProps, new String[] {osp.getFolderNameProperty(), "ContainerType"});
				this.setWindowProperty(ASSIGNED_OBJECTS, assignedObjects, true);
			}
		}
		// magazine settings
		setXSLParameter("documentNameProperty", documentNameProperty);  
		setXSLParameter("folderNameProperty", osp.getFolderNameProperty());
		setXSLParameter("namesOfProperties", convertToNodeList(magazineProps));
		setXSLParameter("magazineFormatString", osp.getMagazineFormatString(locale));
		// the assigned objects, set property
		setXSLParameter("assignedObjects", assignedObjects);
		// The context menu is shown only once a layout object is selected. The current menu entry
		// is found by the "index" window property, which defaults to "0". Modified takes
		// precedence over verified when both parameters could apply.
		if ((authoringState.objectID != null) && showSelectLayoutModule)
		{
			String refDefId = (String)getWindowProperty("referenceObjectId");
			if (refDefId != null)
			{
				setXSLParameter("refDefId", refDefId);
			}
			int index = Integer.parseInt((String)getWindowProperty("index", "0", true, false));
			if (webContentMenu.isModified(index))
				setXSLParameter("isModified", true);
			else if (webContentMenu.isVerified(index))
				setXSLParameter("isVerified", true);
			setIncludeContextMenu(true); // show the context menu when refDefs are present & layout is selected
		}

		TextEditorConfiguration.loadConfigs(controller);
		setXSLParameter("textEditorXML", TextEditorConfiguration.getTextEditorXML());
        // Any earlier "notFinished" marker is dropped each time the page is shown.
        setWindowProperty("notFinished", null, false);
    }
    
    /**
     * Redirect to the read-only Get Info page of an object.
     * Request parameters returnUrl, objectStoreName, id, objectType and label are used.
     * @param request the http servlet request.
     * @param response the http servlet response.
     * @return none
     * @exception Exception if error occurs.
     */
    public void onGetInfo(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		onSubmit(request, response);

		String sReturnUrl 		= request.getParameter("returnUrl");
		String sObjectStoreName = request.getParameter("objectStoreName");
		String sId 				= request.getParameter("id");
		String sObjectType 		= request.getParameter("objectType");
		String sSelectedLabel 	= request.getParameter("label");
	
		WcmURLBuilder url = new WcmURLBuilder(getEventUrl("WcmController", "GetInfo", null));
	
		url.addParameter("returnUrl", sReturnUrl); 
		url.addParameter("objectStoreName", sObjectStoreName); 
		url.addParameter("id", sId); 
		url.addParameter("objectType", sObjectType);
		url.addParameter("label", sSelectedLabel);
		url.addParameter("mode", "readonly");
		
		response.sendRedirect(url.toString());
	}
    
	/**
	 * Do the set default reference value.
	 * @param request the http servlet request.
	 * @param response the http servlet response.
	 * @return none
	 * @exception Exception if error occurs.
	 */
	public void onSetDefault(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		String returnCode = request.getParameter("_returnCode");
		if (!returnCode.equals(String.valueOf(1020)))
		{
			String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
			if (objectStoreName != null)
			{
				String id = request.getParameter("id");
				String objectType = request.getParameter("objectType");
				String vsId = request.getParameter("vsId");
				String nameValue = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
				
				// get current wcm reference definitions id and type
				String refId = (String)getWindowProperty("referenceObjectId");
				// The reference type saved by onSelectDefault or onCreateDefault decides the
				// object type. Types 6 and 3 get the fixed codes 3007 and 3006, and other types
				// take the type sent back by the dialog.
				int refDefType = Integer.parseInt((String)getWindowProperty("referenceObjectType"));
				
				int objType;
				if (refDefType == 6)
				{
					objType = 3007;
				}
				else if (refDefType == 3)
				{
					objType = 3006;
				}
				else
				{
					objType = WcmParameter.getObjectTypeInt(objectType);
				}

				entryTemplate.setReferenceValue(refId, WebContentEntryTemplate.REFERENCE_VALUE_DATATYPE_OBJECT, objectStoreName, id, vsId, nameValue, objType, true);
				// The new value changes what is assigned, so the cached assigned objects are
				// dropped.
				assignedObjects = null;
				setWindowProperty(ASSIGNED_OBJECTS, null, true);
			}
		}
	}

	/**
	 * Add a reference for component reference of document, folder or page
	 * @param request the http servlet request.
	 * @param response the http servlet response.
	 * @return none
	 * @exception Exception if error occurs.
	 */
	public void onAddDefault(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		onSetDefault(request, response);

		showConfirmation(request, response);
	}
	
	/**
	 * Display control after selecting component reference value.
	 * @param request the http servlet request.
	 * @param response the http servlet response.
	 * @return none
	 * @exception Exception if error occurs.
	 */
	protected void showConfirmation(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		String confirmationUrl = request.getParameter("confirmationURL");
		// a POST request carries the confirmation URL encoded
		if (request.getMethod().equals("POST") && (confirmationUrl != null))
			confirmationUrl = URLDecoder.decode(confirmationUrl);
		// An empty or disallowed confirmation URL falls back to the close-window page, which
		// refreshes this window through the CloseWindow event.
		if ((confirmationUrl != null) && (confirmationUrl.length() > 0) && isRedirectTargetAllowed(request, confirmationUrl))
		{
			response.sendRedirect(confirmationUrl);
		}
		else
		{
			WcmURLBuilder redirectUrl = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/WcmCloseWindow.jsp").toString());
			redirectUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(getEventUrl("CloseWindow")));
			response.sendRedirect(redirectUrl.toString());
		}
	}
	    
    /**
     * Launch the folder browser to select a layout
     * @param request the http servlet request.
     * @param response the http servlet response.
     * @return none
     * @exception Exception if error occurs.
     */
	public void onSelectLayout(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		onSubmit(request, response);

		// register the authoring state key
		WcmAuthoringState.setKey("_entryTemplateAuthorPageState", this);
		WcmAuthoringState aState = WcmAuthoringState.getInstance(authoringDataProvider);

		String siteId = entryTemplate.getSiteId();
		// Get the site layout settings
		String layoutFolderId = (String)selectLayout.getWindowProperty(new StringBuffer().append("folderId:").append(siteId).toString());
		String layoutFolderName = (String)selectLayout.getWindowProperty(new StringBuffer().append("folderName:").append(siteId).toString());

		WcmURLBuilder selectUrl = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/integrationWebBasedCommand").toString());
		selectUrl.addParameter("_commandId", 2070);
		selectUrl.addParameter("objectStoreName", aState.objectStoreName, true);
		selectUrl.addParameter("pathName", entryTemplate.getSiteName(), true);
		selectUrl.addParameter("folderName", layoutFolderName, true);
		selectUrl.addParameter("folderId", layoutFolderId);
		selectUrl.addParameter("windowIdMode", "CREATE_POPUP");
		
		WcmURLBuilder closeUrl = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/WcmCloseWindow.jsp").toString());
		closeUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(getEventUrl("SelectObject")));
		selectUrl.addParameter("_responseURL", WcmEncodingUtil.encodeURL(closeUrl.toString()));
    	controller.openPopup(selectUrl.toString(), "Select_Layout", 800, 575);
	}
	
	/**
	 * Handle the layout selected in the folder browser.
	 * @param request the http servlet request.
	 * @param response the http servlet response.
	 * @return none
	 * @exception Exception if error occurs.
	 */
	public void onSelectObject(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// get the return code from selection dialog
		// parse the id off the selected object
		String returnCode = request.getParameter("_returnCode");
		// A return code of 1020 leaves the authoring state and the template unchanged. _returnCode
		// must be present, or equals throws on null. The same holds for onSetDefault,
		// onSetStartingFolder, onSetTemplate and onSaveHTML.
		if (!returnCode.equals(String.valueOf(1020)))
		{
			authoringState.objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
			authoringState.objectID = request.getParameter("id");
			authoringState.verSerID = request.getParameter("vsId");
			// get the rest of the values for objectType, objectName, and mimeType
			authoringState.objectType = BaseObject.TYPE_DOCUMENT;
			authoringState.selectedLabel = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
			authoringState.objectLabel = authoringState.selectedLabel;
			authoringState.majorVersion = Integer.parseInt(request.getParameter("majorVersion"));
			authoringState.minorVersion = Integer.parseInt(request.getParameter("minorVersion"));
			authoringState.mimeType = request.getParameter("mimeType");

			if (entryTemplate != null)
			{
				// check if the id is changed when a different version is selected
				Node layoutNode = entryTemplate.getLayout();
				String currentId = "";
				String currentVsId = "";
				if (layoutNode != null)
				{
					currentId = XMLNodeUtil.getChildNodeText(layoutNode, "id");
					currentVsId = XMLNodeUtil.getChildNodeText(layoutNode, "verserid");
				}
				// Runs only when the chosen object is not the layout already on the template. A
				// null current id, meaning the layout node has no id, always counts as a change.
				if ((currentId == null) || (!currentId.equals(authoringState.objectID)))
				{
					// The approved version of the chosen layout takes precedence, and its id, name
					// and version numbers replace the values from the dialog. If there is no
					// approved version, the chosen layout itself is used.
					DpLayout dpLayout = wcdp.getApprovedLayout(authoringState.objectStoreName, entryTemplate.getSiteId(),
						authoringState.objectID, false);
					if (dpLayout != null)
					{
						// update the approved version as the selected layout
						authoringState.objectID = dpLayout.getApprovedLayoutId();
						authoringState.selectedLabel = dpLayout.getName();
						authoringState.objectLabel = authoringState.selectedLabel;
						authoringState.majorVersion = dpLayout.getMajorVersionNumber();
						authoringState.minorVersion = dpLayout.getMinorVersionNumber();
					}
					else
					{
						// no approved layout, get the reference from selected layout
						dpLayout = wcdp.getLayout(authoringState.objectStoreName, entryTemplate.getSiteId(),
							authoringState.objectID, false);
					}

					// check if the approved layout has the same id as the old layout
					if (!authoringState.objectID.equals(currentId))
					{
						Document refDefsXML = dpLayout.getReferenceDefinitionsXML(false);
						// update the approved layout on entry template
						entryTemplate.setLayout(authoringState.objectID, authoringState.selectedLabel, authoringState.verSerID);
						// update the reference values when the reference definitions change
						refValuesXML = dpLayout.getReferenceValuesXML(false);

						// The Component References status is reset when a different layout is selected.
						// If only another version of the same layout is selected, the status is retained.

						if (currentVsId.equals(authoringState.verSerID))
						{
							// same version series: only validate the component references
							modifiedRefDefList = ReferenceDefinitionValidator.validateComponentReferences(entryTemplate, refDefsXML, refValuesXML, TextEditorConfiguration.getDefaultEditor().getId());
							this.setWindowProperty("modifiedRefDefList", modifiedRefDefList, false);
						}
						else
						{
							entryTemplate.initializeComponentReferences(refDefsXML, refValuesXML, TextEditorConfiguration.getDefaultEditor().getId(), true);
							modifiedRefDefList = null;
							this.setWindowProperty("modifiedRefDefList", null, false);
						}
						
						// After a layout change, the first reference definition becomes the
						// current one at menu index 0. The menu entries are rebuilt from the new
						// definitions.
						String refDefId = null;
						Node refDefsNode = entryTemplate.getReferenceDefinitionsNode();
						if (refDefsNode != null)
						{
							Node refDefIdNode = XMLNodeUtil.getSelectNode(refDefsNode, "referencedefinition/id");
							refDefId = XMLNodeUtil.getNodeText(refDefIdNode);
						}
						setWindowProperty("referenceObjectId", refDefId, false);
						setWindowProperty("index", "0", false);
						webContentMenu.clearActions();
						webContentMenu.loadContentActionList();

						// the assigned objects from previous layout are meaningless
						assignedObjects = null;
						this.setWindowProperty(ASSIGNED_OBJECTS, assignedObjects, true);
						setWindowProperty("refValuesXML", refValuesXML, false);
                        setWindowProperty("newLayoutAvailable", null, false);
					}
				}
			}
		}	
	}
	
    /**
     * Show the folder browser, selection dialog,
     * or dispatch other objects selection screens
     * @param request the http servlet request.
     * @param response the http servlet response.
     * @return none
     * @exception Exception if error occurs.
     */
	public void onSelectDefault(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		onSubmit(request, response);

		String refDefId = request.getParameter("referenceObjectId");
		String refDefType = request.getParameter("referenceObjectType");
		String reDefName = request.getParameter("referenceObjectName");
		
		String objectStoreName = entryTemplate.getObjectStoreName();

        // save the reference definitions id and type for use in other pages
		setWindowProperty("referenceObjectId", refDefId, false);
		setWindowProperty("referenceObjectType", refDefType, false);

		WcmURLBuilder url = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/integrationWebBasedCommand").toString());
        // A choice-list reference ("ischoicelist" is "1") opens a choice dialog; any other value
        // opens the object browser. The setting must exist, or equals throws.
        String isChoiceList = entryTemplate.getReferenceSetting(refDefId, "ischoicelist");
		if (isChoiceList.equals("1"))
		{
			url.addParameter("_commandId", "2090");
			url.addParameter("referenceObjectName", WcmEncodingUtil.encodeLabel(reDefName));
			// Reference type 5 is sent as 3050; every other type is sent as 1.
			if (Integer.parseInt(refDefType) == 5)
			{
				url.addParameter("referenceObjectType", 3050);
			}
			else
			{
				url.addParameter("referenceObjectType", 1);
			}
			url.addParameter("title", WcmEncodingUtil.encodeLabel(wsSetValue.toString()));
			url.addParameter("objectStoreName", WcmEncodingUtil.encodeLabel(objectStoreName));
			url.addParameter("siteId", entryTemplate.getSiteId());
			url.addParameter("referenceObjectId", refDefId);
		    url.addParameter("windowIdMode", "CREATE_POPUP");

			WcmURLBuilder responseUrl = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/WcmCloseWindow.jsp").toString());
			responseUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(getEventUrl("SetDefault")));
			url.addParameter("_responseURL", WcmEncodingUtil.encodeURL(responseUrl.toString()));
	    	controller.openPopup(url.toString(), "SelectChoices", 800, 550, true);
		}
		else
		{
		    url.addParameter("_commandId", "2010");
	        url.addParameter("objectStoreName", WcmEncodingUtil.encodeLabel(objectStoreName));
			String validObjectType = entryTemplate.getReferenceSetting(refDefId, "validobjecttype");
			if (validObjectType != null)
			{
				url.addParameter("selectMode", validObjectType);
			}
	        String[] startingFolder = new String[2];
	        // take settings from request parameters first before applying defaults of obj store
			startingFolder[0] = request.getParameter("folderId");
			if ((startingFolder[0] == null) || (startingFolder[0].length() == 0))
			{
	        	// no folder id set yet, use default starting folder
				int type = Integer.parseInt(refDefType);
	        	startingFolder = getDefaultStartingFolder(objectStoreName, entryTemplate.getSiteId(), type);
		        // With the default folder, only type 3 passes the site name as path. With a posted
		        // folder, the path is passed unless the folder is the site definition folder.
		        if (type == 3)
		        {
			        url.addParameter("pathName", entryTemplate.getSiteName());
		        }
			}
			else
			{
				startingFolder[1] = request.getParameter("folderName");
				String siteDefinitionFolderId = wcdp.getSiteDefinitionFolderID(objectStoreName, entryTemplate.getSiteId());
	            if (!startingFolder[0].equals(siteDefinitionFolderId))
	            {
	            	// not site definition folder, use sitename path
			        url.addParameter("pathName", entryTemplate.getSiteName());
	            }
			}
	        url.addParameter("folderId", startingFolder[0]);
	        url.addParameter("folderName", WcmEncodingUtil.encodeLabel(startingFolder[1]));

	        // set these parameters to show only released and current objects
	        url.addParameter("showReleasedOnly", "true");
	        url.addParameter("hiddenTab", "search");

	        // Each valid mime type is added as a repeated "mimeTypes" parameter. An empty list
	        // adds none.
	        List validMimeTypeNodelist = entryTemplate.getValidWcmMimeTypes(refDefId);
	        for (int i = 0; i < validMimeTypeNodelist.size(); i++)
	        {
	        	Node validMimeTypeNode =(Node)validMimeTypeNodelist.get(i);
	        	String mimeType = XMLNodeUtil.getNodeText(validMimeTypeNode);
	            url.addParameter("mimeTypes", mimeType);
	        }
		    url.addParameter("windowIdMode", "CREATE_POPUP");
	        WcmURLBuilder responseUrl = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/WcmCloseWindow.jsp").toString());
			responseUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(getEventUrl("SetDefault")));
			url.addParameter("_responseURL", WcmEncodingUtil.encodeURL(responseUrl.toString()));
	    	controller.openPopup(url.toString(), "SelectDefault", 800, 550, true);
        }
	}

	/**
	 * Use system default text for component reference of text type
	 * @param request the http servlet request.
	 * @param response the http servlet response.
	 * @return none
	 * @exception Exception if error occurs.
	 */
	public void onUseSystemDefault(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		onSubmit(request, response);

		String refDefId = request.getParameter("referenceObjectId");
		String refValueId = request.getParameter("referenceValueId");

        ArrayList refValueList = XMLNodeUtil.getSelectNodeList(refValuesXML.getDocumentElement(), "objectset/referencevalue");
        // refValuesXML must already be loaded by onStartPage, and the id must match one of its
        // reference values.
        Node referenceValueNode = XMLNodeUtil.getChildNodeWithValue(refValueList, "id", refValueId);
        // import the node before setting it for entry template.
        referenceValueNode = entryTemplate.getDocumentElement().importNode(referenceValueNode, true);
        entryTemplate.setReferenceSettingNode(refDefId, "referencevalue", referenceValueNode);

        assignedObjects = null;
        setWindowProperty(ASSIGNED_OBJECTS, null, true);
    }
    
	/**
	 * Clear the starting folder value for the selected reference definition
	 * @param request the http servlet request.
	 * @param response the http servlet response.
	 * @return none
	 * @exception Exception if error occurs.
	 */
	public void onClearStartingFolder(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		onSubmit(request, response);

		String refDefId = request.getParameter("referenceObjectId");
		entryTemplate.clearReferenceSetting(refDefId, "startingfolder");
	}
	
	/**
	 * Clear the entry template value for the selected reference definition
	 * @param request the http servlet request.
	 * @param response the http servlet response.
	 * @return none
	 * @exception Exception if error occurs.
	 */
	public void onClearEntryTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		onSubmit(request, response);

		String refDefId = request.getParameter("referenceObjectId");
		entryTemplate.clearReferenceSetting(refDefId, "entrytemplate");
		// by default disable create option after clearing the entry template
		entryTemplate.setReferenceSetting(refDefId, "createenable", "0");
	}
    
    /**
     * Show the select dialog, CE Setup, or CE Update screen to import
     * or create a WCM object
     * @param request the http servlet request.
     * @param response the http servlet response.
     * @return none
     * @exception Exception if error occurs.
     */
	public void onCreateDefault(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		onSubmit(request, response);

		String refDefId = request.getParameter("referenceObjectId");
		String refDefType = request.getParameter("referenceObjectType");
		String objectId = request.getParameter("templateId");
		String vsId = request.getParameter("vsId");
		
		WcmURLBuilder url = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/integrationWebBasedCommand").toString());
        // A posted templateId means an existing object is edited, otherwise one is created.
        // templateObjectStoreName takes precedence over objectStoreName. The store name is decoded
        // only to resolve the id and is passed on in its posted form.
        if ((objectId != null) && (objectId.length() > 0))
        {
	        // edit object
        	String objectStoreName = request.getParameter("templateObjectStoreName");
        	// fall back to objectStoreName if templateObjectStoreName was not present
        	if ((objectStoreName == null) ||(objectStoreName.length() == 0)) 
        	{
        		objectStoreName = request.getParameter("objectStoreName"); 
        	}
	        objectId = getObjectId(WcmEncodingUtil.decodeLabel(objectStoreName), objectId, vsId);
			url.addParameter("_commandId", "1020");
			url.addParameter("templateObjectStoreName", objectStoreName);
	        url.addParameter("templateId", objectId);
	        url.addParameter("templateVsId", vsId);
	    }
        else
        {
	        // create object
	        url.addParameter("_commandId", "1015");
			// Type 5 creates a folder; every other type creates a document.
			if (Integer.parseInt(refDefType) == 5)
			{
				url.addParameter("objectType", "folder");
			}
			else
			{
				url.addParameter("objectType", "document");
			}
        }

		// The dialog returns to AddDefault, which stores the value and then redirects to the
		// confirmation URL. The reference id and type are saved so onSetDefault can read them
		// there.
		WcmURLBuilder responseUrl = new WcmURLBuilder(getEventUrl("AddDefault"));
		responseUrl.addParameter("referenceObjectId", refDefId);
		url.addParameter("_responseURL", WcmEncodingUtil.encodeURL(responseUrl.toString()));

		setWindowProperty("referenceObjectId", refDefId, false);
		setWindowProperty("referenceObjectType", refDefType, false);
    	controller.openPopup(url.toString(), "CreateDefault", 800, 550, true);
	}

	/**
	 * Set the starting folder value for the selected reference definition.
	 * Select a folder as a starting point for selecting the default object.
	 * @param request the http servlet request.
	 * @param response the http servlet response.
	 * @return none
	 * @exception Exception if error occurs.
	 */
	public void onSetStartingFolder(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String returnCode = request.getParameter("_returnCode");
		if (!returnCode.equals(String.valueOf(1020)))
		{
			String sId = request.getParameter("id");
			String sNameValue = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
			String refId = request.getParameter("referenceObjectId");
			entryTemplate.setReferenceSetting(refId, "startingfolder", sId, sNameValue, null);
		}
	}

	/**
	 * Show the folder browser to select the starting folder.
	 * @param request the http servlet request.
	 * @param response the http servlet response.
	 * @return none 
	 * @exception Exception if error occurs.
	 */
	public void onStartingFolder(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		onSubmit(request, response);

		String refDefId = request.getParameter("referenceObjectId");
		String objectStoreName = entryTemplate.getObjectStoreName();
		
    	// set default starting folder
		int refDefType = Integer.parseInt(request.getParameter("referenceObjectType"));
    	String[] startingFolder = getDefaultStartingFolder(objectStoreName, entryTemplate.getSiteId(), refDefType);

    	WcmURLBuilder url = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/integrationWebBasedCommand").toString());
        url.addParameter("_commandId", "2010");
        url.addParameter("objectStoreName", WcmEncodingUtil.encodeLabel(objectStoreName));
		if (refDefType == 3)
		{
	        url.addParameter("pathName", entryTemplate.getSiteName());
		}
        url.addParameter("folderId", startingFolder[0]);
        url.addParameter("folderName", WcmEncodingUtil.encodeLabel(startingFolder[1]));
        url.addParameter("selectMode", "foldersOnly");
	    url.addParameter("windowIdMode", "CREATE_POPUP");
        
		WcmURLBuilder responseUrl = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/WcmCloseWindow.jsp").toString());
		responseUrl.addParameter("referenceObjectId", refDefId);
		responseUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(getEventUrl("SetStartingFolder")));
		url.addParameter("_responseURL", WcmEncodingUtil.encodeURL(responseUrl.toString()));
    	getController().openPopup(url.toString());
	}

     /**
     * Set the entry template value for the selected reference definition.
     * @param request the http servlet request.
     * @param response the http servlet response.
     * @return none
     * @exception Exception if error occurs.
     */
	public void onSetTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// be sure the request is from a template selection
		String returnCode = request.getParameter("_returnCode");
		if (!returnCode.equals(String.valueOf(1020)))
		{
			String osName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
			String vsId = request.getParameter("vsId");
			String nameValue = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
			String refDefId = request.getParameter("referenceObjectId");
			String refDefType = request.getParameter("referenceObjectType");

			// Choosing an entry template for a type 3 reference also turns creation on;
			// onClearEntryTemplate turns it off again.
			if (Integer.parseInt(refDefType) == 3)
			{
				entryTemplate.setReferenceSetting(refDefId, "createenable", "1");
			}				
			// The template is always recorded as the "current" version of the chosen version
			// series.
			entryTemplate.setReferenceSetting(refDefId, "entrytemplate", osName, "current", nameValue, vsId);
		}
	}
	
    /**
     * Show the template selection dialog filtered by the type of the reference definition.
     * @param request the http servlet request.
     * @param response the http servlet response.
     * @return none
     * @exception Exception if error occurs.
     */
	public void onEntryTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		onSubmit(request, response);

		String refDefId = request.getParameter("referenceObjectId");
		int refDefType = Integer.parseInt(request.getParameter("referenceObjectType"));

		WcmURLBuilder url = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/integrationWebBasedCommand").toString());
		url.addParameter("_commandId", "2020");
        // The template types offered follow the reference type: 3 gives local section templates of
        // this site, 5 gives folder templates, and all others give document templates.
        if (refDefType == 3)
        {
        	url.addParameter("entryTemplateTypes", "localsection");
        	url.addParameter("siteId", entryTemplate.getSiteId());
        }
        else if (refDefType == 5)
        {
		    url.addParameter("entryTemplateTypes", "folder");
        }
        else
        { 
		    url.addParameter("entryTemplateTypes", "document");
        }
		url.addParameter("path", wsSelectTemplate.toString(), true);
		url.addParameter("showSelectFromVersions", "false");
		url.addParameter("showSelectReleased", "false");
	    url.addParameter("windowIdMode", "CREATE_POPUP");

		WcmURLBuilder responseUrl = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/WcmCloseWindow.jsp").toString());
		responseUrl.addParameter("referenceObjectId", refDefId);
		responseUrl.addParameter("referenceObjectType", refDefType);
		responseUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(getEventUrl("SetTemplate")));
		url.addParameter("_responseURL", WcmEncodingUtil.encodeURL(responseUrl.toString()));
    	getController().openPopup(url.toString());
	}

    /**
     * Validate the component references assigned to the layout,
     * and show preview if no validation errors.
     * @param request the http servlet request.
     * @param response the http servlet response.
     * @return none
     * @exception Exception if error occurs.
     */
	public void onPreview(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		onSubmit(request, response);
		
		// validate the component references
		List errorList = validate(false);
		// Any validation error shows the error page instead of the preview.
		if (errorList.size() > 0)
		{
			displayErrorPage(errorList);
		}
		else
		{
			previewContent(wcdp.getNewLocalSection(), true);
		}
	}

	protected void displayErrorPage(List errorList) throws Exception{
		
		WcmDataStore dataStore = controller.getDataStore();

		// The errors are stored under a key unique to this module and window. For example, window
		// "W1" gives "_exceptionsKey.WebContentEntryDesignerContentPage.W1", and the key is passed
		// to the error page.
		String key = new StringBuffer().append("_exceptionsKey.").append(getName()).append(".").append(controller.getWindowId()).toString();
		dataStore.setValue(key, errorList);

		String exeUrl = new StringBuffer().append(getBasePath()).append("/utils/ExceptionPage.jsp").append("?")
											.append("exceptionKey").append("=").append(WcmEncodingUtil.encodeLabel(key)).append("&")
											.append("windowId").append("=").append(getController().getWindowId()).toString();
		// The random suffix gives each warning popup its own window name.
		String title = new StringBuffer().append("Warnings_").append(WcmEncodingUtil.getRandomNumber()).toString();
		controller.openPopup(exeUrl, title, 700 ,350, true);
	}
	
	protected void previewContent(DpLocalSection dpLocalSection, boolean setLayout) throws Exception
	{
		// set the layout on the local section
		String objectStoreName = entryTemplate.getObjectStoreName();
		String siteId = entryTemplate.getSiteId();
		if (setLayout)
		{
			DpLayout dpLayout = wcdp.getLayout(objectStoreName, siteId, entryTemplate.getLayoutId(), false);
			dpLocalSection.setLayout(dpLayout);
		}
	
		// need to set the refdefs & entry template on the dummy section to test output
		List referenceDefs = XMLNodeUtil.getChildList(entryTemplate.getReferenceDefinitionsNode(), "referencedefinition");
		Document refValuesXML = ReferenceUtil.getDefaultReferenceValuesXML(referenceDefs, objectStoreName, siteId, null);
		dpLocalSection.setReferenceValuesXML(refValuesXML);
		Document propertiesXML = getPropertiesXML();
		dpLocalSection.setPropertiesXML(propertiesXML);
		
		// show the preview window
		WcmURLBuilder url = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/getPreview").toString());
		url.addParameter("windowIdMode", "CREATE_POPUP");
		url.setParameter("objectStoreName", WcmEncodingUtil.encodeLabel(entryTemplate.getObjectStoreName()));
		url.setParameter("siteId", entryTemplate.getSiteId());
		url.setParameter("folderId", entryTemplate.getFolderId());		
		String type = entryTemplate.getTypeName();
		
		// FIXME: handle the convert for web page/section cases differently
		if (type.equals("convertforwebpage"))
			type = "page";
		else if (type.equals("convertforwebsection"))
			type = "section";

		url.setParameter("objectType", type);
		// The section is handed to the preview servlet through the data store, and the popup finds
		// it by the returned id.
		String dataID = WebContentPreviewServlet.enqueueContentItem(getDataStore(), dpLocalSection);
		url.setParameter("dataId", dataID);
		controller.openPopup(url.toString());
	}

	/**
	 * Clear the component reference value.
	 * @param request the http servlet request.
	 * @param response the http servlet response.
	 * @return none
	 * @exception Exception if error occurs.
	 */
	public void onClearValue(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		onSubmit(request, response);

		String refDefId = request.getParameter("referenceObjectId");
		String dataType = request.getParameter("type");
		entryTemplate.clearReferenceValue(refDefId);
		// Only a value of data type 7 invalidates the cached assigned objects. Other clears keep
		// the cache.
		if (Integer.parseInt(dataType) == 7)
		{
			assignedObjects = null;
			this.setWindowProperty(ASSIGNED_OBJECTS, assignedObjects, true);
		}
	}
	
	/**
	 * Open HTML editor to edit component reference value.
	 * @param request the http servlet request.
	 * @param response the http servlet response.
	 * @return none
	 * @exception Exception if error occurs.
	 */
	public void onEdit(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		onSubmit(request, response);

		String refDefId = request.getParameter("referenceObjectId");
		// The editor posted with the form takes precedence over the stored editmode setting. With
		// no editor, nothing opens.
		String editorId = request.getParameter(new StringBuffer().append(refDefId).append("editmode").toString());
		if (editorId == null)
			editorId = entryTemplate.getReferenceSetting(refDefId, "editmode");

		if ((editorId != null) && (editorId.length() > 0))
		{
    		WcmSitePrefs sitePrefs = config.getSitePrefs();
    		String wcmBaseURL = sitePrefs.getWCMBaseURL();
    		// The editor runs under the WCM base URL, so an empty one fails the action before any
    		// popup opens.
    		if ((wcmBaseURL == null) || (wcmBaseURL.length() == 0))
    		{
    		    throw new WcmException("server.WebContentEntryDesignerContentPage.invalidWCMURL", "Invalid WCM Base URL.");
    		}

	    	// save the reference definitions id for use in other pages
	    	setWindowProperty("referenceObjectId", refDefId, false);
	    	
		    WcmURLBuilder url = new WcmURLBuilder(new StringBuffer().append(wcmBaseURL).append("/integrationWebBasedCommand").toString());
		    url.addParameter("_commandId", "1560");
			String editorType = TextEditorConfiguration.getConfig(editorId, getController()).getType();
			String content;
			// An HTML editor edits the stored value, while other editors start from the text just
			// posted for "R1referencevalue". A null value is sent as "".
			if (editorType.equalsIgnoreCase("htmleditor")) 
				content = entryTemplate.getReferenceValueTextValue(refDefId);
			else
				content = request.getParameter(new StringBuffer().append(refDefId).append("referencevalue").toString());
			url.addParameter("htmlContent",content == null? "" : WcmEncodingUtil.encodeLabel(content));
			url.addParameter("objectStoreName", entryTemplate.getObjectStoreName(), true);
			url.addParameter("siteName", entryTemplate.getSiteName(), true);
		    url.addParameter("windowIdMode", "CREATE_POPUP");
	
	        WcmURLBuilder returnUrl = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/WcmCloseWindow.jsp").toString());
			returnUrl.addParameter("refreshUrl", getEventUrl("SaveHTML"));
			url.addParameter("returnUrl", returnUrl.toString());
			// Opened by POST with the content as a parameter. The editor returns to SaveHTML
			// through the close-window page.
			controller.openPopupViaPOST(url.getURI(), url.getParameters(), "SaveHTML", 800, 600, true);
		}
	}
	
	/**
	 * Save the updated content of the HTML editor.
	 * @param request the http servlet request.
	 * @param response the http servlet response.
	 * @return none
	 * @exception Exception if error occurs.
	 */
	public void onSaveHTML(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String returnCode = request.getParameter("_returnCode");
		if (!returnCode.equals(String.valueOf(1020)))
		{
			String htmlContent = WcmEncodingUtil.decodeLabel(request.getParameter("htmlContent"));
	        if ((htmlContent != null) && (htmlContent.length() > 0))
			{
				// Carriage returns are removed, so "a\r\nb" is stored as "a\nb". onLocalText and
				// onSubmit do the same, so stored text compares equal.
				htmlContent = WcmStringEditor.replace(htmlContent, "\r", "", true);
			}
	
			String refId = (String)getWindowProperty("referenceObjectId");
	
			// The reference id comes from the window property saved by onEdit, not from this
			// request.
			entryTemplate.setReferenceValue(refId, htmlContent, true);
		}
	}

	/**
	 * Return the name of form.
	 * @return the name of form.
	 */
	public String getFormName()
	{
		 return NAME;
	}
	
	/**
	 * Render the content page.
	 * @throws Exception if error occurs.
	 */
    public void render(Writer w) throws Exception
    {
    	w.write("<table cellSpacing='1' cellPadding='3' width='100%' border='0'>");
    	w.write("<tr><td>");
        String formName = getFormName();
        if (formName != null)
        {
	        w.write("<form name='");
	        w.write(formName);
	        w.write("' id='");
	        w.write(formName);
	        w.write("' method='POST' action='");
	        // An "action" window property overrides the form target; otherwise the form posts to
	        // the base URL.
	        String sURL = (String)getWindowProperty("action");
	        if ((sURL != null) && (!sURL.equals("")))
	            w.write(sURL);
	        else
	            w.write(getBaseUrl());
	        w.write("'>");
	        w.write(getEventFormFields());
	        
	        // The context menu appears only after a layout with a version series id is selected.
	        if (showSelectLayoutModule)
	        {
				selectLayout.render(w);
				w.write("<br/>");
			
				// if the layout is selected, then display the context menu
				if ((authoringState.verSerID != null) && (authoringState.verSerID.length() > 0))
				{
					w.write("<table cellSpacing='1' cellPadding='3' width='100%' border='0'>");
					w.write("<tr><td>");
					webContentMenu.render(w);
					w.write("</td></tr></table>");
				}
			}

			super.render(w);
	        w.write("</form>");
        }
        else
        {
        	// no reference definitions
            WcmString noRefDefs = new WcmString(locale, "server.WebContentEntryDesignerContentPage.noRefDefs", "No Reference Definitions available on this object");
        	w.write("<br/>");
			w.write("<table cellSpacing='0' cellPadding='0' width='100%' border='0'>");
			w.write("<tbody>");
			w.write("<tr height='21' bgColor='#666666'>");
			w.write("<td class='wcmFormRowEven' width='12'>&#160;</td>");
			w.write("<td class='wcmFormRowEven'>");
			w.write(noRefDefs.toString());
			w.write("</td>");
			w.write("</tr>");
			w.write("</tbody>");
			w.write("</table>");
        }
        
    	w.write("</td></tr>");
		w.write("</table>");
    }

	/**
     * Method to tell the panel that it is going to be initialized.
     * The panel is expected to clean up any cached data since last
     * panel stop command. This method maybe called multiple times
     * by the sequence panel if the user has gone back to the panel.
     * 
	 * @throws Exception if error occurs.
	 */
	public void panelInit() throws Exception
	{
		// Drops every cached window property so that coming back to the panel rebuilds reference
		// values, assigned objects and the menu.
		cleanup();
	}
	
	/**
     * Method to respond the cancel action.
     * Nothing to clean up for this panel.
     * 
     * @throws Exception if error occurs.
     */
	public void panelCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	
    }
	
	/**
	 * Clean up the window properties.
	 * @throws Exception if error occurs.
	 */
	public void cleanup() throws Exception
    {
		setWindowProperty(ASSIGNED_OBJECTS, null, true);
		setWindowProperty("referenceObjectId", null, false);
		setWindowProperty("referenceObjectType", null, false);
		setWindowProperty("refDefSet", null, false);
		setWindowProperty("modifiedRefDefList", null, false);
		setWindowProperty("refValuesXML", null, false);

		setWindowProperty("newLayoutAvailable", null, false);
		setWindowProperty("notFinished", null, false);
		if (webContentMenu != null)
			webContentMenu.clearActions();
	}

	/**
	 * Set the component reference value for edit mode.
	 * @param request the http servlet request.
	 * @param response the http servlet response.
	 * @return none
	 * @exception Exception if error occurs.
	 */
	public void onLocalText(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		onSubmit(request, response);

		String refDefId = request.getParameter("referenceObjectId");
		String setting = request.getParameter(new StringBuffer().append(refDefId).append("referencevalue").toString());
        if ((setting != null) && (setting.length() > 0))
		{
			setting = WcmStringEditor.replace(setting, "\r", "", true);
		}
		entryTemplate.setReferenceValue(refDefId, setting, true);
	}

	/**
	 * Set the default values for the component reference selected.
	 * The select mode radio buttons, select and edit mode checkboxes are read.
	 * @param request the http servlet request.
	 * @param response the http servlet response.
	 * @return none
	 * @exception Exception if error occurs.
	 */
	public void onSubmit(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Every handler that calls this first commits the posted values of the reference shown on
		// the page before it opens a popup or changes the template. Nothing is written when no
		// reference definition was posted.
		String refDefId = request.getParameter("referenceObjectId");
		// refDefId does not exist if no refDef was present
		if ((refDefId != null) && (refDefId.length() > 0))
		{
			// Request parameters are named by prefixing the reference definition id. For refDefId
			// "R1" they are "R1mode", "R1selectenable", "R1editenable", "R1editmode" and
			// "R1referencevalue". Select, edit and create settings are read only when the mode
			// field is "0".
			String mode = request.getParameter(new StringBuffer().append(refDefId).append("mode").toString());
			if ((mode != null) && (mode.equals("0")))
			{
		        // set selectenable
				String setting = request.getParameter(new StringBuffer().append(refDefId).append("selectenable").toString());
				entryTemplate.setReferenceSetting(refDefId, "selectenable", setting);
		
				// check if this is a text reference definition
				String refDefType = request.getParameter("referenceObjectType");
				int type = Integer.parseInt(refDefType);
				if (type == 2)
				{
					String isChoiceList = entryTemplate.getReferenceSetting(refDefId, "ischoicelist");
					if (isChoiceList.equals("0"))
					{
						// set edit enable
						setting = request.getParameter(new StringBuffer().append(refDefId).append("editenable").toString());
						entryTemplate.setReferenceSetting(refDefId, "editenable", setting);
						
						setting = request.getParameter(new StringBuffer().append(refDefId).append("editmode").toString());
						// get the previous editor before replacing the editmode setting
						String currentEditor = entryTemplate.getReferenceSetting(refDefId, "editmode");
						entryTemplate.setReferenceSetting(refDefId, "editmode", setting);
						
						String editorType = TextEditorConfiguration.getConfig(currentEditor, getController()).getType();
						
						// Text from an htmleditor is not posted with the form; onSaveHTML stores
						// it instead. Only the text of other editors is copied here, and only when
						// the reference value is a string.
						if (!editorType.equals("htmleditor"))
						{
							String dataType = entryTemplate.getReferenceValueDataType(refDefId);
							if (dataType.equals(WebContentEntryTemplate.REFERENCE_VALUE_DATATYPE_STRING))
							{
								setting = request.getParameter(new StringBuffer().append(refDefId).append("referencevalue").toString());
		                        if ((setting != null) && (setting.length() > 0))
								{
									setting = WcmStringEditor.replace(setting, "\r", "", true);
								}
								String textValue =entryTemplate.getReferenceValueTextValue(refDefId);
							
								// A missing stored text compares as "". The value is written only
								// when it changed.
								if (setting != null && !setting.equals(textValue == null?"":textValue))
								{
									entryTemplate.setReferenceValue(refDefId, setting, true);
								}
							}
						}	    			
					}
				}
				else if ((type != 3) && (type != 6))
				{
					// set create enable
					setting = request.getParameter(new StringBuffer().append(refDefId).append("createenable").toString());
					if (setting != null)
					{
						entryTemplate.setReferenceSetting(refDefId, "createenable", setting);
					}
				}
			}
			
			// set access roles
			List roleNodeList = entryTemplate.getReferenceDefinitionRoles(refDefId);
			for (int j = 0; j < roleNodeList.size(); j++)
			{
				Node roleNode = (Node)roleNodeList.get(j);
				String roleId = XMLNodeUtil.getChildNodeText(roleNode, "id");
				// For reference "R1" and role "A" the field is "R1AaccessListBox". Its value "0",
				// "2" or "3" sets exactly one of the three access flags, and any other value
				// clears all three. A role with no posted field keeps its setting.
				String accessRole = request.getParameter(new StringBuffer().append(refDefId).append(roleId).append("accessListBox").toString());
				if (accessRole != null)
				{
					entryTemplate.setReferenceDefinitionAccessRole(refDefId, roleId, null, 
							accessRole.equals("0"), accessRole.equalsIgnoreCase("2"), accessRole.equals("3"));
				}
			}

			// refDefId and index come from a context menu entry, built in loadContentActionList as
			// "refDefId=R1&index=0". The entry stored under the old "index" is marked verified
			// before "index" is replaced, so moving to another reference marks the one just left
			// as verified.
			String newRefDefId = request.getParameter("refDefId");
			if (newRefDefId != null)
			{
				setWindowProperty("referenceObjectId", newRefDefId, false);
				int index = Integer.parseInt((String)getWindowProperty("index", "0", true, false));
				webContentMenu.setVerified(index);
				setWindowProperty("index", request.getParameter("index"), false);
			}
			else
			{
				setWindowProperty("referenceObjectId", refDefId, false);
			}
		}
	}
		
	/**
	 * Commit the settings of the sub modules.
	 * @param request
	 * @param response
	 * @throws Exception if error occurs.
	 */
	public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// commit the settings from design layout too
		onSubmit(request, response);
	}
	
	/**
	 * Validate the component reference selection and LocalSection properties.
	 * TODO: Validate user selections on this page.
	 * @return boolean true if valid, otherwise, false.
	 * @throws Exception if error occurs.
	 */
	public boolean panelValidate() throws Exception
	{
		return true;
	}
		
	/**
	 * Validate the component reference values.
	 * @throws Exception if error occurs.
	 */
	protected List validate(boolean validateAccessRoles) throws Exception
	{
		Set userRoles = null;
        if (validateAccessRoles)
        {
	        AccessRoles accessRoles = AccessRoles.getInstance(controller.getDataStore());
			userRoles = accessRoles.getUserRoles();
        }

        // Prefers the cached assigned objects. The fallback query uses the magazine properties
        // without adding the document name property, and its result is not cached. userRoles stays
        // null unless access roles are validated.
        assignedObjects = (Document)this.getWindowProperty(ASSIGNED_OBJECTS);
		if (assignedObjects == null)
		{
			osp = config.getObjectStorePrefs(entryTemplate.getObjectStoreName());
			assignedObjects = getAssignedObjectXML(osp.getMagazineProps(), new String[] {osp.getFolderNameProperty(), "ContainerType"});
		}

		return ReferenceDefinitionValidator.validateReferenceDefinitionValue(locale, entryTemplate, userRoles, assignedObjects);
	}
	
	/**  
	 * Return the list of validation errors found in panelValidate().
	 * @return null since no errors during handling page submit.
	 */
	public Iterator getValidationErrors()
	{
		return null;
	}

	/**
	 * Handle the Finish button click.
	 * @param request the http servlet request.
	 * @param response the http servlet response.
	 * @throws Exception if error occurs.
	 */
	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		onSubmit(request, response);
	}

	/**
	 * Determine if the panel input values are valid.
	 * @throws Exception if error occurs.
	 */
	public boolean isFinished() throws Exception
	{
		// Not finished while the template has no layout, or when the site recorded in the entry
		// template state differs from the template's site. A missing site id on either side does
		// not block.
		if (entryTemplate == null)
		{
			entryTemplate = (WebContentEntryTemplate)authoringDataProvider.getWindowProperty("_entryTemplate");
		}

		String layoutId = entryTemplate.getLayoutId();
		if ((layoutId == null) || (layoutId.length() == 0))
			return false;

		// Switches the registered key from AUTHOR_STATE_KEY to the entry template key before
		// getInstance. onSelectLayout and the select layout module do the same.
		WcmAuthoringState.setKey("_entryTemplateAuthorPageState", this);
		WcmAuthoringState aState = WcmAuthoringState.getInstance(authoringDataProvider);
		String siteId = (String)aState.getValue("SiteIdKey");
		String currentSiteId = entryTemplate.getSiteId();
		if ((siteId != null) && (currentSiteId != null) && (!siteId.equals(currentSiteId)))
            return false;

        return true;    	
    }
    
	/**
	 * Joins the localized text of every WcmException with "</br>" into one exception. Every list
	 * element must be a WcmException.
	 */
	protected void throwException(List exceptions) throws Exception
	{
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<exceptions.size(); i++){
			sb.append(((WcmException)(exceptions.get(i))).toString(locale));
			sb.append("</br>");
		}
		throw new WcmException(locale, "server.WebContentEntryDesignerContentPage.validationErrors", "{0}", sb.toString());
	}

	/**
	 * Decides whether confirmationURL may be used as a redirect target. A target with no scheme,
	 * or whose text before the first colon contains '/', '?' or '#', counts as relative and is
	 * allowed. For an absolute target, the host must equal the request's server name or the host
	 * of the configured WCM base URL. A URL that cannot be parsed returns false.
	 */
	private boolean isRedirectTargetAllowed(HttpServletRequest request, String url) throws Exception
	{
		// Normalizes before checking: tabs, CR and LF are removed and backslashes become slashes.
		// For example, " \\host\x" becomes "//host/x".
		String target = url.trim().replaceAll("[\\t\\n\\r]", "").replace('\\', '/');
		if (target.startsWith("//"))
			target = new StringBuffer().append(request.getScheme()).append(":").append(target).toString();
		int schemeEnd = target.indexOf(':');
		String beforeColon = (schemeEnd < 0) ? target : target.substring(0, schemeEnd);
		if ((schemeEnd < 0) || (beforeColon.indexOf('/') >= 0) || (beforeColon.indexOf('?') >= 0) || (beforeColon.indexOf('#') >= 0))
			return true;
		String host;
		try
		{
			host = new URL(target).getHost();
		}
		catch (MalformedURLException e)
		{
			return false;
		}
		if (host.equalsIgnoreCase(request.getServerName()))
			return true;
		String wcmBaseURL = config.getSitePrefs().getWCMBaseURL();
		if ((wcmBaseURL != null) && (wcmBaseURL.length() > 0))
		{
			try
			{
				return host.equalsIgnoreCase(new URL(wcmBaseURL).getHost());
			}
			catch (MalformedURLException e)
			{
				return false;
			}
		}
		return false;
	}

	/**
	 * Only a HeaderModule header honours this; any other header module is left unchanged.
	 */
	private void setIncludeContextMenu(boolean yes) {
		WcmHeaderModuleInterface hmi = controller.getHeaderModule();
		if (hmi instanceof HeaderModule)
		{
			HeaderModule headerModule = (HeaderModule)hmi;
			headerModule.setIncludeContextMenu(yes);
		}
	}

	/**
	 * Returns {folder id, folder name}. Type 3 starts in the site's resources folder; all other
	 * types start in the site definition folder, labelled with the site name.
	 */
	private String[] getDefaultStartingFolder(String objectStoreName, String siteId, int wcmType) throws Exception {
		String[] startingFolder = new String[2];
		if (wcmType == 3)
		{
			startingFolder[0] =  wcdp.getResourcesFolderID(objectStoreName, siteId);
			startingFolder[1] =  wcdp.getResourcesFolderName(objectStoreName, siteId);
		}
		else
		{
			startingFolder[0] = wcdp.getSiteDefinitionFolderID(objectStoreName, siteId);
			startingFolder[1] = entryTemplate.getSiteName();
		}
		return startingFolder;
	}

    private void getSelectedObjectProperties() throws Exception{
		String documentNameProperty = osp.getDocumentNameProperty();
		String[] propNames = {documentNameProperty, "MimeType", "MajorVersionNumber", 
				"MinorVersionNumber", "VersionStatus"};

		// Properties are read with object type 1. When the store returns no document name, the
		// object id is used as the label. The version and status values must be present, or the
		// Integer casts fail.
		Map props = authoringDataProvider.getPropertyValue(authoringState.objectStoreName, authoringState.objectID, BaseObject.TYPE_DOCUMENT, propNames);

		if (props.containsKey(documentNameProperty))
			authoringState.objectLabel = (String)props.get(documentNameProperty);
		else
			authoringState.objectLabel = authoringState.objectID;
		authoringState.selectedLabel = authoringState.objectLabel;
		authoringState.majorVersion = ((Integer)props.get("MajorVersionNumber")).intValue();
		authoringState.minorVersion = ((Integer)props.get("MinorVersionNumber")).intValue();
		authoringState.versionStatus = ((Integer)props.get("VersionStatus")).intValue();
		authoringState.mimeType = (String)props.get("MimeType");								
	}

	/**
	 * Show the select roles dialog.
	 * @param request the http servlet request.
	 * @param response the http servlet response.
	 * @throws Exception if error occurs.
	 */
	public void onSelectRoles(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
		onSubmit(request, response);

    	String referenceId = request.getParameter("referenceObjectId");
    	
	    WcmURLBuilder url = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/operations/SelectRoles.jsp").toString());
        url.addParameter("selectEventTarget", getName());
        url.addParameter("selectEventName", "AddRoles");
        url.addParameter("selectEventCommand", referenceId);
        url.addParameter("selectUrl", getBaseUrl());
        url.addParameter("returnUrl", getBaseUrl());
        String formName = getFormName();
        if (formName != null)
            url.addParameter("formName", formName);
	    url.addParameter("windowIdMode", "CREATE_POPUP");
        controller.openPopup(url.toString(), "Select_Roles_Page", 650, 350);
    }

	/**
	 * Add roles to the access roles of the component reference.
	 * The selected roles are added to the Roles list by default part of the access roles tab page.
	 * @param request the http servlet request.
	 * @param response the http servlet response.
	 * @throws Exception if error occurs.
	 */
	public void onAddRoles(HttpServletRequest request, HttpServletResponse response)
		throws Exception
    {
    	String[] roleIds = request.getParameterValues("id");
    	// "op" carries the reference id that onSelectRoles passed as selectEventCommand. Added
    	// roles start with all three access flags false.
    	String referenceId = request.getParameter("op");
    	
    	if (roleIds != null)
    	{
	        AccessRoles accessRoles = AccessRoles.getInstance(getDataStore());
	
	    	AccessRoles.Role role;
	    	for (int i = 0; i < roleIds.length; i++)
	    	{
				role = accessRoles.getRole(roleIds[i]);
				entryTemplate.setReferenceDefinitionAccessRole(referenceId, role.getId(), role.getName(), false, false, false);
	    	}
    	}
    }

	/**
	 * Remove roles from the access roles of the component reference.
	 * @param request the http servlet request.
	 * @param response the http servlet response.
	 * @throws Exception if error occurs.
	 */
	public void onRemoveRoles(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		onSubmit(request, response);

       	String referenceId = request.getParameter("referenceObjectId");
      	String[] roleIds = request.getParameterValues("removeCheckBox");

       	// Nothing is removed when no check box was ticked.
       	if ((roleIds != null) && (roleIds.length > 0))
       	{
	       	entryTemplate.removeReferenceDefinitionAccessRoles(referenceId, roleIds);
       	}
    }

	/**
	 * Find the referenced object id from the WCM version series.
	 * @param objectStoreName the name of object store.
	 * @param objectId the id of object.
	 * @param vsId the id of version series object.
	 * @return the id of object selected.
	 * @throws Exception if error occurs.
	 */
	protected String getObjectId(String objectStoreName, String objectId, String vsId)
		throws Exception
	{
		if (objectId.equals("current"))
		{
			return authoringDataProvider.getCurrentVersionDocID(objectStoreName, vsId);
		}
		else if(objectId.equals("release"))
		{
			return authoringDataProvider.getCurrentMajorVersionDocID(objectStoreName, vsId);
		}
		else
		{
			return objectId;
		}
	}
	
	/**
	 * Get the details of the assigned objects.
	 * @param documentProps the properties for document.
	 * @param folderProps the properties for folder.
	 * @return the assigned objects in a xml document.
	 * @throws Exception if error occurs.
	 */
	protected Document getAssignedObjectXML(String[] documentProps, String[] folderProps) throws Exception
	{
		// get the details of objects assigned to component references.
		String objectStoreName = entryTemplate.getObjectStoreName();
		String classId = entryTemplate.getClassDescId();
		// get the dp wrappers
		DpLayout dpLayout = wcdp.getLayout(objectStoreName, entryTemplate.getSiteId(), entryTemplate.getLayoutId(), false);
		DpSection dpSection = wcdp.getNewSection(objectStoreName, classId);
		dpSection.setLayout(dpLayout);
		// get the details of objects assigned
		List refdefs = XMLNodeUtil.getChildList(entryTemplate.getReferenceDefinitionsNode(), "referencedefinition");
		return wcdp.getAssignedObjectsXML(dpSection, refdefs, documentProps, folderProps, entryTemplate.getObjectStoreName(), entryTemplate.getSiteId());
	}

	protected Document getPropertiesXML() throws Exception
 	{
		return  (Document)this.authoringDataProvider.getWindowProperty("OutputXMLentryDesigner");
 	}
	
	/**
	 * Submodule for select layout.
	 *
	 */
	public class WebContentSelectLayoutModule extends SelectObjectModule
	{
		/**
		 * Initialize the title, label, event target name and the select button when the authoring state has the object selected.
		 * @param request the http servlet request.
		 * @param response the http servlet response.
		 * @return none
		 * @throws Exception if error occurs.
		 */
	    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	    {
			setTitle(wsSelectLayout);
			setLabel(wsSelectedLayout);
			setEventTargetName(getName());
			super.onStartPage(request, response);
			String siteId = entryTemplate.getSiteId();
			
			WcmAuthoringState.setKey("_entryTemplateAuthorPageState", this);
			WcmAuthoringState aState = WcmAuthoringState.getInstance(adp);

			if ((siteId != null) && (aState.objectStoreName != null))
	        {
				// Look up the layout folder of the site once and keep it per site
				String layoutFolderId = (String)getWindowProperty(new StringBuffer().append("folderId:").append(siteId).toString());
				if (layoutFolderId == null)
				{
					layoutFolderId = wcdp.getLayoutFolderID(aState.objectStoreName, siteId);
					String layoutFolderName = wcdp.getLayoutFolderName(aState.objectStoreName, siteId);
					setWindowProperty(new StringBuffer().append("folderId:").append(siteId).toString(), layoutFolderId, false);
					setWindowProperty(new StringBuffer().append("folderName:").append(siteId).toString(), layoutFolderName, false);
				}
				setUsePopupWindow(false);
				// The first toolbar anchor is replaced by one that posts SelectLayout to this page
				// instead of opening a popup.
				toolBar.removeAnchor(0);
				String selectUrl = getFormSubmitUrl(NAME, getParent().getName(), "SelectLayout", null);
				WcmIconAnchor a = new WcmIconAnchor("", wsBrowseLayout, "images/action/SelectContainer16.gif");
				a.setOnClick(new StringBuffer().append(selectUrl).append(" return false;").toString());
				toolBar.addAnchor(a);
	        }

			if (WebContentEntryDesignerContentPage.this.authoringState.objectID != null)
			{
				String entryType = entryTemplate.getTypeName();
				// Preview is not offered for the convert-for-web types.
				if (!entryType.equals("convertforwebpage") && !entryType.equals("convertforwebsection"))
				{
					String previewUrl = getFormSubmitUrl(NAME, getParent().getName(), "Preview", null);
					WcmIconAnchor previewAnchor = new WcmIconAnchor("", WcmCommandString.PREVIEW, "images/action/View16.gif");
					previewAnchor.setOnClick(new StringBuffer().append(previewUrl).append(" return false;").toString());
					ToolBar toolBar = getToolBar();
					ToolBar.RightToolBar rightToolBar = toolBar.getRightToolBar();
					rightToolBar.addAnchor(previewAnchor);
				}
			}   
	    }

	    /**
	     * Clear up the selected object information.
	     * @param request
	     * @param response
	     * @throws Exception
	     */
	    public void onClearObject(HttpServletRequest request, HttpServletResponse response) throws Exception
	    {
			// Clears the authoring state and the template layout, the same reset onStartPage makes
			// for a broken reference.
			authorState.clearObjectStoreData();
			if (entryTemplate != null)
			{
				entryTemplate.setLayout(null, null, null);
			}
	    }
	}
	
	/**
	 * Custom context menu to show the component reference settings
	 *
	 */
    public class WebContentContextMenu extends ContextMenu
    {
    	private WcmString wsComponentReferences  = new WcmString("server.WebContentContextMenu.componentReferences",  "Component References {0}");
    	private List actionList;

        /**
         * Initialize the actionList from window property.
         */
        public void initialize() throws Exception
        {
        	super.initialize();
			// The action list lives in a window property so that menu states survive between
			// requests. It is rebuilt from the template only when absent.
			actionList = (List)getWindowProperty("actionList");
			if (actionList == null)
			{
				loadContentActionList();
			}
        }

		/**
		 * Load the reference definitions into the action list.
		 * @throws Exception
		 */
		private void loadContentActionList() throws Exception
		{
        	if (entryTemplate != null)
        	{
				actionList = new ArrayList();
				List refDefNodeList = entryTemplate.getReferenceDefinitions();
				for (int i = 0; i < refDefNodeList.size(); i++)
				{
					Node refDefNode = (Node)refDefNodeList.get(i);
					String refDefId = XMLNodeUtil.getChildNodeText(refDefNode, "id");
					String refDefName = XMLNodeUtil.getChildNodeText(refDefNode, "name");
					int refDefType = WebContentEntryTemplate.getReferenceDefinitionType(refDefNode);
					String refDefImage = getImage(refDefType);

					ContentDefinition actionDefinition = new ContentDefinition();
					actionDefinition.setId(refDefId);
					actionDefinition.setTitle(refDefName);
					actionDefinition.setImage(refDefImage);
					// In mode 2, every reference starts verified unless it is in the modified
					// list, and without a list all start unverified. In other modes, only listed
					// references show as modified.
					if (WebContentEntryDesignerContentPage.this.mode == 2)
					{
						if (modifiedRefDefList == null)
							actionDefinition.setState(ContentDefinition.NOT_VERIFIED);
						else
						{
							if (modifiedRefDefList.contains(refDefId))
								actionDefinition.setState(ContentDefinition.MODIFIED);
							else
								actionDefinition.setState(ContentDefinition.VERIFIED);
						}
					}
					else
					{
						if ((modifiedRefDefList != null) && modifiedRefDefList.contains(refDefId))
							actionDefinition.setState(ContentDefinition.MODIFIED);
						else
							actionDefinition.setState(ContentDefinition.NOT_VERIFIED);
					}

					// For the third definition "R3" this gives "refDefId=R3&index=2". onSubmit
					// reads both to switch references and update verified states.
					String requestParameters = new StringBuffer().append("refDefId=").append(refDefId).append("&index=").append(i).toString();
					String refDefUrl = getFormSubmitUrl(NAME, getParent().getName(), "Submit", requestParameters);
					actionDefinition.setUrl(refDefUrl);
					actionList.add(actionDefinition);
				}
				this.setWindowProperty("actionList", actionList, false);
        	}
		}

	    /**
	     * Show the context menu will all reference definitions.
	     */
        public void render(Writer w) throws Exception
        {
        	// The menu and its script are written only when there is at least one reference
        	// definition.
        	if (actionList == null)
        		loadContentActionList();
        	if ((actionList != null) && (actionList.size() > 0))
        	{
            	super.render(w);
				
				// script to show all rows of the menu
    	        w.write("<script>");
				w.write("function showContextMenuList(e, target)");
				w.write("{");
				w.write(new StringBuffer().append("var menuTable = document.getElementById(\"").append(getRootMenuId()).append("_table\");").toString());
				w.write("var rows      = menuTable.rows;");
				w.write("selectMenu = document.getElementById(\"menuObject\");");
				// Makes every menu row visible before placing the menu.
				w.write("for (var i = 0; i < rows.length; i++)");
				w.write("{");
				w.write("var row = rows[i];");
				w.write("row.style.display = \"\";");
				w.write("}");		
				w.write("placeMultiSelectMenuObject(e, selectMenu, target);");
				w.write("e.cancelBubble = true;");
				w.write("return false;");
				w.write("}");
				w.write("</script>");
	            String showMenuScript = "this.blur(); showContextMenuList(event, this); return false;";
	            w.write(PulldownLink.getHTML(locale, wsComponentReferences, "refDefList", "refDefListImage", showMenuScript, showMenuScript));
        	}
        }

        public void clearActions() throws Exception
        {
            actionList = null;
            this.setWindowProperty("actionList", actionList, false);
        }

        public void cleanup() throws Exception
        {
        	clearActions();
        }

        protected List getActions()
        {
        	return actionList;
        }

    	/**
    	 * Reference types 2 to 6 map to text, composite, document, folder and page icons; any
    	 * other type uses the image icon.
    	 */
    	private String getImage(int refDefType)
    	{
    		switch (refDefType)
    		{
    		case 2:
    			return "images/type/Text16.gif";
    		case 3:
    			return "images/type/Composite16.gif";
    		case 4:
    			return "images/type/GenericDocument16.gif";
    		case 5:
    			return "images/type/Folder16.gif";
    		case 6:
    			return "images/type/Page16.gif";
    		default:
    			return "images/type/Image16.gif";
    		}
    	}

        /**
         * index must be below the list size. A null or empty list is ignored, and isVerified and
         * isModified then return false.
         */
        public void setVerified(int index)
        {
        	if ((actionList != null) && (actionList.size() > 0))
        	{
				ContentDefinition contentDefinition =(ContentDefinition)actionList.get(index);
				contentDefinition.setState(ContentDefinition.VERIFIED);
        	}
        }

        public boolean isVerified(int index)
        {
        	if ((actionList != null) && (actionList.size() > 0))
        	{
				ContentDefinition contentDefinition =(ContentDefinition)actionList.get(index);
				return (contentDefinition.getState() == ContentDefinition.VERIFIED);
        	}
       		return false;
       	}
        
        public boolean isModified(int index)
        {
        	if ((actionList != null) && (actionList.size() > 0))
        	{
				ContentDefinition contentDefinition =(ContentDefinition)actionList.get(index);
				return (contentDefinition.getState() == ContentDefinition.MODIFIED);
        	}
       		return false;
       	}
        
        /**
        * Render the ContentDefinition action in context menu.
        */
		protected void renderOpenActionRow(Writer w, ActionDefinition action, boolean mainMenu) throws Exception
	    {
			String mouseOver = mainMenu ? "mouseOverAction(this, true)" : "mouseOverAction(this, false)";

			w.write(new StringBuffer().append("<!-- ").append(action.getId()).append(" action -->\n").toString());
	        w.write(new StringBuffer().append("<tr id='action_").append(action.getId()).append("' ").toString());  // row
			w.write(new StringBuffer().append(" \n onmouseover='").append(mouseOver).append("' onmouseout='mouseOutAction(this)' onclick=\"").append(action.getURL()).append("\">\n").toString());
			
	        // column 0 - icon
	        w.write("<td>");
            // The icon column shows the state: completed for VERIFIED, modified for MODIFIED, and
            // a blank spacer otherwise.
            int state = ((ContentDefinition)action).getState();
            if (state == ContentDefinition.VERIFIED)
            {
                w.write("<img height=\"16\" src=\"images/state/StepCompleted16.gif\" width=\"16\" align=\"absmiddle\" border=\"0\"/>");
            }
    	    else if (state == ContentDefinition.MODIFIED)
    	    {
        	    w.write("<img height=\"16\" src=\"images/state/Modified16.gif\" width=\"16\" align=\"absmiddle\" border=\"0\"/>");
    	    }
    		else
    		{
	            w.write("<img height=\"16\" src=\"images/web/common/Spacer.gif\" width=\"16\" align=\"absmiddle\" border=\"0\"/>");
		    }
	        w.write("</td>");
	    }

		/**
		 * Custom action definition for context menu.
		 *
		 */
        private class ContentDefinition extends ActionDefinition
        {
    		public final static int NOT_VERIFIED = 0;
    		public final static int VERIFIED = 1;
    		public final static int MODIFIED = 2;
    		/**
    		 * A new entry starts NOT_VERIFIED until loadContentActionList sets its state.
    		 */
    		private int state = NOT_VERIFIED;
    		
    		public ContentDefinition()
    		{
    			super();
    		}

    		public void setState(int state)
    		{
    			this.state = state;
    		}
    		
    		public int getState()
    		{
    			return state;
    		}

    		public void setId(String id)
    		{
    			this.id = id;
    		}
    		
    		public void setUrl(String url)
    		{
    			this.url = url;
    		}

    		public void setImage(String image)
    		{
    			img = image;
    		}

    		public void setTitle(String title)
    		{
				// The "{0}" pattern shows the reference definition name as given.
				localizedTitle = new WcmString(WebContentContextMenu.this.locale, "server.ContentDefinition.title", "{0}", title);
    		}
        }
    }
}
