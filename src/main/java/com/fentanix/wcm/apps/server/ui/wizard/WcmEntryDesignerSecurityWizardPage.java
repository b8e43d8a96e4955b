package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.apps.server.ui.info.WcmEntrySecurityInfoPage;
import com.fentanix.wcm.apps.server.ui.select.WcmEditPage;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmAuthoringUtil;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Wizard Page class for Security for an object. This page is used by the
 * entry designer wizard.
 * </p>
 * <p>
 * Content from this JavaDoc is gathered to provide the content for the online
 * help. For this reason it may contain some HTML tags like line breaks, lists
 * and hyperlinks. The following tags are not allowed: title, headers,
 * horizontal lines, forms, lt, gt, amp.
 * </p>
 * <pre>
 * properties:
 * key name ="value">comment
 * server.WcmEntryDesignerSecurityWizardPage.display="Select Security step
 * display setting">Display name for hide/show section
 * server.WcmEntryDesignerSecurityWizardPage.hide="Hide Set Security step"
 * server.WcmEntryDesignerSecurityWizardPage.show="Show Set Security step"
 * </pre>
 */
public class WcmEntryDesignerSecurityWizardPage extends WcmSecurityWizardPage implements WcmPanelValidationInterface {

  /** display name for hide/show section */
  protected WcmString wsDisplay;

  protected WcmString wsHideMsg;
  protected WcmString wsShowMsg;

  /** Authoring data provider */
  private WcmAuthoringDataProvider adp = null;
  private WcmAuthoringState authorState = null;
  private WcmEditPage editPage = null;
  private WcmEntrySecurityInfoPage securityInfo;

  protected int nMode;

  /**
   * Constructor
   * 
   * @param nMode
   *          mode used
   * @throws Exception
   *           if something goes wrong.
   */
  public WcmEntryDesignerSecurityWizardPage(int nMode) throws Exception {
    super(nMode);
    wsDisplay = new WcmString("server.WcmEntryDesignerSecurityWizardPage.display",
        "Select Security step display setting");
    wsHideMsg = new WcmString("server.WcmEntryDesignerSecurityWizardPage.hide", "Hide Set Security step");
    wsShowMsg = new WcmString("server.WcmEntryDesignerSecurityWizardPage.show", "Show Set Security step");

    // The form name comes from the info page the superclass holds at this point. securityInfo
    // replaces that page only in initialize.
    editPage = new WcmEditPage(getSecurityInfoPage().getFormName(), wsDisplay, wsShowMsg, wsHideMsg);
    securityInfo = new WcmEntrySecurityInfoPage(nMode);
    this.nMode = nMode;
  }

  /**
   * Constructor
   * 
   * @throws Exception
   *           if something goes wrong.
   */
  public WcmEntryDesignerSecurityWizardPage() throws Exception {
    this(1);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.fentanix.wcm.toolkit.server.base.WcmModule#initialize()
   */
  public void initialize() throws Exception {
    // The locale is set first so the exception below is built in the client's locale.
    locale = getController().getClientLocale();
    WcmAuthoringState.setKey("_entryTemplateAuthorPageState", this);
    WcmNavigationState.setKey("_entryTemplateNavigationPageState", this);

    adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
    if (null == adp) {
      throw new WcmException(locale, "server.WcmEntryDesignerSecurityWizardPage.DataProviderUndefined",
          "DataProviderUndefined undefined: {0}", getName());
    }

    editPage.addDataProvider(adp);
    editPage.setParent(this);

    authorState = WcmAuthoringState.getInstance(adp);

    securityInfo.setParent(this);
    // The entry security page replaces the one created by the superclass. The edit page was
    // already created with the earlier page's form name.
    setSecurityInfoPage(securityInfo);

    bInited = true;
    super.initialize();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.fentanix.wcm.toolkit.server.base.WcmModule#onStartPage(javax.servlet
   * .http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
    // Edit page events are sent to this module by name.
    editPage.setEventModuleName(this.getName());
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.fentanix.wcm.toolkit.server.base.WcmModule#onSelect(javax.servlet.
   * http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception {
    editPage.onSelect(request, response);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.fentanix.wcm.toolkit.server.base.WcmModule#render(java.io.Writer)
   */
  public void render(Writer w) throws Exception {
    super.render(w);

    w.write("<br/>");
    w.write("<form>\n");
    editPage.render(w);
    w.write("</form>\n");
  }

  /** Return the editPage object allocated to this dialog */
  public WcmEditPage getEditPage() throws Exception {
    return editPage;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface#panelInit()
   */
  public void panelInit() throws Exception {
    super.panelInit();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface#panelFinish(javax.servlet
   * .http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {
    super.panelFinish(request, response);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface#panelSave(javax.servlet.
   * http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception {

  }

  /**
   * Checks whether the entry template and the selected class allow this step
   * to finish.
   * 
   * @return finished
   */
  public boolean isFinished() {
    try {
      // Any exception while checking counts as not finished, rather than being propagated.
      WcmEntryTemplate entryTemplate = (WcmEntryTemplate) adp.getWindowProperty("_entryTemplate");
      String value = null;
      if (entryTemplate != null) {
        value = entryTemplate.getInstructionValue("setsecurity");
      }
      // With no setsecurity instruction, a class must have been chosen in the authoring state.
      if ((value == null) || (value.length() == 0)) {
        if ((authorState.classID == null) || (authorState.classID.length() == 0)) {
          return false;
        }
      }
      else {
        // instruction is hide/show security page
        value = entryTemplate.getClassDescId();
        // With the instruction present, a class id on the template must match the chosen class,
        // ignoring case. A template with no class id passes.
        if ((value != null) && (value.length() > 0)) {
          if (!value.equalsIgnoreCase(authorState.classID)) {
            return false;
          }
        }
      }
    }
    catch (Exception ex) {
      return false;
    }

    return true;
  }

  /**
   * Returns the name of the form to use in client side JavaScript.
   * 
   * @return form name
   */
  public String getFormName() {
    return getSecurityInfoPage().getFormName();
  }

  /**
   * Returns the permissions cached for the current object store and class.
   * 
   * @return permissions
   * @throws Exception
   *           .
   */
  public NodeList getPermissions() throws Exception {
    // Permissions are cached per store and class. For example, "OS1" and "{X}" give the key
    // "objPermsOS1{X}". Null is returned when nothing is cached.
    String objectStoreName = authorState.objectStoreName;
    String classID = authorState.classID;

    // Pick up the permissions
    Document outputDoc = (Document) adp.getWindowProperty("objPerms" + objectStoreName
        + classID);

    if (outputDoc != null) {
      NodeList list = WcmAuthoringUtil.getPermissionsNodeList(outputDoc);
      return list;
    }

    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface#panelValidate()
   */
  public boolean panelValidate() throws Exception {
    WcmEntryTemplate entryTemplate = (WcmEntryTemplate) adp.getWindowProperty("_entryTemplate");
    // The hide/show choice is recorded even when no permissions are cached. The template must be
    // present.
    entryTemplate.setInstruction("setsecurity", getEditPage().getHideShow());

    // set perms
    NodeList list = getPermissions();
    // Permissions already on the template are kept when no cached list exists.
    if (list != null) {
      entryTemplate.setPermissions(list);
    }

    String securityPolicyId = getSecurityInfoPage().getSecurityPolicyModule().getSecurityPolicyId();
    String securityPolicyName = getSecurityInfoPage().getSecurityPolicyModule().getSecurityPolicyName();
    // Policy data is always written, whether or not permissions were set.
    entryTemplate.setSecurityPolicyData(securityPolicyId, securityPolicyName);

    // always valid
    return true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface#getValidationErrors()
   */
  public Iterator getValidationErrors() {
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.fentanix.wcm.toolkit.server.base.WcmModule#cleanup()
   */
  public void cleanup() throws Exception {
    if (null != editPage) {
      // Clearing the hide/show choice keeps a stale selection from carrying into the next use.
      editPage.setHideShow(null);
    }
    super.cleanup();
  }

}
