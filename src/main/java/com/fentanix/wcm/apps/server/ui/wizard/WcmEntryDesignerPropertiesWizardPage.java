package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.apps.server.ui.info.WcmPropDescsInfoPage;
import com.fentanix.wcm.apps.server.ui.select.WcmEditPage;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmDesignerPropertiesUtil;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * <pre>
 * Create, Edit wizard page in for EntryDesigner.  This page encapsulates the Set Properties
 * step in a Wizard.
 * 
 * Content from this JavaDoc is gathered to provide the content for the online
 * help. For this reason it may contain some HTML tags like line breaks, lists
 * and hyperlinks. The following tags are not allowed: title, headers,
 * horizontal lines, forms, &lt;, &gt;, &amp;.
 * ---------------------------------------------------------------------
 * properties:
 * key name ="value">comment
 * server.WcmEntryDesignerPropertiesWizardPage.display="Select Properties step
 * display setting">Display name for hide/show section
 * server.WcmEntryDesignerPropertiesWizardPage.hide="Hide Set Properties step "
 * server.WcmEntryDesignerPropertiesWizardPage.show="Show Set Properties step "
 * server.WcmEntryDesignerPropertiesWizardPage.autoclassify="Yes, auto classify
 * the content on entry and use base Document {0} by default.">Text for the
 * autoclassify checkbox. Argument is the name of the Class &lt;Document&gt;
 * context:
 * the autoclassify checkbox is displayed for document and custom object
 * entry templates, except for page flows
 </pre>
 */

public class WcmEntryDesignerPropertiesWizardPage extends WcmUiModule implements
  WcmSequencePanelInterface, WcmPanelValidationInterface {

  /** display name for hide/show section */
  protected WcmString wsDisplay;

  protected WcmString wsHideMsg;
  protected WcmString wsShowMsg;

  /** Text for the autoclassify checkbox. Argument is the name of the Class <Document> */
  protected WcmString wsAutoMsg;
  private WcmString wsETDisplay;
  private WcmString wsETForCheckinMsg;

  private static final String NAME = "WcmEntryDesignerPropertiesWizardPage";

  /** Authoring data provider */
  protected WcmAuthoringDataProvider adp = null;
  protected WcmAuthoringState authorState = null;
  private WcmEditPage editPage = null;

  protected WcmPropDescsInfoPage ui = null;
  protected int nType = 0;
  private String sAutoClassify = null;
  private String targetObjectClassId = null;
  private PrefsLabel classLabel;

  /**
   * Indicates whether or not to use entry template for checkin.
   */
  private String useForCheckin = null;

  private WcmController controller;

  /**
   * Protected constructor. For internal use only
   * 
   * @throws Exception
   *           .
   */
  protected WcmEntryDesignerPropertiesWizardPage() throws Exception {
    // The no-argument form behaves as type 1.
    this(1);
  }

  /**
   * Constructor that takes a type.
   * 
   * @param type
   *          must be an object type
   * @throws Exception
   *           .
   */
  public WcmEntryDesignerPropertiesWizardPage(int type) throws Exception {
    super();
    wsDisplay = new WcmString("server.WcmEntryDesignerPropertiesWizardPage.display",
        "Select Properties step display setting");
    wsHideMsg = new WcmString("server.WcmEntryDesignerPropertiesWizardPage.hide", "Hide Set Properties step");
    wsShowMsg = new WcmString("server.WcmEntryDesignerPropertiesWizardPage.show", "Show Set Properties step");
    wsAutoMsg = new WcmString("server.WcmEntryDesignerPropertiesWizardPage.autoclassify",
        " Yes, auto classify the content on entry and use base Document {0} by default.");
    wsETDisplay = new WcmString("server.WcmEntryDesignerPropertiesWizardPage.etDisplay", "Entry template setting:");
    wsETForCheckinMsg = new WcmString("server.WcmEntryDesignerPropertiesWizardPage.useETForCheckin",
        " Yes, use entry template for checkin.");
    this.setName(NAME);
    editPage = new WcmEditPage(NAME, wsDisplay, wsShowMsg, wsHideMsg);
    nType = type;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.fentanix.wcm.toolkit.server.base.WcmModule#initialize()
   */
  public void initialize() throws Exception {
    controller = this.getController();
    WcmAuthoringState.setKey("_entryTemplateAuthorPageState", this);
    WcmNavigationState.setKey("_entryTemplateNavigationPageState", this);

    adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
    if (null == adp) {
      throw new WcmException(locale, "server.WcmEntryDesignerPropertiesWizardPage.DataProviderUndefined",
          "DataProviderUndefined undefined: {0}", getName());
    }

    targetObjectClassId = controller.getPageParameterString("targetObjectClassId");
    classLabel = LabelConfiguration.getConfiguredLabel("Class");

    // The key must be set before configurePropertiesPage, getInstance and super.initialize, which
    // run under it. It is cleared again at the end of this method.
    adp.setModuleProperty("authoringStateKey", "_entryTemplateAuthorPageState");

    editPage.addDataProvider(adp);
    editPage.setParent(this);

    configurePropertiesPage();

    authorState = WcmAuthoringState.getInstance(adp);

    // useForCheckin lives in the window, so a user's choice survives later initializations. The
    // template is read only on the first run. The value stays null for page flows, non-document
    // templates or a missing template, and null hides the checkbox in render and skips the write
    // in panelSave.
    useForCheckin = (String) adp.getWindowProperty("useForCheckin");
    // first time run
    if (useForCheckin == null) {
      String targetObjectClassId = controller.getPageParameterString("targetObjectClassId");
      boolean isPageFlow = (targetObjectClassId != null)
          && (targetObjectClassId.equals("{F007569B-B179-40CB-8EE8-D236AEA6C157}"));

      if (!isPageFlow) {
        WcmEntryTemplate entryTemplate = (WcmEntryTemplate) adp.getWindowProperty("_entryTemplate");
        if (entryTemplate != null) {
          String entryType = entryTemplate.getTypeName();
          boolean isDocEntryTemplate = entryType.equals("document");
          if (isDocEntryTemplate) {
            useForCheckin = entryTemplate.getInstructionValue("useforcheckin");
            // A document template with no useforcheckin instruction defaults to "1", which renders
            // the box checked.
            if (useForCheckin == null) {
              // defaults to on
              useForCheckin = "1";
            }
            adp.setWindowProperty("useForCheckin", useForCheckin, false);
          }
        }
      }
    }

    super.initialize();
    adp.setModuleProperty("authoringStateKey", null); // reset
                                                      // to
                                                      // avoid
                                                      // accidental
                                                      // cross
                                                      // window

    return;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.fentanix.wcm.toolkit.server.base.WcmModule#onStartPage(javax.servlet
   * .http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
    String previousOS = (String) authorState.getValue("objectStoreName");

    // When the object store has changed since the last visit, the cached class properties and
    // property documents for the previous store are dropped. classID is also cleared so the block
    // below selects the root class again for the new store.
    if ((previousOS != null) && (!previousOS.equals(authorState.objectStoreName))) {
      adp.setClassProperty("classProps" + previousOS + authorState.classID, null, false);
      if (nType == 2) {
        adp.setWindowProperty("OutputXML" + previousOS + authorState.selectedID, null, false);
      }
      else {
        adp.setWindowProperty("OutputXML", null, false);
      }
      adp.setWindowProperty("OutputXMLentryDesigner", null, false);
      authorState.classID = null;
      authorState.setValue("objectStoreName", null);
    }

    String classId = getRootClassId();
    if ((authorState.objectStoreName != null) && (authorState.classID == null)) {
      ui.setSelectedClass(classId);
      // Records the current store, so the next visit compares against it and clears caches only
      // after a real change.
      authorState.setValue("objectStoreName", authorState.objectStoreName);
    }
    ui.setRootClass(classId);

    // Ensure we have an original copy of the properties in use by the entry
    // designer module so that we can restore if Cancel is pressed
    restorePropObject();

    sAutoClassify = (String) adp.getWindowProperty("autoClassify");

    // Edit page events are sent to this module by name.
    editPage.setEventModuleName(this.getName());

    return;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.fentanix.wcm.toolkit.server.base.WcmModule#render(java.io.Writer)
   */
  public void render(Writer w) throws Exception {
    ui.render(w);

    w.write("<br/>");

    String formName = getFormName();

    w.write("<form class='wcmFormText'>\n");
    editPage.setFormName(formName);
    editPage.render(w);

    if ((nType == 2) || (nType == 1)) {
      boolean isPageFlow = (targetObjectClassId != null)
          && (targetObjectClassId.equalsIgnoreCase("{F007569B-B179-40CB-8EE8-D236AEA6C157}"));
      if (!isPageFlow) {
        renderAutoClassifyCheckBox(w);
      }
      if (useForCheckin != null) {
        renderEntryTemplateSettings(w);
      }
    }
    w.write("</form>\n");
  }

  /**
   * Render auto classify checkbox.
   * 
   * @param w
   *          .
   * @throws Exception
   *           .
   */
  protected void renderAutoClassifyCheckBox(Writer w) throws Exception {
    w.write("<br/>");
    w.write("<img alt='' height='1' width='34' src='images/web/common/Spacer.gif'>"
        + "<input type='checkbox' ");

    String value;
    // The checkbox posts the opposite of its current state. For example, a stored "on" renders
    // checked, and a click submits autoClassify=off. Any other value, null included, renders
    // unchecked and submits "on".
    if ((sAutoClassify != null) && sAutoClassify.equalsIgnoreCase("on")) {
      w.write(" checked ");
      value = "off";
    }
    else {
      value = "on";
    }

    w.write("name='AutoClassify' onClick=\""
        + getFormSubmitUrl(getFormName(), getName(), "Pick", "autoClassify" + "="
            + value) + "\"" + ">");

    w.write(wsAutoMsg.toString(locale, classLabel.getResource(locale)));

    w.write("</input>");
  }

  /**
   * Render entry template setting UI.
   * 
   * @param w
   *          .
   * @throws Exception
   *           .
   */
  protected void renderEntryTemplateSettings(Writer w) throws Exception {
    w.write("<p/>\n");
    w
        .write("<table align='center' border='0' cellspacing='0' cellpadding='2'"
            + " width='100%'>\n");

    w.write("<tr>\n");
    w.write("<td width='100%' valign='middle' class='wcmPathLabel'>\n");
    w.write(wsETDisplay.toString(controller.getClientLocale()));
    w.write("</td>\n");
    w.write("</tr>\n");

    w.write("<tr>\n");
    w.write("<td>\n");
    w.write("<table width='100%' cellspacing='0' cellpadding='0' border='0'>\n");
    w.write("<tr class='wcmToolBarTop'>\n");

    w.write("<td>\n");

    w.write("<img alt='' src='images/web/common/Spacer.gif' "
        + "width='1' height='1'/>");
    w.write("</td>\n");

    w.write("</tr>\n");
    w.write("</table>\n"); // for toolbar
    w.write("</td>");

    w.write("</tr>\n");
    w.write("</table>");
    w.write("<img alt='' height='1' width='34' src='images/web/common/Spacer.gif'>"); // indent
                                                                                      // the
                                                                                      // checkbox
    w.write("<input type='checkbox' ");

    String value;
    // The caller renders this only when useForCheckin is non-null. "1" renders checked and a click
    // submits 0. Any other value renders unchecked and submits 1.
    if (useForCheckin.equals("1")) {
      w.write(" checked ");
      value = "0";
    }
    else {
      value = "1";
    }

    w.write("name='UseForCheckin' onClick=\"" + getFormSubmitUrl(getFormName(), getName(),
        "SelectETSetting", "useForCheckin" + "=" + value) + "\"" + ">");

    w.write(wsETForCheckinMsg.toString(locale));

    w.write("</input>");
  }

  /**
   * Handle the pick button which tells us the class to use
   * 
   * @param request
   *          .
   * @param response
   *          .
   * @throws Exception
   *           .
   */
  public void onPick(HttpServletRequest request, HttpServletResponse response) throws Exception {
    // A missing parameter stores null, which renders the checkbox unchecked.
    sAutoClassify = request.getParameter("autoClassify");
    adp.setWindowProperty("autoClassify", sAutoClassify, false);

    editPage.onSelect(request, response);
    ui.onSubmit(request, response);

  }

  /**
   * Handle the selecting of entry template setting.
   * 
   * @param request
   *          .
   * @param response
   *          .
   * @throws Exception
   *           .
   */
  public void onSelectETSetting(HttpServletRequest request, HttpServletResponse response) throws Exception {
    // panelSave runs before the field is updated, so it writes the previous useForCheckin to the
    // template. The new value reaches the template only on the next panelSave.
    panelSave(request, response);
    useForCheckin = request.getParameter("useForCheckin");

    adp.setWindowProperty("useForCheckin", useForCheckin, false);
  }

  /**
   * Handle changes to the hide/show selection of the edit page.
   * 
   * @param request
   *          .
   * @param response
   *          .
   * @throws Exception
   *           .
   */
  public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception {

    editPage.onSelect(request, response);
    ui.onSubmit(request, response);

  }

  /**
   * Show Property event handler. Process the class Id sent from the client
   * 
   * @param request
   *          .
   * @param response
   *          .
   * @throws Exception
   *           .
   */
  public void onShowProps(HttpServletRequest request, HttpServletResponse response) throws Exception {

    ui.onSubmit(request, response);

  }

  /*
   * (non-Javadoc)
   * 
   * @see com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface#panelInit()
   */
  public void panelInit() throws Exception {
    if (ui instanceof WcmSequencePanelInterface) {
      ((WcmSequencePanelInterface) ui).panelInit();
    }

    switch (nType) {
    case 1:
    case 4:
    case 8:
      adp.setClassProperty("ShowProps", Boolean.FALSE);
      break;
    case 2:
      // Clearing rootClassId makes getRootClassId recompute it on the next page start. Types not
      // listed leave ShowProps as it is.
      adp.setClassProperty("ShowProps", Boolean.TRUE);
      // Force rootClassId to be recalculated
      setWindowProperty("rootClassId", null, false);
      break;
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface#panelCancel(javax.servlet
   * .http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  public void panelCancel(HttpServletRequest request, HttpServletResponse response) throws Exception {
    restorePropObject();

    if (ui instanceof WcmSequencePanelInterface) {
      ((WcmSequencePanelInterface) ui).panelCancel(request, response);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface#panelSave(javax.servlet.
   * http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
    restorePropObject();
    ui.panelSave(request, response);

    if (useForCheckin != null) {
      WcmEntryTemplate entryTemplate = (WcmEntryTemplate) adp.getWindowProperty("_entryTemplate");
      entryTemplate.setInstruction("useforcheckin", useForCheckin);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface#panelValidate()
   */
  public boolean panelValidate() throws Exception {
    // The working document is reset to the saved snapshot before validating. getPropDescs below
    // therefore reads the snapshot whenever one exists.
    restorePropObject();
    WcmEntryTemplate entryTemplate = (WcmEntryTemplate) adp.getWindowProperty("_entryTemplate");

    String showHide = getEditPage().getHideShow();

    // Validate the property page strictly when the properties step is hidden
    boolean isPageFlow = (targetObjectClassId != null)
        && targetObjectClassId.equalsIgnoreCase("{F007569B-B179-40CB-8EE8-D236AEA6C157}");
    // "0" is the hide value. Strict validation is never applied to the page flow class.
    if ((showHide != null) && showHide.equalsIgnoreCase("0") && !isPageFlow) {
      ui.setStrick(true);
    }
    boolean correct = ui.panelValidate();
    // Class, propdescs and the setproperties instruction are written, and the snapshot saved, only
    // when validation passes. On failure the template is left untouched.
    if (correct) {
      entryTemplate.setClassDesc(authorState.classID, ui.getClassName());

      // set propdescs
      entryTemplate.setPropDescs(this.getPropDescs());

      // record the hide or show selection
      entryTemplate.setInstruction("setproperties", showHide);

      this.savePropObject();
    }

    return correct;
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
   * @see com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface#panelFinish(javax.servlet
   * .http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {
    if (ui instanceof WcmSequencePanelInterface) {
      ((WcmSequencePanelInterface) ui).panelCancel(null, null);
    }
  }

  /**
   * Checks whether the entry template has the class settings needed for this
   * step and the properties page validates.
   * 
   * @return finished .
   * @throws Exception
   *           .
   */
  public boolean isFinished() throws Exception {
    WcmEntryTemplate entryTemplate = (WcmEntryTemplate) adp.getWindowProperty("_entryTemplate");
    String value = null;
    if (entryTemplate != null) {
      value = entryTemplate.getInstructionValue("setproperties");
    }
    // we use entry Template as the criteria
    if ((value == null) || (value.length() == 0)) {
      // With no setproperties instruction, a class must have been chosen in the authoring state.
      // With the instruction present, the template must carry a class description name. Either way
      // the page itself must also validate.
      if ((authorState.classID == null) || (authorState.classID.length() == 0)) {
        return false;
      }
    }
    else {
      // instruction is hide/show properties page
      value = entryTemplate.getClassDescName();
      if ((value == null) || (value.length() == 0)) {
        return false;
      }
    }
    // validate page setting
    return ui.pageValidate();
  }

  /**
   * Returns the name of the form to use in client side JavaScript.
   * 
   * @return form name
   */
  public String getFormName() {
    String name = ui.getFormName();
    // If the properties page reports no form name, NAME is used so the client script still has a
    // form to address.
    if ((name == null) || (name.length() == 0)) {
      name = NAME;
    }
    return name;
  }

  /**
   * Builds the property descriptions for the entry template from the cached
   * properties and the properties page.
   * 
   * @return the propdesc nodes, or null
   * @throws Exception
   *           .
   */
  public NodeList getPropDescs() throws Exception {
    // Pick up the properties
    String propCacheKey = null;

    // Types 2, 22 and 23 read the per-store key, for example "OutputXMLOS1{X}". All other types
    // read plain "OutputXML".
    if ((nType == 2) || (nType == 22)
        || (nType == 23)) {
      propCacheKey = "OutputXML" + authorState.objectStoreName + authorState.selectedID;
    }
    else {
      propCacheKey = "OutputXML";
    }
    Document propertiesDoc = (Document) adp.getWindowProperty(propCacheKey);
    Document propDescsDoc = ui.getPropertiesXML();

    Document newPropDescs = WcmDesignerPropertiesUtil.createPropDescs(propertiesDoc, propDescsDoc);

    if (newPropDescs != null) {
      WcmEntryTemplate entryTemplate = (WcmEntryTemplate) adp.getWindowProperty("_entryTemplate");
      // Only document templates get the extra compound document state propdesc. The template must
      // be present here.
      if (entryTemplate.getTypeName().equals("document")) {
        WcmDesignerPropertiesUtil.addCompoundDocumentStatePropDesc(newPropDescs, propertiesDoc, propDescsDoc);
      }
      return newPropDescs.getElementsByTagName("propdesc");
    }
    else {
      // A null result means no propdescs could be built from the two documents.
      return null;
    }
  }

  /**
   * @return the propertiesInfoPage
   * @throws Exception
   *           .
   */
  public WcmPropDescsInfoPage getPropertiesInfoPage() throws Exception {
    return ui;
  }

  /**
   * @param ui
   *          the propertiesInfoPage to set
   * @throws Exception
   *           .
   */
  public void setPropertiesInfoPage(WcmPropDescsInfoPage ui) throws Exception {
    this.ui = ui;
  }

  /**
   * Returns the edit page
   * 
   * @return editpage
   * @throws Exception
   *           if something goes wrong.
   */
  public WcmEditPage getEditPage() throws Exception {
    return editPage;
  }

  /**
   * Sets the stored properties object so that it can be restored if Cancel is pressed in a property
   * page.
   */
  protected void restorePropObject() throws Exception {
    // "OutputXMLentryDesigner" holds the last saved snapshot. Copying it back over the working
    // document throws away edits made since the last save. When no snapshot exists yet, the
    // working document is left alone.
    Document entryDesignerProperties = (Document) adp.getWindowProperty("OutputXMLentryDesigner");
    if (entryDesignerProperties != null) {
      if (nType == 2) {
        // The working key for type 2 includes store and selection. For example, store "OS1" with
        // selectedID "{X}" gives "OutputXMLOS1{X}". Other types use plain "OutputXML".
        adp.setWindowProperty(
            "OutputXML" + authorState.objectStoreName + authorState.selectedID,
            entryDesignerProperties, false);
      }
      else {
        adp.setWindowProperty("OutputXML", entryDesignerProperties, false);
      }
    }
  }

  /**
   * Saves the current stored properties object.
   */
  protected void savePropObject() throws Exception {
    Document entryDesignerProperties = null;
    if (nType == 2) {
      entryDesignerProperties = (Document) adp.getWindowProperty("OutputXML" + authorState.objectStoreName
          + authorState.selectedID);
    }
    else {
      entryDesignerProperties = (Document) adp.getWindowProperty("OutputXML");
    }
    // Copies the working document into the snapshot that restorePropObject brings back. Afterwards
    // only the plain "OutputXML" entry is cleared, so for type 2 the per-store entry stays cached.
    adp.setWindowProperty("OutputXMLentryDesigner", entryDesignerProperties, false);

    adp.setWindowProperty("OutputXML", null, false);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.fentanix.wcm.toolkit.server.base.WcmModule#cleanup()
   */
  public void cleanup() throws Exception {
    if (null != editPage) {
      // Clearing the hide/show choice keeps a stale selection from carrying into the next use of
      // this module.
      editPage.setHideShow(null);
    }
    super.cleanup();
  }

  /**
   * Get class id from property.
   * 
   * @return class id.
   * @throws Exception
   *           .
   */
  protected String getRootClassId() throws Exception {
    // A targetObjectClassId page parameter always wins. Without it, a type not listed below yields
    // null.
    String classId = controller.getPageParameterString("targetObjectClassId");
    if (classId == null) {
      switch (nType) {
      case 1:
        classId = "{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}";
        break;
      case 2:
        // For type 2 the computed root is cached in the window. panelInit clears it to force a new
        // lookup.
        classId = (String) getWindowProperty("rootClassId");

        if (classId == null) {
          String mimeType = controller.getPageParameterString("mimeType");
          if (mimeType != null) {
            if (mimeType.equalsIgnoreCase("application/x-filenet-formdataentrytemplate")) {
              classId = "{F007569B-B179-40CB-8EE8-D236AEA6C157}";
            }
            else if (mimeType.equalsIgnoreCase("application/x-filenet-documententrytemplate")) {
              classId = "{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}";
            }
            else if (mimeType.equalsIgnoreCase("application/x-filenet-localsectionentrytemplate")) {
              classId = "";
            }
          }
          // Reached only when no mime type matched. Only this fallback result is cached;
          // mime-derived ids are recomputed each time.
          if (classId == null) {
            WcmEntryTemplate entryTemplate = (WcmEntryTemplate) adp.getWindowProperty("_entryTemplate");
            // Templates whose class is a subclass of the page flow class root at that class.
            // Everything else, including a missing template, falls back to the default id.
            if ((entryTemplate != null)
                && adp.isSubclassOf(entryTemplate.getObjectStoreName(), "{F007569B-B179-40CB-8EE8-D236AEA6C157}",
                    entryTemplate.getClassDescId())) {
              classId = "{F007569B-B179-40CB-8EE8-D236AEA6C157}";
            }
            else {
              classId = "{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}";
            }
            this.setWindowProperty("rootClassId", classId, false);
          }
        }
        break;
      case 4:
      case 22:
        classId = "{01A3A8CA-7AEC-11D1-A31B-0020AF9FBB1C}";
        break;
      case 8:
      case 23:
        classId = "{D32E4F58-AFB2-11D2-8BD6-00E0290F729A}";
        break;
      }
    }

    return classId;
  }

  /**
   * Configure properties view ui.
   * 
   * @throws Exception
   *           .
   */
  protected void configurePropertiesPage() throws Exception {

    ui = new WcmPropDescsInfoPage(nType);
    ui.setParent(this);
  }

}
