/*
 * Shows the site's group pages (portal places) in a list view and lets the user pick a master
 * group, open a group page's settings or preview wizard, or add a new one. initialize takes the
 * working list from the controller data store under groupPageList. When that list is absent,
 * initList builds it from clones of the site prefs places and keeps the site prefs list as
 * groupPageListOLD for isModified to compare. The master and selected group live in module
 * properties between requests and are written to site prefs, together with the list, only in
 * panelFinish. onStartPage feeds the list XML and parameters to the list view, which render then
 * wraps in a header and table.
 */
package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.apps.server.ui.WcmGenericListView;
import com.fentanix.wcm.apps.server.ui.WcmPathNavigation;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.prefs.PrefPortalPage;
import com.fentanix.wcm.apps.server.util.prefs.PrefPortalPlace;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.ui.WcmEventURL;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PrefGroupHomeInfoPage extends WcmPathNavigation implements WcmViewPanelInterface {

	public static final String ELEM_GROUPPAGE = "grouppage";
	private static final WcmString wsTitle = new WcmString("server.PrefGroupHomeInfoPage.HomePage", "My Workplace");
	private static final WcmString wsGroupPage = new WcmString("server.PrefGroupHomeInfoPage.GroupPage", "Group Page");
	private static final WcmString wsAddNewGroupPage = new WcmString("server.PrefGroupHomeInfoPage.addNewGroupPage",
			"To add a new group page, click {0}Add{1}");
	protected WcmController controller;
	/**
	 * Starts as an empty string, so render has a title before anything is chosen; onSelect later
	 * sets it from the request.
	 */
	protected String selectedGroup = "";
	protected String selectedGroupId = "";
	/**
	 * Resolved in initialize from module properties first and site prefs second; onSelect may
	 * change it, and panelFinish persists it.
	 */
	protected String masterGroup;
	protected String masterGroupId;
	protected String returnUrl;
	protected String title = "";
	protected String designPage = "";
	protected String assignGroups = "";
	protected WcmWorkplaceConfig config;
	protected WcmSitePrefs sitePrefs;
	protected WcmUserPrefs userPrefs;
	protected List homePagePortletsList;
	protected List homePageGroups;
	protected List groupPageList;
	private AccessRoles roles;
	private WcmPreferenceSetting s;
	/**
	 * The anonymous subclass sets its XSL before the base initialize runs; the path is built with
	 * File.separator, for example list/PortletsListView.xsl on Unix.
	 */
	protected WcmGenericListView groupPageListView = new WcmGenericListView() {
		public void initialize() throws Exception {
			setXSL("list" + File.separator + "PortletsListView.xsl");
			super.initialize();
		}
	};

	public PrefGroupHomeInfoPage() throws Exception {
		setName("PrefGroupHomeInfoPage");
	}

	public void initialize() throws Exception {
		// initialize the data members
		controller = getController();
		config = (WcmWorkplaceConfig) controller.getConfiguration();
		sitePrefs = config.getSitePrefs();
		userPrefs = config.getUserPrefs();
		returnUrl = controller.getPageParameter("returnUrl");
		getPathView().setTitle(wsTitle);
		WcmDataStore ds = controller.getDataStore();
		roles = AccessRoles.getInstance(ds);
		
		// initialize the groupPageList
		groupPageList = (List) ds.getValue("groupPageList");
		if (groupPageList == null)
			initList(ds);

		// set the master page
		String temp = (String) getModuleProperty("MasterGroup");
		// A module property set earlier wins over the site prefs default, so a master chosen in
		// onSelect but not yet saved survives later initialize calls.
		if (temp == null) {
			this.masterGroup = sitePrefs.getHomePageMasterGroup();
	    } else
		    this.masterGroup = temp;
		
		temp = (String) getModuleProperty("MasterGroupId");
		if (temp == null) {
			this.masterGroupId = sitePrefs.getHomePageMasterGroupId();
		} else //set the master page id
		    this.masterGroupId = temp;
		

		
        // set the selected group
		temp =  (String) getModuleProperty("selectGroup");
		// With no selection stored, selectedGroup keeps its initial empty string.
		if (temp != null) 
		    this.selectedGroup = temp;
		

		// Writing the resolved values back makes the next initialize read them from the properties
		// instead of from site prefs.
		setModuleProperty("MasterGroupId", this.masterGroupId);
		setModuleProperty("MasterGroup", this.masterGroup);
		setModuleProperty("selectGroup", this.selectedGroup);

		// add the workplacePageListView module
		addChild(groupPageListView, "groupPageListView");
		
		// s is used only to write the header, table and spacer markup in render, and it is marked
		// inactive.
		s = new WcmPreferenceSetting();
		s.setParent(this);	
		s.setActive(false);
		super.initialize();
	}

	protected void initList(WcmDataStore ds) throws Exception {
		// Each place is cloned into a new list, while oldList, stored as groupPageListOLD, is the
		// site prefs list object itself when that list is not null. A null site prefs list yields
		// two empty lists.
		groupPageList = new ArrayList();
		List oldList = sitePrefs.getPortalPlaces();
		if (oldList == null) {
			oldList = new ArrayList();
		}
		for (int i=0;i<oldList.size();i++) {
			PrefPortalPlace service = (PrefPortalPlace)oldList.get(i);
			PrefPortalPlace clone = (PrefPortalPlace)service.clone();
			groupPageList.add(clone);
		}
		ds.setValue("groupPageListOLD",oldList);
		ds.setValue("groupPageList", groupPageList);
	}

	public void onStartPage(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// don't print navigation bar
		this.setRenderNavigation(false);
		// The list view takes its page size from the common prefs and the event URLs its XSL uses
		// for selection and return.
		groupPageListView.setPageSize(config.getCommonPrefs().getMagazinePageSize());
		groupPageListView.setXSLParameter("showItemsFound", true);
		groupPageListView.setXSLParameter("selectLinkURL", getEventUrl("Select"));

		groupPageListView.setXSLParameter("returnURL", returnUrl);
		groupPageListView.setXSLParameter("eventURL", groupPageListView.getEventUrl());

		groupPageListView.setSelectedObjects(ELEM_GROUPPAGE);
		
		groupPageListView.setXSLParameter("masterid", this.masterGroupId);
		groupPageListView.setXSLParameter("operationMode", "selectGroup");
		// The XML is regenerated from the working list on every page start, so changes to
		// groupPageList show without rebuilding it from site prefs.
		String xml = new PrefPortalPlace().getXML(groupPageList, roles, this.locale);
		groupPageListView.setXML(xml);

		super.onStartPage(req, resp);
	}

	public void render(Writer w) throws Exception {

		// create link
		PrefSiteInfo parentInfoModule = (PrefSiteInfo) this.getParent();
		// The add link goes at position 0 of the parent's links bar only when both the parent and
		// its bar exist; its Add event is handled by onAdd.
		if (parentInfoModule != null) {
			WcmTextLinksBar linksBar = parentInfoModule.getTextLinksBar();
			if (linksBar != null) {
				WcmEventURL event = new WcmEventURL(this, "Add", null);
				linksBar.addItem(0, wsAddNewGroupPage, event);
			}
		}
		
		if (this.selectedGroup != null) {
			// Adds the selected group's title to the path view as an anchor with an empty link.
			this.getPathView().addAnchor("", this.selectedGroup);//this should be i18n
		}
		super.render(w);
			 
		// The list view is rendered inside a single table cell between s's start and end table
		// markup.
		w.write("<br/>");
		s.renderMainHeader(w,wsGroupPage);
		s.renderStartTable(w);
		w.write("<tr>");
		w.write("<td>");
		groupPageListView.render(w);
		w.write("</td>");
		w.write("</tr>");
		s.renderEndTable(w);
		s.renderSpacer(w);
		

	}

	// invoked when Add is clicked
	public void onAdd(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// Redirects through the controller's ChangePage event to the group page settings wizard in
		// Add mode; the return URL is encoded so its own ? and & stay inside the returnUrl value.
		String url = this.getControllerEventUrl("ChangePage") + "&" + "targetUrl" + "=" + this.getBasePath() + "/portlets/GroupPageSettings.jsp" + "&" + "homePageMode" + "=Add" + "&" + "op" + "="
				+ "startWizard" + "&" + "returnUrl" + "=" + WcmEncodingUtil.encodeURL(getThisPageURL());
		resp.sendRedirect(url);
	}

	public void onSelect(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		this.selectedGroupId = req.getParameter("groupId");
		this.selectedGroup = req.getParameter("title");
		setModuleProperty("selectGroup", this.selectedGroup);

		// open the edit page
		// if set as master page is clicked then dont' navigate
		String selectAsMaster = req.getParameter("SelectAsMaster");
		String previewAndSetup = req.getParameter("PreviewAndSetup");
		// A non-empty SelectAsMaster only records the new master in module properties and in the
		// list view's masterid, with no redirect; site prefs change only in panelFinish.
		if (selectAsMaster != null && selectAsMaster.length() > 0) {
			this.masterGroupId = this.selectedGroupId;
			this.masterGroup = this.selectedGroup;
			// refresh the list view with the master page
			setModuleProperty("MasterGroup", this.masterGroup);
			setModuleProperty("MasterGroupId", this.masterGroupId);
			groupPageListView.setXSLParameter("masterid", this.masterGroupId);
		} else {
			
			if (previewAndSetup != null && previewAndSetup.length() > 0) {
				// the preview looks its page up by id: the group page's first page
				String pageId = "";
				for (int i = 0; i < groupPageList.size(); i++) {
					List pages = ((PrefPortalPlace) groupPageList.get(i)).getPlacePageList();
					if (String.valueOf(this.selectedGroupId).equals(((PrefPortalPlace) groupPageList.get(i)).getId()) && pages.size() > 0)
						pageId = ((PrefPortalPage) pages.get(0)).getId();
				}
				String url = this.getControllerEventUrl("ChangePage") + "&" + "targetUrl" + "=" + this.getBasePath() + "/portlets/PreviewAndSetup.jsp" + "&" + "homePageMode" + "=select"
						+ "&" + "op" + "=" + "startWizard" + "&" + "groupId=" + WcmEncodingUtil.encodeURL(String.valueOf(this.selectedGroupId)) + "&" + "title=" + WcmEncodingUtil.encodeURL(String.valueOf(this.selectedGroup)) + "&" + "pageId=" + WcmEncodingUtil.encodeURL(pageId) + "&" + "returnUrl=" + WcmEncodingUtil.encodeURL(getThisPageURL());
				resp.sendRedirect(url);
			} else {
				String url = this.getControllerEventUrl("ChangePage") + "&" + "targetUrl" + "=" + this.getBasePath() + "/portlets/GroupPageSettings.jsp" + "&" + "homePageMode" + "=select"
						+ "&" + "op" + "=" + "startWizard" + "&" + "groupId=" + WcmEncodingUtil.encodeURL(String.valueOf(this.selectedGroupId)) + "&" + "title=" + WcmEncodingUtil.encodeURL(String.valueOf(this.selectedGroup)) + "&" + "returnUrl=" + WcmEncodingUtil.encodeURL(getThisPageURL());
				resp.sendRedirect(url);
			}
		}
	}
	
	public void panelSave(HttpServletRequest req, HttpServletResponse resp) throws Exception {
	}
  
	public void panelFinish(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		  this.masterGroupId  = (String) this.getModuleProperty("MasterGroupId");
		  this.masterGroup =  (String) this.getModuleProperty("MasterGroup");
		  // The site prefs master is updated only when both properties are present.
		  if (this.masterGroup != null && this.masterGroupId != null) {
			  this.sitePrefs.setHomePageMasterGroup(this.masterGroup);
			  this.sitePrefs.setHomePageMasterGroupId(this.masterGroupId);
		  }

		  // Clear OldLIst and regenerate list
		  sitePrefs.getPortalPlaces().clear();
		  sitePrefs.getPortalPlaces().addAll(groupPageList);
		  config.saveSitePreferences();
		  //Clear both lists from datastore
		  WcmDataStore ds = getController().getDataStore();
		  // Dropping and rebuilding both keys makes the next view start from the just-saved site
		  // prefs.
		  ds.remove("groupPageList");
		  ds.remove("groupPageListOLD");
		  initList(ds);
	}	
			
	public void onCancel(HttpServletRequest req, HttpServletResponse resp) throws Exception {

	//Clear both all the lists from datastore
	  WcmDataStore ds = getController().getDataStore();
	  // Also drops registerPortletsList, so the next initialize rebuilds its lists from site
	  // prefs.
	  ds.remove("registerPortletsList");
	  ds.remove("groupPageList");
	  ds.remove("groupPageListOLD");
	}
  
	public boolean isModified() {
		WcmDataStore ds = getController().getDataStore();
		List oldList = (List)ds.getValue("groupPageListOLD");
		List newList = (List)ds.getValue("groupPageList");
		
		// Both lists being null counts as unchanged because the loop is then skipped. For example,
		// old [A, B] and new [A, C] have equal sizes, so the loop compares A with A, then B with
		// C, and returns true if B does not equal C. A null entry in either list also counts as a
		// change.
		if (oldList == null && newList != null) return true;
		if (oldList != null && newList == null) return true;
		if (oldList != null && newList != null && oldList.size() != newList.size()) return true;
		for (int i=0;oldList != null && i<oldList.size();i++) {
			PrefPortalPlace source = (PrefPortalPlace)oldList.get(i);
			PrefPortalPlace dest = (PrefPortalPlace)newList.get(i);
			if (source == null || dest == null || !source.equals(dest)) {
				return true;
			}
		}
		return false;
	}
	  
	public boolean isApplyButtonRequired() throws Exception {
		return true;
	}

	protected String getThisPageURL() throws Exception {
		// Appends page=5 (the same value as PrefPortalInfo.PAGE_ID), using & when the event URL
		// has a ? after its first character and ? otherwise; for example, ...?x=1 becomes
		// ...?x=1&page=5.
		String value = this.getEventUrl( "SelectPanel" );
		if( value.indexOf("?") > 0 )
			 value = value + "&";
		else
			 value = value + "?";
		 value = value + "page=5";
		return value;
	}	

}
