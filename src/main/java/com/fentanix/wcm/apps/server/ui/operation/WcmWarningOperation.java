package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.apps.server.ui.WcmOperationPathViewModule;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * WcmWarningOperation displays a message.<p>
 * It is configured through page parameters:
 * <LI>The title of the operation.
 * <LI>The title of the path.
 * <LI>The path value.
 * <LI>The warning message to the user.
 * <LI>The label info of the path.
 * <LI>The select text.
 * <LI>The URL to direct to on select.
 * <p>
 * The initialization parameters are:<p>
 * title: The operation title. If not set the default is set.<br>
 * type: The operation title type. Can take any of the following values:
 * <LI>WcmWarningOperation.PRIMARY_TITLE: To display the title as a primary title.
 * <LI>WcmWarningOperation.SECONDARY_TITLE: To display the title as a secondary title.
 * The default style of the title is the primary title style.
 * <br>
 * selectText: The text of the select button. If not set the selection button is not added.<br>
 * selectWord: This word is displayed as the link.<br>
 * path: The title of the path. For example, "Error In ". The default is the configured "Path" label.<br>
 * pathValue: The current path where the warning has occurred. For example, Cabinet1=>Folder1.
 * If the path value is not provided, no path anchor is added.<br>
 * warning: The warning message displayed to the user.<br>
 * hidePath: To hide the path. If set to "1" the path title is not displayed.<br>
 * pathLabelInfo: The label info of the path. For example: NLS1. The label info is
 * not set if it is not provided.<br>
 * returnUrl: The returnUrl which can be set to null to close the operation.
 * <br>
 * selectUrl: The selectUrl which can be set to a question form. For some cases
 * we need to process onSubmit in WcmWarningOperation before redirecting to specific module.
 * <br>
 * selectEventTarget: Specify the selectEventTarget of selectUrl.
 * <br>
 * selectEventName: Specify the selectEventName of selectUrl.
 * <br>
 * returnTarget: Specify the return event target.
 * <br>
 * returnEventName: Specify the return event name.
 *
 */
public class WcmWarningOperation extends WcmWorkplaceLayoutModule {
  /**
   * Primary title type.
   */
  public static final String PRIMARY_TITLE = "0";
  /**
   * Secondary title type.
   */
  public static final String SECONDARY_TITLE = "1";
  /**
   * The default for the title of the operation.
   */
  private static final WcmString wsDefaultTitle = new WcmString("server.WcmWarningOperation.DefaultTitle", "Warning");
  /**
   * The default for the path title.
   */
  private static final WcmString wsDefaultPathTitle = new WcmString("server.WcmWarningOperation.DefaultPathTitle", "{0}");
  /**
   * The label of the close text.
   */
  private static final WcmString wsCloseText = new WcmString("server.WcmWarningOperation.CloseText" , "To close, click {0}Close{1}");
  /**
   * The label of the exit text.
   */
  private static final WcmString wsExitText = new WcmString("server.WcmWarningOperation.ExitTxt" , "To exit, click {0}Exit{1}");
  /**
   * The label of the continue text.
   */
  private static final WcmString wsContinueText = new WcmString("server.WcmWarningOperation.ContinueTxt" , "To continue, click {0}Continue{1}");
  /**
   * Used to show the warning message.
   */
  private WcmOperationPathViewModule warningModule = new WcmOperationPathViewModule();
  /**
   * Used to add the select button and close button.
   */
  private WcmTextLinksBar linksBar = new WcmTextLinksBar();
  /**
   * Controller of the module.
   */
  private WcmController controller;
  /**
   * The return url of the operation.
   */
  private String returnUrl;

  /**
   * WcmWarningOperation default constructor.
   */
  public WcmWarningOperation() {
    super();
  }

  /**
   * Initializes the operation from the page parameters.
   */
  public void initialize() throws Exception {
    controller = getController();
    // The operation title
    String title = WcmEncodingUtil.decodeLabel(controller.getPageParameter("title"));
    // The title type (primary or secondary).
    String titleType = controller.getPageParameter("type");
    // The path title
    String path = WcmEncodingUtil.decodeLabel(controller.getPageParameter("path"));
    // The path value
    String pathValue = WcmEncodingUtil.decodeLabel(controller.getPageParameter("pathValue"));
    // The path label info value
    String pathLabel = WcmEncodingUtil.decodeLabel(controller.getPageParameter("pathLabelInfo"));
    // The text that will be diplayed in the select button
    String selectText = WcmEncodingUtil.decodeLabel(controller.getPageParameter("selectText"));
    // The select word is displayed as the link
    String selectWord = WcmEncodingUtil.decodeLabel(controller.getPageParameter("selectWord"));
    // The warning message
    String warning = WcmEncodingUtil.decodeLabel(controller.getPageParameter("warning"));
    // To hide the path value
    String hidePath = WcmEncodingUtil.decodeLabel(controller.getPageParameter("hidePath"));
    // To add continue button
    String addContinue = controller.getPageParameter("addContinue");
    // The return url.
    returnUrl = controller.getPageParameter("returnUrl");
    if (returnUrl != null && !controller.isLocalTarget(returnUrl))
      returnUrl = null;
    // Hide the path if the hidePath variable is true
    if (hidePath!=null && hidePath.equals("1")) {
      warningModule.setHidePath(true);
    } else {
      // Set the path value if provided
      if (path!=null) {
        warningModule.setTitle(new WcmString(locale, "server.WcmWarningOperation.Path", "{0}", path));
      } else { //need to add the default value
        String configuredPathLabel = wsDefaultPathTitle.toString( locale, LabelConfiguration.getConfiguredLabelResource("Path", locale));
        warningModule.setTitle(configuredPathLabel);
      }
      if (pathValue!=null) {
        WcmAnchor pathAnchor = new WcmAnchor((String) null, pathValue);
        pathAnchor.setDisabled(true);
        warningModule.addAnchor(pathAnchor);
      }
    }
    // Set the warning message
    if (warning!=null)
      warningModule.setMessage(new WcmString(locale, "server.WcmWarningOperation.WarningMessage", "{0}", warning));
    // Set the label info
    if (pathLabel!=null) {
      warningModule.setLabelInfo(new WcmString(locale, "server.WcmWarningOperation.PathLabelInfo", "{0}",pathLabel));
    }
    addModule(warningModule, "warningModule");
    // Add the select button and the close button.
    if (selectText!=null && selectWord!=null) {
      WcmString textLinksItem = new WcmString(locale, "server.WcmWarningOperation.SelectItem", "{0}","" + selectText.trim() + " {0}" + selectWord + "{1}");
      linksBar.addItem(textLinksItem.toString(locale), getEventUrl( "Submit"));
    } else if (addContinue!=null && addContinue.length()>0) {
      String continueUrl = WcmEncodingUtil.decodePath(controller.getPageParameter("continueUrl"));
      if (continueUrl == null || controller.isLocalTarget(continueUrl))
        linksBar.addItem(wsContinueText.toString(locale), continueUrl);
    }
    WcmString closeButtonText = wsExitText;
    if (returnUrl==null || returnUrl.length()==0)
      closeButtonText = wsCloseText;
    String closeURL = getEventUrl( "Close");
    linksBar.addItem(closeButtonText.toString(locale), closeURL);
    addModule(linksBar, "linksBar");

    // Add the operation title. User can mark the title as a primary or secondary title.
    if (title!=null) {
      if (titleType!=null && titleType.equalsIgnoreCase(SECONDARY_TITLE)) {
        // The secondary title is set if the type is set equal to SECONDARY_TITLE.
        this.setOperationTitle(new WcmString(locale, "server.WcmWarningOperation.Title", "{0}", title), false); // Set as secondary title
      } else {
        // This call to set the title will set it as a primary title.
        this.setOperationTitle(new WcmString(locale, "server.WcmWarningOperation.Title", "{0}", title)); // Set as primary title
      }
    } else {
      this.setOperationTitle(wsDefaultTitle);
    }
    // To render only the message, title and path
    setMode(OPERATION_MODE);

    super.initialize();
  }

  /**
   * Hook method, where we can change the appearance of the module.
   *
   * @param request The incoming servlet request.
   * @param response The incoming servlet response.
   */
  public void onStartPage (HttpServletRequest request, HttpServletResponse response) throws Exception {
    super.onStartPage(request, response);
    if (returnUrl==null || returnUrl.length()==0) {
      footerLinksBarModule.setHideLeftAnchors(true);
      // do not render the banner image.
      bannerModule.setRenderImage(false);
      // To display only the links on the tabs that are required.
      bannerModule.setVisibleLinks(true, false, false, false, true);
    }
  }

  /**
   * Hook method for the Select button.
   *
   * @param request The incoming servlet request.
   * @param response The incoming servlet response.
   */
  public void onSubmit(HttpServletRequest request, HttpServletResponse response) throws Exception {
    String selectUrl = WcmUi.encodeWindowId(request, controller.getPageParameter( "selectUrl"));
    if (selectUrl != null && !controller.isLocalTarget(selectUrl))
      selectUrl = null;
    String eventTarget = controller.getPageParameter( "selectEventTarget");
    String eventName = controller.getPageParameter( "selectEventName");
    if (eventTarget!=null && eventName!=null) {
      WcmURLBuilder url = new WcmURLBuilder(selectUrl);
      url.addParameter("eventTarget", eventTarget);
      url.addParameter("eventName", eventName);
      redirectTo(url.toString());
    } else {
      redirectTo(selectUrl);
    }
  }

  /**
   * Hook method for the Close button.
   *
   * @param request The incoming servlet request.
   * @param response The incoming servlet response.
   */
  public void onClose(HttpServletRequest request, HttpServletResponse response) throws Exception {
    if (IntegrationUtil.isThickClientWindow(controller) || IntegrationUtil.isWebBasedWindow(controller)) {
      String returnTarget = controller.getPageParameter( "returnTarget");
      String returnEventName = controller.getPageParameter( "returnEventName");
      String cancel = controller.getPageParameter( "cancelCommand");
      if (returnTarget!=null && returnEventName!=null) {
        WcmURLBuilder returnURL = new WcmURLBuilder(returnUrl);
        returnURL.addParameter("eventTarget", returnTarget);
        returnURL.addParameter("eventName", returnEventName);
        redirectTo(WcmUi.encodeWindowId(request, returnURL.toString()));
      } else if (cancel!=null && cancel.equals("1")) {
        IntegrationUtil.sendCancelledResponse(controller);
      } else {
        redirectTo(WcmUi.encodeWindowId(request, returnUrl));
      }
    } else {
      redirectTo(WcmUi.encodeWindowId(request, returnUrl));
    }
  }

  /**
   * To redirect the request to a dest url, or close the window if none is given.
   *
   * @param destUrl The dest url which may be a return url, a select url or a continue url.
   */
  private void redirectTo(String destUrl) throws Exception {
    if (destUrl!=null && destUrl.length()>0) {
      getController().sendRedirect(destUrl);
    } else {
      getController().closeWindow();
    }
  }

}
