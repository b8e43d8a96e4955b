/*
 * Builds the print page for one history event of the selected object. It reads the shared
 * HistoryState from the data store and caches its info properties as a window property. It then
 * adds a banner, a path view showing the event's display name, and a path label chosen by object
 * type. The body depends on the "op" page parameter: an update event shows the update properties,
 * a deletion event shows properties in one table, and any other event shows the filed or unfiled
 * item in a list view. Every module is added before super.initialize, and rendering goes through a
 * PrintViewLayout.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.info.HistoryInfoUpdatePage;
import com.fentanix.wcm.apps.server.ui.info.WcmGeneralPropsInfoViewPage;
import com.fentanix.wcm.apps.server.ui.info.WcmPropertiesInfoViewPage;
import com.fentanix.wcm.apps.server.util.HistoryState;
import com.fentanix.wcm.apps.server.util.PrintViewLayout;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmLayoutModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmLayout;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

public class HistoryInfoViewModule extends WcmLayoutModule 
{	
	/**
	 * Filled at the start of initialize and then used by the later steps of the same call.
	 */
	private WcmController controller;
	private WcmAuthoringDataProvider adp;
	private WcmAuthoringState authState;

	/**
	 * Created with the module and reused; initialize configures the banner and path view and
	 * places them in the layout.
	 */
	private WcmBannerBar bannerModule = new WcmBannerBar();
	private PathView pathView = new PathView();
	private WcmPathLabel pathLabel;


	/**
	 * Each string pairs a localization key with its default text; they are resolved against the
	 * locale when rendered.
	 */
	private static final WcmString wsDocument = new WcmString("server.HistoryInfoViewModule.Document", "Document");
	private static final WcmString wsFolder = new WcmString("server.HistoryInfoViewModule.Folder", "Folder");
	private static final WcmString wsCustomObject = new WcmString("server.HistoryInfoViewModule.CustomObject", "Custom Object");
	private static final WcmString wsStoredSearch = new WcmString("server.HistoryInfoViewModule.StoredSearch", "Stored Search");
	private static final WcmString wsSearchTemplate = new WcmString("server.HistoryInfoViewModule.SearchTemplate", "Search Template");
	private static final WcmString wsPublishTemplate = new WcmString("server.HistoryInfoViewModule.PublishTemplate", "Publish Template");
	private static final WcmString wsEvent = new WcmString("server.HistoryInfoViewModule.Event", "Event");
	private static final WcmString wsItemFiled = new WcmString("server.HistoryInfoViewModule.ItemFiled", "Item Filed:");
	private static final WcmString wsItemUnfiled = new WcmString("server.HistoryInfoViewModule.ItemUnfiled", "Item Unfiled:");

	/**
	 * Sets up every child module and layout region for this request; the work must finish before
	 * the call to super.initialize at the end.
	 */
	public void initialize() throws Exception
	{
		controller = getController();
		// The data provider is looked up by its class name and cast.
		adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		authState = WcmAuthoringState.getInstance(adp, controller);

		// properties
		String propCacheKey = "OutputXML" + authState.objectStoreName + authState.selectedID;

		WcmDataStore ds = getDataStore();
		// Must already be in the data store, because hs is dereferenced right away with no null
		// check.
		HistoryState hs = (HistoryState)ds.getValue("global.historyPageState");

		// The key joins the prefix, store name and object id: store "OS1" with id "42" gives
		// "OutputXMLOS142".
		adp.setWindowProperty(propCacheKey, hs.infoProperties, true);

		// Banner Bar
		bannerModule.setRenderImage(false);
		addChild(bannerModule,"bannerModule");
		layout.addModule("top", bannerModule);

		// Path View
		pathView.setTitle(wsEvent);
		// No URL and disabled, so the event's display name appears as plain text in the path.
		WcmAnchor anchor = new WcmAnchor((String) null, controller.getPageParameter("displayName"));
		anchor.setDisabled(true);
		pathView.clear();
		pathView.addAnchor(anchor);
		addChild(pathView,"pathView");
		layout.addModule("top", pathView);

		// Compared case-insensitively below, so the request must carry an "op" value.
		String eventType = controller.getPageParameter("op");

		// Path Label by object type
		if (authState.objectType == BaseObject.TYPE_FOLDER)
		{
			pathLabel = new WcmPathLabel(6);
			addChild(pathLabel,"pathLabel");
			layout.addModule("center", pathLabel);
			pathLabel.setPathTitle(wsFolder);
			pathLabel.setXSLParameter("showID", true);
		}
		else if (authState.objectType == BaseObject.TYPE_CUSTOMOBJECT)
		{
			pathLabel = new WcmPathLabel(7);
			addChild(pathLabel,"pathLabel");
			layout.addModule("center", pathLabel);
			pathLabel.setPathTitle(wsCustomObject);
		}
        else if (authState.objectType == BaseObject.TYPE_STORED_SEARCH)
        {
        	// Stored searches and search templates share TYPE_STORED_SEARCH; only the objectType
        	// page parameter tells them apart.
        	if(controller.getPageParameterString("objectType").compareToIgnoreCase("searchtemplate") == 0)
        	{
	        	pathLabel = new WcmPathLabel(5);
				addChild(pathLabel,"pathLabel");
				layout.addModule("center", pathLabel);
				pathLabel.setPathTitle(wsSearchTemplate);
				pathLabel.setXSLParameter("showID", true);
        	}
        	else
        	{
	        	pathLabel = new WcmPathLabel(5);
				addChild(pathLabel,"pathLabel");
				layout.addModule("center", pathLabel);
				pathLabel.setPathTitle(wsStoredSearch);
				pathLabel.setXSLParameter("showID", true);
        	}
        }
        else if (authState.objectType == BaseObject.TYPE_PUBLISH_TEMPLATE)
        {
        	pathLabel = new WcmPathLabel(5);
			addChild(pathLabel,"pathLabel");
			layout.addModule("center", pathLabel);
			pathLabel.setPathTitle(wsPublishTemplate);
			pathLabel.setXSLParameter("showID", true);
        }
		else
		{
			// Documents and any type not matched above get the document title.
			pathLabel = new WcmPathLabel(5);
			addChild(pathLabel,"pathLabel");
			layout.addModule("center", pathLabel);
			pathLabel.setPathTitle(wsDocument);
			pathLabel.setXSLParameter("showID", true);
		}

		// hide contentstate icon if object is not a document
		if(authState.objectType != BaseObject.TYPE_DOCUMENT)
		{
			// Content-state icons stay on only for documents.
			pathLabel.setStateIcons(false);
		}

		pathLabel.setXSLParameter("addItemLinkUrl", false);
		pathLabel.setXSLParameter("removeTable", true);

		// Only documents, stored searches and publish templates with a nonzero versionStatus get a
		// version label.
		if ((authState.objectType == BaseObject.TYPE_DOCUMENT && authState.versionStatus!= 0) ||
				(authState.objectType == BaseObject.TYPE_STORED_SEARCH && authState.versionStatus!= 0)||
				(authState.objectType == BaseObject.TYPE_PUBLISH_TEMPLATE && authState.versionStatus!= 0))
		{
			String[] versionStatus = adp.getVersionStatusLookups(authState.objectStoreName);

			// versionStatus is 1-based into the lookups: major 2, minor 1 and status 3 give
			// "(Version 2.1, …)" with the lookup's third entry.
			WcmString wsLabelInfo = new WcmString(locale, "server.PropertyPrintViewModule.TitleInfo", "(Version {0}.{1}, {2})",
					new Object[] {String.valueOf(authState.majorVersion),
					String.valueOf(authState.minorVersion),
					versionStatus[authState.versionStatus-1]});

			pathLabel.setLabelInfo(wsLabelInfo);
		}

		//Create Properties view

		if (eventType.compareToIgnoreCase("UpdateEvent")==0){
			// The update properties go to the page both as the XSL "output" parameter and as its
			// XML.
			HistoryInfoUpdatePage updatePage = new HistoryInfoUpdatePage();
			updatePage.setXSLParameter("output", hs.updateProperties);
			updatePage.setXML(hs.updateProperties);

			addChild(updatePage, "updatePage");
			layout.addModule("top", updatePage);
		}
		else if (eventType.compareToIgnoreCase("DeletionEvent")==0){

			// Compared case-insensitively to "true" below, so this parameter must be present as
			// well.
			String showSystemProperties = controller.getPageParameterString("expandSystemProps");

			WcmPropertiesInfoViewPage propertiesPage = new WcmPropertiesInfoViewPage(authState.objectType);
			addChild(propertiesPage,"propertiesPage");

			//Get all the system properties if available

			WcmGeneralPropsInfoViewPage systemPropertiesPage = new WcmGeneralPropsInfoViewPage();
			// The system-properties page is created every time, but it is added only when
			// expandSystemProps is not "true" in any case.
			if (showSystemProperties.compareToIgnoreCase("true")!=0){
				addChild(systemPropertiesPage, "systemPropertiesPage");
			}

			// Wraps both pages so they render inside a single table in the top region.
			PropsModule propsModule = new PropsModule();
			propsModule.module1 = propertiesPage;
			if (showSystemProperties.compareToIgnoreCase("true")!=0){
				propsModule.module2 = systemPropertiesPage;
			}

			layout.addModule("top", propsModule);
		}
		else
		{
			// Filing events, and any op other than the two above, list the affected item.
			WcmItemsListView folderListViewPage = new WcmItemsListView();
			addChild(folderListViewPage,"folderListViewPage");

			layout.addModule("top", folderListViewPage);

			folderListViewPage.setXSLParameter("showInfoLink", false);
			folderListViewPage.setXSLParameter("addItemLinkUrl", false);
			folderListViewPage.setXSLParameter("addItemLinkUrl2", false);
			folderListViewPage.setXSLParameter("headerClass", "wcmPlainPrintView");

			// Also returns the store preferences that supply the magazine format string below.
			WcmObjectStorePrefs osc = folderListViewPage.configListViewPrefs(authState.objectStoreName, false);

			folderListViewPage.setVersionStatusLabels(adp.getVersionStatusLookups(authState.objectStoreName));

			// For these events, updateProperties holds the item list rather than changed
			// properties.
			folderListViewPage.setXML(hs.updateProperties);

			// Only "UnfileEvent" gets the unfiled title; every other op in this branch is titled
			// as filed.
			if (eventType.compareToIgnoreCase("UnfileEvent")==0){
				folderListViewPage.setXSLParameter("title", wsItemUnfiled.toString(locale));
			}
			else {
				folderListViewPage.setXSLParameter("title", wsItemFiled.toString(locale));
			}


			//Without access to the item only a placeholder property is shown

			if (!hs.noAccess){
				folderListViewPage.setMagazineViewFormatString(osc.getMagazineFormatString(locale));

				String[] properties = new String[]{"Creator", "LastModifier", "DateLastModified"};

				folderListViewPage.setDisplayedProperties(properties);
			}
			else {

				folderListViewPage.setMagazineViewFormatString("{0}");

				String[] properties = new String[]{"NoAccess"};

				folderListViewPage.setDisplayedProperties(properties);
			}
		}

		// Runs after every child and region is registered, so the base initialization sees them
		// all.
		super.initialize();
	}

	protected WcmLayout createLayout()
	{
		return new PrintViewLayout();
	}

	protected void renderLayout(Writer w) throws Exception
	{
		// The cast holds because createLayout supplies a PrintViewLayout.
		PrintViewLayout pvl = (PrintViewLayout)layout;
		pvl.render(w);
	}

	/**
	 * Renders module1, then module2 if one was set, inside one full-width table; module1 must be
	 * set before render.
	 */
	private static class PropsModule extends WcmUiModule 
	{
		WcmUiModule module1;
		WcmUiModule module2;
		@Override
		public void render(Writer w) throws Exception {
			w.write("<table cellSpacing='0' cellPadding='3' width='100%' border='0'>");
			module1.render(w);
			if (module2!=null){
				module2.render(w);
			}
			w.write("</table>");
		}
		
	}
}
