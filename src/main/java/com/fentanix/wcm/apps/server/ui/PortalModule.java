/*
 * Renders a user's portal home page as a set of tabs. initialize loads the workplace config and
 * restores the selected tab index from a module property. It also collects site pages whose access
 * roles pass AccessRoles.checkRoleAccess. Tab numbers cover the user's own portal pages first and
 * then the site pages, so tab n past the user pages maps to sitePages[n - portalPages.size()].
 * onStartPage resolves the mode, selects the tree node and current page, and picks a JSP by mode
 * and view scheme; render then writes either the module or a no-pages message. Other helpers sync
 * a user's pages against a locked-down place's pages and build portlet URLs.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.portal.apps.server.controller.WcmWorkplacePortalController;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.prefs.PrefPortalPage;
import com.fentanix.wcm.apps.server.util.prefs.PrefPortalPlace;
import com.fentanix.wcm.apps.server.util.prefs.PrefsHomePagePortlet;
import com.fentanix.wcm.apps.server.util.prefs.PrefsHomePageSettings;
import com.fentanix.wcm.apps.server.util.prefs.PrefsRegisteredPortlet;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortalModule extends WcmUiModule {

    /**
     * Assigned through setTree; onStartPage dereferences it, so it must be set before the first
     * request.
     */
    protected WcmAnchorTree treeModule;
    protected WcmWorkplaceConfig config;
    protected WcmSitePrefs sitePrefs;
    protected WcmUserPrefs userPrefs;
    /**
     * The user's own pages, numbered first in the combined tab index.
     */
    protected List portalPages;
    protected PrefPortalPage currentPage;
    protected PrefsHomePageSettings homePageSettings;
    protected List homePagePortletsList;
    protected List registeredPortletsList;
    protected List groupPageList;
    /**
     * Filled by addSitePrefPages; these pages take the tab numbers after the user pages.
     */
    protected List sitePages = new ArrayList();
    /**
     * Index into the combined list of user pages followed by site pages; it is persisted under the
     * "selectedTab" module property.
     */
    protected int nSelectedTab = 0;
    /**
     * Set to true in onStartPage when both page lists are empty; no code here sets it back to
     * false.
     */
    protected boolean noModules = false;
    protected String mode;
    /**
     * Either "user" or "site"; passed to the JSP so it knows which kind of page it shows.
     */
    private String profile;

    private static final String SELECTED_TAB_KEY = "selectedTab";
    private static final WcmString wsNoPagesMessage = new WcmString("server.PortalModule.NoPagesMessage", "There are no pages to display");

    /**
     * Initialize the module
     */
    public void initialize() throws Exception {
        // The config must be loaded first, since both preference objects below come from it.
        config = WcmWorkplaceConfig.getInstance(getController());
        sitePrefs = config.getSitePrefs();
        userPrefs = config.getUserPrefs(); 
        // Registers for the global events that match the handler methods onSelectTab(GlobalEvent)
        // and onReset.
        subscribeGlobalEvent("SelectTab");
        subscribeGlobalEvent("Reset");

        // Defaults to "0" when no property is stored; a non-numeric stored value makes parseInt
        // throw.
        String sSelectedTab = (String) getModuleProperty(SELECTED_TAB_KEY, "0");
        nSelectedTab = Integer.parseInt(sSelectedTab);

        groupPageList = sitePrefs.getPortalPlaces();
        registeredPortletsList = sitePrefs.getRegisteredPortlets();
        portalPages = userPrefs.getPortalPages();

        // Must run after groupPageList is loaded, because it walks those places.
        addSitePrefPages();
    }

    public void onReset(GlobalEvent evt) throws Exception {

        // If there are ever reset actions for page/module, do them here
    }

    /**
     * Generate the JSP which renders this module
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {

        WcmWorkplacePortalController controller = (WcmWorkplacePortalController) getController();

        // A request parameter takes priority over the controller's page parameter.
        mode = request.getParameter("mode");
        if (mode == null) {
            //Try to get the mode as new page parameter;
            mode = controller.getPageParameter("mode");
        }
        //if the mode isn't specified, show the default home page
        String eventName = request.getParameter("eventName");
        // Selecting a tab while maximized drops back to the normal view: mode "max" with eventName
        // "SelectTab" becomes "reset".
        if ((mode == null) || (eventName != null && eventName.equals("SelectTab") && mode.equalsIgnoreCase("max"))) {
        //Force the home page to the default option if a maximized home page was selected
            mode = "reset";
        }

        // A non-positive view setting falls back to scheme 1, so a value of 0 selects
        // HomePage1.jsp and its variants.
        int scheme = (userPrefs.getHomePageView() > 0) ? userPrefs.getHomePageView() : 1;
        controller.setPortalEditReturnURL(getEventUrl());
        if (portalPages.size() == 0 && sitePages.size() == 0)
        {
          noModules = true;
        }

        // No pages at all: only select the home node, render() shows the message
        if (noModules) {
          treeModule.setSelectedNode("home");
          return;
        }
        // The tree node id is "home" plus the tab index, so tab 2 selects "home2".
        // A stored tab index outside the current pages falls back to the first tab.
        if (nSelectedTab < 0 || nSelectedTab >= portalPages.size() + sitePages.size()) {
          nSelectedTab = 0;
        }
        treeModule.setSelectedNode("home"+nSelectedTab);

        // Example: with 2 user pages and 3 site pages, tab 3 fails the first test and takes
        // sitePages.get(3 - 2), so profile becomes "site".
        if(portalPages.size()!= 0 && nSelectedTab<portalPages.size())
        {
          currentPage = (PrefPortalPage)portalPages.get(nSelectedTab);
          profile = "user";
        }
        else if(sitePages.size() != 0)
        {
          currentPage = (PrefPortalPage)sitePages.get(nSelectedTab - portalPages.size());
          profile = "site";
        }
        else
        {
          currentPage = (PrefPortalPage)portalPages.get(nSelectedTab - portalPages.size());
          profile = "user";
        }

        // These come from the page object itself, so the min/restore changes below modify that
        // page's portlets directly.
        homePagePortletsList = currentPage.getPagePortletsList();
        homePageSettings = currentPage.getPageSettings();


        if (mode == null || mode.equalsIgnoreCase("reset"))
        {
           // Example: scheme 2 on a user page gives "apps/home/HomePage2.jsp?profile=user".
           setJSP("apps/home/HomePage"+scheme+".jsp?profile="+profile);
        }
        else if (mode.equalsIgnoreCase("edit"))
        {
             // The return URL is encoded so it travels as a single query value.
             setJSP("apps/home/HomePageEdit"+scheme+".jsp?profile="+profile+"&"+"returnUrl"+"="+WcmEncodingUtil.encodeURL(getEventUrl()));
        }
        else if (mode.equalsIgnoreCase("max"))
        {
           setJSP("apps/home/HomePageMax"+scheme+".jsp?profile="+profile+"&mode="+mode);
        }
        else if (mode.equalsIgnoreCase("min") || mode.equalsIgnoreCase("restore"))
        {
           // Explicitly display the basic home page
          setJSP("apps/home/HomePage"+scheme+".jsp?profile="+profile);
          // The same parameter that constructURL and constructPortletURL add to a portlet link.
          String id = controller.getPageParameterString("controllerName");
          if (id != null && id.length()>0)
          {
            PrefsHomePagePortlet p = findUserPortlet(homePagePortletsList, id);
            if(p != null)
            {
               // Records in the data store that a portlet's state changed on this request.
               controller.getDataStore().setValue("homePageStateChange",Boolean.TRUE,false);
               // On a site page the min state goes into a module property keyed "portlet.<id>.min"
               // and the page's portlet is left as is; on a user page it is written onto the
               // portlet.
               if(profile.equalsIgnoreCase("site"))
                 setModuleProperty("portlet." + id+".min" ,Boolean.valueOf(mode.equalsIgnoreCase("min")));
               else
               {
                 if(mode.equalsIgnoreCase("min"))
                   p.put("min",true);
                 else
                   p.put("min",false);
               }
            }
          }
        }
        else
        {
           // a mode of a portlet's own (the Search portlet's search mode) shows the home page
           setJSP("apps/home/HomePage"+scheme+".jsp?profile="+profile);
        }


    }

    public String getMode() {
        return mode;
    }

    /**
     * Appends pages in place order and then page order, which fixes their tab numbers. It never
     * clears sitePages first, so a second call adds the pages again, and a page found in two
     * places is added twice.
     */
    protected void addSitePrefPages() throws Exception {
      WcmDataStore datastore = getDataStore();
      if(groupPageList != null && groupPageList.size() > 0)
      {
        for(Iterator i = groupPageList.iterator();i.hasNext();)
        {
          PrefPortalPlace groupPage = (PrefPortalPlace)i.next();
          List pages = groupPage.getPlacePageList();

          for(Iterator j = pages.iterator();j.hasNext();)
          {
            PrefPortalPage page = (PrefPortalPage)j.next();
            String[] roleArray = page.getAccessRoles();
            AccessRoles roles = AccessRoles.getInstance(datastore);
            if(roles.checkRoleAccess(roleArray))
              sitePages.add(page);
          }
        }
      } 
    }

    /**
     * Finds the first place whose id matches case-insensitively and whose lockDown is "true", then
     * syncs its pages into the user's portalPages. User preferences are saved only when the sync
     * reports a change; no matching place means nothing happens.
     */
    protected void integretyCheck(List groupPageList,String id) throws Exception
    {
      if(groupPageList != null && groupPageList.size() > 0)
      {
        Iterator it = groupPageList.iterator();
        while(it.hasNext())
        {
          PrefPortalPlace groupPage = (PrefPortalPlace)it.next();
          if(id.equalsIgnoreCase(groupPage.getId())
           && (groupPage.getLockDown() != null)
           && (groupPage.getLockDown().equalsIgnoreCase("true")))
          {
            boolean change = compareTwoList(groupPage.getPlacePageList(),portalPages);
            if(change)
              config.saveUserPreferences();
            break;
          }
        }
      }
    }
    /**
     * First pass: inserts each source page missing from target at its source index and updates
     * pages already present. Second pass: removes target pages whose id is absent from source.
     * Example: source [A,B,C] and target [A,C,X] become [A,B,C,X], then [A,B,C], and the method
     * returns true.
     */
    protected boolean compareTwoList(List source, List target) throws Exception
    {
      boolean change = false;

      //Add the group pages missing from the target and update the existing ones
      Iterator it = source.iterator();

      while(it.hasNext())
      {
        PrefPortalPage sourcePage = (PrefPortalPage)it.next();
        PrefPortalPage targetPage = findPageInList(target,sourcePage.getId());

        if(targetPage == null)
        {
           // The insert index never exceeds target's size, because every earlier source page is
           // already in target at this point.
           int pageNumber = source.indexOf(sourcePage);
           target.add(pageNumber,sourcePage);
           change = true;
        }
        else
          change |= compareTwoPage(sourcePage,targetPage);
      }

      //Remove the pages that no longer exist in the group
      Iterator it1 = target.iterator();

      while(it1.hasNext())
      {
        PrefPortalPage targetPage = (PrefPortalPage)it1.next();
        PrefPortalPage sourcePage = findPageInList(source,targetPage.getId());
        if(sourcePage == null)
        {         
          it1.remove();
          change = true;
        }
      }

      return change;
    }
    /**
     * Linear search for an exact id match that returns the first match or null; it calls
     * getId().equals, so each page needs a non-null id.
     */
    protected PrefPortalPage findPageInList(List source,String id)
    {
      for(Iterator it = source.iterator();it.hasNext();)
      {
        PrefPortalPage page= (PrefPortalPage)it.next();
        if(page.getId().equals(id))
          return page;
      }
      return null;
    }
    /**
     * Copies description and label from source when they differ, and replaces the whole settings
     * object when either column width differs. It then makes target's portlet set match source's
     * by id, and returns whether anything changed.
     */
    protected boolean compareTwoPage(PrefPortalPage sourcePage, PrefPortalPage targetPage) throws Exception
    {
      boolean change = false;
      String description = targetPage.getDescription();
      if (description == null || !description.equals(sourcePage.getDescription()))
      {
        targetPage.setDescription(sourcePage.getDescription());
        change = true;
      }

      if (!targetPage.getLabel().equals(sourcePage.getLabel()))
      {
        targetPage.setLabel(sourcePage.getLabel());
        change = true;
      }

      if(!targetPage.getPageSettings().getLeftWidth().equals(sourcePage.getPageSettings().getLeftWidth())
        || !targetPage.getPageSettings().getRightWidth().equals(sourcePage.getPageSettings().getRightWidth()))
      {
        targetPage.setPageSettings(sourcePage.getPageSettings());
        change = true;
      }

      // Portlets missing from target are appended at its end, so target's existing order is kept.
      for(Iterator it = sourcePage.getPagePortletsList().iterator(); it.hasNext();)
      {
        PrefsHomePagePortlet sourcePortlet = (PrefsHomePagePortlet)it.next();

        if(findUserPortlet(targetPage.getPagePortletsList(),sourcePortlet.getId()) ==  null)
        {
          targetPage.getPagePortletsList().add(sourcePortlet);
          change = true;
        }
      }

      // Removal goes through the iterator because the loop walks the live list.
      for(Iterator it1 = targetPage.getPagePortletsList().iterator(); it1.hasNext();)
      {
        PrefsHomePagePortlet targetPortlet = (PrefsHomePagePortlet)it1.next();

        if(findUserPortlet(sourcePage.getPagePortletsList(),targetPortlet.getId()) ==  null)
        {
          it1.remove();
          change = true;
        }
      }
      return change;

    }

    /**
     * The raw parameter is stored before validation, so an out-of-range tab is remembered and
     * later reset to 0 by onStartPage. Example: tab 4 with 2 user and 2 site pages returns early
     * and leaves currentPage unchanged. A missing or non-numeric tab makes parseInt throw.
     */
    public void onSelectTab(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String sSelectedTab = request.getParameter("tab");
        setModuleProperty(SELECTED_TAB_KEY, sSelectedTab);
        nSelectedTab = Integer.parseInt(sSelectedTab);
        if (nSelectedTab < 0 || nSelectedTab >= portalPages.size() + sitePages.size())
          return;
        if(portalPages.size()!=0 && nSelectedTab < portalPages.size())
          currentPage = (PrefPortalPage)portalPages.get(nSelectedTab);
        else 
          currentPage = (PrefPortalPage)sitePages.get(nSelectedTab - portalPages.size());
    }

    /**
     * Same selection as the request handler, but it reads the tab from the global event's request.
     */
    public void onSelectTab(GlobalEvent evt) throws Exception {
        String sSelectedTab = evt.request.getParameter("tab");
        setModuleProperty(SELECTED_TAB_KEY, sSelectedTab);
        nSelectedTab = Integer.parseInt(sSelectedTab);
        if (nSelectedTab < 0 || nSelectedTab >= portalPages.size() + sitePages.size())
          return;

        if(portalPages.size()!=0 && nSelectedTab < portalPages.size())
          currentPage = (PrefPortalPage)portalPages.get(nSelectedTab);
        else
          currentPage = (PrefPortalPage)sitePages.get(nSelectedTab - portalPages.size());
    }

    public void setTree(WcmAnchorTree tree) {
        treeModule = tree;
    }

    /**
     * Renders the portal page's module layout, or a message when there are no pages.
     */
    public void render(Writer w) throws Exception {
        // noModules is decided in onStartPage, so that method must run before render.
        if (noModules) {
            w.write("<div />");
            w.write("<b>" + wsNoPagesMessage.toString(locale)+ "</b>");
        } else {
            super.render(w);
        }
    }

    public List getHomePagePortlets() {
        return homePagePortletsList;
    }

    /**
     * Returns a new list of the current page's portlets whose placement equals the argument
     * exactly, in their original order; the list is empty when none match.
     */
    public List getHomePagePortlets(String placement) {
        List resultList = new ArrayList();
        for ( Iterator i = homePagePortletsList.iterator(); i.hasNext(); ){
            PrefsHomePagePortlet portlet = (PrefsHomePagePortlet) i.next();
            if ( portlet.getPlacement().equals(placement)){
                resultList.add(portlet);
            }
        }
        return resultList;
    }

    public List getRegisteredPortlets() {
        return registeredPortletsList;
    }

    public String getModuleName() {
        return getName();
    }
    
    public PrefsHomePageSettings getHomePageSettings() {
        return homePageSettings;
    }

      /**
       * Linear search that returns the first registered portlet with an exactly equal id, or null.
       */
      public PrefsRegisteredPortlet findSitePortlet(List list, String id) {
              for (Iterator iter = list.iterator(); iter.hasNext();) {
                  PrefsRegisteredPortlet p = (PrefsRegisteredPortlet) iter.next();
                  if (p.getId().equals(id)) {
                      return p;
                  }
              }
              return null;
          }

    /**
     * Linear search over home page portlets by exact id; it is used both for min/restore and for
     * syncing pages.
     */
    public PrefsHomePagePortlet findUserPortlet(List list, String id) {
      for (Iterator iter = list.iterator(); iter.hasNext();) {
          PrefsHomePagePortlet p = (PrefsHomePagePortlet) iter.next();
          if (p.getId().equals(id)) {
              return p;
          }
      }
      return null;
    }

    /**
     * Picks the separator by whether a query already exists: "a.jsp" gives
     * "a.jsp?controllerName=p1", and "a.jsp?x=1" gives "a.jsp?x=1&controllerName=p1".
     */
    public String constructURL(PrefsHomePagePortlet p, String inUrl) {
        StringBuffer url = new StringBuffer(100);
        url.append(inUrl);
        if (inUrl.indexOf("?") == -1) {
            url.append("?");
        } else {
            url.append("&");
        }
        url.append("controllerName=");
        url.append(p.getId());

        return url.toString();
    }

    /**
     * Example: base "Portal.jsp", inUrl "/p/view", id "p1" and mode "max" give
     * "Portal.jsp?portletUrl=/p/view&controllerName=p1&mode=max"; an empty or null mode adds
     * nothing.
     */
    public String constructPortletURL(PrefsHomePagePortlet p, String baseUrl, String inUrl, String mode) {
        StringBuffer url = new StringBuffer(100);
        url.append(baseUrl);
        if (baseUrl.indexOf("?") == -1) {
            url.append("?");
        }
        url.append("portletUrl=");
        url.append(inUrl);
        url.append("&controllerName=");
        url.append(p.getId());
        if (mode != null && mode.length() > 0) {
            url.append("&mode=");
            url.append(mode);
        }

        return url.toString();
    }

}
