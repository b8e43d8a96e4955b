/*
 * Lets a user or a site administrator edit a list of portal pages, depending on the mode value
 * "user" or "siteprefs". initialize puts two lists in the data store: a working list of cloned
 * pages, and the list it was built from under the same key plus "OLD". onDelete edits the working
 * list, while onAddNew, onModify and onPreviewAndSetup open popups. render turns the working list
 * into XML for an XSL list view. isModified compares the two stored lists, and panelFinish writes
 * the working list back into the preferences, saves them and removes both keys, as cleanup also
 * does.
 */
package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.apps.server.ui.WcmGenericListView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.prefs.PrefPortalPage;
import com.fentanix.wcm.apps.server.util.prefs.PrefPortalPlace;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.ui.WcmEventURL;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is the view panel for editing the portal pages of a site or user.
 * 
 * In siteprefs mode the site pages are saved in a WcmSitePrefs object, contained in a single site place.
 * 
 * In user mode the list of pages is saved in a WcmUserPrefs object.
 * 
 * This class is used for siteprefs or user mode with the difference being the mode setting.
 */
public class PrefPortalPagesInfo extends WcmUiModule implements WcmViewPanelInterface {

	public static final String PORTAL_PAGE_KEY = "_homePagesState";

	public static final String PORTAL_USER_PAGELIST_KEY = "_myworkplaceUserPagelistKey";

	public static final String PORTAL_SITE_PAGELIST_KEY = "_myworkplaceSitePagelistKey";

	/**
	 * Appended as the "page" parameter by getThisPageURL; onOrganize writes the same value as a
	 * literal "page=4", so both must change together.
	 */
	public static final String PAGE_ID = "4";

	/**
	 * Key of the restricted feature whose roles act as a roster shared with the popups; onAddNew,
	 * getPageFromId and panelFinish each overwrite it.
	 */
	public static final String PORTAL_ACCESSROLES_ID = "groupRolesId";

	/**
	 * Used as the id of the single place that panelFinish builds in siteprefs mode, and sent as
	 * the groupId value by onPreviewAndSetup.
	 */
	public static final String PLACE_ID = "groupId";

	public static final String PLACE_TITLE = "groupTitle";

	protected WcmWorkplaceConfig config;

	protected WcmSitePrefs sitePrefs;

	protected WcmUserPrefs userPrefs;

	/**
	 * The same list object is stored in the data store, so removals made by onDelete are seen by
	 * isModified and panelFinish without storing it again.
	 */
	protected List pageList;

	protected WcmDataStore ds;

	/**
	 * Stays "user" unless initialize finds a module property or page parameter; any value other
	 * than "user" or "siteprefs" (case ignored) leaves the list empty and unsaved.
	 */
	protected String mode = "user";
	
	/**
	 * Set only in user mode; it makes onDelete and onModify do nothing, but onAddNew still runs.
	 */
	protected boolean readonly = false;

	private static final WcmString wsAddNewPortlet = new WcmString("server.PrefPortalPagesInfo.addNewPortlet", "To add a new portlet, click {0}Add New{1}");

	private static final WcmString wsMyWorkplace = new WcmString("server.PrefPortalPagesInfo.MyWorkplace", "My Workplace");

	private WcmTextLinksBar textLinksBar = new WcmTextLinksBar();

	private WcmPreferenceSetting s;

	public PrefPortalPagesInfo() throws Exception {
		super();
		setName("PrefPortalPagesInfo");
	}

	protected WcmGenericListView pageListView = new WcmGenericListView() {

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.fentanix.wcm.toolkit.server.base.WcmUiModule#initialize()
		 */
		public void initialize() throws Exception {
			// With '/' as separator this gives "list/MyWorkplacePageListView.xsl"; the XSL must be
			// set before super.initialize runs.
			setXSL(new StringBuffer().append("list").append(File.separator).append("MyWorkplacePageListView.xsl").toString());
			super.initialize();
		}

	};

	/**
	 * Resolves the mode, loads or creates the working and original page lists, works out readonly,
	 * and registers the child views before super.initialize.
	 */
	@SuppressWarnings("unchecked")
	public void initialize() throws Exception {
		// Workplace initialization
		config = WcmWorkplaceConfig.getInstance(getController());
		// Get hold of the datastore
		ds = getController().getDataStore();
		sitePrefs = config.getSitePrefs();
		userPrefs = config.getUserPrefs();
		// Get the mode from the module property. Can be set to user or siteprefs.
		// The mode can be set in different ways. First it can be set as a module
		// property.
		String temp = (String) getModuleProperty("homePageMode");
		if (temp != null) {
			mode = temp;
		} else {
			// If a module property is not set then look for a parameter
			temp = getController().getPageParameterString("homePageMode");
			if (temp != null) {
				mode = temp;
			}
		}
		setModuleProperty(getName() + "Mode", mode);
		// Retrieve the pagelist from the data store. The pagelist can be saved either as a site pref or user pref.
		if (mode.equalsIgnoreCase("user")) {
			// If the list is already in the data store, an edit in progress from an earlier
			// request is kept instead of being reloaded from the preferences.
			pageList = (List) ds.getValue(PORTAL_USER_PAGELIST_KEY);
		} else if (mode.equalsIgnoreCase("siteprefs")) {
			pageList = (List) ds.getValue(PORTAL_SITE_PAGELIST_KEY);
		}
		if (pageList == null) {
			pageList = new ArrayList();
			// If user pages
			if (mode.equalsIgnoreCase("user")) {
				// Pages are cloned so that edits leave the preference objects alone until
				// panelFinish; the "OLD" entry is the preferences' own list.
				List old = userPrefs.getPortalPages(); // used for comparison
				for (int i = 0; i < old.size(); i++) {
					PrefPortalPage service = (PrefPortalPage) old.get(i);
					PrefPortalPage clone = (PrefPortalPage) service.clone();
					pageList.add(clone);
				}
				ds.setValue(PORTAL_USER_PAGELIST_KEY, pageList);
				ds.setValue(PORTAL_USER_PAGELIST_KEY + "OLD", old);
				// If site pages
			} else if (mode.equalsIgnoreCase("siteprefs")) {
				// Pages of every place are flattened into one list, so two places with 2 and 3
				// pages give 5 entries; the grouping is lost, and panelFinish stores them back as
				// one place.
				List places = sitePrefs.getPortalPlaces();
				List pages = null;
				List old = new ArrayList(); // used for comparison
				for (int i = 0; places != null && i < places.size(); i++) {
					pages = ((PrefPortalPlace) places.get(i)).getPlacePageList();
					for (int j = 0; pages != null && j < pages.size(); j++) {
						pageList.add(((PrefPortalPage) pages.get(j)).clone());
						old.add(pages.get(j));
					}
				}
				ds.setValue(PORTAL_SITE_PAGELIST_KEY, pageList);
				ds.setValue(PORTAL_SITE_PAGELIST_KEY + "OLD", old);
			}
		}
		// In user mode, the pages are read only if the user's place is locked down
		if (mode.equalsIgnoreCase("user")) {
			// Finds the site place whose id matches the user's place id (case ignored); readonly
			// becomes true if its lockDown is "true" in any case, and the search stops at that
			// place.
			List groupPageList = sitePrefs.getPortalPlaces();
			String id = null;
			if (groupPageList != null && groupPageList.size() > 0) {
				PrefPortalPlace groupPage = null;
				for (Iterator it = groupPageList.iterator(); it.hasNext();) {
					groupPage = (PrefPortalPlace) it.next();
					id = userPrefs.getPortalPlaceId();
					if (id != null && id.equalsIgnoreCase(groupPage.getId())) {
						if (groupPage.getLockDown() != null && groupPage.getLockDown().equalsIgnoreCase("true")) {
							readonly = true;
							break;
						}
					}
				}

			}
		}
		// Children are added before super.initialize so that they are initialized along with this
		// module.
		addChild(pageListView, "pageListView");
		addChild(textLinksBar, "linksBar");

		WcmEventURL event = new WcmEventURL(this, "AddNew", null);
		textLinksBar.addItem(0, wsAddNewPortlet, event);
		// Used only for rendering the header, table frame and spacer; it is kept inactive.
		s = new WcmPreferenceSetting();
		s.setParent(this);
		s.setActive(false);
		super.initialize();
	}

	public void onAddNew(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// set access role roster for popup
		WcmSitePrefs.RestrictedFeature prefs = sitePrefs.getRestrictedFeature(PORTAL_ACCESSROLES_ID);
		// An empty array, not null, so the new page's popup starts with no roles selected.
		prefs.setRoles(new String[] {});
		WcmURLBuilder url = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/portlets/PortalPageInfo.jsp").toString());
		url.addParameter("homePageMode", mode);
		String refreshUrl = getPageUrl();
		// The refresh URL is encoded once as a query value of WcmCloseWindow.jsp, then the whole
		// URL is encoded again so it can travel as the returnUrl value.
		String returnUrl = URLEncoder.encode(new StringBuffer().append(getBasePath()).append("/WcmCloseWindow.jsp?refreshUrl=").append(URLEncoder.encode(refreshUrl)).toString());
		url.addParameter("returnUrl", returnUrl);
		getController().openPopup(url.toString());
	}

	public void onOrganize(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String retUrl = getEventUrl("SelectPanel");
		// Picks the separator: "/x?a=1" becomes "/x?a=1&page=4", and "/x" becomes "/x?page=4".
		if (retUrl.indexOf("?") > 0) {
			retUrl = new StringBuffer().append(retUrl).append("&").toString();
		} else {
			retUrl = new StringBuffer().append(retUrl).append("?").toString();
		}
		retUrl = new StringBuffer().append(retUrl).append("page=4").toString();
		String url = new StringBuffer().append(getBasePath()).append("/portlets/OrganizePages.jsp?").append("returnUrl").append("=").append(WcmEncodingUtil.encodeURL(retUrl)).toString();
		// Unlike the other events, this one redirects the current window instead of opening a
		// popup.
		response.sendRedirect(url);
	}

	public void onPreviewAndSetup(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String refreshUrl = getPageUrl();
		String returnUrl = URLEncoder.encode(new StringBuffer().append(getBasePath()).append("/WcmCloseWindow.jsp?refreshUrl=").append(URLEncoder.encode(refreshUrl)).toString());
		// Goes through the controller's ChangePage event with PreviewAndSetup.jsp as target, in
		// "select" mode, with the page from the request's "name" parameter.
		String url = new StringBuffer().append(getControllerEventUrl("ChangePage")).append("&").append("targetUrl").append("=").append(getBasePath()).append("/portlets/PreviewAndSetup.jsp")
				.append("&").append("homePageMode").append("=select")

				.append("&").append("op").append("=startWizard").append("&").append("groupId=").append(PrefPortalPagesInfo.PLACE_ID).append("&").append("title=").append(PrefPortalPagesInfo.PLACE_TITLE).append("&")
				.append("pageId=").append(request.getParameter("name")).append("&").append("windowIdMode").append("=").append("CREATE_POPUP").append("&")
				.append("returnUrl").append("=").append(returnUrl).toString();

		getController().openPopup(url.toString());
	}

	public void onDelete(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (readonly) {
			return;
		}
		// The removal affects only the working list and is stored by panelFinish; an unknown id is
		// ignored. The lookup also sets the roster as a side effect.
		PrefPortalPage page = getPageFromId(request.getParameter("name"));
		if (page != null) {
			pageList.remove(page);
		}
	}

	public void onModify(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (readonly) {
			return;
		}
		// Opens the same popup as onAddNew but adds the pageId, and keeps whatever roster
		// getPageFromId may have set.
		WcmURLBuilder url = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/portlets/PortalPageInfo.jsp").toString());
		url.addParameter("homePageMode", mode);
		url.addParameter("pageId", request.getParameter("name"));

		String refreshUrl = getPageUrl();
		String returnUrl = URLEncoder.encode(new StringBuffer().append(getBasePath()).append("/WcmCloseWindow.jsp?refreshUrl=").append(URLEncoder.encode(refreshUrl)).toString());
		url.addParameter("returnUrl", returnUrl);
		getController().openPopup(url.toString());
	}

	/**
	 * Finds the page with the given id and sets its access roles on the roster.
	 */
	private PrefPortalPage getPageFromId(String pageId) {
		// A linear, case-sensitive search that takes the first match; a null id returns null and
		// leaves the roster untouched.
		PrefPortalPage returnPage = null;
		if (pageId != null) {
			returnPage = null;
			PrefPortalPage iPage;
			int len = pageList.size();
			for (int i = 0; i < len; i++) {
				iPage = (PrefPortalPage) pageList.get(i);
				if (iPage.getId().equals(pageId)) {
					returnPage = iPage;
					// Set access roles
					WcmSitePrefs.RestrictedFeature prefs = sitePrefs.getRestrictedFeature(PrefPortalPagesInfo.PORTAL_ACCESSROLES_ID);
					String[] lst = returnPage.getAccessRoles();

					if (lst != null && lst.length > 0) {
						// The roles are copied so that the roster array is separate from the
						// page's own array; a null or empty role list clears the roster to null
						// instead.
						String[] dst = new String[lst.length];
						for (int j = 0; j < lst.length; j++) {
							dst[j] = lst[j];
						}
						prefs.setRoles(dst);
					} else {
						prefs.setRoles(null);
					}
					break;
				}
			}
		}
		return returnPage;
	}

	/**
	 * This method does not do anything; saving is done in panelFinish.
	 */
	public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (mode.equalsIgnoreCase("user")) {
			// The preferences' list is emptied and refilled in place rather than replaced.
			userPrefs.getPortalPages().clear();
			userPrefs.getPortalPages().addAll((List) ds.getValue(PORTAL_USER_PAGELIST_KEY));
			config.saveUserPreferences();
			ds.remove(PORTAL_USER_PAGELIST_KEY);
			ds.remove(PORTAL_USER_PAGELIST_KEY + "OLD");
		} else if (mode.equalsIgnoreCase("siteprefs")) {
			List pages = new ArrayList();
			// All site places are replaced by one place with id PLACE_ID that holds the whole
			// working list.
			PrefPortalPlace place = new PrefPortalPlace();
			place.setId(PrefPortalPagesInfo.PLACE_ID);
			place.setPlacePageList((List) ds.getValue(PORTAL_SITE_PAGELIST_KEY));
			pages.add(place);
			sitePrefs.getPortalPlaces().clear();
			sitePrefs.getPortalPlaces().addAll(pages);
			config.saveSitePreferences();
			// The keys are removed so that the next initialize rebuilds both lists from the saved
			// preferences.
			ds.remove(PORTAL_SITE_PAGELIST_KEY);
			ds.remove(PORTAL_SITE_PAGELIST_KEY + "OLD");
		}
		// Clear roster as editing is done
		WcmSitePrefs.RestrictedFeature prefs = sitePrefs.getRestrictedFeature(PrefPortalPagesInfo.PORTAL_ACCESSROLES_ID);
		prefs.setRoles(null);
	}

	public void render(Writer w) throws Exception {
		s.renderMainHeader(w, wsMyWorkplace);
		s.renderStartTable(w);
		// The XML is built again on each render, so a deletion shows on the next render without
		// any other step.
		String xml = PrefPortalPage.getXML(pageList);
		pageListView.setXML(xml);
		String modifyUrl = getEventUrl("Modify");
		pageListView.setXSLParameter("baseURL", getController().getWebappRootURL());
		pageListView.setXSLParameter("modifyUrl", modifyUrl);
		String deleteUrl = getEventUrl("Delete");
		pageListView.setXSLParameter("deleteUrl", deleteUrl);
		String previewAndSetupUrl = getEventUrl("PreviewAndSetup");
		pageListView.setXSLParameter("previewAndSetupUrl", previewAndSetupUrl);
		pageListView.setXSLParameter("mode", mode);
		// Render
		 /**********************************
         * Portal Page List 
         **********************************/
        w.write("<tr>");
        w.write("<td>");
        pageListView.render(w);
        w.write("</td>");
        w.write("</tr>");
		
		s.renderEndTable(w);

		textLinksBar.render(w);
		s.renderSpacer(w);
		

	}

	public String getFormName() {
		return null;
	}

	public boolean isModified() {
		// Check in old list for differences in new list
		if (mode.equalsIgnoreCase("user")) {
			// Both lists null, or equal in size and elementwise equal in order, counts as
			// unchanged; the same pages in a new order count as modified, and any other mode
			// returns false.
			ArrayList oldList = (ArrayList) ds.getValue(PORTAL_USER_PAGELIST_KEY + "OLD");
			ArrayList newList = (ArrayList) ds.getValue(PORTAL_USER_PAGELIST_KEY);
			if ((oldList == null && newList != null) || (oldList != null && newList == null)) {
				return true;
			} else if (oldList != null && newList != null && oldList.size() != newList.size()) {
				return true;
			} else {
				PrefPortalPage oldItem;
				PrefPortalPage newItem;
				for (int i = 0; oldList != null && i < oldList.size(); i++) {
					oldItem = (PrefPortalPage) oldList.get(i);
					// Safe to index because the sizes were checked equal above.
					newItem = (PrefPortalPage) newList.get(i);
					if (!oldItem.equals(newItem)) {
						return true;
					}
				}
			}
		} else if (mode.equalsIgnoreCase("siteprefs")) {
			ArrayList oldList = (ArrayList) ds.getValue(PORTAL_SITE_PAGELIST_KEY + "OLD");
			ArrayList newList = (ArrayList) ds.getValue(PORTAL_SITE_PAGELIST_KEY);
			if ((oldList == null && newList != null) || (oldList != null && newList == null)) {
				return true;
			} else if (oldList != null && newList != null && oldList.size() != newList.size()) {
				return true;
			} else {
				PrefPortalPage oldItem;
				PrefPortalPage newItem;
				for (int i = 0; oldList != null && i < oldList.size(); i++) {
					oldItem = (PrefPortalPage) oldList.get(i);
					newItem = (PrefPortalPage) newList.get(i);
					if (!oldItem.equals(newItem)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	public boolean isApplyButtonRequired() throws Exception {
		// Always true, so the panel always offers an apply button.
		return true;
	}

	protected String getThisPageURL() throws Exception {
		String value = getEventUrl("SelectPanel");
		if (value.indexOf("?") > 0) {
			value = new StringBuffer().append(value).append("&").toString();
		} else {
			value = new StringBuffer().append(value).append("?").toString();
		}
		value = new StringBuffer().append(value).append("page=").append(PrefPortalPagesInfo.PAGE_ID).toString();
		return value;
	}

	public void cleanup() throws Exception {
		// ds is null if initialize never ran; removing the keys discards any unsaved edits, so the
		// next initialize starts fresh.
		if (ds != null && mode != null) {
			if (mode.equalsIgnoreCase("user")) {
				ds.remove(PORTAL_USER_PAGELIST_KEY);
				ds.remove(PORTAL_USER_PAGELIST_KEY + "OLD");
			} else if (mode.equalsIgnoreCase("siteprefs")) {
				ds.remove(PORTAL_SITE_PAGELIST_KEY);
				ds.remove(PORTAL_SITE_PAGELIST_KEY + "OLD");
			}
		}
		super.cleanup();
	}

}
