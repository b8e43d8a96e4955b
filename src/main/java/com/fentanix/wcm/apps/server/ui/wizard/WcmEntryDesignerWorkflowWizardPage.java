/*
 * Lets a designer attach a workflow to an entry template, either by picking an existing workflow
 * definition from an object store (optionally one of its versions) or by generating a new one in
 * Approval or Sequence style. The active view is a string kept in the module property under
 * DISPLAY_KEY. Event handlers set it, onStartPage builds path anchors and list data for it, and
 * render writes the matching HTML. The chosen workflow lives in the shared WcmWorkflowState, and a
 * generated template is kept as the "_workflowTemplate" class property of the eProcess provider.
 * panelValidate turns the choice into launch instructions on the "_entryTemplate" window property,
 * and initialize must run first because it creates the child views and looks up the providers.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.util.logging.ApplicationLogger;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.nav.WcmObjectStoreNavigation;
import com.fentanix.wcm.apps.server.ui.select.WcmEditPage;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WcmWorkflowState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowFactory;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowGenerator;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowTemplate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXSLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import filenet.vw.api.VWSession;

import java.io.File;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Wizard panel whose behaviour is driven by one view string; panelInit, panelSave and panelFinish
 * do nothing, so the real output of the panel is what panelValidate writes into the entry
 * template.
 */
public class WcmEntryDesignerWorkflowWizardPage extends WcmUiModule implements WcmSequencePanelInterface, WcmPanelValidationInterface
{
	private static final String moduleName = "WcmEntryDesignerWorkflowWizardPage";
	private static final String formName = "WorkflowDesigner";
	private static final WcmString wsWorkflows = new WcmString("server.WcmEntryDesignerWorkflowWizardPage.WorkflowTypes","Workflow Types:");
	private static final WcmString wsApproval = new WcmString("server.WcmEntryDesignerWorkflowWizardPage.Approval","A simple approval workflow with a fixed set of steps. The designer can select the participants for each step. The steps are: Review, Approve and optionally Publish.");
	private static final WcmString wsSequential = new WcmString("server.WcmEntryDesignerWorkflowWizardPage.Sequential","A simple sequential workflow that allows the designer to specify the number of steps required. The designer can also select the participants for each step.");
	private static final WcmString wsPathTitle = new WcmString("server.WcmEntryDesignerWorkflowWizardPage.Title","Workflow");
	private static final WcmString wsPathOptions = new WcmString("server.WcmEntryDesignerWorkflowWizardPage.Options","Options");
	private static final WcmString wsExistingWorkflows = new WcmString("server.WcmEntryDesignerWorkflowWizardPage.Existing","Select Existing");
	private static final WcmString wsDefineWorkflow = new WcmString("server.WcmEntryDesignerWorkflowWizardPage.DefineNew","Define New");
	private static final WcmString wsFixedWorkflow = new WcmString("server.WcmEntryDesignerWorkflowWizardPage.FixedWorkflow","Fixed Approval Workflow");
	private static final WcmString wsSequencialWorkflow = new WcmString("server.WcmEntryDesignerWorkflowWizardPage.SequentialWorkflow","Sequential Approval Workflow");
	private static final WcmString wsItemsFound = new WcmString("server.WcmEntryDesignerWorkflowWizardPage.ItemsFound","Items Found");
	private static final WcmString wsLaunchPrompt = new WcmString("server.WcmEntryDesignerWorkflowWizardPage.PromptLaunch","Prompt user to launch workflow");
	private static final WcmString wsNoLaunchPrompt = new WcmString("server.WcmEntryDesignerWorkflowWizardPage.NoPromptLaunch","Auto launch workflow");
	private static final WcmString wsPrompt = new WcmString("server.WcmEntryDesignerWorkflowWizardPage.PromptParticipants","Yes, display participant selection at launch time.");
	private static final WcmString wsSelectPrompt = new WcmString("server.WcmEntryDesignerWorkflowWizardPage.SelectPrompt","Select Workflow launch setting");
	private static final WcmString wsSelect = new WcmString("server.WcmEntryDesignerWorkflowWizardPage.Select","Select");

	/**
	 * Looked up once in initialize; several handlers query the eProcess provider again when this
	 * field is still null before using it.
	 */
	private WcmAuthoringDataProvider authoringDataProvider = null;
	private WcmNavigationDataProvider navigationDataProvider = null;
	private WcmEProcessDataProvider eProcessDataProvider = null;
	private WcmSearchDataProvider searchDataProvider = null;
	private WcmNavigationState navState = null;
	private WcmWorkflowState workflowState = null;
	/**
	 * Versions view state, also stored under VERSIONSTATE_KEY so it can be reloaded when this
	 * field is null at startup.
	 */
	private WcmVersionListState verState = null;
	private WcmWorkplaceConfig config;
	private PathView pathView = null;
	private WcmObjectStoreNavigation objectStoreNav = null;
	private WcmItemsListView itemsListView = null;
	private WcmEditPage editPage = null;

	/**
	 * Module property key under which onCustomVersions stores the WcmVersionListState that
	 * startupCustomVersions reads back on later requests.
	 */
	private static final String VERSIONSTATE_KEY = "_versionState";

	/**
	 * Module property holding the current view; a null value is rendered like DISPLAY_OPTIONS, the
	 * two choice links.
	 */
	private static final String DISPLAY_KEY = "_displaySelect";
	private static final String DISPLAY_OPTIONS = "Options";
	/**
	 * Custom lists existing definitions, CustomVersions lists the versions of one of them, and
	 * Define lists the two built-in styles.
	 */
	private static final String DISPLAY_CUSTOM = "Custom";
	private static final String DISPLAY_CUSTOMVERSIONS = "CustomVersions";
	private static final String DISPLAY_DEFINE = "Define";
	/**
	 * CustomSelect and DefineSelect show the chosen workflow inside the edit form; getFormName
	 * only returns a name for these two.
	 */
	private static final String DISPLAY_CUSSELECT = "CustomSelect";
	private static final String DISPLAY_DEFSELECT = "DefineSelect";
	/**
	 * Cached copy of the DISPLAY_KEY property, refreshed in onStartPage, render and panelValidate
	 * and set by every view handler; getFormName reads only this copy.
	 */
	private String displaySelect;

	/**
	 * Only the value 2 changes behaviour: initialize then preloads the selection from an entry
	 * template that already runs a workflow.
	 */
	private int type    = 0x00;
	private String promptParticipant;
	/**
	 * Set in initialize when the object store navigator has a pending store or domain change, so
	 * onStartPage can leave the versions view for the plain list.
	 */
	private boolean switchCustomMode = false;

	public WcmEntryDesignerWorkflowWizardPage(int type) throws Exception
	{
		setName(moduleName);
		this.type = type;
	}

	public void initialize() throws Exception
	{	
	    WcmNavigationState.setKey("_entryTemplateWorkflowNavigationPageState", this);
		authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		navigationDataProvider = (WcmNavigationDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
		eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		searchDataProvider = (WcmSearchDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider");

		// All four providers are needed by the views and handlers below, so a missing one aborts
		// initialization with a localized error.
		if(authoringDataProvider == null || navigationDataProvider == null || searchDataProvider == null || eProcessDataProvider == null)
		{
			throw new WcmException(locale,"server.WcmEntryDesignerWorkflowWizardPage.NoDataProvider","No data provider",getName());
		}
		pathView = new PathView();
		pathView.setTitle(wsPathTitle.toString(locale));
		addChild(pathView,"pathView");

		objectStoreNav = new WcmObjectStoreNavigation();
		objectStoreNav.addDataProvider(authoringDataProvider);
        objectStoreNav.addDataProvider(navigationDataProvider);
		addChild(objectStoreNav,"objectStoreNavigation");

		itemsListView = new WcmItemsListView();
		itemsListView.addDataProvider(authoringDataProvider);
        itemsListView.addDataProvider(navigationDataProvider);
		addChild(itemsListView,"itemsListView");

		editPage = new WcmEditPage(formName, wsSelectPrompt, wsLaunchPrompt, wsNoLaunchPrompt);
		editPage.addDataProvider(authoringDataProvider);
		addChild(editPage,editPage.getName());

		navState = WcmNavigationState.getInstance(navigationDataProvider);
		workflowState = WcmWorkflowState.getInstance(navigationDataProvider);

		// Preload path: the entry template is read only when its "runworkflow" instruction is
		// exactly "1"; otherwise the page starts with an empty selection.
		if(type == 2)
		{
			WcmEntryTemplate entryTemplate = (WcmEntryTemplate)authoringDataProvider.getWindowProperty("_entryTemplate");
			if(entryTemplate != null)
			{
				String instruction = entryTemplate.getInstructionValue("runworkflow");
				if(instruction != null && instruction.equals("1"))
				{
					workflowState.objectStoreName = entryTemplate.getWorkflowObjectStoreName();
					workflowState.selectedId = entryTemplate.getWorkflowId();
					workflowState.verSerId = entryTemplate.getWorkflowVersionSeriesId();
					workflowState.selectedLabel = entryTemplate.getWorkflowName();
					workflowState.selectedStyle = entryTemplate.getWorkflowStyle();

					// Version numbers are looked up only while both are still 0 in the shared
					// state, so numbers set by an earlier onSelectCustom are kept.
					if(workflowState.majorVersionNumber == 0 && workflowState.minorVersionNumber == 0)
					{
						// The stored workflow id may be a real id or one of the words "current" or
						// "released"; null and "current" resolve to the current version,
						// "released" to the current major version of the version series.
						String documentId = workflowState.selectedId;
						if(documentId == null)
						{
							documentId = authoringDataProvider.getCurrentVersionDocID(workflowState.objectStoreName, workflowState.verSerId);
						} else
						{
							if(documentId.equalsIgnoreCase("current"))
							{
								documentId = authoringDataProvider.getCurrentVersionDocID(workflowState.objectStoreName, workflowState.verSerId);
							} else if(documentId.equalsIgnoreCase("released"))
							{
								documentId = authoringDataProvider.getCurrentMajorVersionDocID(workflowState.objectStoreName, workflowState.verSerId);
							}
						}

						// If a property is missing or null the number stays 0; for example a
						// released version with MajorVersionNumber 2 and MinorVersionNumber 0
						// later shows as "(Version 2.0)".
						Hashtable props = authoringDataProvider.getPropertyValue(workflowState.objectStoreName,
								documentId, BaseObject.TYPE_DOCUMENT,
								new String[] {"MajorVersionNumber","MinorVersionNumber"});
						if(props.containsKey("MajorVersionNumber"))
						{
							Integer majorVersion = ((Integer)props.get("MajorVersionNumber"));
							if(majorVersion != null)
							{
								workflowState.majorVersionNumber = majorVersion.intValue();
							}
						}
						if(props.containsKey("MinorVersionNumber"))
						{
							Integer minorVersion = ((Integer)props.get("MinorVersionNumber"));
							if(minorVersion != null)
							{
								workflowState.minorVersionNumber = minorVersion.intValue();
							}
						}
					}

					// "Designer" is the style onSelectCustom gives to an existing definition, so
					// it reopens the CustomSelect view; any other style is a generated workflow
					// that is rebuilt below.
					if(workflowState.selectedStyle.equals("Designer")) {
						setModuleProperty(DISPLAY_KEY, DISPLAY_CUSSELECT);
					}
					else
					{
						setModuleProperty(DISPLAY_KEY, DISPLAY_DEFSELECT);
						WcmWorkflowGenerator workflowGenerator = new WcmWorkflowGenerator();
						workflowGenerator.setAuthoringDataProvider(authoringDataProvider);
						WcmDataStore dataStore = getDataStore();
						// Rebuilding a generated workflow needs the user's VWSession from the
						// stored credentials; when it is absent the credentials' own session
						// exception is thrown.
						WcmServerCredentials serverCredentials = (WcmServerCredentials)dataStore.getValue("global.userCredentials");
						VWSession vwSession = serverCredentials.getVWSession();
						if(vwSession == null)
						{
							throw serverCredentials.getVWSessionException();
						}
						// The generated workflow is always read from the current version of its
						// version series, whatever id the entry template stored.
						String workflowId = authoringDataProvider.getCurrentVersionDocID(workflowState.objectStoreName, workflowState.verSerId);				
						WcmWorkflowTemplate workflowTemplate = workflowGenerator.readWorkflow(vwSession,workflowState.objectStoreName,workflowId,workflowState.selectedStyle);
						// Storing the template here lets startupDefineSelect label the path and
						// keeps onSelectDefine from creating a new template.
						eProcessDataProvider.setClassProperty("_workflowTemplate", workflowTemplate);
					}
				}
			}
		}

		config = WcmWorkplaceConfig.getInstance(getController());

		// Called after the children are added and the view is preset, so the children and the
		// preset state exist when the base module initializes.
		super.initialize();

		// Register page with the edit page object
    	editPage.setEventModuleName(getName());

		// If the navigator will switch store or domain on this request, onStartPage must leave the
		// versions view, which would otherwise still point at the old store.
		boolean bOnSelectObjectStoreWillHappen = objectStoreNav.peekEvent("SelectObjectStore");
		boolean bOnSelectDomainWillHappen = objectStoreNav.peekEvent("SelectDomain");
		if (bOnSelectObjectStoreWillHappen || bOnSelectDomainWillHappen)
		{
			switchCustomMode = true;
		}
	}

	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		super.onStartPage(request, response);

	    // Any selectMode parameter, whatever its value, forces the DefineSelect view.
	    String sMode = request.getParameter("selectMode");
	    if(sMode != null)
	    {
	    	setModuleProperty(DISPLAY_KEY, DISPLAY_DEFSELECT);
	    }
		// The Options anchor is added first on every request, so every path starts with it and
		// each startup method appends after it.
		pathView.addAnchor(getEventUrl("SelectOptions"),wsPathOptions);

		displaySelect = (String)getModuleProperty(DISPLAY_KEY);
		// With no view chosen yet the method stops here, so no view anchors are added and
		// displayPrompt keeps no default.
		if(displaySelect == null)
		{
			return;
		}
		// onCustom also sets displaySelect to Custom and clears the workflow state, so the chain
		// below then runs startupCustom; the stored version state is dropped.
		if (switchCustomMode && displaySelect.equals(DISPLAY_CUSTOMVERSIONS)) {
			onCustom(request, response);
			setModuleProperty(VERSIONSTATE_KEY, null);
		}

		if(displaySelect.equals(DISPLAY_CUSSELECT))
		{
			startupCustomSelect();
		} else if(displaySelect.equals(DISPLAY_DEFSELECT)) {
			startupDefineSelect();
		} else if(displaySelect.equals(DISPLAY_CUSTOM)) {
			startupCustom();
		} else if(displaySelect.equals(DISPLAY_CUSTOMVERSIONS)) {
			startupCustomVersions();
		} else if(displaySelect.equals(DISPLAY_DEFINE)) {
			startupDefine();
		}
		// Defaults displayPrompt to "1" only when unset, so a value stored by onDisplayPrompt is
		// kept.
		String displayPrompt = (String)getModuleProperty("displayPrompt");
		if(displayPrompt == null)
		{
			setModuleProperty("displayPrompt", "1");
		}

	}

	/**
	 * Prepares the list of existing workflow definitions for the store selected in the navigation
	 * state, using that store's magazine display preferences.
	 */
	private void startupCustom() throws Exception
	{
		WcmObjectStorePrefs osp = config.getSitePrefs().getObjectStorePrefs(navState.objectStoreName);

		pathView.addAnchor(getBaseUrl(),wsExistingWorkflows);

		itemsListView.setDetailedView(false);
		itemsListView.setPageSize(config.getCommonPrefs().getMagazinePageSize());

		itemsListView.setDisplayedProperties( osp.getMagazineProps());
		itemsListView.setMagazineViewFormatString(osp.getMagazineFormatString(locale));
		itemsListView.setSelectedObjects("document");
		itemsListView.setShowItemsFound(true);
		itemsListView.setShowStripesInMagazineView(true);
		itemsListView.setInfoLinkMode(true);
		itemsListView.setDocumentNameProperty(osp.getDocumentNameProperty());
		itemsListView.setHideButtonsInInfo(true);
        itemsListView.setShowSelectCurrentVersionLink(false);
        itemsListView.setShowSelectReleasedVersionLink(false);
		// Selecting an item fires SelectCustom with a returnUrl back to this page, which reaches
		// onSelectCustom; the version link adds eventName=CustomVersions and reaches
		// onCustomVersions.
		String sSelectUrl = getEventUrl("SelectCustom","returnUrl="+getBaseUrl());
		itemsListView.setSelectLinkEventURL(sSelectUrl);
		itemsListView.setSelectVersionLinkURL(getEventUrl()+ "&eventName=CustomVersions");


		// With no store selected, the navigator is shown and the list gets an empty document,
		// reset to page 1.
		if (navState.objectStoreName == null || navState.objectStoreName.length() == 0)
		{
			objectStoreNav.setRenderNavigation(true);
			Document domDoc = WcmXMLUtil.getNewDocument();
			itemsListView.setXML(domDoc);
			navState.updateDefinition = false;
			itemsListView.setCurrentPage(1);
		} else {
			try
			{
				// Search results are cached per store in the module property "workflows.<store>",
				// so the search runs once per store while the property lasts.
				Document domDoc = (Document)getModuleProperty("workflows."+navState.objectStoreName);
				if(domDoc == null)
				{
					// Asks for current versions of WorkflowDefinition documents in the one store,
					// sorted by title and capped at 500 records.
					String sql = "<request>\n"
						+ "<objectstores mergeoption='union'>\n"
						+ "<objectstore id='" + navState.objectStoreName + "'/>\n"
						+ "</objectstores>\n"
						+ "<querystatement>"
						+ "select VersionSeries, DocumentTitle, OIID, Id, MajorVersionNumber, MinorVersionNumber, MimeType, ObjectType, IsReserved, IsCurrentVersion, Creator, DateCreated, LastModifier, DateLastModified"
						+ " from document d where IsClass(d, WorkflowDefinition) and IsCurrentVersion=true"
						+ " order by DocumentTitle"
						+ "</querystatement>\n"
						+ "<options maxrecords='500' cursorlocation='client' objectasid='true' />\n"
						+ "</request>";
					// The raw search result is passed through WcmAdoTransform.xsl with the store
					// name as a parameter to produce the XML the list view renders.
					Document output = searchDataProvider.executeSearch(sql);
					WcmXSLUtil xslTransform = new WcmXSLUtil(locale);
					xslTransform.setXML(output);
					xslTransform.setXSLRelative(File.separator + "WEB-INF" + File.separator + "xsl" + File.separator + "include" + File.separator + "WcmAdoTransform.xsl");
					xslTransform.setXSLParameter("objectStore",navState.objectStoreName);
					domDoc = xslTransform.transformToDom();
					setModuleProperty("workflows."+navState.objectStoreName, domDoc);
				}
				
				itemsListView.setXML(domDoc);
			}
			catch(Exception e)
			{
				// On failure log the error and show an empty result set.
				new ApplicationLogger(WcmEntryDesignerWorkflowWizardPage.class).warningException(
					"Workflow definition search failed for object store " + navState.objectStoreName, e);
				// The empty result is not cached, so the search is tried again on the next
				// request.
				itemsListView.setXML("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\"><objectset><count>0</count></objectset></response>");
			}
			// Cleared after both success and failure.
			navState.updateContents = false;
		}
	}

	/**
	 * Prepares a list of all versions of the one definition whose id, store and label
	 * onCustomVersions recorded.
	 */
	private void startupCustomVersions() throws Exception
	{
		WcmObjectStorePrefs osp = config.getSitePrefs().getObjectStorePrefs(navState.objectStoreName);

		pathView.addAnchor(getBaseUrl(),wsExistingWorkflows);

		itemsListView.setDetailedView(false);
		itemsListView.setPageSize(config.getCommonPrefs().getMagazinePageSize());

		itemsListView.setDisplayedProperties( osp.getMagazineProps());
		itemsListView.setMagazineViewFormatString(osp.getMagazineFormatString(locale));
		itemsListView.setSelectedObjects("document");
		itemsListView.setShowItemsFound(true);
		itemsListView.setShowStripesInMagazineView(true);
		itemsListView.setInfoLinkMode(true);
		itemsListView.setDocumentNameProperty(osp.getDocumentNameProperty());
		itemsListView.setHideButtonsInInfo(true);
		itemsListView.setVersionNumbers(true);
		String sSelectUrl = getEventUrl("SelectCustom","returnUrl="+getBaseUrl());
		itemsListView.setSelectLinkEventURL(sSelectUrl);

		if (verState == null) {
			// The field may be null on a later request; the copy saved under VERSIONSTATE_KEY is
			// used instead.
			verState = (WcmVersionListState) getModuleProperty(VERSIONSTATE_KEY);
		}
		itemsListView.setXSLParameter("showNoVersionsLabel",false);

		// Version rows use their own stylesheet, and the showNoVersionsLabel parameter is passed
		// as false.
		itemsListView.setXSL("list" + File.separator + "WcmTransferredListView.xsl");

		String docNameProp = osp.getDocumentNameProperty();
		// Only the store's name property and a few audit and version columns are requested.
		String[] props = {docNameProp,"Creator","LastModifier","DateLastModified","VWVersion"};

		Document output = authoringDataProvider.getDocumentVersions(verState.objectStoreName,verState.selectedID, props, verState.refresh);

		itemsListView.setXML(output);
	}

	/**
	 * Builds the path Options, then Select Existing (a link back to the list through the Custom
	 * event), then the selected label, with the version such as "(Version 1.0)" as label info.
	 */
	private void startupCustomSelect() throws Exception
	{
		pathView.addAnchor(getEventUrl("Custom"), wsExistingWorkflows);
		pathView.addAnchor(getBaseUrl(),new WcmString(locale,"server.WcmEntryDesignerWorkflowWizardPage.Label","{0}",
		workflowState.selectedLabel));

		WcmString wsSelectedLabel = new WcmString(locale,"server.WcmEntryDesignerWorkflowWizardPage.SelectedLabel",
	                                            "(Version {0}.{1})",
		                                         new Object[] {
			                                         String.valueOf(workflowState.majorVersionNumber),
			                                         String.valueOf(workflowState.minorVersionNumber)});
		pathView.setLabelInfo(wsSelectedLabel);
	}	

	/**
	 * The Define view adds only its own anchor; the two style rows are written in
	 * renderDefinedWorkflows.
	 */
	private void startupDefine() throws Exception
	{
		pathView.addAnchor(getBaseUrl(),wsDefineWorkflow);
	}

	/**
	 * Adds Define as a link back to the style list, then names the chosen style when a template
	 * exists.
	 */
	private void startupDefineSelect() throws Exception
	{
		pathView.addAnchor(getEventUrl("Define"),wsDefineWorkflow);
		// The provider is looked up again into a local that shadows the field, and a missing
		// provider fails the same way as in initialize.
		WcmEProcessDataProvider eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		if(eProcessDataProvider == null)
		{
			throw new WcmException(locale,"server.WcmEntryDesignerWorkflowWizardPage.NoDataProvider","No data provider",getName());
		}
		WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate)eProcessDataProvider.getClassProperty("_workflowTemplate");
		if(workflowTemplate != null)
		{
			// Only the style "Approval" gets the fixed label; any other style, such as "Sequence",
			// gets the sequential label.
			if(workflowTemplate.getStyle().equals("Approval"))
			{
				pathView.addAnchor(getBaseUrl(),new WcmString(locale,"server.WcmEntryDesignerWorkflowWizardPage.Label","{0}",
				wsFixedWorkflow.toString(locale)));				
			} else
			{
				pathView.addAnchor(getBaseUrl(),new WcmString(locale,"server.WcmEntryDesignerWorkflowWizardPage.Label","{0}",
				wsSequencialWorkflow.toString(locale)));
			}
		}
	}

	/**
	 * The path always comes first; the body depends on the view string read fresh from the module
	 * property.
	 */
	public void render(Writer w) throws Exception
	{
		pathView.render(w);
		
		w.write("<br/>");
		displaySelect = (String)getModuleProperty(DISPLAY_KEY);

		if(displaySelect == null || displaySelect.equals(DISPLAY_OPTIONS))
		{
			renderWorkflowOptions(w);
		} else if(displaySelect.equals(DISPLAY_CUSSELECT) || displaySelect.equals(DISPLAY_DEFSELECT)) {
			// rendered inside the form below
		} else if(displaySelect.equals(DISPLAY_CUSTOM) || displaySelect.equals(DISPLAY_CUSTOMVERSIONS)) {
			renderCustomWorkflows(w);
		} else if(displaySelect.equals(DISPLAY_DEFINE)) {
			renderDefinedWorkflows(w);
		} 
		if(displaySelect != null && (displaySelect.equals(DISPLAY_CUSSELECT) || displaySelect.equals(DISPLAY_DEFSELECT)))
		{
			// For the two select views the edit page is wrapped in a form whose hidden fields
			// carry the edit page's event name and parameter, so submitting reaches the edit
			// page's handler.
			w.write(getEventFormTag(null));
		   	w.write(getEventFormFields(editPage.getEventName(),
		   			editPage.getEventParameter(), null, null));
			editPage.render(w);
			
			// Only generated workflows get the participant prompt checkbox, and it is written
			// inside the same form.
			if(displaySelect.equals(DISPLAY_DEFSELECT)){
				renderDefineSelect(w);
			}
			w.write("</form>\n");
		}
	}

	/**
	 * Writes a heading, a separator and two links, one firing Define and one firing Custom, the
	 * two ways into the wizard.
	 */
	private void renderWorkflowOptions(Writer w) throws Exception
	{
		w.write("<table width='100%' border='0' align='center' cellspacing='0' cellpadding='2'>");
		w.write("<tr>");
		w.write("<td align='left' width='50%' class='wcmNavigationLabel'>"+wsWorkflows.toString(locale));
		w.write("</td>");
		w.write("</tr>");
		w.write("</table>\n");

		w.write("<table width='100%' border='0' align='center' cellpadding='0' cellspacing='0'>");
		w.write("<tr>");
		w.write("<td width='100%' bgcolor='#666666' class='wcmSeparator' colspan='3'>");
  		w.write("<img src='images/web/common/Spacer.gif' alt='' height='1' width='1'/>");
  		w.write("</td>");
		w.write("</tr>");
		w.write("</table>\n");

		w.write("<table width='100%' border='0' align='center' cellpadding='0' cellspacing='0'>");
		w.write("<tr>");
		w.write("<td class='wcmNavigationText'>");
		w.write("<img src='images/web/common/Spacer.gif' alt='' width='32' height='1'/>");
		w.write("</td>\n");
		w.write("<td valign='top' class='wcmNavigationText' width='50%'>");
		w.write("<table cellspacing='0' cellpadding='0' border='0'>");
		w.write("<tr>");
		w.write("<td valign='top' class='wcmNavigationText'><img alt='' height='16' width='16' src='images/web/common/Marker.gif'></td>");
		w.write("<td class='wcmNavigationText'>");
		w.write("<a class='wcmNavigationLink' href='"+getEventUrl("Define")+"'>"+wsDefineWorkflow.toString(locale)+"</a>&nbsp;");
		w.write("</td>");
		w.write("</tr>");
		w.write("</table>");
		w.write("</td>\n");
		w.write("<td valign='top' class='wcmNavigationText' width='50%'>");
		w.write("<table cellspacing='0' cellpadding='0' border='0'>");
		w.write("<tr>");
		w.write("<td valign='top' class='wcmNavigationText'><img alt='' height='16' width='16' src='images/web/common/Marker.gif'></td>");
		w.write("<td class='wcmNavigationText'>");
		w.write("<a class='wcmNavigationLink' href='"+getEventUrl("Custom")+"'>"+wsExistingWorkflows.toString(locale)+"</a>&nbsp;");
		w.write("</td>");
		w.write("</tr>");
		w.write("</table>");
		w.write("</td>\n");
		w.write("</tr>");
		w.write("</table>");
	} 

	/**
	 * The list is rendered only once a store is selected; before that only the navigator shows.
	 */
	private void renderCustomWorkflows(Writer w) throws Exception
	{
	    objectStoreNav.render(w);
	    if(navState.objectStoreName != null && navState.objectStoreName.length() > 0) {
	    	itemsListView.render(w);
	    }
	}

	/**
	 * Writes a fixed two-row list; the items-found count of 2 matches the two rows below.
	 */
	private void renderDefinedWorkflows(Writer w) throws Exception
	{
		w.write("<table width='100%' cellspacing='0' cellpadding='3' border='0' align='center'>\n");

		w.write("<tr>");
		w.write("<td class='wcmListViewItemsFoundText' align='right'>" + wsItemsFound.toString(locale) + ":<b>&nbsp;2</b>" + "</td>");
		w.write("</tr>");
		w.write("</table>");

		w.write("<table width='100%' cellpadding='0' cellspacing='0' border='0' align='center'>");
		w.write("<tr>");
		w.write("<td width='100%' class='wcmSeparator' bgcolor='#999999'><img alt='' width='1' height='1' src='images/web/common/Spacer.gif'></td>");
		w.write("</tr>");
		w.write("</table>\n");

		// The style parameter in these URLs is what onSelectDefine reads to create the template.
		String approvalWorkflowUrl = getEventUrl("SelectDefine", "&style=Approval");
		String sequencialWorkflowUrl = getEventUrl("SelectDefine", "&style=Sequence");

		w.write("<table width='100%' cellspacing='1' border='0' align='center' cellpadding='3'>");

		w.write("<tr class='wcmListViewRowOdd'>");
		w.write("<td width='1%' class='wcmListViewText' valign='top'><img src='images/state/None16.gif' height='16' width='16'></td>");
		w.write("<td width='1%' class='wcmListViewText' valign='top'>");
		w.write("<img title='application/x-filenet-workflowdefinition' alt='application/x-filenet-workflowdefinition' src='images/type/WorkflowDefinition16.gif' border='0' height='16' width='16'>");
		w.write("</td>");
		w.write("<td class='wcmListViewMessage'><b>"+wsFixedWorkflow.toString(locale)+"</b>");
		w.write("<br/>"+wsApproval.toString(locale)+"<br/>");
		w.write("<a class='wcmListViewActionLink' href='" + approvalWorkflowUrl + "'>"+wsSelect.toString(locale)+"</a>");
		w.write("</td>");
		w.write("</tr>\n");

		w.write("<tr class='wcmListViewRowEven'>");
		w.write("<td width='1%' class='wcmListViewText' valign='top'><img src='images/state/None16.gif' height='16' width='16'></td>");
		w.write("<td width='1%' class='wcmListViewText' valign='top'>");
		w.write("<img title='application/x-filenet-workflowdefinition' alt='application/x-filenet-workflowdefinition' src='images/type/WorkflowDefinition16.gif' border='0' height='16' width='16'>");
		w.write("</td>");
		w.write("<td class='wcmListViewMessage'><b>"+wsSequencialWorkflow.toString(locale)+"</b>");
		w.write("<br/>"+wsSequential.toString(locale)+"<br/>");
		w.write("<a class='wcmListViewActionLink' href='" + sequencialWorkflowUrl + "'>"+wsSelect.toString(locale)+"</a>");
		w.write("</td>");
		w.write("</tr>\n");

		w.write("</table>\n");
		w.write("<table cellpadding='0' cellspacing='0' align='center' border='0' width='100%'>");
		w.write("<tr>");
		w.write("<td class='wcmSeparator' bgcolor='#666666' width='100%'><img alt='' width='1' height='1' src='images/web/common/Spacer.gif'></td>");
		w.write("</tr>");
		w.write("</table>\n");
	}

	/**
	 * Writes the participant prompt checkbox, checked when the stored window property equals "on"
	 * in any case, the value browsers send for a checked box without a value attribute.
	 */
	private void renderDefineSelect(Writer w) throws Exception
	{
		promptParticipant = (String)authoringDataProvider.getWindowProperty("PromptParticipant");

		w.write("<br />");
		w.write("<table border='0' align='center' height='26' cellspacing='0' cellpadding='0' width='100%'>");
		w.write("<tr>");
		w.write("<td width='100%' height='22' valign='middle' class='wcmFormText'>");
		w.write("<img alt='' height='1' width='34' src='images/web/common/Spacer.gif'>");
		w.write("<input type='checkbox' ");
		if (promptParticipant != null && promptParticipant.equalsIgnoreCase("on")) {
			w.write(" checked ");
		}
        w.write("name='PromptParticipant' onClick=\"");
        // Clicking submits the form under getFormName to this module's Click event, so onClick
        // stores the new state at once.
        w.write(getFormSubmitUrl(getFormName(), getName(), "Click", ""));
        w.write("\">");
		w.write(wsPrompt.toString(locale));
		w.write("</input>");
		w.write("</td>");
		w.write("</tr>");
		w.write("</table>");
	}
	
	/**
	 * Stores the "Prompt" parameter as displayPrompt, replacing the "1" default set in
	 * onStartPage; getDisplayPrompt reads it back.
	 */
	public void onDisplayPrompt(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String displayPrompt = request.getParameter("Prompt");
		setModuleProperty("displayPrompt", displayPrompt);
	}

	/**
	 * Returns to the two choice links and drops both the generated template and the selected
	 * workflow, so the next choice starts empty.
	 */
	public void onSelectOptions(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		displaySelect = DISPLAY_OPTIONS;
		setModuleProperty(DISPLAY_KEY, displaySelect);
		if(eProcessDataProvider == null) 
		{
			eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		}
		eProcessDataProvider.setClassProperty("_workflowTemplate", null);
		workflowState.clearData();
	}
	
	/**
	 * Switches to the list of existing definitions and clears any earlier selection.
	 */
	public void onCustom(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		displaySelect = DISPLAY_CUSTOM;
		setModuleProperty(DISPLAY_KEY, displaySelect);
		workflowState.clearData();
	}

	/**
	 * A fresh state is built from the id, objectStoreName and label parameters and saved under
	 * VERSIONSTATE_KEY; store name and label are passed through decodeLabel.
	 */
	public void onCustomVersions(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		displaySelect = DISPLAY_CUSTOMVERSIONS;
		setModuleProperty(DISPLAY_KEY, displaySelect);

	    verState = new WcmVersionListState();
		verState.selectedID = request.getParameter("id");
		verState.objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
		verState.label = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
		setModuleProperty(VERSIONSTATE_KEY, verState);
	}

	/**
	 * Switches to the style list; the template is cleared so the next onSelectDefine creates one
	 * for the chosen style.
	 */
	public void onDefine(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		displaySelect = DISPLAY_DEFINE;
		setModuleProperty(DISPLAY_KEY, displaySelect);
		if(eProcessDataProvider == null) 
		{
			eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		}
		eProcessDataProvider.setClassProperty("_workflowTemplate", null);
		workflowState.clearData();
	}

	/**
	 * Copies the clicked item into the shared workflow state and marks it with style "Designer",
	 * which initialize later uses to tell an existing definition from a generated one.
	 */
	public void onSelectCustom(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		displaySelect = DISPLAY_CUSSELECT;
		setModuleProperty(DISPLAY_KEY, displaySelect);
		String objectStoreName = request.getParameter("objectStoreName");
		String objectId = request.getParameter("id");
		String verSerId = request.getParameter("vsId");
		String majorVersion = request.getParameter("majorVersion");
		String minorVersion = request.getParameter("minorVersion");
		String title = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
		if(workflowState != null)
		{
			workflowState.objectStoreName = objectStoreName;
			workflowState.selectedId = objectId;
			workflowState.verSerId = verSerId;
			// Absent version parameters keep the previous numbers; a value that is not a number
			// makes Integer.parseInt throw NumberFormatException.
			if (majorVersion != null) {
				workflowState.majorVersionNumber = Integer.parseInt(majorVersion);
			}
			if (minorVersion != null) {
				workflowState.minorVersionNumber = Integer.parseInt(minorVersion);
			}			
			workflowState.selectedLabel = title;
			workflowState.selectedStyle = "Designer";			
		} else
		{
			throw new WcmException(locale,
			"server.WcmEntryDesignerWorkflowWizardPage.NoWorkflowState",
			"No workflow state object");
		}
	}

	/**
	 * Creates a template only when none is stored, so a template preloaded in initialize or made
	 * earlier is kept and the style parameter is then ignored.
	 */
	public void onSelectDefine(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		displaySelect = DISPLAY_DEFSELECT;
		setModuleProperty(DISPLAY_KEY, displaySelect);
		String style = request.getParameter("style");
		if(eProcessDataProvider == null) 
		{
			eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		}
		WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate)eProcessDataProvider.getClassProperty("_workflowTemplate");
		if(workflowTemplate == null)
		{
			WcmDataStore dataStore = getDataStore();
			WcmServerCredentials serverCredentials = (WcmServerCredentials)dataStore.getValue("global.userCredentials");
			VWSession vwSession = serverCredentials.getVWSession();
			if(vwSession == null)
			{
				throw serverCredentials.getVWSessionException();
			}
			// A style is required only when a template has to be created; for example Define then
			// Select on the Approval row creates a new "Approval" template.
			if(style == null || style.length() == 0)
			{
				throw new WcmException(locale,
				"server.WcmEntryDesignerWorkflowPropsWizardPage.NoWorkflowStyle",
				"No workflow style specified");
			}			
			workflowTemplate = WcmWorkflowFactory.createWorkflow(vwSession, style, locale);
			eProcessDataProvider.setClassProperty("_workflowTemplate", workflowTemplate);
		}
	}

	/**
	 * Events submitted from the edit form are handed straight to the edit page.
	 */
	public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		editPage.onSelect(request, response);
	}

	public void onClick(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// An unchecked box sends no parameter, so null is stored and the box shows unchecked on
		// the next render.
		promptParticipant = request.getParameter("PromptParticipant");

		authoringDataProvider.setWindowProperty("PromptParticipant", promptParticipant, false);
		// The instructions are rewritten immediately so the entry template follows the checkbox.
		panelValidate();
	}

	/**
	 * Returns "1" after onStartPage has set its default, the value from onDisplayPrompt when one
	 * was stored, or null before either ran.
	 */
	public String getDisplayPrompt() throws Exception
	{
		String displayPrompt = (String)getModuleProperty("displayPrompt");
		return displayPrompt;
	}

	// WcmSequencePanelInterface Methods

	public void panelInit() throws Exception 
	{
	}

	// Cancel the wizard and do any necessary clean up.
	public void panelCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Clears the generated template and the view, so the next start renders the choice links
		// because the view is null.
		if(eProcessDataProvider == null) 
		{
			eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		}
		eProcessDataProvider.setClassProperty("_workflowTemplate", null);
		setModuleProperty(DISPLAY_KEY, null);
	}

	/**
	 * Saving only calls panelFinish, which does nothing.
	 */
	public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		panelFinish(request, response);
	}

	// Write the workflow launch instructions into the entry template.
	public boolean panelValidate() throws Exception
	{
		WcmEntryTemplate entryTemplate = (WcmEntryTemplate)authoringDataProvider.getWindowProperty("_entryTemplate");

		// With no existing definition selected but a generated template present, selectparticipant
		// first takes the displayPrompt value.
		if(workflowState.selectedId == null)
		{
			WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate)eProcessDataProvider.getClassProperty("_workflowTemplate");
			if(workflowTemplate != null)
			{
				entryTemplate.setInstruction( "selectparticipant", getDisplayPrompt() );
			}
		}
		displaySelect = (String)getModuleProperty(DISPLAY_KEY);

		// In the two select views the instructions are set again, overwriting the value above:
		// promptworkflow is "1" only when the edit page's hide/show value is "1", and
		// selectparticipant is "1" only for a generated workflow whose checkbox is "on".
		if( displaySelect != null ) {
			if(displaySelect.equals(DISPLAY_CUSSELECT) || displaySelect.equals(DISPLAY_DEFSELECT))
			{
				entryTemplate.setInstruction( "promptworkflow", "0" );
				if(editPage.getHideShow().equals("1")) {
					entryTemplate.setInstruction( "promptworkflow", "1" );
				}
				entryTemplate.setInstruction( "selectparticipant", "0" );
				if(displaySelect.equals(DISPLAY_DEFSELECT)) {
					promptParticipant = (String)authoringDataProvider.getWindowProperty("PromptParticipant");
					if (promptParticipant != null && promptParticipant.equalsIgnoreCase("on")) {
						entryTemplate.setInstruction( "selectparticipant", "1" );
					}
				}
			}
		}
		// Always reports success, so the wizard never stops on this page.
		return true;
	}

	/**
	 * No errors are collected, so null is returned.
	 */
	public Iterator getValidationErrors()
	{
		return null;
	}

	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	}

	public boolean isFinished() throws Exception
	{
		return true;
	}


	/**
	 * A name exists only while the edit form is rendered; renderDefineSelect uses it so the
	 * checkbox submits that form.
	 */
	public String getFormName()
	{
		if(displaySelect != null && (displaySelect.equals(DISPLAY_CUSSELECT) || displaySelect.equals(DISPLAY_DEFSELECT)))
		{
			return formName;
		} else {
			return null;
		}
	}

	public WcmEditPage getEditPage() throws Exception
	{
		return editPage;
	}

	public WcmObjectStoreNavigation getObjectStoreNavigation() throws Exception
	{
		return objectStoreNav;
	}

	public WcmItemsListView getItemsListView() throws Exception
	{
		return itemsListView;
	}

	public PathView getPathView() throws Exception
	{
		return pathView;
	}

	/**
	 * Holder for the definition whose versions are listed; refresh is passed to
	 * getDocumentVersions and stays false since nothing in this class sets it.
	 */
	private static class WcmVersionListState
	{
		public String selectedID;
		public String objectStoreName;
		public String label;
		public boolean refresh;
	}

    /**
     * Resets the edit page's hide/show value, the selection, the stored checkbox value and the
     * view before the base cleanup, so a reused module starts again at the choice links.
     */
    public void cleanup() throws Exception {
	    if (editPage != null) {
			editPage.setHideShow(null);
	    }
		if (workflowState != null) {
			workflowState.clearData();
		}
		authoringDataProvider.setWindowProperty("PromptParticipant", null, false);
	    setModuleProperty(DISPLAY_KEY, null);
		super.cleanup();
	} 
}
