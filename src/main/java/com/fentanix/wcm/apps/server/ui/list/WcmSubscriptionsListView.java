/*
 * Lists the workflow subscriptions of the current object store, caching the result as a DOM
 * document in a module property of the authoring data provider keyed by store name. initialize
 * reads the navigation state, builds the cache key, picks up any cached document and configures
 * the stylesheet. onStartPage applies the user's page size and runs the subscription search only
 * when a refresh was requested or nothing is cached, and only for a non-empty store name. It then
 * stores and shows the result. render falls back to a notice when no XML is set, and onSelect
 * records the chosen item in the navigation state.
 */
package com.fentanix.wcm.apps.server.ui.list;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSubscription;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Displays a list workflow subscrition objects.
 */
public class WcmSubscriptionsListView extends WcmItemsListView {

  private static final WcmString wsNotAvailable = new WcmString(
      "server.WcmSubscriptionsListView.NotAvailable",
      "Workflow Subscriptions not available.");

  private WcmAuthoringDataProvider authoringDataProvider = null;
  private WcmNavigationDataProvider navDataProvider = null;
  /**
   * Built once in initialize; for example, store name OS1 gives SearchWorkflowSubscriptionsOS1,
   * and the key does not follow later changes of the store name.
   */
  private String WFSubCacheKey = null;
  private Document wfSubxml = null;
  private WcmNavigationState navState = null;
  /**
   * Set by refresh() and not cleared anywhere in this class, so once set every later start page
   * with a store name runs the search again.
   */
  private boolean refresh = false;

  /**
   * Initialization of the component.
   */
  public void initialize() throws Exception {

    super.initialize();

    authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
    navDataProvider = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");

    navState = WcmNavigationState.getInstance(navDataProvider);
    // Computed after super.initialize and the data provider lookups, since it needs the navigation
    // state's store name.
    WFSubCacheKey = "SearchWorkflowSubscriptions" + navState.objectStoreName;

    // read the cached xml
    wfSubxml = (Document) authoringDataProvider.getModuleProperty(WFSubCacheKey);

    setXSL("list" + File.separator + "WcmWorkflowLinksListView.xsl");

    setXSLParameter("selectedObjects", "wcm:workflowsubscription");
    setXSLParameter("selectMode", true);
    setXSLParameter("eventURL", getEventUrl());
    // Event links post back to this module, while redirects go to the controller's GetInfo event.
    setXSLParameter("redirectURL", getControllerEventUrl("GetInfo"));
    setXSLParameter("currentPageURL",
        WcmEncodingUtil.encodeURL(WcmUi.encodeWindowId(getController().getWindowId(),
            getBaseUrl())));
  }

  /**
   * Component rendering method. Called from the parent document and used to output component's
   * start tags, content, and end tags.
   * 
   * @param w the writer for generating output
   */
  public void render(Writer w) throws Exception {
    // Without XML the base list is skipped, and a separator line plus the localized not-available
    // message is written instead.
    if (this.getXML() != null) {
      super.render(w);
    }
    else {

      // Display not available text.
      w.write("<br>");
      w.write("<table cellSpacing=\"0\" cellPadding=\"0\" width=\"85%\" align=\"center\" border=\"0\">");
      w.write("<tbody>");
      w.write("<tr>");
      w
          .write("<td class=\"wcmSeparator\" width=\"100%\" bgColor=\"#666666\" colSpan=\"3\"><img height=\"1\" alt=\"\" src=\"images/web/common/Spacer.gif\" width=\"1\"></td>");
      w.write("</tr>");
      w.write("</tbody>");
      w.write("</table>");

      w.write("<table cellSpacing=\"0\" cellPadding=\"0\" width=\"85%\" align=\"center\" border=\"0\">");
      w.write("<tbody>");
      w.write("<tr>");
      w.write("<td class=\"wcmPathText\" width=\"100%\">" + wsNotAvailable.toString(locale)
          + "</td>");
      w.write("</tr>");
      w.write("</tbody>");
      w.write("</table>");
    }
  }

  /**
   * Force list view to run query instead of data from a cache.
   */
  public void clearCache() throws Exception {
    // Clears only the module property; the document already held in wfSubxml stays in use until
    // refresh is called.
    authoringDataProvider.setModuleProperty(WFSubCacheKey, null);
  }

  /**
   * Refresh the contents this component.
   */
  public void refresh() throws Exception {
    refresh = true;
  }

  public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception {
    // The id is stored as sent, while the label is decoded first.
    navState.selectedID = request.getParameter("id");
    navState.selectedLabel = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
  }

  /**
   * On start page event handler.
   * 
   * @param request the request object
   * @param response the response object
   */
  public void onStartPage(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    WcmEProcessDataProvider epdp = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");

    // Get a reference to the workplace config object for user preferences
    WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
    config.getObjectStorePrefs(navState.objectStoreName);
    WcmSitePrefs sitePrefs = config.getSitePrefs();

    // Set page size.
    setPageSize(sitePrefs.getMagazinePageSize());
    setShowItemsFound(true);

    // With refresh false and a cached document present, no search runs; a null or empty store name
    // also skips the search, and the cached or null document is shown.
    if ((refresh || wfSubxml == null) && navState.objectStoreName != null
        && !navState.objectStoreName.equals("")) {
      WcmSearchDataProvider sdp = (WcmSearchDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider");
      // Relative stylesheet path built with the platform separator, for example
      // /WEB-INF/xsl/include/WcmAdoTransform.xsl on Unix-like systems.
      String XSLFile = File.separator + "WEB-INF" + File.separator + "xsl" + File.separator
          + "include" + File.separator + "WcmAdoTransform.xsl";
      wfSubxml = WcmXMLSubscription.getXMLSubscriptionsRelative(sdp, XSLFile,
          navState.objectStoreName);
      // Stored under the cache key so that initialize can pick it up later.
      authoringDataProvider.setModuleProperty(WFSubCacheKey, wfSubxml);
    }

    // Set XML.
    setXML(wfSubxml);
  }
}
