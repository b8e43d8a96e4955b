/*
 * Builds a preferences panel that lists the registered portlets and lets the user arrange a home
 * page's portlets into left and right columns and set the column widths. initialize reads the page
 * being edited from the controller's data store and keeps a working copy of its portlet list and
 * width settings in that same store, so edits carry across requests until panelSave copies them
 * back onto the page and drops the working entries. onStartPage feeds XML and XSL parameters to
 * two child modules, a list view of registered portlets and a layout form, which render draws
 * inside two titled tables. The on* event handlers reorder, move, add, retitle or remove entries
 * in the shared working list, and most of them first read the posted left column width.
 */
package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.PortletUtil;
import com.fentanix.wcm.apps.server.util.prefs.PrefPortalPage;
import com.fentanix.wcm.apps.server.util.prefs.PrefsHomePagePortlet;
import com.fentanix.wcm.apps.server.util.prefs.PrefsHomePageSettings;
import com.fentanix.wcm.apps.server.util.prefs.PrefsRegisteredPortlet;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This pseudo module provides the panel functionality for managing portlets
 * and the portlets that are displayed on a homepage.
 *
 */
public class PrefPortletsManagementInfoPage extends WcmUiModule
	implements WcmViewPanelInterface
{
	/**
	 * Heading of the available portlets table drawn by render, given as a key plus default text.
	 */
	private static final WcmString wsRegisteredPortlets = new WcmString(
		"server.PrefPortletsManagementInfoPage.AvailablePortlets",
		"Available Portlets");
	private static final WcmString wsHomePageLayout = new WcmString(
		"server.PrefPortletsManagementInfoPage.HomePageLayout",
		"Home Page Layout");
	
	/**
	 * Placement codes stored on each PrefsHomePagePortlet; both columns share one list and are
	 * told apart only by this value, and this class never assigns top or bottom.
	 */
	public static final String PLACEMENT_LEFT = "1";
	public static final String PLACEMENT_RIGHT = "2";		
	public static final String PLACEMENT_TOP = "3";		
	public static final String PLACEMENT_BOTTOM = "4";		
	
	protected WcmWorkplaceConfig config;
	protected WcmSitePrefs sitePrefs;
	protected WcmUserPrefs userPrefs;
	/**
	 * Registered portlets from the site preferences, turned into XML for the list view on every
	 * page start.
	 */
	protected List registerPortletsList;
	/**
	 * Working copy of the page's portlets in display order, kept in the data store under
	 * homePagePortletsList and fetched again by initialize; the event handlers edit it in place.
	 */
	protected List homePagePortletsList;
	protected String returnUrl;

	protected String label;
	protected boolean readonly = false;
	
	/**
	 * Working column widths, stored under homePageSettings; isModified compares them with the
	 * page's settings and panelSave copies them back.
	 */
	protected PrefsHomePageSettings homePageSettings;
	/**
	 * The home page being edited, read from the data store entry _homePagesState; initialize
	 * expects it to be present and dereferences it without a check.
	 */
	protected PrefPortalPage page;	
	
	/**
	 * Name of the HTML form written by inputForm.render, also returned by getFormName.
	 */
	protected static final String formName = "PrefPortletsManagementInfoPage";
	
	/**
	 * Used only by render to draw headers, tables and spacers; initialize creates it inactive with
	 * this module as parent.
	 */
	private WcmPreferenceSetting s;
	
    /**
     * Child list view of registered portlets; its XSL path is set after the base initialize runs.
     */
    protected WcmItemsListView portletsListView = new WcmItemsListView()
    {
		public void initialize() throws Exception
		{
			super.initialize();
			setXSL("list" + File.separator + "PortletsListView.xsl");
		}    	
    };

    /**
     * Child layout form; unlike the list view, its XSL path is set before the base initialize
     * runs.
     */
    protected WcmXSLModule inputForm = new WcmXSLModule()
    {
    	public void initialize() throws Exception
		{
    		setXSL("select" + File.separator + "HomePageLayout.xsl");
			super.initialize();
		}
    	
    	// Wraps the XSL output in a POST form named formName that targets this module's event URL,
    	// writing the fields from getEventFormFields ahead of that output.
    	public void render(Writer w) throws Exception
    	{
	        w.write("<form name=\"");
	        w.write(formName);
	        w.write("\" method=\"POST\" action=\"");
	        w.write(getEventUrl());
	        w.write("\">");    		
	        w.write(getEventFormFields());
			super.render(w);
			w.write("</form>");    		
    	}
    };
    	
	/**
	 * Reuses the working list and settings already in the data store and creates them only when
	 * those entries are missing.
	 */
	public void initialize() throws Exception
	{
		config = WcmWorkplaceConfig.getInstance(getController());
		sitePrefs = config.getSitePrefs();
		userPrefs = config.getUserPrefs();

		// get the list of registered portlets
		registerPortletsList = sitePrefs.getRegisteredPortlets();
		returnUrl = getController().getPageParameterString("returnUrl");
		
		WcmDataStore ds = getController().getDataStore();
		page = (PrefPortalPage)ds.getValue("_homePagesState");

		// A missing entry starts a fresh edit: the page's portlets go into a new list, so
		// reordering and removal leave the page's list alone until panelSave, although the portlet
		// objects themselves are shared with it.
		homePagePortletsList = (List)ds.getValue("homePagePortletsList");
		if (homePagePortletsList == null) {
			homePagePortletsList = new ArrayList();
			if (page.getPagePortletsList().size() > 0) {
				homePagePortletsList.addAll(page.getPagePortletsList());
			}
			ds.setValue("homePagePortletsList", homePagePortletsList);
		}

		homePageSettings = (PrefsHomePageSettings)ds.getValue("homePageSettings"); 
		// Blank widths on the page default to 50 each and a blank layout type to two column; the
		// defaults are written onto the page's own settings before the widths are copied, so the
		// defaults alone make no difference for isModified; homePageSettings receives only the two
		// widths.
		if (homePageSettings == null) {
			homePageSettings = new PrefsHomePageSettings();
			
			String width = page.getPageSettings().getLeftWidth();
	    	if (width == null || width.length() == 0)
	    		page.getPageSettings().setLeftWidth("50");
			homePageSettings.setLeftWidth(page.getPageSettings().getLeftWidth());
			width = page.getPageSettings().getRightWidth();
	    	if (width == null || width.length() == 0)
	    		page.getPageSettings().setRightWidth("50");
			homePageSettings.setRightWidth(page.getPageSettings().getRightWidth());
			String layoutType = page.getPageSettings().getScreenLayoutType();
	    	if (layoutType == null || layoutType.length() == 0)
	    		page.getPageSettings().setScreenLayoutType("two column");
			ds.setValue("homePageSettings", homePageSettings);			
		}
		
		// get sub-controls names
		portletsListView.setName("RegisteredPortletsListView");
		addChild(portletsListView);
		
		inputForm.setName("HomePageLayoutForm");
		addChild(inputForm);
		
		// setup the standard appearance for homepage
		s = new WcmPreferenceSetting();
		s.setParent(this);
		s.setActive(false);
		
		super.initialize();
	}
	
	/**
	 * Rebuilds the children's inputs from the current working state on each page start, so changes
	 * made by earlier event handlers show up.
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		portletsListView.setPageSize(config.getCommonPrefs().getMagazinePageSize());
		// command portlets should not show the number of hits
		portletsListView.setXSLParameter("showItemsFound", true);
        portletsListView.setXSLParameter("popup", true);		
		portletsListView.setShowItemsFound(false);
		
		// add reference to external JAVASCRIPT
		getController().getHeaderModule().addJsFile("js/PortletUtilities.js");
		
		// A portlet may be inserted through a dialog. 
		// The return url after selecting a portlet is
		String retUrl = getBasePath() + "/WcmCloseWindow.jsp?refreshUrl=" +
			WcmEncodingUtil.encodeURL(getEventUrl("AddToLayout"));
		// URL for the portlet alias
		String selUrl = getBasePath() + "/portlets/" + "PortletAlias.jsp";

		portletsListView.setXSLParameter("baseURL", getBasePath());
		portletsListView.setXSLParameter("selectLinkURL", selUrl);
		// The AddToLayout event URL is encoded once when embedded as refreshUrl, and the whole
		// close-window URL is encoded again here when passed to the XSL.
		portletsListView.setXSLParameter("returnURL", WcmEncodingUtil.encodeURL(retUrl));		
		
		// mark items as readonly when previewing home page
		if (readonly)
			portletsListView.setXSLParameter("operationMode", "readonly");
		else
			portletsListView.setXSLParameter("operationMode", "AddToLayout");
		// locale is inherited from the base module; the XML covers every registered portlet.
		String xml = PrefsRegisteredPortlet.getPortletsXML(registerPortletsList, locale);
		portletsListView.setXML(xml);

		// set parameters for form
		inputForm.setXSLParameter("eventURL", getEventUrl());
		// The form shows the working widths rather than the page's, so an unsaved width change
		// stays visible.
		inputForm.setXSLParameter("leftColumnWidth", homePageSettings.getLeftWidth());
		inputForm.setXSLParameter("rightColumnWidth", homePageSettings.getRightWidth());

		if (readonly)
			inputForm.setXSLParameter("mode", "1");

		// The form's XML is built from the working list in its current order, holding both
		// columns.
		xml = new PrefsHomePagePortlet().getPortletsXML(homePagePortletsList);
														 
		inputForm.setXML(xml);
														 
		super.onStartPage(request, response);
	}

	/**
	 * Writes two titled tables, the available portlets and then the layout form, each followed by
	 * a spacer.
	 */
	public void render(Writer w) throws Exception
	{
		// render list of available portlets
		s.renderMainHeader(w, wsRegisteredPortlets);
		s.renderStartTable(w);
		w.write("<tr>");
		w.write("<td>");
		portletsListView.render(w);
		w.write("</td>");
		w.write("</tr>");
		s.renderEndTable(w);

		s.renderSpacer(w);

		// render form for managing portlet layout on home page
		// get subtitle if present
		if (label != null) {
			// With label Sales, the default text becomes Sales - Page Layout.
			WcmString str = new WcmString(locale,
				"server.PrefPortletsManagementInfoPage.pageLayout",
				"{0} - Page Layout", label);			
			s.renderMainHeader(w, str);
		}
		else
			s.renderMainHeader(w, wsHomePageLayout);

		s.renderStartTable(w);
		w.write("<tr>");
		w.write("<td>");
		inputForm.render(w);
		w.write("</td>");
		w.write("</tr>");
		s.renderEndTable(w);
		
		s.renderSpacer(w);
	}

	// ************************** Left Column Layout Events ****************************
	public void onLeftShuffleUp(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// get column size
		getColumnWidth(request, response);
		
		// Each selected id moves one slot earlier over the whole list, both columns included; ids
		// are handled in posted order, so with [A,B,C] and B,C selected the list becomes [B,A,C]
		// and then [B,C,A].
		String ids[] = request.getParameterValues("LeftChoices");
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				String id = ids[i];
				if (id != null && id.length() > 0) {
					PrefsHomePagePortlet p = getPortletById(id); 
					if (p != null) {
						int index = homePagePortletsList.indexOf(p);
						// Index 0 means the portlet is already first; returning here also leaves
						// every later selection unmoved.
						if (index <= 0)
							return;
						homePagePortletsList.remove(p);
						homePagePortletsList.add(index - 1, p);
					}
				}
			}
		}
	}

	public void onLeftShuffleDown(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// get column size
		getColumnWidth(request, response);
		
		// Selections are walked backwards so the lowest of a block moves first and does not block
		// the one above it; with [A,B,C] and A,B selected, B moves to give [A,C,B], then A gives
		// [C,A,B].
		String ids[] = request.getParameterValues("LeftChoices");
		if (ids != null) {
			for (int i = ids.length - 1; i >= 0; i--) {
				String id = ids[i];
				if (id != null && id.length() > 0) {
					PrefsHomePagePortlet p = getPortletById(id); 
					if (p != null) {
						int index = homePagePortletsList.indexOf(p);
						// Returning at the last slot also skips every remaining selection.
						if (index >= homePagePortletsList.size() - 1)
							return; // at the end of list
						homePagePortletsList.remove(p);
						homePagePortletsList.add(index + 1, p);
					}
				}
			}
		}
	}

	public void onLeftRemove(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// get column size
		getColumnWidth(request, response);
		
		// Blank or unknown ids are skipped; only the working list changes here.
		String ids[] = request.getParameterValues("LeftChoices");
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				String id = ids[i];
				if (id != null && id.length() > 0) {
					PrefsHomePagePortlet p = getPortletById(id); 
					if (p != null)
						homePagePortletsList.remove(p);
				}
			}
		}
		// no redirect is necessary
	}

	/**
	 * Redirects to the portlet alias page to start its wizard, passing the id, the current title
	 * and a return URL that targets the ChangeTitle event.
	 */
	public void onLeftEdit(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// get column size
		getColumnWidth(request, response);
		// getColumnWidth commits the response when it redirects on a bad width, and a second
		// sendRedirect on a committed response throws IllegalStateException.
		if (response.isCommitted())
			return;

		// Only the first LeftChoices value is read, so one portlet is edited at a time.
		String id = request.getParameter("LeftChoices");
		if (id != null && id.length() > 0) {
			PrefsHomePagePortlet p = getPortletById(id); 
			if (p != null) {
				String eventUrl = getEventUrl("ChangeTitle");
				String selUrl = getPageUrl("PortletAlias.jsp", 
					"op=startWizard&id=" + id + "&" +
					"title=" + WcmEncodingUtil.encodeLabel(p.getTitle()) + "&" +
					"returnUrl" + "=" + WcmEncodingUtil.encodeURL(eventUrl));
				response.sendRedirect(selUrl);
			}
		}
	}

	// ************************** Right Column Layout Events ****************************
	public void onRightShuffleUp(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// get column size
		getColumnWidth(request, response);
		
		// Same steps as onLeftShuffleUp, but reading RightChoices.
		String ids[] = request.getParameterValues("RightChoices");
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				String id = ids[i];
				if (id != null && id.length() > 0) {
					PrefsHomePagePortlet p = getPortletById(id); 
					if (p != null) {
						int index = homePagePortletsList.indexOf(p);
						if (index <= 0)
							return;
						homePagePortletsList.remove(p);
						homePagePortletsList.add(index - 1, p);
					}
				}
			}
		}
	}

	public void onRightShuffleDown(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// get column size
		getColumnWidth(request, response);
		
		// Same steps as onLeftShuffleDown, but reading RightChoices.
		String ids[] = request.getParameterValues("RightChoices");
		if (ids != null) {
			for (int i = ids.length - 1; i >= 0; i--) {				
				String id = ids[i];
				if (id != null && id.length() > 0) {
					PrefsHomePagePortlet p = getPortletById(id); 
					if (p != null) {
						int index = homePagePortletsList.indexOf(p);
						if (index >= homePagePortletsList.size() - 1)
							return; // at the end of list				
						homePagePortletsList.remove(p);
						homePagePortletsList.add(index + 1, p);
					}
				}
			}
		}
	}

	public void onRightRemove(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// get column size
		getColumnWidth(request, response);
		
		// Same steps as onLeftRemove, but reading RightChoices.
		String ids[] = request.getParameterValues("RightChoices");
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				String id = ids[i];
				if (id != null && id.length() > 0) {
					PrefsHomePagePortlet p = getPortletById(id); 
					if (p != null)
						homePagePortletsList.remove(p);
				}
			}
		}
		// no redirect is necessary		
	}

	public void onRightEdit(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// get column size
		getColumnWidth(request, response);
		// Stops if getColumnWidth has already redirected to the error page.
		if (response.isCommitted())
			return;
		
		String id = request.getParameter("RightChoices");
		if (id != null && id.length() > 0) {
			PrefsHomePagePortlet p = getPortletById(id); 
			if (p != null) {
    			// WARNING: the title and return url are passed as url
    			// parameters, so the resulting url can get long.
				String eventUrl = getEventUrl("ChangeTitle");
				String selUrl = getPageUrl("PortletAlias.jsp",
					"op=startWizard&id=" + id + "&" +				
					"title=" + WcmEncodingUtil.encodeLabel(p.getTitle()) + "&" +
					"returnUrl" + "=" + WcmEncodingUtil.encodeURL(eventUrl));
				response.sendRedirect(selUrl);
			}
		}
	}

	// ************************** Middle Column Layout Events ****************************
	// right column goes to left column
	public void onMiddleMoveLeft(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// get column size
		getColumnWidth(request, response);
		
		// Selected right portlets become left ones and are appended in posted order after every
		// other portlet.
		String ids[] = request.getParameterValues("RightChoices");
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				String id = ids[i];
				if (id != null && id.length() > 0) {
					PrefsHomePagePortlet p = getPortletById(id); 
					if (p != null) {
						p.setPlacement(PLACEMENT_LEFT);
						// move to the end of the list since it is now on the left side
						homePagePortletsList.remove(p);
						homePagePortletsList.add(p);
					}
				}
			}
		}
	}

	// left column goes to right column
	public void onMiddleMoveRight(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// get column size
		getColumnWidth(request, response);
		
		// Each selected left portlet is removed, marked right, then inserted before the first
		// portlet that follows the run of right portlets, or at the front when none follows; with
		// [L1,R1,R2,L2] and L1 selected, the list after removal is [R1,R2,L2], the index found is
		// 2, and the result is [R1,R2,L1,L2].
		String ids[] = request.getParameterValues("LeftChoices");
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				String id = ids[i];
				if (id != null && id.length() > 0) {
					PrefsHomePagePortlet p = getPortletById(id); 
					if (p != null) {
						// Removing first keeps p itself out of the search for the insertion point.
						homePagePortletsList.remove(p);
						p.setPlacement(PLACEMENT_RIGHT);
						int index = getLastPortletIndex(PLACEMENT_RIGHT);
						if (index == -1)
							homePagePortletsList.add(0, p);
						else
							homePagePortletsList.add(index, p);
					}
				}
			}
		}
	}

	/**
	 * Linear search of the working list by id; returns the first match or null when none matches.
	 */
	protected PrefsHomePagePortlet getPortletById(String id)
	{
		Iterator iter = homePagePortletsList.iterator();
		while (iter.hasNext()) {
			PrefsHomePagePortlet p = (PrefsHomePagePortlet) iter.next();
			if (p.getId().equals(id))
				return p;
		}
		return null;
	}
	
	// index of the first portlet following a run of portlets with the given placement, or -1
	protected int getLastPortletIndex(String placement)
	{
		// Once the first portlet with the placement is seen this stays true, so with [R1,L1,R2]
		// and placement right the result is 1, even though R2 follows.
		boolean startCount = false;
	
		Iterator iter = homePagePortletsList.iterator();
		while (iter.hasNext()) {
			PrefsHomePagePortlet p = (PrefsHomePagePortlet) iter.next();
			if (p.getPlacement().equals(placement))
				startCount = true;
			else if (startCount)
				return homePagePortletsList.indexOf(p);
		}
		return -1;
	}

	/**
	 * For a LeftColumnWidth from 0 to 100 the text is stored as typed and the right width is set
	 * to the remainder, so 30 gives 30 and 70, and 030 gives 030 and 70; a blank value changes
	 * neither. Out of range or non-numeric text records a WcmException on the controller and
	 * redirects to the error page without throwing, so callers carry on unless they check
	 * isCommitted.
	 */
	protected void getColumnWidth(HttpServletRequest request,
		HttpServletResponse response)
		throws Exception
	{
		// get the column size for left column
		String widthAsString = request.getParameter("LeftColumnWidth");
		if (widthAsString != null && widthAsString.length() > 0) {
			try {
				int width = Integer.parseInt(widthAsString);
				if (width >= 0 && width <= 100) {
					homePageSettings.setLeftWidth(widthAsString);
					homePageSettings.setRightWidth(Integer.toString(100 - width));
				}
				else {
					WcmException e = new WcmException(locale,
						"server.PrefPortletsManagementInfoPage.integerOutOfRange",					
						"Column width entered needs to be between 0 and 100: {0}",
						widthAsString);
					getController().setException(e, false);
					response.sendRedirect(getBasePath() + "/WcmError.jsp");	
				}						
			}
			catch (NumberFormatException nfe) {
				WcmException e = new WcmException(locale,
					"server.PrefPortletsManagementInfoPage.validateInteger",					
					"Column width entered is not a valid integer: {0}",
					widthAsString);
				getController().setException(e, false);
				response.sendRedirect(getBasePath() + "/WcmError.jsp");	
			}
		}
	}
	
	// ************************************** Layout Form Events ***************************************
	public void onAddToLayout(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Expects id, the registered portlet, and title; each call adds a new entry with a fresh
		// id, the registered id kept separately, placed left and appended to the end of the list.
		String id = request.getParameter("id");
		if (id != null && id.length() > 0) {
			PrefsHomePagePortlet homePagePortlet = new PrefsHomePagePortlet();
			homePagePortlet.setId(PortletUtil.generateID());
			// get the title now since it could change
			homePagePortlet.setTitle(WcmEncodingUtil.decodeLabel(request.getParameter("title")));
			// new portlet added goes to the default left column
			homePagePortlet.setPlacement(PLACEMENT_LEFT);
			// this allows you to register the same portlet more than once
			homePagePortlet.setRegisterPortletId(id);
			homePagePortletsList.add(homePagePortlet);
			// Redirecting to the plain page URL means reloading the resulting page does not add
			// the portlet again.
			response.sendRedirect(getPageUrl(null));
		}
	}
	
	/**
	 * Target of the return URL from the edit handlers; the decoded title is set on the portlet
	 * object, which the page's list also holds.
	 */
	public void onChangeTitle(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String id = request.getParameter("id");
		if (id != null && id.length() > 0) {
			PrefsHomePagePortlet homePagePortlet = getPortletById(id);
			if (homePagePortlet != null) {
				homePagePortlet.setTitle(WcmEncodingUtil.decodeLabel(request.getParameter("title")));
			}
		}
	}

	/**
	 * A missing or non-numeric page parameter makes parseInt throw NumberFormatException; the
	 * parsed number is handed to the form XSL and kept as the module property currentPage.
	 */
	public void onPageChange(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		String sPage = request.getParameter("page");
		int nPage = Integer.parseInt(sPage);
		inputForm.setXSLParameter("currentPage", nPage);
		inputForm.setXSLParameter("currentPageParam", nPage);
        setModuleProperty("currentPage", new Integer(nPage));

		String sAction = request.getParameter("action");
		if (sAction != null)
			System.out.println("Action=" + sAction);
	}	

	// ********************************** View Panel Interface *****************************************
	public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// get column size
		getColumnWidth(request, response);
		
		// the page object is still registered in the datastore
		page.getPagePortletsList().clear();
		// Replaces the page's list contents with the working list and copies both widths, then
		// drops the working entries so the next initialize starts again from the page.
		page.getPagePortletsList().addAll(homePagePortletsList);
		page.getPageSettings().setLeftWidth(homePageSettings.getLeftWidth());
		page.getPageSettings().setRightWidth(homePageSettings.getRightWidth());
		getController().getDataStore().remove("homePagePortletsList");
		getController().getDataStore().remove("homePageSettings");		
	}
	
	/**
	 * Nothing is done on finish; saving happens in panelSave.
	 */
	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	}
	
	public PrefsHomePageSettings getHomePageSettings()
	{
		return homePageSettings;
	}
	
	public List getHomePagePortletsList()
	{
		return homePagePortletsList;
	}
	
	// signal to client that this panel has changes that need to be saved
	public boolean isModified()
	{
		// Compares the lists with List.equals, meaning the same elements in the same order, and
		// the widths as strings; right after panelSave it returns false, and a title change alone
		// does not count, since both lists hold the same portlet objects.
		List original = page.getPagePortletsList();
		return (original.equals(homePagePortletsList) == false) ||
			homePageSettings.getLeftWidth().equals(page.getPageSettings().getLeftWidth()) == false ||
			homePageSettings.getRightWidth().equals(page.getPageSettings().getRightWidth()) == false;
	}

	/**
	 * A readonly panel, used for previewing, needs no apply button.
	 */
	public boolean isApplyButtonRequired() throws Exception
	{
		if (readonly)
			return false;
		return true;
	}
	
	public String getFormName()
	{
		return formName;
	}
	
	/**
	 * A non-null label changes the layout heading that render writes.
	 */
	public void setLabel(String label)
	{
		this.label = label;
	}
	
	/**
	 * Read in onStartPage, so it must be set before then to change the list view and form modes.
	 */
	public void setReadonly(boolean value)
	{
		this.readonly = value;
	}	
}
