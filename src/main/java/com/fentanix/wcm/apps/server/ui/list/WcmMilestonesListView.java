/*
 * Shows the milestones of one workflow item as a paged list rendered through an XSL stylesheet.
 * initialize fetches the eProcess data provider and picks the milestone event level. When the page
 * supplies no columns, it also sets default ones before handing over to the base list. onStartPage
 * then decides which item to show: from a work object number and queue, from a workflow number
 * with workspace and work class ids, or from the data provider's class properties. It loads that
 * item's translated milestones as the list XML. setMilestoneViewType must run before initialize
 * and onStartPage because both read the view type, and the panel interface methods do nothing and
 * report no changes.
 */
package com.fentanix.wcm.apps.server.ui.list;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.EProcessMultilingualUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;
import java.io.Writer;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * displays a list of milestone objects for a workflow.
 */
public class WcmMilestonesListView extends WcmItemsListView implements WcmViewPanelInterface {

  /** Constant for displaying all steps view */
  public static int STEP_VIEW = 1;
  /** Constant for displaying tracker view */
  public static int TRACKER_VIEW = 2;

  /** Constant defining an operation of the step processor */
  public static int STEP_PROCESSOR = 1;
  /** Constant defining an operation of email notification */
  public static int EMAIL_NOTIFICATION = 2;

  private WcmEProcessDataProvider eProcessDataProvider;
  private EProcessMultilingualUtil eProcessMultilingualUtil = null;
  /**
   * The item identifiers below are filled in by onStartPage; queueName keeps its previous value in
   * the workflow-number branch.
   */
  private String wobNumber = null;
  private String queueName = null;
  private String workflowNumber = null;
  /**
   * These stay -1 unless the workSpaceId and workClassId page parameters are present, and they
   * keep values from an earlier page start when a later one omits them.
   */
  private int workSpaceId = -1;
  private int workClassId = -1;
  private int opType;
  private int viewType = STEP_VIEW;
  /**
   * Replaced in initialize by the preferred level unless the view is the tracker, so a
   * setEventLevel call made before initialize only lasts in tracker view.
   */
  private int eventLevel = 1;
  /**
   * Starts at 10 and changes only through onPageSizeChange; it is applied to the list at the end
   * of each onStartPage.
   */
  private int pageSize = 10;

  /**
   * Initialization of the component.
   */
  public void initialize() throws Exception {
    eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
    eProcessMultilingualUtil = new EProcessMultilingualUtil(eProcessDataProvider, locale);
    if (viewType != TRACKER_VIEW) {
      eventLevel = getPreferedMilestoneEventLevel();
    }
    // Defaults are used only when the page did not supply labels; label index 0 pairs with
    // property "Message" and index 1 with "Reached", so the two arrays must stay in the same
    // order.
    if (getXSLParameter("labelsOfProperties") == null) {
      String[] sColumnLabels = new String[2];
      sColumnLabels[0] = WcmString.localize(locale, "server.WcmMilestonesListView.Message",
          "Message");
      sColumnLabels[1] = WcmString.localize(locale, "server.WcmMilestonesListView.DateReached",
          "Date Reached");
      setColumnLabels(sColumnLabels);
    }
    if (getXSLParameter("namesOfProperties") == null) {
      String[] sDisplayedProperties = new String[2];
      sDisplayedProperties[0] = "Message";
      sDisplayedProperties[1] = "Reached";
      setDisplayedProperties(sDisplayedProperties);
    }

    super.initialize();

    setXSL("list" + File.separator + "WcmMilestonesListView.xsl");
    setShowItemsFound(true);
  }

  /**
   * On Start Page event handler.
   */
  public void onStartPage(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    super.onStartPage(request, response);

    WcmController theController = getController();
    workflowNumber = theController.getPageParameter("workflowNumber");
    wobNumber = theController.getPageParameter("wobNum");
    // A non-empty wobNum takes precedence over workflowNumber; with neither, the item comes from
    // class properties already stored on the data provider.
    if (wobNumber != null && wobNumber.length() > 0) {
      String sEncodedQueue = theController.getPageParameter("queueName");
      // The queue name arrives URL-encoded; a missing parameter leaves queueName null, which later
      // sends the query to the roster.
      queueName = (sEncodedQueue == null) ? null : URLDecoder.decode(sEncodedQueue);
      opType = STEP_PROCESSOR;
    }
    else if (workflowNumber != null && workflowNumber.length() > 0) {

      String sWorkClassId = theController.getPageParameter("workClassId");
      if (sWorkClassId != null && sWorkClassId.length() > 0) {
        // parseInt throws NumberFormatException on a non-numeric value, and this runs before the
        // try block, so the exception leaves onStartPage.
        workClassId = Integer.parseInt(sWorkClassId);
      }

      String sWorkSpaceId = theController.getPageParameter("workSpaceId");
      if (sWorkSpaceId != null && sWorkSpaceId.length() > 0) {
        workSpaceId = Integer.parseInt(sWorkSpaceId);
      }
      opType = EMAIL_NOTIFICATION;
    }
    else {
      queueName = (String) eProcessDataProvider.getClassProperty("queueName");
      wobNumber = (String) eProcessDataProvider.getClassProperty("wobNum");
      opType = STEP_PROCESSOR;
    }

    boolean reachedMilestoneOnly = true;
    // Tracker view asks for all milestones, step view only for those already reached.
    if (viewType == TRACKER_VIEW) {
      reachedMilestoneOnly = false;
    }

    try {
      Document domMileStonesXML;
      if (opType == STEP_PROCESSOR) {

        // With a queue name the milestones are read through the queue; otherwise through the
        // roster, passing the null or empty name along.
        if (queueName != null && queueName.length() > 0) {
          domMileStonesXML = (Document) eProcessMultilingualUtil.getMilestonesTranslated(
              queueName, wobNumber, eventLevel, false, reachedMilestoneOnly, true);
        }
        else {
          domMileStonesXML = (Document) eProcessMultilingualUtil.getMilestonesTranslatedFromRoster(
              queueName, wobNumber, eventLevel, false, reachedMilestoneOnly, true);
        }

      }
      else {
        domMileStonesXML = (Document) eProcessMultilingualUtil.getMilestonesTranslated(workSpaceId,
            workClassId, workflowNumber, eventLevel, false, reachedMilestoneOnly);
      }
      setXML(domMileStonesXML);
    }
    catch (Exception e) {
      // Any failure while loading yields an empty root element, so the list shows no items instead
      // of an error.
      setXML("<?xml version=\"1.0\" encoding=\"UTF-8\"?><eProcessRtXML></eProcessRtXML>");
    }

    // Reapplied on each start page so a size chosen through onPageSizeChange takes effect on the
    // next page.
    setPageSize(pageSize);
  }

  /**
   * On Page Size Change event handler.
   * 
   * @param e the event object
   */
  public void onPageSizeChange(GlobalEvent e) throws Exception {
    String size = e.request.getParameter("size");
    // A missing or non-numeric size parameter makes parseInt throw; the new size is only applied
    // at the next onStartPage.
    pageSize = Integer.parseInt(size);
  }

  /**
   * sets the event level for the list.
   * 
   * @param level
   */
  public void setEventLevel(int level) {
    eventLevel = level;
  }

  /**
   * sets the type of view (STEP_VIEW or TRACKER_VIEW)
   * 
   * @param type
   */
  public void setMilestoneViewType(int type) {
    viewType = type;
  }

  public void render(Writer w) throws Exception {
    super.render(w);
  }

  public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception {

  }

  public void panelFinish(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

  }

  /**
   * The view holds no editable state, so the panel never reports changes and needs no Apply
   * button.
   */
  public boolean isModified() throws Exception {
    return false;
  }

  public boolean isApplyButtonRequired() throws Exception {
    return false;
  }

  /**
   * The level is cached as a string module property. On first use it is read from the site
   * preferences and stored, so later calls skip the preferences; for example, a preference of 3 is
   * stored as "3" and parsed back to 3.
   */
  private int getPreferedMilestoneEventLevel() throws Exception {
    String sEventLevel = (String) eProcessDataProvider.getModuleProperty("milestoneEventLevel");

    if (sEventLevel == null) {

      WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());

      // get user preferences
      sEventLevel = Integer.toString(config.getSitePrefs().getStepMilestoneLevel());

      eProcessDataProvider.setModuleProperty("milestoneEventLevel", sEventLevel);
    }
    return Integer.parseInt(sEventLevel);
  };
}
