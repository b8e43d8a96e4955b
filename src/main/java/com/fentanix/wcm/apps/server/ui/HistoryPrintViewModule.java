/*
 * Builds the print view of a history search result. When the shared HistoryState holds a query
 * request and a query result, initialize adds a banner, a path label chosen by object type and the
 * search criteria. If events were selected, it also adds a sortable event list whose columns
 * depend on whether versions were selected. When any of those three values is missing, no modules
 * are added, and renderLayout instead writes a message asking the user to pick an event and
 * search. Both methods apply the same check, so the layout renders only when it was built.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.info.HistoryInfoViewPage;
import com.fentanix.wcm.apps.server.ui.list.EventListView;
import com.fentanix.wcm.apps.server.util.HistoryState;
import com.fentanix.wcm.apps.server.util.PrintViewLayout;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmLayoutModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.ui.WcmLayout;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

public class HistoryPrintViewModule extends WcmLayoutModule 
{
	private WcmController controller;
	private WcmWorkplaceConfig config;

	private WcmAuthoringDataProvider adp;
	private WcmAuthoringState authState;

	/**
	 * Stays null unless the stored state says events were selected.
	 */
	protected EventListView listView;

	protected WcmBannerBar bannerModule = new WcmBannerBar();
	protected WcmPathLabel pathLabel;

	protected HistoryInfoViewPage historyCriteria = new HistoryInfoViewPage();
	/**
	 * Kept from initialize so renderLayout can repeat the same check.
	 */
	private HistoryState hs;

	private static final WcmString wsDocument = new WcmString("server.HistoryPrintViewModule.Document", "Document");
	private static final WcmString wsFolder = new WcmString("server.HistoryPrintViewModule.Folder", "Folder");
	private static final WcmString wsCustomObject = new WcmString("server.HistoryPrintViewModule.CustomObject", "Custom Object");
	private static final WcmString wsStoredSearch = new WcmString("server.HistoryPrintViewModule.StoredSearch", "Stored Search");
	private static final WcmString wsSearchTemplate = new WcmString("server.HistoryPrintViewModule.SearchTemplate", "Search Template");
	private static final WcmString wsPublishTemplate = new WcmString("server.HistoryPrintViewModule.PublishTemplate", "Publish Template");
	private static final WcmString wsSelectOneEvent = new WcmString("server.HistoryPrintViewModule.SelectOneEvent", "You need to select at least one Event and perform a search");
	
	/**
	 * Module property name read to learn whether a sort direction was already chosen.
	 */
	private static final String KEY_DIRECTION = "sortDirection";

	/**
	 * Adds modules only when hs, its queryResult and its queryRequest are all non-null;
	 * super.initialize runs in every case.
	 */
	public void initialize() throws Exception
	{
		controller = getController();
		config = WcmWorkplaceConfig.getInstance(controller);

		WcmDataStore ds = getDataStore();
		hs = (HistoryState)ds.getValue("global.historyPageState");

		if (hs != null && hs.queryResult != null && hs.queryRequest != null){
			adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
			authState = WcmAuthoringState.getInstance(adp, controller);

			// Banner Bar
			addChild(bannerModule,"bannerModule");
			layout.addModule("top", bannerModule);
			bannerModule.setRenderImage(false);

			// Path Label by object type
			if (authState.objectType == BaseObject.TYPE_FOLDER)
			{
				pathLabel = new WcmPathLabel(6);
				addChild(pathLabel,"pathLabel");
				// Here the label goes into the top region, below the banner.
				layout.addModule("top", pathLabel);
				pathLabel.setPathTitle(wsFolder);
				pathLabel.setXSLParameter("showID", true);
			}
			else if (authState.objectType == BaseObject.TYPE_CUSTOMOBJECT)
			{
				pathLabel = new WcmPathLabel(7);
				addChild(pathLabel,"pathLabel");
				layout.addModule("top", pathLabel);
				pathLabel.setPathTitle(wsCustomObject);
			}
			else if (authState.objectType == BaseObject.TYPE_STORED_SEARCH)
			{
				// The objectType page parameter separates search templates from stored searches;
				// both have TYPE_STORED_SEARCH.
				if(controller.getPageParameterString("objectType").compareToIgnoreCase("searchtemplate") == 0)
				{
					pathLabel = new WcmPathLabel(5);
					addChild(pathLabel,"pathLabel");
					layout.addModule("top", pathLabel);
					pathLabel.setPathTitle(wsSearchTemplate);
					pathLabel.setXSLParameter("showID", true);
				}
				else
				{
					pathLabel = new WcmPathLabel(5);
					addChild(pathLabel,"pathLabel");
					layout.addModule("top", pathLabel);
					pathLabel.setPathTitle(wsStoredSearch);
					pathLabel.setXSLParameter("showID", true);
				}
			}
			else if (authState.objectType == BaseObject.TYPE_PUBLISH_TEMPLATE)
			{
				pathLabel = new WcmPathLabel(5);
				addChild(pathLabel,"pathLabel");
				layout.addModule("top", pathLabel);
				pathLabel.setPathTitle(wsPublishTemplate);
				pathLabel.setXSLParameter("showID", true);
			}
			else
			{
				pathLabel = new WcmPathLabel(5);
				addChild(pathLabel,"pathLabel");
				layout.addModule("top", pathLabel);
				pathLabel.setPathTitle(wsDocument);
				pathLabel.setXSLParameter("showID", true);
			}

			// hide contentstate icon if object is not a document
			if(authState.objectType != BaseObject.TYPE_DOCUMENT)
			{
				pathLabel.setStateIcons(false);
			}

			pathLabel.setXSLParameter("addItemLinkUrl", false);

			// versionStatus is 1-based into the lookups: status 1 reads versionStatus[0]; a status
			// of 0 skips the label.
			if ((authState.objectType == BaseObject.TYPE_DOCUMENT && authState.versionStatus!= 0) ||
					(authState.objectType == BaseObject.TYPE_STORED_SEARCH && authState.versionStatus!= 0)||
					(authState.objectType == BaseObject.TYPE_PUBLISH_TEMPLATE && authState.versionStatus!= 0) )
			{
				String[] versionStatus = adp.getVersionStatusLookups(authState.objectStoreName);
				WcmString wsLabelInfo = new WcmString(locale, "server.PropertyPrintViewModule.TitleInfo", "(Version {0}.{1}, {2})",
						new Object[] {String.valueOf(authState.majorVersion),
						String.valueOf(authState.minorVersion),
						versionStatus[authState.versionStatus-1]});
				pathLabel.setLabelInfo(wsLabelInfo);
			}

			// The criteria page renders the stored query request.
			historyCriteria.setXML(hs.queryRequest);
			addChild(historyCriteria,"historyCriteria");
			layout.addModule("top", historyCriteria);

			//check if any events were selected
			if (hs.eventsSelected){

				listView = new EventListView();
				addChild(listView, "resultsListview");
				layout.addModule("top", listView);

				listView.setXML(hs.queryResult);
				// Has to run after listView is assigned, since setListViewColumns writes to it.
				setListViewColumns(hs.versionsSelected);

				listView.setEnableSorting(true);

				// Defaults to sorting by creation time, using the localized column name, only when
				// no sort column is set.
				if (listView.getSortColumn()==null)
				{
					listView.setSortColumn(HistoryState.wsCreationTimeName.toString(locale));
				}
				// A direction already stored as a module property is kept; otherwise the order is
				// set to false.
				Boolean sortOrder = (Boolean) listView.getModuleProperty(KEY_DIRECTION);
				if (sortOrder == null){
					listView.setSortOrder(false);
				}

				listView.setXSLParameter("headerClass", "wcmPlainPrintView");

				listView.setXSLParameter("showItemsFound", true);
			}
		}
		super.initialize();
	}

	/**
	 * Sets matching arrays of localized labels and property names, in the same order. True gives
	 * four columns with the ID first; false gives three: creation time, creator, status.
	 */
	private void setListViewColumns(boolean includeIds){

		if (includeIds){
			String[] labels = new String[]{HistoryState.wsIdLabel.toString(locale), HistoryState.wsCreationTimeLabel.toString(locale), HistoryState.wsCreatorLabel.toString(locale), HistoryState.wsStatusLabel.toString(locale)};
			listView.setColumnLabels(labels);

			// The property names use toString() without a locale, unlike the labels, which are
			// localized.
			String[] symnames = new String[]{HistoryState.wsIdName.toString(), HistoryState.wsCreationTimeName.toString(), HistoryState.wsCreatorName.toString(), HistoryState.wsStatusName.toString()};
			listView.setDisplayedProperties(symnames);
		}
		else {
			String[] labels = new String[]{HistoryState.wsCreationTimeLabel.toString(locale), HistoryState.wsCreatorLabel.toString(locale), HistoryState.wsStatusLabel.toString(locale)};
			listView.setColumnLabels(labels);

			String[] symnames = new String[]{HistoryState.wsCreationTimeName.toString(), HistoryState.wsCreatorName.toString(), HistoryState.wsStatusName.toString()};
			listView.setDisplayedProperties(symnames);
		}
	}

	protected WcmLayout createLayout()
	{
		return new PrintViewLayout();
	}

	protected void renderLayout(Writer w) throws Exception
	{
		// Mirrors the guard in initialize, because the layout only has modules when that guard
		// held.
		if (hs != null && hs.queryResult != null && hs.queryRequest != null){
			PrintViewLayout pvl = (PrintViewLayout)layout;
			pvl.render(w);
		}
		else {
			// Fallback when no search result is stored: a single row asking the user to select an
			// event and search.
			w.write("</br>");
			w.write("<table cellpadding='0' cellspacing='0' border='0' width='100%'>");
			w.write("<tr>");
			w.write("<td class='wcmPathLabel' >");
			w.write(wsSelectOneEvent.toString(locale));
			w.write("</td>");
			w.write("</tr>");
			w.write("</table>");
		}
	}
}
