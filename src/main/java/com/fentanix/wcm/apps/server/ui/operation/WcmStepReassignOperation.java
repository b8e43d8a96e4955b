package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.select.GranteeSelect;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.EProcessGranteeUtil;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WcmStepReassignOperation extends GranteeSelect {
  /**
   * name of this operation
   */
  private static final String name = "WcmStepReassignOperation"; //$NON-NLS-1$
  /**
   * name of the HTML form
   */
  private static final String formName = "StepReassignOperation"; //$NON-NLS-1$
  /**
   * Operation title message String constant
   */

  private static final WcmString wsTitle = new WcmString(
      "server.WcmStepReassignOperation.Title", "Reassign"); //$NON-NLS-1$ //$NON-NLS-2$
  private static final WcmString wsAcceptText = new WcmString(
      "server.WcmStepReassignOperation.AcceptText", "To Reassign to a new participant, click {0}Accept{1}"); //$NON-NLS-1$ //$NON-NLS-2$
  private static final WcmString wsExitText = new WcmString(
      "server.WcmStepReassignOperation.ExitText", //$NON-NLS-1$
      "To exit Reassign, click {0}Exit{1}");  //$NON-NLS-1$
  private static final WcmString wsCloseText = new WcmString(
      "server.WcmStepReassignOperation.CloseText", "To close Reassign, click {0}Close{1}"); //$NON-NLS-1$ //$NON-NLS-2$
  private static final WcmString wsEmptyStepName = new WcmString(
      "server.WcmStepReassignOperation.UndefinedStepName", "[undefined step name]"); //$NON-NLS-1$ //$NON-NLS-2$
  private static final WcmString wsReassignLabel = new WcmString(
      "server.WcmStepReassignOperation.ReassignLabel", //$NON-NLS-1$
      "Reassign step");  //$NON-NLS-1$
  /**
   * instance of eProcess data provider
   */
  private WcmEProcessDataProvider eProcessDataProvider = null;
  /**
   * eProcess-specific grantee utility, to search grantees in
   */
  private EProcessGranteeUtil granteeUtil;
  /**
   * name of the step element being processed
   */
  private String stepName;
  /**
   * delegate flag
   */
  private String delegateFlag;

  /**
   * constructor
   */
  public WcmStepReassignOperation() throws Exception {
    super();
    setName(name);
  }

  /**
  * initializes the operation and its children
  */
  public void initialize() throws Exception {
    eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider"); //$NON-NLS-1$
    if (eProcessDataProvider == null) {
      throw new WcmException(locale, "server.WcmStepReassignOperation.dataProviderUndefined", //$NON-NLS-1$
          "WcmEProcessDataProvider undefined: {0}", getName()); //$NON-NLS-1$
    }

    subscribeGlobalEvent("BannerClose"); //$NON-NLS-1$
    Document xmlDoc = (Document)eProcessDataProvider.getStepElement(false);
    Element stepElement = (Element)eProcessDataProvider.getStepElementNode(xmlDoc);
    stepName = stepElement.getAttribute("StepName"); //$NON-NLS-1$
    if (stepName == null || stepName.length() <= 0) {
      stepName = wsEmptyStepName.toString();
    }
    setSearchMode(USER_MODE);
    setSelectionMode(SINGLE_SELECTION_MODE);
    setOperationTitle(wsTitle, true);
    super.initialize();
    granteeUtil = new EProcessGranteeUtil();
    granteeUtil.setName("granteeUtil"); //$NON-NLS-1$
    granteeUtil.addDataProvider(eProcessDataProvider);
    controller.registerModule(granteeUtil);
    //delegateFlag
    delegateFlag = (String) getModuleProperty("DelegateFlag", ""); //$NON-NLS-1$ //$NON-NLS-2$
    //bannerModule
    bannerModule.setRenderImage(false);
    bannerModule.setVisibleLinks(true, false, false, false, true);
    //footerLinksBar
    getFooterLinksBar().setHideLeftAnchors(true);
  }

  public void onStartPage (HttpServletRequest request, HttpServletResponse response) throws Exception {
    super.onStartPage(request, response);
    setPath(stepName, wsReassignLabel);
  }

  public void onReassign(HttpServletRequest request, HttpServletResponse response) throws Exception {
    processDelegateFormField(request);

    //assign an step to an user/group
    String delegater = request.getParameter("granteeName"); //$NON-NLS-1$
    //DelegateFlag
    boolean delegate = false;
    if (this.delegateFlag != null && WcmString.compareIgnoreCase(delegateFlag, "on") == 0) { //$NON-NLS-1$
      delegate = true;
    }
    String domainId = getDomainId();
    WcmStepElementState stepElementState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);
    stepElementState.getVWStepElement().doLock(true);
    try {
      eProcessDataProvider.doStepElementReassign(domainId, delegater, delegate);
      eProcessDataProvider.resetClassProperties(true);
    } catch (Exception e) {
      //throw to remind the user
      WcmException we = new WcmException(locale, "server.WcmStepReassignOperation.noParticipantSelected", "No participant has been selected for reassignment"); //$NON-NLS-1$ //$NON-NLS-2$
      we.setTargetException(e);
      throw we;
    }

    String targetUrl = controller.getPageParameterString("targetUrl"); //$NON-NLS-1$
    if (targetUrl != null && targetUrl.length() > 0) {

      String eventTarget = controller.getPageParameterString("selectEventTarget"); //$NON-NLS-1$
      String eventName = controller.getPageParameterString("selectEventName"); //$NON-NLS-1$
      String command = controller.getPageParameterString("selectEventCommand"); //$NON-NLS-1$

      WcmURLBuilder refreshUrl = new WcmURLBuilder(getPageUrl (targetUrl, null));
      if (eventTarget != null && eventName != null) {
            refreshUrl.addParameter("eventTarget", eventTarget); //$NON-NLS-1$
            refreshUrl.addParameter("eventName", eventName); //$NON-NLS-1$
            if (command != null) {
                refreshUrl.addParameter("op", command); //$NON-NLS-1$
            }
      }
      
      WcmURLBuilder url = new WcmURLBuilder(
          WcmUi.encodeWindowId (
              getController().getWindowId(),
              getBasePath() + "/WcmCloseWindow.jsp")); //$NON-NLS-1$
      url.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl.toString())); //$NON-NLS-1$
      controller.sendRedirect (url.toString());

    }else {
      String returnURL = controller.getPageParameterString("returnUrl"); //$NON-NLS-1$
      if (returnURL!=null && returnURL.length()>0) {
        controller.sendRedirect (returnURL);
      } else {
        controller.closeWindow();
      }
    }
  }

  /**
   * adds the select user dialog operation module
   */
  protected void addSelectModule () throws Exception {
    selectModule = new UserSelectOperation();
  }

  //Overridden to
  //1) set the searchResult by granteeUtil, not service
  //2) set the maxResults' count returned
  public void onSearch(HttpServletRequest request, HttpServletResponse response) throws Exception {
    processDelegateFormField(request);
    searchType = request.getParameter("SearchType"); //$NON-NLS-1$
    searchPattern = request.getParameter("SearchPattern"); //$NON-NLS-1$
    searchResult = null;
    granteeUtil.cleanup(); // important to ensure we see fresh data
    if (searchPattern != null && searchPattern.trim().length() > 0) {
      //trim leading spaces from search pattern
      while (searchPattern.startsWith(" ")) { //$NON-NLS-1$
        searchPattern = searchPattern.substring(1);
      }
      int type;
      type = Integer.parseInt(searchType);
      switch(type) {
        case 2:
          type = 2;
          break;
        case 3:
          type = 3;
          break;
        case 4:
          type = 4;
          break;
      }

      String domainId = request.getParameter("domain"); //$NON-NLS-1$
      setModuleProperty("domainId", domainId); //$NON-NLS-1$

      if (granteeType.equals(String.valueOf(BaseObject.TYPE_USER))) {
        searchResult = granteeUtil.findUsers(domainId, searchPattern, type, getMaxResult()+1);
      } else {
        // this is a group search
        searchResult = granteeUtil.findGroups(domainId, searchPattern, type, getMaxResult()+1);
      }
    } else {
      //no search pattern specified - show the message and do not query the available users/groups
      patternNotSpecified = true;
    }
    setModuleProperty("granteeType", granteeType); //$NON-NLS-1$
    setModuleProperty("searchResult", searchResult); //$NON-NLS-1$
    setModuleProperty("searchType", searchType); //$NON-NLS-1$
    setModuleProperty("searchPattern", searchPattern); //$NON-NLS-1$
  }

  /**
   * handles the global event triggered when user presses the close icon in the banner
   */
  public void onBannerClose(GlobalEvent e) throws Exception {
    onClose(e.request, e.response);
    setActive(false);
  }

  /**
   * clears the stored delegate flag and cleans up the operation
   */
  public void cleanup() throws Exception {
    this.setModuleProperty("DelegateFlag", null); //$NON-NLS-1$
    super.cleanup();
  }
  /**
   * adds the exit link if a return url is given outside a popup, otherwise the close link
   */  
  protected void addExitButton() throws Exception {
    String returnURL = controller.getPageParameterString("returnUrl"); //$NON-NLS-1$
    if (returnURL!=null && !controller.isPopup()) {
      textLinksBarModule.addItem (wsExitText, getFormSubmitUrl (getFormName(), "Exit", null)); //$NON-NLS-1$
    } else {
      textLinksBarModule.addItem (wsCloseText, getFormSubmitUrl (getFormName(), "Close", null)); //$NON-NLS-1$
    }
  }
  /**
   * adds the command button for doing the step reassign
   */  
  protected void addCommandButton() throws Exception {
    textLinksBarModule.addItem (wsAcceptText, getFormSubmitUrl (getFormName(), "Reassign", null)); //$NON-NLS-1$
  }
  /**
   * returns the security realms available to the current user.
   * @return the list of security realms available to the current user
   */
  protected Document getRealmList() throws Exception {
    return granteeUtil.fetchSecurityDomains(false);
  }
  /**
   * returns the domain name, falling back to the default security domain of the data provider.
   * @return the domain name
   */
  protected String getDomainName() throws Exception {
    String domain = (String) getModuleProperty("domainName", ""); //$NON-NLS-1$ //$NON-NLS-2$
    if (domain.length() == 0) {
      String domainId = eProcessDataProvider.getDefaultSecurityDomain(); 
      if (domainId!=null) {
        setModuleProperty("domainId", domainId); //$NON-NLS-1$
        domain = super.getDomainName();
        setModuleProperty("domainName", domain); //$NON-NLS-1$
      }
    }
    return domain;
  }
  /**
   * process some form fields,
   */
  private void processDelegateFormField(HttpServletRequest request) throws Exception {
	//DelegateFlag
    String checkedFlag = request.getParameter("DelegateFlag"); //$NON-NLS-1$
    this.delegateFlag = checkedFlag;
    setModuleProperty("DelegateFlag", delegateFlag); //$NON-NLS-1$
  }
  /**
   * returns the active form name used by this operation
   */
  public String getFormName() {
    return formName;
  }

  /**
   * escapes the HTML special characters of a text value
   */
  private static String escapeHtml(String text) {
    if (text == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break; //$NON-NLS-1$
        case '<': sb.append("&lt;"); break; //$NON-NLS-1$
        case '>': sb.append("&gt;"); break; //$NON-NLS-1$
        case '"': sb.append("&quot;"); break; //$NON-NLS-1$
        case '\'': sb.append("&#39;"); break; //$NON-NLS-1$
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * class to display the the user select dialog for grantee selection
   */
  private class UserSelectOperation extends WcmUiModule {
    /**
     * message String
     */
    private WcmString wsDelegate = new WcmString("server.UserSelectOperation.Delegate", "Have the currently assigned participant approve work, before it progresses to next step in workflow."); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * renders the UserSelect for user property
     */
    public void render (Writer w) throws Exception {
      int totalCount = 0;
      NodeList granteeNodeList = null;
      if (searchResult != null) {
        if (granteeType.equalsIgnoreCase(String.valueOf(BaseObject.TYPE_USER))){
          granteeNodeList = searchResult.getElementsByTagName("user"); //$NON-NLS-1$
        } else {
          // this is a group search
          granteeNodeList = searchResult.getElementsByTagName("group"); //$NON-NLS-1$
        }
        totalCount = granteeNodeList.getLength();
      }
      //with warning
      if (totalCount > maxResults) {
        w.write ("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" class=\"wcmFormText\">"); //$NON-NLS-1$
        w.write ("<tr>"); //$NON-NLS-1$
        w.write ("<td>"); //$NON-NLS-1$
        w.write ("<img border=\"0\" width=\"16\" height=\"16\" src=\""); //$NON-NLS-1$
        w.write ("images/state/Warning16.gif"); //$NON-NLS-1$
        w.write ("\" title=\""); //$NON-NLS-1$
        w.write (wsWarning.toString(locale));
        w.write ("\"/>"); //$NON-NLS-1$
        w.write ("&nbsp;");
        w.write (wsStatus.toString(locale, String.valueOf(maxResults)));
        w.write ("&nbsp");
        w.write ("</td>"); //$NON-NLS-1$
        w.write ("</tr>"); //$NON-NLS-1$
        w.write ("<tr>"); //$NON-NLS-1$
        w.write ("<td>&nbsp;</td>"); //$NON-NLS-1$
        w.write ("</tr>"); //$NON-NLS-1$
        w.write ("</table>"); //$NON-NLS-1$
        totalCount = maxResults;
      }

      w.write ("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" class=\"wcmFormText\">"); //$NON-NLS-1$
      w.write ("<tr>"); //$NON-NLS-1$
      w.write ("<td>"); //$NON-NLS-1$
      w.write ("<select size=\"10\" style=\"width:100%\" class=\"wcmFormInput\" name=\"granteeName\">"); //$NON-NLS-1$
      for (int i = 0; i < totalCount; i++) {
        Node granteeNode = granteeNodeList.item(i);
        String shortName = XMLNodeUtil.getChildNodeText(granteeNode, "shortname"); //$NON-NLS-1$
        String displayName = XMLNodeUtil.getChildNodeText(granteeNode, "dispname"); //$NON-NLS-1$
        String distinguishedName = XMLNodeUtil.getChildNodeText(granteeNode, "name"); //$NON-NLS-1$
        w.write ("<option name=\"" + escapeHtml(displayName) + "\" value=\"" + escapeHtml(shortName) + (i == 0 ? "\" selected" : "\"") + "/>" + escapeHtml(displayName) + " (" + escapeHtml(distinguishedName) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      w.write ("</select>"); //$NON-NLS-1$
      w.write ("</td>"); //$NON-NLS-1$
      w.write ("</tr>"); //$NON-NLS-1$
      
      // write the checkbox
      w.write ("<tr><td>&nbsp;</td></tr>"); //$NON-NLS-1$
      w.write ("<tr>"); //$NON-NLS-1$
      w.write ("<td class='wcmFormInput'>"); //$NON-NLS-1$
      if (delegateFlag!=null && delegateFlag.equalsIgnoreCase("ON")) { // ignore case //$NON-NLS-1$
        w.write ("<input name='DelegateFlag' type='checkbox' value='ON' checked>&nbsp;"+wsDelegate.toString(locale)+"</input>"); //$NON-NLS-1$ //$NON-NLS-2$
      } else {
        w.write ("<input name='DelegateFlag' type='checkbox' value='ON'>&nbsp;"+wsDelegate.toString(locale)+"</input>"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      w.write ("</td>"); //$NON-NLS-1$
      w.write ("</tr>"); //$NON-NLS-1$

      // write ending blank row
      w.write ("<tr><td>&nbsp;</td></tr>"); //$NON-NLS-1$
      w.write ("</table>"); //$NON-NLS-1$
    }
  }
}
