/*
 * Edits the site's list of registered portlets as a working copy kept in the controller data
 * store, shown in a list view with an unregister action and an "Add New" link that opens a
 * settings popup. initialize reuses the copy stored under "registerPortletsList" or has initList
 * build it from cloned site preference entries, keeping the original list under
 * "registerPortletsListOLD". onUnregister changes only the copy. panelFinish writes the copy back
 * to the site preferences, saves them and starts a fresh copy, while onCancel drops both stored
 * lists. isModified compares the two stored lists position by position.
 */
package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.prefs.PrefsRegisteredPortlet;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.ui.WcmEventURL;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PrefRegisterPortletsInfoPage extends WcmUiModule implements
		WcmViewPanelInterface {
	public static final String ELEM_PORTLETS = "portlets";
	public static final String ELEM_PORTLET = "portlet";
	private static final WcmString wsRegisteredPortlets = new WcmString(
			"server.PrefRegisterPortletsInfoPage.RegisteredPortlets",
			"Registered Portlets");
	private static final WcmString wsAddNewPortlet = new WcmString(
			"server.PrefRegisterPortletsInfoPage.addNewPortlet",
			"To add a new portlet, click {0}Add New{1}");
	protected WcmWorkplaceConfig config;
	protected WcmSitePrefs sitePrefs;
	/**
	 * Working list of cloned entries. onUnregister removes from it, onStartPage renders it and
	 * panelFinish copies it into the site preferences.
	 */
	protected java.util.List registerPortletsList;
	protected String returnUrl;
	private WcmTextLinksBar textLinksBar = new WcmTextLinksBar();
	private WcmPreferenceSetting prefSetting;

	public PrefRegisterPortletsInfoPage() throws Exception {
		setName("PrefRegisterPortletsInfoPage");
	}

	public void initialize() throws Exception {
		config = WcmWorkplaceConfig.getInstance(getController());
		sitePrefs = config.getSitePrefs();

		WcmDataStore ds = getController().getDataStore();
		// The list is only rebuilt when the data store has none, so a copy built by an earlier
		// request is reused instead of being reloaded from the site preferences.
		registerPortletsList = (List) ds.getValue("registerPortletsList");
		if (registerPortletsList == null) {
			initList(ds);
		}

		// The value is cached in a module property keyed by this module's name plus "returnUrl".
		// Only when that property is unset is the "returnUrl" page parameter read and stored.
		returnUrl = (String) getModuleProperty(getName() + "returnUrl");
		if (returnUrl == null) {
			returnUrl = getController().getPageParameter("returnUrl");
			setModuleProperty(getName() + "returnUrl", returnUrl);
		}

		portletsListView.setName("RegisteredPortletsListView");
		addChild(portletsListView);

		addChild(textLinksBar, "linksBar");
		// The "Add" event is handled by onAdd.
		WcmEventURL event = new WcmEventURL(this, "Add", null);
		textLinksBar.addItem(0, wsAddNewPortlet, event);

		prefSetting = new WcmPreferenceSetting();
		prefSetting.setParent(this);
		prefSetting.setActive(false);

		super.initialize();
	}

	/**
	 * Cloning each entry keeps the working list apart from the site preference objects until
	 * panelFinish copies it back. A missing site list becomes an empty one, so isModified sees two
	 * lists rather than a null. Example: three registered portlets give an OLD list of those three
	 * and a working list of three clones.
	 */
	protected void initList(WcmDataStore ds) throws Exception {
		registerPortletsList = new ArrayList();
		List oldList = sitePrefs.getRegisteredPortlets();
		if (oldList == null) {
			oldList = new ArrayList();
		}
		for (int i = 0; (oldList != null) && (i < oldList.size()); i++) {
			PrefsRegisteredPortlet oldPortlet = (PrefsRegisteredPortlet) oldList
					.get(i);
			PrefsRegisteredPortlet clone = (PrefsRegisteredPortlet) oldPortlet
					.clone();
			registerPortletsList.add(clone);
		}

		ds.setValue("registerPortletsListOLD", oldList);
		ds.setValue("registerPortletsList", registerPortletsList);
	}
	
	/**
	 * Ids match case-insensitively and the first match is returned. A null id, or an id that
	 * matches nothing, gives null.
	 */
	private PrefsRegisteredPortlet getRegisteredPortletFromId(String id){
		if (id == null){
			return null;
		}
		
		Iterator it = registerPortletsList.iterator();
		while (it.hasNext()){
			PrefsRegisteredPortlet rp = (PrefsRegisteredPortlet)it.next();
			if (rp.getId().equalsIgnoreCase(id)){
				return rp;
			}
		}
		return null;
	}
	
	/**
	 * A missing or unknown portletId leaves the list unchanged. Site preferences change only once
	 * panelFinish runs.
	 */
	public void onUnregister(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String id = request.getParameter("portletId");
		PrefsRegisteredPortlet rp = getRegisteredPortletFromId(id);
		if (rp != null){
			registerPortletsList.remove(rp);
		}
	}

	public void onStartPage(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// This replaces whatever initialize stored: the return target becomes WcmCloseWindow.jsp
		// with this page's encoded URL as refreshUrl.
		returnUrl = getBasePath() + "/WcmCloseWindow.jsp?refreshUrl="
				+ WcmEncodingUtil.encodeURL(getPageUrl(null));
		
		portletsListView.setPageSize(config.getCommonPrefs()
				.getMagazinePageSize());

		portletsListView.setXSLParameter("showItemsFound", true);
		
		String selectLink = getBasePath() + "/portlets/PortletSettings.jsp";
		portletsListView.setXSLParameter("selectLinkURL", selectLink);
		// returnUrl already holds an encoded refreshUrl, so that inner URL ends up encoded twice.
		portletsListView.setXSLParameter("returnURL", 
				WcmEncodingUtil.encodeURL(returnUrl));
		portletsListView.setXSLParameter("eventURL", portletsListView.getEventUrl());
		portletsListView.setSelectedObjects("portlet");
		portletsListView.setShowItemsFound(false);
		portletsListView.setXSLParameter("unregisterUrl", getEventUrl("Unregister"));
		portletsListView.setXSLParameter("popup", true);
		// The XML is regenerated from the working list on every request, so an unregistered entry
		// disappears on the next render.
		String xml = PrefsRegisteredPortlet.getPortletsXML(registerPortletsList, locale);
		portletsListView.setXML(xml);

		super.onStartPage(request, response);
	}

	/**
	 * Writes the header, a one-cell table that wraps the list view, then the links bar and a
	 * spacer.
	 */
	public void render(Writer w) throws Exception {
		prefSetting.renderMainHeader(w, wsRegisteredPortlets);
		prefSetting.renderStartTable(w);
		
		w.write("<tr>");
		w.write("<td>");
		portletsListView.render(w);
		w.write("</td>");
		w.write("</tr>");
		prefSetting.renderEndTable(w);
		
		textLinksBar.render(w);
		prefSetting.renderSpacer(w);
	}

	public String getFormName() {
		return null;
	}

	/**
	 * Builds a ChangePage controller event that opens PortletSettings.jsp in a new popup in Add
	 * mode with op=startWizard. Only returnUrl is URL-encoded; the other parameter values are
	 * literal.
	 */
	public void onAdd(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		returnUrl = getBasePath() + "/WcmCloseWindow.jsp?refreshUrl="
				+ WcmEncodingUtil.encodeURL(getPageUrl(null));
		String url = getControllerEventUrl("ChangePage") 
						+ "&" + "windowIdMode" + "=" + "CREATE_POPUP"
						+ "&" + "targetUrl" + "=" + getBasePath()
						+ "/portlets/PortletSettings.jsp"
						+ "&" + "homePageMode" + "=Add"
						+ "&" + "op=startWizard"
						+ "&" + "returnUrl" + "=" + WcmEncodingUtil.encodeURL(returnUrl);
		getController().openPopup(url);
	}

	/**
	 * Removing both keys makes the next initialize rebuild the working list from the site
	 * preferences.
	 */
	public void onCancel(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		WcmDataStore ds = getController().getDataStore();
		ds.remove("registerPortletsListOLD");
		ds.remove("registerPortletsList");
	}

	public void panelSave(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
	}

	/**
	 * The site preference list is cleared and refilled in place with the working entries, then
	 * saved. initList then makes new clones, so the OLD and working lists match again and later
	 * edits don't touch the saved objects.
	 */
	public void panelFinish(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		sitePrefs.getRegisteredPortlets().clear();
		sitePrefs.getRegisteredPortlets().addAll(registerPortletsList);
		config.saveSitePreferences();
		WcmDataStore ds = getController().getDataStore();
		ds.remove("registerPortletsListOLD");
		ds.remove("registerPortletsList");
		initList(ds);
	}

	/**
	 * Returns true when exactly one list is missing, when the sizes differ, or when any position
	 * holds a null or an unequal entry; order counts. Example: OLD [A, B] and working [A] after
	 * unregistering B differ in size, so the result is true. Both lists missing gives false.
	 */
	public boolean isModified() {
		WcmDataStore ds = getController().getDataStore();
		List oldList = (List) ds.getValue("registerPortletsListOLD");
		List newList = (List) ds.getValue("registerPortletsList");

		if (((oldList == null) && (newList != null))
				|| ((oldList != null) && (newList == null))) {
			return true;
		} else if ((oldList != null) && (newList != null)
				&& (oldList.size() != newList.size())) {
			return true;
		} else {
			for (int i = 0; (oldList != null) && (i < oldList.size()); i++) {
				PrefsRegisteredPortlet source = (PrefsRegisteredPortlet) oldList
						.get(i);
				PrefsRegisteredPortlet dest = (PrefsRegisteredPortlet) newList
						.get(i);
				if ((source == null) || (dest == null) || (!source.equals(dest))) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isApplyButtonRequired() throws Exception {
		return true;
	}

	/**
	 * Picks "&" or "?" by whether the URL already contains "?" past its first character, so
	 * "/x?a=1" becomes "/x?a=1&page=5".
	 */
	protected String getThisPageURL() throws Exception {
		String value = getEventUrl("SelectPanel");
		if (value.indexOf("?") > 0) {
			value += "&";
		} else {
			value += "?";
		}
		value += "page=5";
		return value;
	}

	/**
	 * Created as a field initializer, so the view exists before initialize names and adds it. The
	 * stylesheet is set after the base initialization and its path is joined with the platform
	 * file separator.
	 */
	protected WcmItemsListView portletsListView = new WcmItemsListView() {
		public void initialize() throws Exception {
			super.initialize();
			setXSL("list" + File.separator+"PortletsListView.xsl");
		}
	};

}
