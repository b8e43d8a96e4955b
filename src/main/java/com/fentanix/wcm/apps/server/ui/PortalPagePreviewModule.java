/*
 * Previews one page of a single portal place, using PortalModule's rendering with the profile
 * always set to site. initialize runs the parent setup; on a "startWizard" request it stores the
 * group id and return URL as module properties and clears the cached page. It then replaces
 * portalPages with the stored place's page list, or throws when no group id is stored. onStartPage
 * looks the page up by pageId once and caches it; the lookup also copies the page's roles into the
 * "groupRolesId" restricted feature. Portlet URLs get the request's id parameter appended.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.util.prefs.PrefPortalPage;
import com.fentanix.wcm.apps.server.util.prefs.PrefPortalPlace;
import com.fentanix.wcm.apps.server.util.prefs.PrefsHomePagePortlet;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortalPagePreviewModule extends PortalModule {
    protected String groupId;
    protected String returnUrl;
    /**
     * Captured in initialize and used by onStartPage and constructPortletURL, so initialize must
     * run first.
     */
    private WcmController controller;

    public void initialize() throws Exception {
        // Must come first: the parent loads groupPageList, sitePrefs and userPrefs, which are used
        // below and in onStartPage.
        super.initialize();
        controller = getController();

        String op = controller.getNewPageParameter("op");
        // Only a wizard start overwrites the stored group id and return URL; later requests of the
        // same preview reuse the stored values.
        if ( op != null && op.equalsIgnoreCase("startWizard") ){
            groupId = controller.getPageParameterString("groupId");
            if (groupId != null) {
                setModuleProperty("selectedGroupId" , groupId);
            }
            returnUrl = controller.getPageParameterString("returnUrl");
            if (returnUrl != null){
                setModuleProperty("returnUrl", returnUrl);
            }
            // a new preview looks its page up again (see onStartPage)
            setModuleProperty("currentPage", null);
        }

        // Values are read back from module properties so they last across requests that don't
        // carry them.
        returnUrl = (String)getModuleProperty("returnUrl");
        groupId = (String)getModuleProperty("selectedGroupId");

        // When no place id matches, portalPages keeps the user's pages loaded by the parent.
        if (groupId != null){
            for (Iterator it = groupPageList.iterator(); it.hasNext();) {
                PrefPortalPlace rp = (PrefPortalPlace)it.next();
                if (rp.getId() != null && rp.getId().equalsIgnoreCase(groupId)){
                    portalPages = rp.getPlacePageList();
                    break;
                }
            }
        } else {
            throw new WcmException(locale, "server.PortalPagePreviewModule.missingGroupId", "Missing Group Id");
        }
    }

    /**
     * Locate the page with the specified id
     * @param pageId The id of the page to look for.
     * @return The located page or null if not found.
     */
    private PrefPortalPage getPageFromId(String pageId) {
        // Returns null without touching the stored roles when pageId is null or no page matches.
        PrefPortalPage returnPage = null;
        if (pageId != null) {
            int len = portalPages.size();
            for (int i = 0; i < len; i++) {
                PrefPortalPage iPage = (PrefPortalPage) portalPages.get(i);
                if (iPage.getId().equals(pageId)) {
                    returnPage = iPage;
                    // Store the roles tied to the page in the site preferences for the preview.
                    WcmSitePrefs.RestrictedFeature prefs =
                        sitePrefs.getRestrictedFeature("groupRolesId");
                    String[] lst = returnPage.getAccessRoles();
                    if ((lst != null) && (lst.length > 0)) {
                        // The feature gets its own copy of the array rather than the page's array;
                        // a page with no roles clears the feature's roles to null.
                        String[] dst = new String[lst.length];
                        System.arraycopy(lst, 0, dst, 0, lst.length);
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

    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
      // The page view value comes from the user's preferences
        String mode = controller.getPageParameter("mode");
        int scheme = (userPrefs.getHomePageView() > 0) ? userPrefs.getHomePageView() : 1;
        // The previewed page is cached in a module property. The first request of a preview looks it
        // up by pageId, and the preview's later requests reuse it.
        currentPage = (PrefPortalPage)getModuleProperty("currentPage");
        // Only a null cached page triggers the lookup, which is why a wizard start clears the
        // property.
        if (currentPage == null) {
            currentPage = getPageFromId(getController().getPageParameter("pageId"));
            if ( currentPage == null ){
                // The page has not been persisted yet; report an error.
                WcmException e = new WcmException(locale, "server.PortalPagePreviewModule.pageNotPersisted",
                "You must apply the changes to this page prior to running preview and setup.");
                // The error leads the user to a page that closes the preview window.
                e.setReturnUrl(getBasePath() + "/WcmCloseWindow.jsp");
                throw e;
            }
            setModuleProperty("currentPage", currentPage);
        }

        homePagePortletsList = currentPage.getPagePortletsList();
        homePageSettings = currentPage.getPageSettings();

        returnUrl = (String)getModuleProperty("returnUrl");
        // Unlike the parent, this ignores tabs and the tree and takes mode only from the page
        // parameter; scheme 1 with no mode gives "apps/home/HomePage1.jsp?profile=site".
        if (mode == null || mode.equalsIgnoreCase("reset"))
        {
           setJSP("apps/home/HomePage"+scheme+".jsp?profile=site");
        }
        else if (mode.equalsIgnoreCase("edit"))
        {
             // Editing returns to this preview with mode=reset rather than to the event URL.
             setJSP("apps/home/HomePageEdit"+scheme+".jsp?profile=site&"+"returnUrl"+"="+
                     WcmEncodingUtil.encodeURL(getPageUrl(null,"mode=reset")));
        }
        else if (mode.equalsIgnoreCase("max"))
        {
           setJSP("apps/home/HomePageMax"+scheme+".jsp?profile=site&mode="+mode);
        }
        else if (mode.equalsIgnoreCase("min") || mode.equalsIgnoreCase("restore"))
        {
           // Explicitly display the appropriate home page
          setJSP("apps/home/HomePage"+scheme+".jsp?profile=site");
          String id = controller.getPageParameterString("controllerName");
          if (id != null && id.length()>0)
          {
            // The min state is written onto the cached page's portlet, even though the profile is
            // site, unlike the parent's module-property handling.
            PrefsHomePagePortlet p = findUserPortlet(getHomePagePortlets(), id);
            if(p != null)
            {
               controller.getDataStore().setValue("homePageStateChange",Boolean.TRUE,false);
               if(mode.equalsIgnoreCase("min"))
                   p.put("min",true);
               else
                   p.put("min",false);
            }
          }
        }
    }

    public String constructPortletURL(PrefsHomePagePortlet p, String baseUrl, String inUrl, String mode) {
        String url = super.constructPortletURL(p,baseUrl,inUrl,mode);

        // The id parameter is added, URL-encoded, only when the request carries it.
        String id = controller.getPageParameterString("id");
        if (id != null)
            url = url + "&id=" + WcmEncodingUtil.encodeURL(id);
        return url;
    }

    /**
     * Only the module property changes; the returnUrl field picks up the value on the next
     * onStartPage.
     */
    public void setReturnUrl(String returnUrl) throws Exception {
        setModuleProperty("returnUrl", returnUrl);
    }
}
