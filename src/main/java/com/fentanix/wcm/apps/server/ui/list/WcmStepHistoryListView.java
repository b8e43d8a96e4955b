/*
 * Lists the step log entries of one work item as a paged list rendered through an XSL stylesheet.
 * The item is identified by the queueName and wobNum class properties on the eProcess data
 * provider. initialize sets default columns for cycle, participant, completion date and response
 * unless the page supplies them. onStartPage applies the user's page size and list mode, then
 * loads the translated history for the map named by the HistoryMap module property.
 */
package com.fentanix.wcm.apps.server.ui.list;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.EProcessMultilingualUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * displays a list of step logs for a workflow.
 */
public class WcmStepHistoryListView extends WcmItemsListView {

  private WcmEProcessDataProvider eProcessDataProvider = null;
  private EProcessMultilingualUtil eProcessMultilingualUtil = null;

  /**
   * Initialization of the component.
   */
  public void initialize() throws Exception {
    eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
    eProcessMultilingualUtil = new EProcessMultilingualUtil(eProcessDataProvider, locale);
    if (getXSLParameter("labelsOfProperties") == null) {
      // Labels pair by index with the property names below: Cycle with OccuranceNumber,
      // Participant with ParticipantName, Completed with CompletionDate, Response with Response.
      String[] columnLabels = new String[4];
      columnLabels[0] = WcmString.localize(locale, "server.WcmStepHistoryListView.Cycle", "Cycle");
      columnLabels[1] = WcmString.localize(locale, "server.WcmStepHistoryListView.Participant",
          "Participant");
      columnLabels[2] = WcmString.localize(locale, "server.WcmStepHistoryListView.Completed",
          "Completed");
      columnLabels[3] = WcmString
          .localize(locale, "server.WcmStepHistoryListView.Response", "Response");
      setColumnLabels(columnLabels);
    }
    if (getXSLParameter("namesOfProperties") == null) {
      String[] displayedProperties = new String[4];
      displayedProperties[0] = "OccuranceNumber";
      displayedProperties[1] = "ParticipantName";
      displayedProperties[2] = "CompletionDate";
      displayedProperties[3] = "Response";
      setDisplayedProperties(displayedProperties);
    }

    super.initialize();

    setXSL("list" + File.separator + "WcmStepHistoryListView.xsl");
    setShowItemsFound(true);
  }

  /**
   * ON Start Page event handler.
   * 
   * @param request the request object
   * @param response the response object
   */
  public void onStartPage(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());

    // get user preferences
    setPageSize(config.getSitePrefs().getMagazinePageSize());
    int listViewMode = config.getCommonPrefs().getListViewMode();
    // List view mode 2 turns off the detailed view; any other value leaves the current setting
    // unchanged.
    if (listViewMode == 2) {
      setDetailedView(false);
    }

    String queueName = (String) eProcessDataProvider.getClassProperty("queueName");
    String wobNumber = (String) eProcessDataProvider.getClassProperty("wobNum");
    // Thrown before the try block, so a missing queue name or work object number reaches the
    // caller instead of showing an empty list.
    if (queueName == null || wobNumber == null) {
      throw new WcmException(locale, "server.WcmStepHistoryListView.NoQueue",
          "No queue or wob number specified.");
    }

    try {
      // May be null when no map was chosen; it is passed on unchanged.
      String selectedMap = (String) eProcessDataProvider.getModuleProperty("HistoryMap");
      Document domStepHistoryXML = (Document) eProcessMultilingualUtil.getStepHistoryTranslated(
          queueName, wobNumber, selectedMap, false);
      // A null result and any exception below both produce an empty root element, so the list
      // shows zero items rather than failing.
      if (domStepHistoryXML != null) {
        setXML(domStepHistoryXML);
      }
      else {
        setXML("<?xml version=\"1.0\" encoding=\"UTF-8\"?><eProcessRtXML></eProcessRtXML>");
      }
    }
    catch (Exception e) {
      setXML("<?xml version=\"1.0\" encoding=\"UTF-8\"?><eProcessRtXML></eProcessRtXML>");
    }
  }
}
