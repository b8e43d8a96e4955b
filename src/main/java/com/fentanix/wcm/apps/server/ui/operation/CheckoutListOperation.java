/*
 * Builds the page that lists the documents the current user has checked out in one object store,
 * and handles what happens when an item in that list is picked. initialize reads the mode, which
 * defaults to select, and the object store name into the shared navigation state. It registers the
 * three child modules and decides whether the list must be refreshed. onStartPage queries the
 * checked-out list, hands it to the list view and adds a Close or Cancel link. onSelect branches
 * on the mode. Cancel mode opens a popup that comes back through onAcceptCancelCheckout, and
 * check-in mode runs an integration command that answers to onFinishCheckin. The
 * "checkoutCancelled" module property carries a flag from onAcceptCancelCheckout to the next
 * onStartPage.
 */
package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.nav.WcmObjectStoreNavigation;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.xml.XMLFilter;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 *  Class used to generate the view for the checkout list page.
 */
public class CheckoutListOperation extends WcmWorkplaceLayoutModule 
{
	/**
	 * Values of the "mode" page parameter. Any value other than cancel or checkin is handled
	 * exactly like select in both onStartPage and onSelect.
	 */
	public static final String CANCEL_CHECKOUT_MODE = "cancel";
	public static final String CHECKIN_MODE = "checkin";
	public static final String SELECT_MODE = "select";


	private static final WcmString wsCancelText = new WcmString("server.CheckoutListOperation.CancelText","To exit Check Out List, click {0}Cancel{1}");
	private static final WcmString wsCloseText = new WcmString("server.CancelCheckoutOperation.CloseText","To close Check Out List, click {0}Close{1}");

	private static final WcmString wsOperationTitle = new WcmString("server.CheckoutListOperation.checkoutList", "Check Out List");

	private WcmAuthoringDataProvider adp;
	private WcmNavigationDataProvider ndp;

	private WcmObjectStoreNavigation objectStoreNavigation = new WcmObjectStoreNavigation ();
	private WcmItemsListView listView = new WcmItemsListView();
	private WcmTextLinksBar linkText = new WcmTextLinksBar();
	private WcmController controller;

	/**
	 * Set in initialize when the navigation module selected a store or the page asked for a
	 * refresh. It forces a fresh query and a jump to page 1 in onStartPage.
	 */
	private boolean refresh = false;
	/**
	 * Navigation state obtained through the navigation data provider. Its objectStoreName is read
	 * by onStartPage and onFinishCheckin.
	 */
	private WcmNavigationState state;
	private String mode;

	public void initialize () throws Exception
	{
		adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		ndp = (WcmNavigationDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
		controller = getController ();
		mode = controller.getPageParameterString("mode");
		if (mode == null)
		{
			mode = SELECT_MODE;
		}
		
		state = WcmNavigationState.getInstance (ndp);
		// Stale state is cleared before the objectStoreName parameter is applied below. Clearing
		// afterwards would discard the store that was just passed in.
		if (controller.peekNewPageParameters())
			state.clearData();
		
		String objectStoreNameParam = WcmEncodingUtil.decodeLabel(controller.getPageParameter("objectStoreName"));
		
		// The path link is hidden only when the store arrives as a page parameter. Otherwise the
		// store comes from earlier navigation state.
		if (objectStoreNameParam!=null)
		{
			state.objectStoreName = objectStoreNameParam;
			objectStoreNavigation.setHideObjectStoresPathLink(true);
		}

		addModule (objectStoreNavigation, "objectStoreNavigation");
		addModule(listView, "listView");
		addModule(linkText,"linkText");
		
		this.setOperationTitle(wsOperationTitle);
		this.setMode(OPERATION_MODE);
		
		//get notified when the navigation state changes
		subscribeGlobalEvent("StateChanged");

		// The peekEvent checks follow this call and the addModule calls, so objectStoreNavigation
		// is registered and initialized before its events are inspected.
		super.initialize();

		refresh = objectStoreNavigation.peekEvent("SelectObjectStore") || objectStoreNavigation.peekEvent("Select");
		// The refresh parameter is compared case-insensitively. For example, refresh=TRUE with no
		// navigation event still sets refresh to true.
		if (refresh == false)
		{
			String needRefresh = controller.getPageParameter("refresh");
			if (needRefresh!=null && needRefresh.equalsIgnoreCase("true"))
				refresh = true;
		}
	}
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		Document doc;
		
		// With no store chosen, an empty XML document is set so the list renders with no items and
		// no query runs.
		if (state.objectStoreName == null)
		{
			doc = ndp.getEmptyXMLDoc();
			listView.setXML(doc);
		}
		else
		{
			String[] mimeTypes = controller.getPageParameters("mimeTypes");

			WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(controller);
			
			WcmObjectStorePrefs osp =  config.getObjectStorePrefs(state.objectStoreName);
			adp.setSortParameters (osp.getFolderNameProperty(), osp.getDocumentNameProperty());
			
			// Set to "1" only by onAcceptCancelCheckout. A missing value counts as "0".
			String oCancelled = (String)getModuleProperty("checkoutCancelled");
			if (null == oCancelled)
			{
				oCancelled = "0";
			}
			
			// For example, "1" with refresh false gives true, so the data provider is asked to
			// re-fetch after a cancelled checkout.
			boolean refreshCancelCheckout_ = oCancelled.equals("1")|| refresh;
			// The flag is cleared right after it is read, so the forced re-fetch happens on one
			// page start only.
			this.setModuleProperty("checkoutCancelled",null);
			// The properties are copied into an ArrayList because Arrays.asList is fixed-size, and
			// remove or add on it would throw UnsupportedOperationException. remove drops only the
			// first "FolderName" and does nothing if it is absent.
			List list = new ArrayList(Arrays.asList(osp.getMagazineQueryProps()));
			list.remove("FolderName");
			list.add("CompoundDocumentState");
			doc = adp.getActiveUserCheckedOutList (state.objectStoreName, 
					(String[])list.toArray(new String[list.size()]), mimeTypes, refreshCancelCheckout_);
			
			// drop documents of this class from the list
			XMLFilter.removeDocumentsByClassId(doc, "{F498BFAD-80BE-412F-AE3A-69DE2D1496ED}");
			
			
			// A refreshed result starts from the first page instead of keeping a page number that
			// may no longer exist.
			if (refresh)
				listView.setCurrentPage(1);

			listView.setDetailedView(false);
			listView.setPageSize(config.getCommonPrefs().getMagazinePageSize());

			// Item clicks raise the Select event, which is handled by onSelect.
			listView.setSelectLinkEventURL(getEventUrl("Select"));

			listView.setShowItemsFound(true);
			listView.setShowStripesInMagazineView(true);
			listView.setShowSelectReleasedVersionLink(false);
			listView.setDocumentNameProperty(osp.getDocumentNameProperty());
			
			listView.setDisplayedProperties(osp.getMagazineProps());
			listView.setMagazineViewFormatString(osp.getMagazineFormatString(locale));
			listView.setXML(doc);

		}
		// In a client window, cancel mode offers Close, which goes to onClose and a completed
		// response. Other modes offer Cancel, which goes to onCancel and a cancelled response.
		// Outside a client window the link only closes the browser window by script.
		if (IntegrationUtil.isClientWindow(controller))
		{
			if (mode.equals(CANCEL_CHECKOUT_MODE))
			{
				linkText.addItem(wsCloseText,getEventUrl("Close"));
			}
			else
			{
				linkText.addItem(wsCancelText,getEventUrl("Cancel"));
			}
		}
		else
		{
			linkText.addItem(wsCloseText,"javascript:window.close()");
		}

	}
	/**
	 * Outside a client window, onClose and onCancel behave the same. Inside one, they differ only
	 * in sending a completed or a cancelled response.
	 */
	public void onClose(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if (IntegrationUtil.isClientWindow(controller))
		{
			IntegrationUtil.sendCompletedResponse(controller);
		}
		else
		{
			controller.closeWindow();
		}
	}
	public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if (IntegrationUtil.isClientWindow(controller))
		{
			IntegrationUtil.sendCancelledResponse (controller);
		}
		else
		{
			controller.closeWindow();
		}
	}

	public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{

		// These values come from the request of the Select event, not from page parameters. The
		// cancel branch passes them on still encoded, while the select branch decodes the labels.
		String id = request.getParameter("id");
		String objectType = request.getParameter("objectType");
		String label = request.getParameter("label");
		String objectStoreName = request.getParameter("objectStoreName");
		String vsId = request.getParameter("vsId");
		String mimeType = request.getParameter("mimeType");

		if (mode.equals(CANCEL_CHECKOUT_MODE))
		{
			String versionStatus = request.getParameter("versionStatus");
			String majorVersion = request.getParameter("majorVersion");
			String minorVersion = request.getParameter("minorVersion");

			// The return URL carries this window's id. selectEventTarget and selectEventName name
			// this module and AcceptCancelCheckout, which match onAcceptCancelCheckout below.
			WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/operations/WcmCancelCheckout.jsp");
			url.addParameter("objectStoreName", objectStoreName);
			url.addParameter("label", label);
			url.addParameter("id", id);
			url.addParameter("objectType", objectType);
			url.addParameter("vsId", vsId);
			url.addParameter("mimeType", mimeType);
			url.addParameter("majorVersion", majorVersion);
			url.addParameter("minorVersion", minorVersion);
			url.addParameter("versionStatus", versionStatus);
			String returnUrl = WcmUi.encodeWindowId(request, getBaseUrl());
			String checkoutUrl = WcmEncodingUtil.encodeURL(returnUrl);
			url.addParameter("returnUrl", checkoutUrl);
			url.addParameter("windowIdMode", "CREATE_POPUP");

			url.addParameter("selectEventTarget", getName());
			url.addParameter("selectEventName", "AcceptCancelCheckout");
			getController().openPopup(url.toString(),"Cancel_Checkout", 650, 375, true);

		}
		else if (mode.equals(CHECKIN_MODE))
		{
			WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/integrationWebBasedCommand");
			url.addParameter("_commandId", "1030");
			url.addParameter("objectStoreName", objectStoreName);
			url.addParameter("id", id);
			url.addParameter("objectType", objectType);

			CommandCall cc = IntegrationUtil.getCommandCall(controller);
			String auto = cc.getAutoConfirm();
			// The auto-confirm setting is forwarded only when the current command call has one.
			if (auto != null)
			{
				url.addParameter("_autoConfirm", auto);
			}

			// The command's response URL is this module's FinishCheckin event, so the outcome
			// returns to onFinishCheckin in this window.
			String responseUrl = WcmUi.encodeWindowId(request,getEventUrl("FinishCheckin"));
			String enUrl = WcmEncodingUtil.encodeURL(responseUrl);
			url.addParameter("_responseURL", enUrl);

			// A thick client is redirected in place. Any other client gets an 800x600 popup with
			// CancelReturn=false.
			if (IntegrationUtil.isThickClientWindow(controller))
			{
				controller.sendRedirect(url.toString());
			}
			else
			{
				url.addParameter("CancelReturn", "false");
				controller.openPopup(url.toString(),"Cancel_Checkout", 800, 600, true);
			}
		}
		else if (IntegrationUtil.isClientWindow(controller))
		{
			Map objectMap = new HashMap();
			objectMap.put("objectStoreName", WcmEncodingUtil.decodeLabel(objectStoreName));
			objectMap.put("label", WcmEncodingUtil.decodeLabel(label));
			objectMap.put("id", id);
			objectMap.put("vsId", vsId);
			objectMap.put("objectType", objectType);

			ResponseCall response_ = IntegrationUtil.createResponseCall(controller, objectMap);
			IntegrationUtil.sendResponse(controller, response_);
		}

	}

	public void onFinishCheckin(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if (IntegrationUtil.isClientWindow(controller))
		{
			String returnCode = request.getParameter("_returnCode");
			// A return code equal to 1020 is answered as a cancel. Any other code counts as a
			// finished check-in.
			if (returnCode.equals(String.valueOf(1020)))
			{
				IntegrationUtil.sendCancelledResponse(controller);
			}
			else
			{
				Map objectMap = new HashMap();
				if (IntegrationUtil.isThickClientWindow(controller))
				{
					objectMap.put("finalResponse", "true");
					ResponseCall callback = IntegrationUtil.createResponseCall(controller,objectMap);
					IntegrationUtil.sendResponse(controller, callback);
				}
				else
				{
					// The close page is given CheckoutList.jsp for this window plus refresh=true
					// and mode=checkin. On reload, initialize therefore sets refresh and the list
					// is queried again.
					this.setModuleProperty("checkin","1");
					WcmURLBuilder runUrl = new WcmURLBuilder(WcmUi.encodeWindowId(this.getController().getWindowId(),getBasePath() + "/operations/CheckoutList.jsp"));

					WcmURLBuilder closeUrl = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");
					closeUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(runUrl.toString()));
					closeUrl.addParameter("objectStoreName",state.objectStoreName);
					closeUrl.addParameter("refresh","true");
					closeUrl.addParameter("mode", CHECKIN_MODE);
					getController().sendRedirect(closeUrl.toString());
				}
			}         
		}
		else
		{
			// Outside a client window, the page's own returnUrl becomes the page that the
			// close-window step refreshes.
			String returnUrl = controller.getPageParameterString("returnUrl");
			WcmURLBuilder closeUrl = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");
			closeUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(returnUrl));		
			getController().sendRedirect(closeUrl.toString());
		}
	}

	public void onAcceptCancelCheckout (HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// This flag makes the next onStartPage re-fetch the list. The redirect then goes through
		// the close-window page, which is pointed back at CheckoutList.jsp for this window id.
		setModuleProperty("checkoutCancelled","1");
		WcmURLBuilder runUrl = new WcmURLBuilder(WcmUi.encodeWindowId(this.getController().getWindowId(),getBasePath() + "/operations/CheckoutList.jsp"));

		WcmURLBuilder closeUrl = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");
		closeUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(runUrl.toString()));
		getController().sendRedirect(closeUrl.toString());
	}

}
