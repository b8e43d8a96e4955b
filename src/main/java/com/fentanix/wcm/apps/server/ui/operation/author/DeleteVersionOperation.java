/*
 * Lets the user pick versions of a version series and delete them, and then shows which deletions
 * failed. Selected ids, the error map, the page mode, allBoxSelected and isInfoPageVersionDeleted
 * are kept as module properties across requests. initialize reloads them, after first calling
 * cleanup when new page parameters arrive. In selection mode the Accept link submits the checkbox
 * form to onDelete, which calls deleteVersion, stores the returned per-id error map and switches
 * to status mode. In status mode, rows with an error link to onSelectError, which opens a popup
 * that explains the error. onCancel then redirects either to targetUrl with a StateChanged event
 * or back to returnUrl.
 */
package com.fentanix.wcm.apps.server.ui.operation.author;

import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.InsufficientPermissionException;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.info.WcmVersionSeriesInfoPage;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeleteVersionOperation extends WcmWorkplaceLayoutModule
{
	protected static final WcmString wsOperationTitle = new WcmString("server.DeleteVersionOperation.OperationTitle", "Delete Versions");
	protected static final WcmString wsTitleLabel = new WcmString("server.DeleteVersionOperation.TitleLabel", "Select versions to delete");
	protected static final WcmString wsTitleInfo = new WcmString("server.DeleteVersionOperation.TitleInfo", "(Version Series)");
	private static final WcmString wsStatusLabel = new WcmString("server.DeleteVersionOperation.StatusLabel", "Delete Versions - Status");
	private static final WcmString wsDeleteText = new WcmString("server.DeleteVersionOperation.DelText",
			"To Delete these items, click {0}Accept{1}");
	private static final WcmString wsCloseText =new WcmString("server.DeleteVersionOperation.CloseText",
			"To close Delete Versions, click {0}Close{1}");
	private static final WcmString wsPathStatus = new WcmString("server.DeleteVersionOperation.PathStatus", "Status");
	private static final WcmString wsStatusFailed = new WcmString("server.DeleteVersionOperation.StatusFailed", "Failed");
	private static final WcmString wsStatusSucceeded = new WcmString("server.DeleteVersionOperation.StatusSucceeded", "Succeeded"); 
	private static final WcmString wsErrorTitle = new WcmString("server.DeleteVersionOperation.ErrorTitle", "Error Information"); 
	private static final WcmString wsDocument = new WcmString("server.DeleteVersionOperation.Document", "Document"); 
	private static final WcmString wsPathLabel = new WcmString("server.DeleteVersionOperation.PathLabel", "(Version {0}.{1})"); 
	protected static final WcmString wsNoItemsSelected = new WcmString("server.DeleteVersionOperation.NoItemsSelected","No items selected.");

	/**
	 * pageMode defaults to 0 when no property is stored, so a fresh page opens in selection mode.
	 */
	protected static final int SELECTION_MODE = 0;
	protected static final int STATUS_MODE = 1;

	private DeleteVersionListView deleteVersionListView = new DeleteVersionListView();
	private PathView titlePathview = new PathView();
	private PathView statusPathview = new PathView();
	private WcmTextLinksBar linksBar = new WcmTextLinksBar();

	protected String[] selectedIds;
	/**
	 * Maps each version id whose deletion failed to its Exception. getErrorMessage casts the
	 * values to Exception, and only the keys are passed to the list view.
	 */
	protected Map errorMap;
	protected int pageMode;

	private static final String FORM_NAME = "DeleteVersionOperation";
	private WcmAuthoringDataProvider adp;
	protected WcmController controller;
	protected WcmAuthoringState authState;

	public String getFormName()
	{
		return FORM_NAME;
	}
	@Override
	public void initialize() throws Exception
	{
		controller = getController();
		adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		authState = WcmAuthoringState.getInstance(adp, controller);
		// New page parameters mean the operation was entered afresh, so the values kept from an
		// earlier use are wiped before they are read back.
		if (controller.peekNewPageParameters())
		{
			cleanup();
		}

		selectedIds = (String[]) getModuleProperty("selectedIds", null);
		errorMap = (HashMap) getModuleProperty("errorMap");
		pageMode = ((Integer) getModuleProperty("pageMode", new Integer(0), true)).intValue();

		addModule(titlePathview, "titlePathview");
		WcmAnchor titleAnchor = new WcmAnchor((String) null, WcmEncodingUtil.encodeHTML(authState.selectedLabel));
		titleAnchor.setDisabled(true);
		titlePathview.addAnchor(titleAnchor);

		// The status path view is added as a child rather than a module. configureStatusPathView
		// places it into the layout only in status mode.
		addChild(statusPathview, "deletePathview");

		addModule(deleteVersionListView, "deleteVersionListView");
		addModule(linksBar, "linksBar");

		setMode(STATUS_MODE);

		super.initialize();
	}

	@Override
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The title and label info are set before the parent start runs.
		titlePathview.setTitle(wsTitleLabel);
		titlePathview.setLabelInfo(wsTitleInfo);

		super.onStartPage(request, response);

		deleteVersionListView.setXSL("list" + File.separator + "DeleteVersionListView.xsl");
		deleteVersionListView.setXSLParameter("errorURL", getEventUrl("SelectError"));
		deleteVersionListView.setXSLParameter("formName", FORM_NAME);
		deleteVersionListView.setXSLParameter("pageMode", pageMode);

		if (selectedIds != null)
		{
			// The earlier selection is passed to the XSL as a node list, so the same rows can be
			// shown as selected.
			deleteVersionListView.setXSLParameter("selectedIds", WcmXSLModule.convertToNodeList(selectedIds));
		}

		deleteVersionListView.setXSLParameter("showCheckboxColumn", true);
		deleteVersionListView.setXSLParameter("checkboxName", "id");
		Object allBoxSelected = getModuleProperty("allBoxSelected");
		if (allBoxSelected != null)
		{
			deleteVersionListView.setXSLParameter("allBoxSelected", allBoxSelected);
		}

		// for status mode
		if (errorMap != null && errorMap.size() > 0)
		{
			// Only the keys of errorMap (the failed ids) are passed, so the XSL can mark those
			// rows.
			String[] errorList = new String[errorMap.size()];
			errorMap.keySet().toArray(errorList);
			deleteVersionListView.setXSLParameter("errorIds", WcmXSLModule.convertToNodeList(errorList));
		}

		if (pageMode == STATUS_MODE)
		{
			deleteVersionListView.setXSLParameter("showInfoLink", false);
			configureStatusPathView();
		}

		configureLinkButtons();
		configureOperationTitle();
	}
	protected void renderLayout(Writer w) throws Exception
	{
		// The whole layout is wrapped in the event form, so the "id" checkboxes are posted with
		// the Delete submit built from FORM_NAME.
		w.write(getEventFormTag(null));
		super.renderLayout(w);

		w.write("</form>");
	}

	public void onDelete(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// get selected checkbox ids list
		selectedIds = request.getParameterValues("id");

		// if nothing is selected simply ignore delete, but put up a popup message and return
		if (selectedIds != null)
		{

			// Deletes all selected ids in one call. An empty returned map counts as full success
			// in configureStatusPathView.
			errorMap = adp.deleteVersion(authState.objectStoreName, selectedIds);

			// Stored as module properties so that later requests (page rendering, onSelectError,
			// onCancel) see them after initialize reloads them.
			setModuleProperty("selectedIds", selectedIds);
			setModuleProperty("errorMap", errorMap);

			pageMode = STATUS_MODE;
			setModuleProperty("pageMode", new Integer(pageMode));
		}
		else
		{
			// With nothing checked, the page stays in selection mode and a 650 by 250 warning
			// popup opens. Its return URL is the close-window page.
			WcmURLBuilder url = new WcmURLBuilder(new StringBuffer().
					append(getBasePath()).
					append("/operations/WcmWarningPrompt.jsp").toString());
			url.addParameter("title", wsOperationTitle.toString(locale), true);
			url.addParameter("path", wsTitleLabel.toString(locale), true);
			url.addParameter("pathValue", authState.selectedLabel, true);
			url.addParameter("pathLabelInfo", wsTitleInfo.toString(locale), true);
			url.addParameter("warning", wsNoItemsSelected.toString(locale), true);
			url.addParameter("windowIdMode", "CREATE_POPUP");
			url.addParameter("returnUrl", new StringBuffer().append(getBasePath()).append("/WcmCloseWindow.jsp").toString());
			controller.openPopup(url.toString(), "", 650, 250);
		}
	}

	public void onSelectError(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String id = request.getParameter("id");
		String majorVersion = request.getParameter("majorVersion");
		String minorVersion = request.getParameter("minorVersion");

		// The id comes from the row's error link. getErrorMessage looks it up in errorMap.
		String errorMessage = getErrorMessage(id);

		WcmURLBuilder url = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/operations/WcmWarningPrompt.jsp").toString());
		url.addParameter("title", wsErrorTitle.toString(locale), true);
		url.addParameter("type", "1");
		url.addParameter("path", wsDocument.toString(locale), true);
		url.addParameter("pathValue", authState.selectedLabel, true);
		// wsPathLabel fills in the version numbers. For example, majorVersion "2" and minorVersion
		// "1" give "(Version 2.1)".
		url.addParameter("pathLabelInfo", wsPathLabel.toString(locale, majorVersion, minorVersion), true);
		url.addParameter("warning", errorMessage, true);
		url.addParameter("windowIdMode", "CREATE_POPUP");
		controller.openPopup(url.toString(), "", 600, 300);
	}

	public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
	{

		// if the version shown on the information page was deleted,
		// return to the target page with a state-changed event so it refreshes.
		if (pageMode == STATUS_MODE)
		{
			// Status mode is set only when onDelete had ids, so selectedIds is filled here. A
			// selected id that matches the state's selectedID (ignoring case) and has no error
			// means the version shown on the info page was deleted.
			for (int i = 0; i < selectedIds.length; i++)
			{
				if ((errorMap == null || !errorMap.containsKey(selectedIds[i])) && selectedIds[i].equalsIgnoreCase(authState.selectedID))
					setModuleProperty("isInfoPageVersionDeleted", Boolean.TRUE);
			}
			// Clears the same map object that is stored as the errorMap property.
			if (errorMap != null)
				errorMap.clear();
		}

	    // Resets the "docVers" window property for this store and version series. cleanup clears
	    // the same key.
	    adp.setWindowProperty("docVers" + authState.objectStoreName + authState.verSerID, null, false);

		boolean isInfoPageVersionDeleted = ((Boolean)getModuleProperty("isInfoPageVersionDeleted", Boolean.FALSE)).booleanValue();
		String returnUrl;
		if (isInfoPageVersionDeleted)
		{
			// The target page receives eventName=StateChanged&_returnCode=0 so that it refreshes.
			returnUrl = getPageUrl(controller.getPageParameter("targetUrl"), "eventName=StateChanged&_returnCode=0");
		}
		else
		{
			returnUrl = getPageUrl(controller.getPageParameter("returnUrl"), null);
		}

		controller.sendRedirect(returnUrl);
	}

	/**
	 * Resets every module property this page keeps. initialize calls it when new page parameters
	 * arrive.
	 */
	public void cleanup() throws Exception
	{
		// clear module properties
		setModuleProperty("selectedIds", null);
		setModuleProperty("allBoxSelected", null);
		setModuleProperty("errorMap", null);
		setModuleProperty("pageMode", null);
		setModuleProperty("isInfoPageVersionDeleted", null);
		// data provider may not be created..
		if (adp != null) {
			// Builds the same window property key as onCancel: "docVers", then the store name,
			// then the version series id.
			adp.setWindowProperty("docVers" + authState.objectStoreName + authState.verSerID, null, false);
		}
	}
	private void configureLinkButtons() throws Exception
	{
		// Only selection mode gets the Accept submit link. The Close link, which fires onCancel,
		// is added in every mode.
		switch (pageMode)
		{
			case SELECTION_MODE :
				linksBar.addItem(wsDeleteText.toString(locale), getFormSubmitUrl(FORM_NAME, "Delete", null));
				break;
			case STATUS_MODE :
			default :
				;
		}
		String cancelURL = getEventUrl("Cancel");
		linksBar.addItem(wsCloseText.toString(locale), cancelURL);
	}

	private void configureOperationTitle() throws Exception
	{
        WcmString operationTitle =(pageMode == STATUS_MODE)?wsStatusLabel:wsOperationTitle;
        setOperationTitle(operationTitle);
        // The chosen title is also shown as an anchor in the tab bar.
        tabBarModule.addAnchor(new WcmAnchor((String) null, getOperationTitle()));
	}
	private void configureStatusPathView() throws Exception
	{
		statusPathview.setTitle(wsPathStatus);

		WcmAnchor pathAnchor;
		// A single failed id is enough for the status to read Failed. Succeeded is shown only when
		// errorMap is null or empty.
		if (errorMap != null && errorMap.size() > 0)
		{
			pathAnchor = new WcmAnchor((String) null, wsStatusFailed.toString(locale));
		}
		else
		{
			pathAnchor = new WcmAnchor((String) null, wsStatusSucceeded.toString(locale));
		}

		pathAnchor.setDisabled(true);
		statusPathview.addAnchor(pathAnchor);

		List regionList = layout.getModuleList("center");
		// The status path view is inserted at index 1 of the center region, so it follows the
		// first module in that region.
		regionList.add(1, statusPathview);
	}

	private String getErrorMessage(String id) throws Exception
	{
		// An id with no entry gives null. Null matches neither instanceof test, so it gets the
		// generic server-error message.
		Exception e = (Exception) errorMap.get(id);
		String errorMessage;
		if (e instanceof InsufficientPermissionException)
		{
			errorMessage = new WcmString(locale, "server.DeleteVersionOperation.NoPermission", "User does not have permission to delete this document.").toString();
		}
		else if (e instanceof BadReferenceException)
		{
			errorMessage = new WcmString(locale, "server.DeleteVersionOperation.BadReference", "Document not existed.").toString();
		}
		else
		{
			errorMessage = new WcmString(locale, "server.DeleteVersionOperation.ServerErrors", "Delete Versions failed due to server error.").toString();
		}
		return errorMessage;
	}

	/**
	 * Reuses the version series info page as the selectable list, keyed by version series id and
	 * showing the number of items found.
	 */
	public class DeleteVersionListView extends WcmVersionSeriesInfoPage
	{

		public void initialize() throws Exception
		{
			super.initialize();

			setUseVersionSeriesId(true);
			setShowItemsFound(true);
		}

		/**
		 * Overridden with an empty body, so sort requests leave the list order unchanged.
		 */
		public void sort(String sortProperty, boolean order)
		{
		}
	}
}
