package com.fentanix.wcm.apps.server.ui.list.form;

import com.fentanix.wcm.apps.server.presentation.ui.GenericListView;
import com.fentanix.wcm.apps.server.presentation.ui.ItemsListView;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.select.form.AttachmentCommands;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.GlobalEventModule;
import com.fentanix.wcm.toolkit.server.base.WcmDpContainer;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.base.WcmModuleInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmEProcessUtil;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.form.AttachmentRef;
import com.fentanix.wcm.toolkit.server.util.form.CommandRef;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.ObjectRef;
import com.fentanix.wcm.toolkit.server.util.form.StepRef;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * List view of the attachments for the current form workflow step. The attachments XML is cached
 * in the step element state under "_step.attachments.XML". It is rebuilt only when that cache is
 * empty or setRefresh(true) was called.
 */
public class FormAttachmentsListView extends WcmItemsListView {

  private static final String name = "FormAttachmentsListView";

  private WcmEProcessDataProvider edp = null;
  private WcmAuthoringDataProvider adp = null;
  private WcmStepElementState stepElementState = null;
  private WcmEProcessUtil eProcessUtil = null;
  private FormState formState = null;
  private boolean refresh = false;
  private String formName = null;

  /**
   * The form name is passed to the stylesheet as the "formName" XSL parameter in initialize.
   */
  public FormAttachmentsListView(String formName) throws Exception {
    this.formName = formName;
    setName(name);
  }


  public void initialize() throws Exception {

    // Get the workflow data provider
    edp = (WcmEProcessDataProvider) queryDataProvider(
        "com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");

    // Get the authoring data provider
    adp = (WcmAuthoringDataProvider) queryDataProvider(
        "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

    // Get the step element state
    stepElementState = WcmStepElementState.getGlobalInstance(edp);

    // Get the global form state
    formState = FormState.getGlobalInstance(adp); 

    // Initialize the EProcess util
    if (eProcessUtil == null) {
      // The null check means a second initialize call reuses this util instead of registering
      // another module. Both data providers must already be set, because they are handed to it
      // here.
      eProcessUtil = new WcmEProcessUtil();
      eProcessUtil.setName("WcmEProcessUtilList");
      getController().registerModule(eProcessUtil); 
      eProcessUtil.addDataProvider(edp);
      eProcessUtil.addDataProvider(adp);
    }

    super.initialize();

    // Set the information URL
    setXSLParameter("infoObjectURL", getPageUrl(getBaseUrl(),
        "eventTarget=WcmController&eventName=GetInfo"));

    // Set the form name 
    setXSLParameter("formName", formName); 

    // Set the URL for the Select Attachment event
    String selectAttachmentUrl = getEventUrl(
        ((WcmModuleInterface)getUiParent()).getName(),
            "SelectAttachment", null);  
    setXSLParameter("selectAttachmentUrl", selectAttachmentUrl);

    // Set the URL for events of this module
    String eventUrl = getEventUrl();
    setXSLParameter("eventURL", eventUrl);	

    // Set the Refresh Page URL
    String refreshPageURL = getEventUrl("Refresh", null);
    setXSLParameter("refreshPageURL", refreshPageURL);

    // Built with File.separator, so the path uses the platform's separator.
    setXSL("list" + File.separator + "FormWorkflowAttachmentsListView.xsl"); 

    // Set messages to be displayed at the bottom
    setShowItemsFound(true);

    // Now subscribe the global event
    subscribeGlobalEvent("StateChanged");
  }

  /**
   * Event handler for the startPage event
   * @param request the servlet request
   * @param response the servlet response
   * @exception Exception if the start page event could not complete successfully
   */
  public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {

    // Get prefs reader
    WcmWorkplaceConfig prefs = WcmWorkplaceConfig.getInstance(getController());

    // Get current object store prefs
    WcmObjectStorePrefs objectStorePrefs = prefs.getSitePrefs().getDefaultObjectStorePrefs();

    // Set magazine view layout and properties
    setDetailedView(false);
    setPageSize(prefs.getSitePrefs().getMagazinePageSize());
    setDisplayedProperties(objectStorePrefs.getMagazineProps());
    setMagazineViewFormatString(objectStorePrefs.getMagazineFormatString(locale));
    setDocumentNameProperty(objectStorePrefs.getDocumentNameProperty());
    setFolderNameProperty(objectStorePrefs.getFolderNameProperty());
    setCustomObjectNameProperty(objectStorePrefs.getCustomObjectNameProperty());
    // The util gets the same name properties as the view, so the names it writes into the
    // attachments XML match the displayed columns.
    eProcessUtil.setNameProperties(objectStorePrefs.getDocumentNameProperty(),
        objectStorePrefs.getFolderNameProperty(), objectStorePrefs.getCustomObjectNameProperty());
    eProcessUtil.setQueryProperties(objectStorePrefs.getMagazineQueryProps());
    	
    // Get the element from the data provider
    Document documentElement = (Document) edp.getStepElement(true);
    // The cached document is shared through the step element state. onRefresh, onStateChanged and
    // selectAttachment all read and change this same instance.
    Document attachmentsXML = (Document) stepElementState.getValue("_step.attachments.XML");
    // A cache miss or a pending refresh rebuilds the document from the step element; otherwise the
    // cached one is reused.
    if (attachmentsXML == null || refresh == true) {
      attachmentsXML = eProcessUtil.getStepAttachmentsXML(documentElement);
      // Process the Attachments Information from the Object Store
      processStepAttachmentsXML(attachmentsXML);
      // Fetch the items in each EXPANDED attachment
      eProcessUtil.fetchAllAttachmentItemsXML(attachmentsXML, documentElement, true);
      // Store the attachments xml in the step element state
      stepElementState.setValue("_step.attachments.XML", attachmentsXML); 
      // Get the hashtable of state ( Expand/Collapse) of attachments
      Hashtable<String,String> table = (Hashtable<String,String>)this.getModuleProperty("attachmentModesTable");
      // The table is the one processStepAttachmentsXML just stored. Each mode is replayed through
      // selectAttachment, which reads the document back from the step element state. That is why
      // setValue above must run first. The property is then cleared so the modes are applied only
      // once per rebuild.
      if ( table != null) {
        Set set = table.keySet();
        String[] attachments = new String[set.size()];
        set.toArray(attachments);
        // Hashtable key order is unspecified, so attachments are expanded or collapsed in no fixed
        // order.
        for (int i = 0; i < attachments.length; i++) {
          selectAttachment( table.get(attachments[i]), attachments[i]);
        }
        this.setModuleProperty("attachmentModesTable", null);
      }
    }
    else {
      // Fetch all the items in the expanded items
      eProcessUtil.fetchAllAttachmentItemsXML(attachmentsXML, documentElement, true);
    }
    // The flag is cleared so the next page start uses the cache unless setRefresh(true) is called
    // again.
    refresh = false;	
    // Set the attachments XML as the view's XML
    setXML(attachmentsXML);
  }


  /**
   * Processes the Form Workflow Attachments Set Up information for the particular
   * step from the associated Workflow Object Store. 
   * It sets up the Form Workflow Attachment information into 
   * attachmentsXML. 
   * @param attachmentsXML - Contains the Form Workflow Attachment Set Up Information
   *        that is processed.
   * @throws Exception
   */
  private void processStepAttachmentsXML(Document attachmentsXML) throws Exception {

    // Adds per-attachment policy data to the step's attachments XML: commands, alias, display flag
    // and entry template. It also records each attachment's Expand/Collapse mode in the
    // "attachmentModesTable" module property for onStartPage.
    WorkflowPolicy wfPolicy = formState.getWorkflowPolicy();
    StepRef step = formState.getStepReference();
    // Wrap the attachments document for building elements
    WcmDocumentImpl viewPolicy = new WcmDocumentImpl(attachmentsXML);
    Element e = attachmentsXML.createElement("ns");
    e.setAttribute("xmlns:wcm", "http://namespaces.example/wcm/apps/1.0");

    // Get the list of attachments from the step
    Element doc = attachmentsXML.getDocumentElement();
    // Only direct "attachment" children of the root are processed; an empty list just stores an
    // empty modes table.
    ArrayList attachments = XMLNodeUtil.getChildList(doc, "attachment");
    int attachmentCount = attachments.size();
    boolean configureNewFormEProcess = false;
    // If the policy has no attachment list for this step, the workflow is treated as newly
    // configured. Every attachment is then shown expanded with the default commands.
    if (wfPolicy.getStepAttachmentList( step ) == null )
      configureNewFormEProcess = true;

    Hashtable<String,String> attachmentModesTable = new Hashtable<String,String>();				
    for (int i = 0; i < attachmentCount; i++) {
      Node a = (Node) attachments.get(i);
      String attachmentName = XMLNodeUtil.getChildNodeText(a, "name");
      ObjectRef attachmentEntryTemplate = null;
      Node expandedElement = XMLNodeUtil.getChildNode(a, "isdisplayed");
      if ( configureNewFormEProcess) {
        // Set the IsDisplayed element to true
        XMLNodeUtil.setNodeText(expandedElement, "true");
        // createDefaultCommands calls equals on this value, so every attachment must have an
        // "isarray" child when the step has no policy list.
        String isArray = XMLNodeUtil.getChildNodeText(a, "isarray");
        createDefaultCommands(viewPolicy, a, isArray);
        // The table is filled from the command elements just created, so the delimiter rules see
        // the default set. For a non-array attachment that is Assign, AssignUncUrl, Unassign and
        // GetInfo.
        Hashtable<String, Element> commandTable = new Hashtable<String, Element>();
        Element ace = (Element) XMLNodeUtil.getChildNode(a, "commands");
        ArrayList<CommandRef> attachmentCommandList = new ArrayList<CommandRef>();
        ArrayList<Node> commands = XMLNodeUtil.getChildList(ace, "command"); 
        for (int j=0; j<commands.size(); j++) {
          Node c = commands.get(j);
          String commandName = XMLNodeUtil.getChildNodeText(c, "name");
          commandTable.put(commandName, (Element)c);
        }
        configureCommandDelimitersInXML(viewPolicy, commandTable);
        attachmentModesTable.put(attachmentName, "Expand");
      }
      else {
        // Get the Form Workflow Policy for the Attachment
        AttachmentRef aref = wfPolicy.getStepAttachmentRef( step, attachmentName);
        // Set the Entry Template object
        attachmentEntryTemplate = 
          wfPolicy.getStepAttachmentEntryTemplateData( step, aref);
        ArrayList attachmentCommands = 
          wfPolicy.getStepAttachmentCommandList(step, attachmentName);

        // A "commands" element is created only when the policy lists at least one command;
        // otherwise the attachment has none.
        if ( attachmentCommands != null && attachmentCommands.size() > 0 ) {
          // Create the commands element
          // Add each of the attachment commands as new Elements
          Hashtable<String, Element> commandTable = new Hashtable<String, Element>();
          Element ace = viewPolicy.createChildElement((Element)a, "commands");
          for (int j=0; j<attachmentCommands.size(); j++) {
            CommandRef command = (CommandRef)attachmentCommands.get(j);
            Element c = viewPolicy.createChildElement(ace, "command");
            viewPolicy.createChildElement(c, "name", command.commandName);
            viewPolicy.createChildElement(c, "alias", command.commandAlias);
            commandTable.put(command.commandName, c);
          }
          configureCommandDelimitersInXML(viewPolicy, commandTable);
        }		
        // Set isDisplayed flag
        XMLNodeUtil.setNodeText(expandedElement, aref.attachmentExpanded ); 
        // Set up the alias 
        viewPolicy.createChildElement((Element)a, "alias", aref.attachmentAlias);
        // Populate the attachments state table
        if (aref.attachmentExpanded.equals("true"))
          attachmentModesTable.put(attachmentName, "Expand");
        else
          attachmentModesTable.put(attachmentName, "Collapse");
      }

      // Populate attachment entry template
      if ( attachmentEntryTemplate != null ) {
        // Only reached in the policy branch; a new configuration leaves the template null.
        Element et = viewPolicy.createChildElement((Element) a, "entrytemplate" );
        viewPolicy.createChildElement(et, "id", attachmentEntryTemplate.objectId);
        viewPolicy.createChildElement(et, "verserid", attachmentEntryTemplate.versionId);
        viewPolicy.createChildElement(et, "name", attachmentEntryTemplate.objectLabel);
        viewPolicy.createChildElement(et, "majorvernum", 
            (String) attachmentEntryTemplate.getValue("majorvernum"));
        viewPolicy.createChildElement(et, "minorvernum", 
            (String) attachmentEntryTemplate.getValue("minorvernum"));
        Element l = viewPolicy.createChildElement(et, "objectstore");
        viewPolicy.createChildElement(l, "name", attachmentEntryTemplate.objectStoreName);
      }

    }
    // set attachment modes table into the module property
    this.setModuleProperty("attachmentModesTable", attachmentModesTable);
  }

  /**
   * Appends the default "commands" element to attachment a. AddNew and AddUncUrl are added only
   * when isArray is exactly "true", giving six commands instead of four. isArray must not be null.
   * The returned CommandRef list mirrors the elements in the same order.
   */
  private ArrayList createDefaultCommands(WcmDocumentImpl viewPolicy, Node a, String isArray) throws Exception{
    // Add each of the attachment commands as new Elements
    Element ace = viewPolicy.createChildElement((Element)a, "commands");
    ArrayList<CommandRef> attachmentCommands = new ArrayList<CommandRef>();

    if ( isArray.equals("true")) {
      Element c1 = viewPolicy.createChildElement(ace, "command");
      viewPolicy.createChildElement(c1, "name", "AddNew");
      viewPolicy.createChildElement(c1, "alias", ""); 
      attachmentCommands.add(new CommandRef("AddNew", "", "true"));

      Element c5 = viewPolicy.createChildElement(ace, "command");
      viewPolicy.createChildElement(c5, "name", "AddUncUrl");
      viewPolicy.createChildElement(c5, "alias", ""); 
      attachmentCommands.add(new CommandRef("AddUncUrl", "", "true"));
    }

    Element c2 = viewPolicy.createChildElement(ace, "command");
    viewPolicy.createChildElement(c2, "name", "Assign");
    viewPolicy.createChildElement(c2, "alias", ""); 
    attachmentCommands.add(new CommandRef("Assign", "", "true"));

    Element c6 = viewPolicy.createChildElement(ace, "command");
    viewPolicy.createChildElement(c6, "name", "AssignUncUrl");
    viewPolicy.createChildElement(c6, "alias", ""); 
    attachmentCommands.add(new CommandRef("AssignUncUrl", "", "true"));

    Element c3 = viewPolicy.createChildElement(ace, "command");
    viewPolicy.createChildElement(c3, "name", "Unassign");
    viewPolicy.createChildElement(c3, "alias", ""); 
    attachmentCommands.add(new CommandRef("Unassign", "", "true"));

    Element c4 = viewPolicy.createChildElement(ace, "command");
    viewPolicy.createChildElement(c4, "name", "GetInfo");
    viewPolicy.createChildElement(c4, "alias", ""); 
    attachmentCommands.add(new CommandRef("GetInfo", "", "true"));
    return attachmentCommands;
  }

  /**
   * Event handler for the Refresh Window
   * @param request the servlet request
   * @param response the servlet response
   * @exception Exception if the refresh event could not complete successfully
   */
  public void onRefresh(HttpServletRequest request, HttpServletResponse response) throws Exception {
    // Get the element from the data provider
    Document attachmentsXML = (Document) stepElementState.getValue("_step.attachments.XML");
    // Updates one item in the cached XML from the request parameters. The object store and
    // attachment names arrive encoded and are decoded first. Nothing is done if no cache exists
    // yet.
    if ( attachmentsXML != null) {
      // Extract the attachment item provider name information
      String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
      String itemId = request.getParameter("vsId");
      String itemName = request.getParameter("id");
      String itemType = request.getParameter("objectType");
      String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));
      eProcessUtil.updateItemInAttachmentXML(objectStoreName, itemId, itemName, itemType, attachmentName, attachmentsXML);
    }
  }

  /**
   * Event handler for the State CHanged event.
   * @param globalEvent the global event
   * @exception Exception if the state changed event could not complete successfully
   */
  public void onStateChanged(GlobalEvent globalEvent) throws Exception {
    // Only attachments whose display state is "true" get their items updated; collapsed ones are
    // left as they are. The util must return a non-null state for every name the step element
    // state reports.
    Document attachmentsDocument = (Document) stepElementState.getValue("_step.attachments.XML");
    if ( attachmentsDocument != null) {
      Iterator attachments = stepElementState.getAttachments();
      while (attachments.hasNext()) {
        String attachmentName = (String) attachments.next();
        String displayState = eProcessUtil.getAttachmentDisplayState(attachmentName, attachmentsDocument);
        if ( displayState.equals("true") ) {
          eProcessUtil.updateItemsInAttachment( attachmentsDocument, attachmentName);
        }
      }
    }
    else {
      return;
    }
  }

  // Param name: AttachmentState 
  // Param name: AttachmentName
  public void selectAttachment( String state, String attachmentname ) throws Exception{
    Document attachmentsDocument = (Document) stepElementState.getValue("_step.attachments.XML");
    if ( state != null && state.equals("Expand") ) {
      String fectched = (String)stepElementState.getAttachmentList(attachmentname);
      if ( fectched == null ) {
        // Get the element from the data provider
        Document documentElement = (Document) edp.getStepElement(true);
        // Process the items in the selected attachment
        eProcessUtil.fetchAttachmentItemsXML( attachmentname, attachmentsDocument, documentElement);
        stepElementState.setAttachmentList( attachmentname, "true");
      }
    }
    // Set the isdisplayed flag to state.
    eProcessUtil.setAttachmentDisplayState(state, attachmentname, attachmentsDocument);

  }


  /**
   * Adds a delimiter child with text "true" to a command element when one of the related commands
   * listed in its rule is also present. Each rule only checks names in commandTable, so a command
   * missing from the table never gets a delimiter.
   */
  private void configureCommandDelimitersInXML( WcmDocumentImpl attachmentsDocument, 
      Hashtable<String, Element> commandTable) 
  throws Exception {
    // An empty table, such as one from a policy with no commands, adds nothing.
    if (!commandTable.isEmpty()) {
      if (commandTable.containsKey(AttachmentCommands.COMMAND_ADD_NEW) &&
          commandTable.containsKey(AttachmentCommands.COMMAND_ADD_UNC_URL))
      {
        // The AddNew command is present.
        // Now add a delimiter element to the AddUncUrl Element
        attachmentsDocument.createChildElement(commandTable.get(AttachmentCommands.COMMAND_ADD_UNC_URL), "delimiter", "true");
      }
      if (commandTable.containsKey(AttachmentCommands.COMMAND_ASSIGN) &&
          commandTable.containsKey(AttachmentCommands.COMMAND_ASSIGN_UNC_URL))
      {
        // The Assign command is present.
        // Now add a delimiter element to the AssignUncUrl Element
        attachmentsDocument.createChildElement(commandTable.get(AttachmentCommands.COMMAND_ASSIGN_UNC_URL), "delimiter", "true");
      }
      if (commandTable.containsKey(AttachmentCommands.COMMAND_UNASSIGN) &&
          commandTable.containsKey(AttachmentCommands.COMMAND_UNASSIGN_DELETE))
      {
        // The Unassign command is present.
        // Now add a delimiter element to the UnassignDelete Element
        attachmentsDocument.createChildElement(commandTable.get(AttachmentCommands.COMMAND_UNASSIGN_DELETE), "delimiter", "true");
      }
      if (commandTable.containsKey(AttachmentCommands.COMMAND_REMOVE) &&
          (commandTable.containsKey(AttachmentCommands.COMMAND_UNASSIGN) ||
              commandTable.containsKey(AttachmentCommands.COMMAND_UNASSIGN_DELETE)))
      {
        // The Remove and Unassign or Unassign Delete command is present.
        // Now add a delimiter element to the Remove Element
        attachmentsDocument.createChildElement(commandTable.get(AttachmentCommands.COMMAND_REMOVE), "delimiter", "true");
      }
      if (commandTable.containsKey(AttachmentCommands.COMMAND_REMOVE_DELETE) &&
          (commandTable.containsKey(AttachmentCommands.COMMAND_UNASSIGN) ||
              commandTable.containsKey(AttachmentCommands.COMMAND_REMOVE) ||
              commandTable.containsKey(AttachmentCommands.COMMAND_UNASSIGN_DELETE)))
      {
        // The Remove Delete and Unassign/Remove/Unassign Delete command is present.
        // Now add a delimiter element to the RemoveDelete Element
        attachmentsDocument.createChildElement(commandTable.get(AttachmentCommands.COMMAND_REMOVE_DELETE), "delimiter", "true");
      }
      if (commandTable.containsKey(AttachmentCommands.COMMAND_ADD_USING_TEMPLATE) &&
          (commandTable.containsKey(AttachmentCommands.COMMAND_UNASSIGN) ||
              commandTable.containsKey(AttachmentCommands.COMMAND_REMOVE) ||
              commandTable.containsKey(AttachmentCommands.COMMAND_REMOVE_DELETE) ||
              commandTable.containsKey(AttachmentCommands.COMMAND_UNASSIGN_DELETE)))
      {
        // The AddUsingTemplate command and Unassign/Remove/RemoveDelete/Unassign Delete command is present.
        // Now add a delimiter element to the AddUsingTemplate Element
        attachmentsDocument.createChildElement(commandTable.get(AttachmentCommands.COMMAND_ADD_USING_TEMPLATE), "delimiter", "true");
      }
      if (commandTable.containsKey(AttachmentCommands.COMMAND_REPLACE_USING_TEMPLATE) &&
          (commandTable.containsKey(AttachmentCommands.COMMAND_UNASSIGN) ||
              commandTable.containsKey(AttachmentCommands.COMMAND_REMOVE) ||
              commandTable.containsKey(AttachmentCommands.COMMAND_ADD_USING_TEMPLATE) ||
              commandTable.containsKey(AttachmentCommands.COMMAND_REMOVE_DELETE) ||
              commandTable.containsKey(AttachmentCommands.COMMAND_UNASSIGN_DELETE)))
      {
        // The ReplaceUsingTemplate command and Unassign/Remove/RemoveDelete/Unassign Delete/AddUsingTemplate command is present.
        // Now add a delimiter element to the ReplaceUsingTemplate Element
        attachmentsDocument.createChildElement(commandTable.get(AttachmentCommands.COMMAND_REPLACE_USING_TEMPLATE), "delimiter", "true");
      }
    }
  }
  /**
   * Sets the assign link URL to the xsl module
   * @param assignLinkURL the assign link URL
   */
  public void setAssignLinkURL(String assignLinkURL) {
    // The XSL parameter names below do not always match the setter names, for example
    // "addtempLinkURL". The stylesheet must use exactly these keys.
    setXSLParameter("assignLinkURL", assignLinkURL);
  }
  
  public void setAssignExternalLinkURL(String assignExternalLinkURL) {
	    setXSLParameter("assignExternalLinkURL", assignExternalLinkURL);
	  }

  public void setUnassignLinkURL(String unassignLinkURL) {
    setXSLParameter("unassignLinkURL", unassignLinkURL);
  }

  public void setUnassignDeleteLinkURL(String unassignDeleteLinkURL) {
    setXSLParameter("unassignDeleteLinkURL", unassignDeleteLinkURL);
  }

  public void setRemoveLinkURL(String removeLinkURL) {
    setXSLParameter("removeLinkURL", removeLinkURL);
  }

  public void setRemoveWithDeleteLinkUrl(String removeWithDeleteLinkUrl) {
    setXSLParameter("removeWithDeleteLinkURL", removeWithDeleteLinkUrl);
  }

  public void setAddTemplateLinkURL(String addTemplateLinkURL) {
    setXSLParameter("addtempLinkURL", addTemplateLinkURL);
  }

  public void setReplaceTemplateLinkURL(String replaceTemplateLinkURL) {
    setXSLParameter("replacetempLinkURL", replaceTemplateLinkURL);
  }

  public void setAddFormTemplateLinkURL(String addFormTemplateLinkURL) {
    setXSLParameter("addFormTempLinkURL", addFormTemplateLinkURL);
  }

  public void setReplaceFormTemplateLinkURL(String replaceFormTemplateLinkURL) {
    setXSLParameter("replaceFormTempLinkURL", replaceFormTemplateLinkURL);
  }

  /**
   * A whole DOM document is passed as the XSL parameter, not a string.
   */
  public void setDocmentFormTemplateXML(Document documentTemplateXML) {
    setXSLParameter("formTemplateXML", documentTemplateXML);
  }

  /**
   * When set to true, the next onStartPage rebuilds the attachments XML and replays the
   * expand/collapse modes; the flag is then cleared.
   */
  public void setRefresh(boolean refresh) {
    this.refresh = refresh;
  }

  /**
   * @return the eProcessUtil
   */
  public WcmEProcessUtil getEProcessUtil() {
    return eProcessUtil;
  }

}
