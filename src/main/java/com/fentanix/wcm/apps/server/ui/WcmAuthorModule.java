/*
 * Renders the authoring page as one of two tabs: a general child module that is always added, and
 * an advanced child module that is added only when showAdvancedTools lets the current user see it.
 * The selected tab is kept as a module property and changed by SelectTab handlers, either from a
 * "tab" request parameter or from a tree node id of the form "author_N". onStartPage puts the tab
 * back in range, hides the advanced tree node when needed, and syncs the tree selection and help
 * context; render then draws the chosen child followed by the configured extra links for that
 * tab's view. The nested general module reads the shared WcmAuthoringState, which initialize fills
 * from page parameters, to build wizard URLs and the document title. setTree must be called before
 * onStartPage, because onStartPage dereferences the tree.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.PrimaryView;
import com.fentanix.wcm.apps.server.util.prefs.PrimaryViewConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmAuthorPageLink;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.ui.WcmJSPModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.awt.Dimension;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * WcmAuthorModule renders the authoring page with its general and advanced tool tabs.
 *
 */

public class WcmAuthorModule extends WcmUiModule
{
	/**
	 * Key of the module property that holds the selected tab; initialize reads it (default "0")
	 * and selectTab writes it.
	 */
	private static final String SELECTED_TAB_KEY = "selectedTab";
	/**
	 * Indexed by selectedTab in onStartPage: index 0 is the general tab and index 1 the advanced
	 * tab, so it must keep one entry per tab.
	 */
	private static final String[] HELP_CONTEXT = new String[]
	{
		"GeneralTools", "AdvancedTools"
	};
	
	/**
	 * Assigned only by setTree; onStartPage dereferences it without a null check.
	 */
	private WcmAnchorTree treeModule;
	private WcmAuthoringDataProvider adp;
	private WcmWorkplaceConfig config;

	/**
	 * Child for tab 0; created in initialize and drawn by render when selectedTab is 0.
	 */
	private WcmGeneralModule    authorGeneral;
	/**
	 * Stays null when showAdvancedTools is false; render reaches it only through selectedTab 1,
	 * which onStartPage resets to 0 in that case.
	 */
	private WcmAdvancedModule   authorAdvanced;

	/**
	 * Computed once in initialize and reused by onStartPage to clamp the tab and hide the tree
	 * node.
	 */
	private boolean showAdvancedTools;
	/**
	 * Stays -1 until initialize parses the stored property; render writes nothing for -1.
	 */
	private int      selectedTab = -1;
	private List     authorLinks;

	/**
	 * Returns false for guests and false when the configured "advancedAuthor" page is not visible;
	 * otherwise the answer is the role check against that page's roles.
	 */
	public static boolean showAdvancedTools(WcmController controller) throws Exception
	{
		WcmDataStore dataStore = controller.getDataStore();
		WcmServerCredentials credentials = dataStore.getServerCredentials();
		AccessRoles roles = AccessRoles.getInstance(dataStore);
		PrimaryView advancedTools = PrimaryViewConfiguration.getConfiguredPage("advancedAuthor");
		Set advancedToolsRoles = advancedTools.getRoles();

		// The guest test comes first, so a guest gets false even when the roles would match.
		if(credentials.isGuest())
			return false;

		if(!advancedTools.isVisible())
			return false;

		boolean returnValue = roles.checkRoleAccess(advancedToolsRoles);
		return returnValue;
	}

	public void initialize() throws Exception
	{
		// The order between these subscriptions and the child setup below does not matter, since
		// each step only records or creates state.
		subscribeGlobalEvent("SelectTab");
		subscribeGlobalEvent("Reset");

        // Get the data needed to render the page
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

		WcmController controller = getController();

		// Get the workplace configuration object
        config = WcmWorkplaceConfig.getInstance(controller);
        WcmSitePrefs sitePrefs = config.getSitePrefs();
        authorLinks = sitePrefs.getAuthorPageLinks();

		// The general child is always created and added, so tab 0 can always be drawn.
		authorGeneral = new WcmGeneralModule();
		this.addChild(authorGeneral, "authorGeneral");

		// Decided before the advanced child is created, so users without access never get that
		// child at all.
		showAdvancedTools = showAdvancedTools(controller);
		if(showAdvancedTools)
		{
			authorAdvanced = new WcmAdvancedModule();
			this.addChild(authorAdvanced, "authorAdvanced");
		}

		// init Shared State and selected Document ID
		WcmAuthoringState authState = WcmAuthoringState.getGlobalInstance(adp);
		// Only a non-empty vsId makes initialize copy the store name, version series id, object id
		// and type into the shared state; without it, any earlier selection is kept.
		String vsId     = controller.getNewPageParameter("vsId");

		if(vsId!=null && vsId.length()>0)
		{
			// Decoded with decodeLabel, the counterpart of the encodeLabel that getPublishUrl
			// applies to the same value.
			authState.objectStoreName     = WcmEncodingUtil.decodeLabel(controller.getNewPageParameter("objectStoreName"));
			authState.verSerID      = controller.getNewPageParameter("vsId");
			authState.selectedID    = controller.getNewPageParameter("id");
			authState.objectType = WcmParameter.getObjectTypeInt(controller.getNewPageParameter("objectType"));
		}

		// Integer.parseInt throws NumberFormatException if the stored property is not a number; no
		// range check happens here.
		String sSelectedTab = (String) getModuleProperty(SELECTED_TAB_KEY, "0");
		selectedTab = Integer.parseInt(sSelectedTab);
	}


	/**
	 *  Handles the Reset event; this module has nothing to reset.
	 *  @throws Exception
	 */
	public void onReset(GlobalEvent evt) throws Exception
	{
	}

	public void setTree(WcmAnchorTree tree)
	{
		treeModule = tree;
	}


	/**
	 * Writes the given links in list order. Links with a null or empty URL are skipped, token
	 * links are rerouted through a ChangeApp controller event, and links whose roles fail the
	 * access check produce no output. Labels and descriptions are resolved in the client's locale.
	 */
	public static void renderAdditionalLinks(List links, Writer w, WcmUiModule module) throws Exception
	{
		int len = links.size();
		AccessRoles accessRoles = AccessRoles.getInstance(module.getDataStore());
		Locale clientLocale = module.getController().getClientLocale();
		for(int i=0; i<len; i++)
		{
			WcmAuthorPageLink link = (WcmAuthorPageLink)links.get(i);
			String url  = link.getURL();
			// This test runs before the token rewrite, so an empty URL is never wrapped into a
			// controller event URL.
			if((url!=null) && (url.length()!=0))
			{
				// Links that use a token are routed through the controller's ChangeApp event.
				if(link.getUseToken())
				{
					String encodedURL = WcmEncodingUtil.encodeURL(url);
					// The original address travels encoded as the targetUrl parameter of the
					// controller event URL.
					url = module.getControllerEventUrl("ChangeApp", "targetUrl=" + encodedURL);
				}
				// The role check runs after the rewrite, but the rewritten URL is used only when
				// the check passes.
				String[] roles = link.getRoles();
				if(accessRoles.checkRoleAccess(roles))
				{
					PrefsLabel title = link.getLabel();
					String label = title.getResource(clientLocale);

					PrefsLabel description = link.getDescription();
					String descriptionLabel = description.getResource(clientLocale);
					renderAuthorLink(url, link.getIcon(), label, descriptionLabel, link.isPopup(), w, link.getPopupWidth(), link.getPopupHeight());
				}
			}
		}
	}

	/**
	 * Writes one link as a two-row table: the icon and label, both linked to the URL, then the
	 * description below them. label and description are joined into the markup through their
	 * toString. For a popup, the URL first becomes a javascript: call to createNewWindow, and
	 * width and height are used only in that call.
	 */
	public static void renderAuthorLink(String url, String icon, Object label, Object description, boolean popup, Writer w, int width, int height) throws IOException
	{
		if(popup)
		{
			// The size is used only for popups. For example, 640 and 480 give "..., 640, 480,
			// 'center', 'middle', 'yes');".
			// a browser decodes a javascript: address once before running it: the encoded parameters stay encoded
			url = "javascript:createNewWindow('" + url.replace("%", "%25") +"', "
			+ "'author_link', "
			+ "'no', 'no', 'yes', 'yes', " + width + ", " + height + ", 'center', 'middle', 'yes');";
		}

		// Every href below uses the url as modified above, so the icon and the text open the same
		// target.
		w.write("<table border='0' cellpadding='0' cellspacing='0' width='100%'>\n");
		w.write("   <tr class='wcmAuthorTitleRow'>\n");
		w.write("        <td height='40' width='32'>\n");
		w.write("            <a href=\"" + url +"\">\n");
		w.write("                <img src='" + icon + "' title='" + label + "'/>\n");
		w.write("            </a>\n");
		w.write("        </td>\n");
		w.write("        <td>\n");
		w.write("            <a href=\"" + url +"\">" + label + "</a>\n");
		w.write("        </td>\n");
		w.write("    </tr>\n");
		w.write("    <tr>\n");
		w.write("        <td>&nbsp;</td>\n");
		w.write("        <td class='wcmAuthorDescription'>" + description + "</td>\n");
		w.write("    </tr>\n");
		w.write("</table>\n");
	}
	/**
	 * Non-popup shortcut; the 800 and 600 it passes are never used, because popup is false.
	 */
	public static void renderAuthorLink(String url, String icon, Object label, Object description, Writer w) throws IOException
	{
		renderAuthorLink(url, icon, label, description, false, w, 800, 600);
	}


	/**
	 * Tab 0 draws the general child and then the "general" links, tab 1 draws the advanced child
	 * and then the "advanced" links, and any other value writes nothing.
	 */
	public void render(Writer w) throws Exception
	{
		if(selectedTab==0)
		{
			List general = filterByView("general");
			authorGeneral.render(w);
			renderAdditionalLinks(general, w, this);
		}
		else if(selectedTab==1)
		{
			List advanced = filterByView("advanced");
			authorAdvanced.render(w);
			renderAdditionalLinks(advanced, w, this);
		}
	}
	/**
	 * Walks from the last link to the first, so matches come out in reverse configuration order,
	 * and links with a null view never match. Example: with links A(general), B(advanced),
	 * C(general), filterByView("general") returns [C, A], so C is written above A.
	 */
	private List filterByView(String view)
	{
		List filtered = new ArrayList();
		for(int i=authorLinks.size()-1; i>=0; i--)
		{
			WcmAuthorPageLink link = (WcmAuthorPageLink)authorLinks.get(i);
			String linkView = link.getView();
			if( (linkView!=null) && linkView.equals(view))
				filtered.add(link);
		}
		return filtered;
	}

	/**
	 * The property is stored before parsing, so a non-numeric value is saved and then fails with
	 * NumberFormatException; a null value also throws. The range is not checked here; onStartPage
	 * clamps it later.
	 */
	protected void selectTab(String sSelectedTab) throws Exception
	{
		this.setModuleProperty(SELECTED_TAB_KEY, sSelectedTab);
		selectedTab = Integer.parseInt(sSelectedTab);
	}

	/**
	 * Takes the "tab" request parameter as is, so any integer string is accepted until onStartPage
	 * clamps it.
	 */
	public void onSelectTab(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String sSelectedTab = request.getParameter("tab");
		selectTab(sSelectedTab);
	}

	/**
	 * Maps the tree node id to a tab number: "author_0" gives "0" and "author_1" gives "1". Any
	 * other id leaves the tab unchanged, and a missing nodeId throws at the equals call.
	 */
	public void onSelectTab(GlobalEvent evt) throws Exception
	{

		String nodeId = evt.request.getParameter("nodeId");
		// nodeId should be "author_0" or "author_1"
		String tabRoot = "author_";
		String sSelectedNode = null;
		// Stops at the first match or after checking both tabs, whichever comes first.
		for(int i=0; i<2 && sSelectedNode==null ; i++)
		{
			if(nodeId.equals(tabRoot + i))
				sSelectedNode = String.valueOf(i);
		}
		if(sSelectedNode!=null)
			selectTab(sSelectedNode);
	}
	
	/**
	 * Runs the clamp before the tree selection and help lookup, so both always see 0 or 1.
	 * Example: with a stored tab of 1 and no advanced access, the tab becomes 0, node "author_0"
	 * is selected and the help context is "GeneralTools".
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// A tab the user has no tools for (tab 1 without advanced tools, or any other number)
		// shows the general tools.
		if(selectedTab!=0 && !(selectedTab==1 && showAdvancedTools))
			selectedTab = 0;

		// Hide the advanced tools node when the user may not use them
		if(treeModule instanceof WcmTreeView)
		{
			// Only a WcmTreeView can hide nodes; with any other tree, the advanced node stays
			// visible.
			WcmTreeView treeViewModule = (WcmTreeView)treeModule;
			if(!showAdvancedTools)
				treeViewModule.hideNode("author_1");
		}
		// The node id is built in the same "author_N" form that onSelectTab(GlobalEvent) parses.
		treeModule.setSelectedNode("author_" + selectedTab);

		// Safe to index because the clamp above limits selectedTab to 0 or 1.
		getController().setHelpContext(HELP_CONTEXT[selectedTab]);
	}

	/**
	 * JSP child for the general tab. Each method looks up the authoring data provider again and
	 * reads the global WcmAuthoringState, so all of them see the selection that initialize stored.
	 */
	public static class WcmGeneralModule extends WcmJSPModule
	{

		/**
		 * Each WcmString pairs a resource key with a default text and is resolved with the
		 * module's locale when used.
		 */
		private static final WcmString wsUndefined = new WcmString("server.WcmAuthorModule.Undefined name", "undefined name");
		private static final WcmString wsNoSelDoc = new WcmString("server.WcmAuthorModule.NoSelectedDocument", "None");
		private static final WcmString wsPublish = new WcmString("server.WcmAuthorModule.Publish", "Publish Document");
		private static final WcmString wsAddDocument = new WcmString("server.WcmAuthorModule.AddDocument", "Add Document Using a Template");
		private static final WcmString wsAddFolder = new WcmString("server.WcmAuthorModule.AddFolder", "Add Folder Using a Template");
		private static final WcmString wsAddCustomObject = new WcmString("server.WcmAuthorModule.AddCustomObject", "Add Custom Object Using a Template");

		/**
		 * @throws Exception
		 */
		public void initialize() throws Exception
		{
			super.initialize();
			// Set JSP for this module
			setJSP("apps/WcmAuthorGeneralModuleJSP.jsp");
		}

		/**
		 * Returns URL to select a document for publishing in a version-specific
		 * state.
		 * @return selection URL
		 * @throws Exception
		 */
		public String getSelectionUrl() throws Exception
		{
			// Opens the object selector in documents-only, version-series mode; after a choice it
			// goes to the publish wizard with op=StartWizard, and it returns to WcmAuthor.jsp.
			// Only the path label is encoded here.
			String sSelectPublish = getPageUrl( "operations/WcmSelectObject.jsp",
			"showTabs=true&"
			+ "selectMode=documentsOnly&"
			+ "versionSeriesMode=true&"
			+ "returnUrl=" + getBasePath() + "/WcmAuthor.jsp&"
			+ "selectUrl" + "=" + getBasePath() + "/wizards/WcmPublishDocument.jsp&"
			+ "path" + "=" + WcmEncodingUtil.encodeLabel(wsPublish.toString(locale)) + "&"
			+ "op" + "=StartWizard"
			);
			return sSelectPublish;
		}

		/**
		 * @param entryType
		 * @return URL
		 * @throws Exception
		 */
		public String getEntryTemplateSelectionUrl(String entryType) throws Exception
		{
			// Use the select entry template operation page
			WcmURLBuilder selectEntryTemplateUrl = new WcmURLBuilder(getBasePath() + "/operations/SelectEntryTemplate.jsp");

			// Add the path parameter
			String title = getSelectionOperationPageTitle(entryType);
			// The title is null for any type other than document, folder or customobject, and then
			// the path parameter is left out.
			if (title != null)
			{
				selectEntryTemplateUrl.addParameter("path", title, true);
			}
			// Add the type parameter
			selectEntryTemplateUrl.addParameter("type", entryType);

			// Hide the released and version selection options
			selectEntryTemplateUrl.addParameter("showSelectReleased", "false");
			selectEntryTemplateUrl.addParameter("showSelectFromVersions", "false");

			// Add popup window flag
			selectEntryTemplateUrl.addParameter("windowIdMode", "CREATE_POPUP");

			// Build the entry wizard step 1 URL
			WcmURLBuilder selectUrl = new WcmURLBuilder(getBasePath() + "/wizards/WcmEntryWizard.jsp");
			// The wizard URL is built on its own and then encoded as a whole, so that its own
			// query stays inside the single selectUrl value.
			selectUrl.addParameter("op", "StartWizard");
			selectUrl.addParameter("windowIdMode", "CREATE_INLINE");

			// Pass the encoded entry wizard URL as the select URL
			selectEntryTemplateUrl.addParameter("selectUrl", WcmEncodingUtil.encodeURL(selectUrl.toString()));

			return selectEntryTemplateUrl.toString();
		}

      /**
       * Builds a fixed command URL from constant parameters and reads no state.
       */
      public String getCheckoutListSelectionUrl()  throws Exception
		{
			// Use the integration command dispatcher with command 2037
			WcmURLBuilder checkoutListUrl = new WcmURLBuilder(getBasePath() + "/integrationWebBasedCommand");
			checkoutListUrl.addParameter("_commandId", "2037");
			checkoutListUrl.addParameter("_autoConfirm", "true");

			return checkoutListUrl.toString();
		}

		/**
		 * @param entryType
		 * @return title
		 */
		private String getSelectionOperationPageTitle(String entryType)
		{
			// Determine the title string from the type
			String title = null;
			// Matching ignores case, so "Document" or "FOLDER" also match; a null entryType throws
			// here.
			if (entryType.equalsIgnoreCase("document"))
			{
				title = wsAddDocument.toString(locale);
			}
			else if (entryType.equalsIgnoreCase("folder"))
			{
				title = wsAddFolder.toString(locale);
			}
			else if (entryType.equalsIgnoreCase("customobject"))
			{
				title = wsAddCustomObject.toString(locale);
			}

			return title;
		}

		/**
		 * @return true if object is selected
		 * @throws Exception
		 */
		public boolean isObjectSelected() throws Exception
		{
			// Returns true only for a non-empty selected id whose type is a document; folders and
			// other types give false.
			WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
			WcmAuthoringState authState = WcmAuthoringState.getGlobalInstance(adp);

			// If object data is not empty and it is a document, then return true
			if (authState.selectedID != null &&
			authState.selectedID.length() > 0 &&
			authState.objectType == BaseObject.TYPE_DOCUMENT)
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		/**
		 * @return URL
		 * @throws Exception
		 */
		public String getPublishUrl() throws Exception
		{
			// Builds a relative URL from the shared state. The store name uses encodeLabel,
			// matching the decodeLabel in initialize, while the ids use encodeURL.
			WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
			WcmAuthoringState authState = WcmAuthoringState.getGlobalInstance(adp);

			String sPublishUrl =
			"wizards/WcmPublishDocument.jsp?op=StartWizard" +
			"&objectStoreName" + "=" + WcmEncodingUtil.encodeLabel(authState.objectStoreName) +
			"&" + "vsId" + "=" + WcmEncodingUtil.encodeURL(authState.verSerID) +
			"&" + "id" + "=" + WcmEncodingUtil.encodeURL(authState.selectedID) +
			"&" + "objectType" + "=" + WcmParameter.getObjectTypeString(authState.objectType) +
			"&" + "path" + "=" + WcmEncodingUtil.encodeLabel(wsPublish.toString(locale)) +
			"&" + "returnUrl" + "=" + getPageUrl(getBaseUrl(), null);

			return sPublishUrl;
		}
		
		/**
		 * @return title
		 * @throws Exception
		 */
		public String getTitle() throws Exception 
		{
			// Returns "None" when no store or no id/version series is set. Otherwise it fetches
			// the name and version numbers and returns "name vMajor.Minor". Example: name
			// "Report", major 2, no minor gives "Report v2.0" and stores "2.0" as documentVersion.
			WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
			WcmAuthoringState authState = WcmAuthoringState.getGlobalInstance(adp);

			// If there is no object store name selected, do not do anything
			if(authState.objectStoreName == null || authState.objectStoreName.length() <= 0)  
			{
				return wsNoSelDoc.toString(locale);
			}

			try
			{
				if((authState.selectedID==null) || (authState.selectedID.length()==0))
				{
					if ((authState.verSerID==null) || (authState.verSerID.length()<=0))
					{
						return wsNoSelDoc.toString(locale);
					}
					// Writes to the shared state, so after this, isObjectSelected and
					// getPublishUrl also see the current version's id and document type.
					authState.selectedID = adp.getCurrentVersionDocID(authState.objectStoreName, authState.verSerID);
					authState.objectType = BaseObject.TYPE_DOCUMENT;
				}
				// Get the document name property from the object store prefs
				WcmObjectStorePrefs osp = WcmWorkplaceConfig.getInstance(getController()).getObjectStorePrefs(authState.objectStoreName);
				String sDocumentNameProperty = osp.getDocumentNameProperty();
				// One call asks for the configured name property and both version numbers; an
				// absent key is handled below.
				Map props = adp.getPropertyValue(authState.objectStoreName, authState.selectedID, authState.objectType, new String[]{sDocumentNameProperty, "MajorVersionNumber", "MinorVersionNumber"});

				if(props.containsKey(sDocumentNameProperty))
				{
					authState.objectLabel = (String)props.get(sDocumentNameProperty);
					if(authState.objectLabel==null || authState.objectLabel.length()==0)
						authState.objectLabel = wsUndefined.toString(locale);
				}
				else
				{
					authState.objectLabel = wsUndefined.toString(locale);
				}
				
				String majorNumber = null;
				String minorNumber = null;
				if(props.containsKey("MajorVersionNumber"))
				{
					// A value that is not an Integer, or a null one, throws here; the catch below
					// then turns the title into the undefined-name text.
					Integer temp = (Integer)props.get("MajorVersionNumber");
					majorNumber = temp.toString();
				}
				if(props.containsKey("MinorVersionNumber"))
				{
					Integer temp = (Integer)props.get("MinorVersionNumber");
					minorNumber = temp.toString();
				}
				// An absent version number counts as 0, so a missing minor number still gives a
				// version of the form "2.0".
				if(majorNumber==null)
					majorNumber = "0";
				if(minorNumber==null)
					minorNumber = "0";
					
				// Set the document version string here
				authState.setValue("documentVersion",  majorNumber + "." + minorNumber);
				String title = authState.objectLabel + " v" + majorNumber + "." + minorNumber;
				return title;
			}
			catch(Exception e)
			{
				// On any failure, the title is only the undefined-name text, without a version,
				// and documentVersion is not updated.
				authState.objectLabel = wsUndefined.toString(locale);
			}
			return authState.objectLabel;
		}	
	}

	/**
	 * JSP child for the advanced tab; besides its page, it supplies applet sizes from the process
	 * data provider.
	 */
	public static class WcmAdvancedModule extends WcmJSPModule
	{
		/**
		 * Identifier of the Process Designer applet. 
         */
		public static final String processDesigner = "processDesigner";
		/**
		 * Identifier of the Process Simulation Console applet. 
         */
		public static final String processSimulationConsole = "processSimulationConsole";
		/**
		 * Identifier of the Process Simulation Designer applet. 
         */
		public static final String processSimulationDesigner = "processSimulationDesigner";
		
		/**
		 * Set in initialize; getAppletDimension needs it for the three known applet names.
		 */
		private WcmEProcessDataProvider eProcessDataProvider;
		
		/**
		 * @throws Exception
		 */
		public void initialize() throws Exception
		{
			super.initialize();
			// Get data provider
			eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");	
				// Set JSP for this module
			setJSP("apps/WcmAuthorAdvancedModuleJSP.jsp");
		}
		
		/**
		 * Gets the dimension for a specified applet definition.  
		 * 
		 * @param appletName Applet name.
		 * @return Dimension specified for this applet.
		 * @throws Exception if any error occurs.
		 */
		public Dimension getAppletDimension(String appletName) throws Exception 
		{
			// The three known names get their sizes from the data provider, and any other name
			// gets 800 by 600. A null appletName throws at the first equals.
			if(appletName.equals(processDesigner))
				return eProcessDataProvider.getProcessDesignerDimension();
			if(appletName.equals(processSimulationConsole))
				return eProcessDataProvider.getProcessSimulationConsoleDimension();
			if(appletName.equals(processSimulationDesigner))
				return eProcessDataProvider.getProcessSimulationDesignerDimension();
			return new Dimension(800, 600);
		}
	}
}
