package com.fentanix.wcm.apps.server.ui.operation.form;

import com.fentanix.wcm.apps.server.presentation.ui.BannerBar;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.list.form.AttachmentsListView;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmEProcessUtil;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.form.ObjectRef;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class AssignAttachmentOperation extends WcmWorkplaceLayoutModule
{
	private final static WcmString wsTitle= new WcmString("server.AssignAttachmentOperation.Title", "Assign Attachments");
	private final static WcmString wsAccept = new WcmString("server.AssignAttachmentOperation.Accept", "To proceed with changes, click {0}Accept{1}");
	private final static WcmString wsCancel = new WcmString("server.AssignAttachmentOperation.Cancel", "To exit Assign Attachments, click {0}Cancel{1}");

  /**
   * Data providers.
   */
  private WcmEProcessDataProvider edp = null;
  private WcmAuthoringDataProvider adp = null;

  private WcmStepElementState stepElementState = null;
  private WcmEProcessUtil eProcessUtil = null;

  /**
   * Attachments List View.
   */
  private AttachmentsListView itemsListView = null;

  /**
   * Links Bar.
   */
  private WcmTextLinksBar linksBar = null;

  /**
   * Processor Type
   */
  private String processorType = "step";
  
  /**
   * Initialization
   */
  public void initialize() throws Exception
  {
  	// Get dps
    edp = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
    adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
    stepElementState = WcmStepElementState.getGlobalInstance(edp);

		// Create util to add/remove attachments.
		if (eProcessUtil == null)
		{
			eProcessUtil = new WcmEProcessUtil();
			eProcessUtil.setName("eProcessUtilAttachmentsOperation");
			this.getController().registerModule(eProcessUtil);

    	// Add dps
	    eProcessUtil.addDataProvider(edp);
	    eProcessUtil.addDataProvider(adp);
		}

		// Get processor type
		processorType = this.getController().getPageParameterString("processorType");

    // Create listview for attachments
    itemsListView = new AttachmentsListView();
    this.addModule(itemsListView, "AttachmentsListView");

  	// Create links bar
    linksBar = new WcmTextLinksBar();
    linksBar.addItem(wsAccept.toString(locale), this.getEventUrl("Accept"));
    linksBar.addItem(wsCancel.toString(locale), this.getEventUrl("Cancel"));
    this.addModule(linksBar, "TextLinksBar");

    // Configure
    this.setMode(OPERATION_MODE);
    this.setOperationTitle(wsTitle);

    // Parent initialization
    super.initialize();

    ((BannerBar)bannerModule).setRenderImage(false);
    bannerModule.setVisibleLinks(true, false, false, false, true);

    footerLinksBarModule.setHideLeftAnchors(true);
  }

  /**
   * On Start Page
   *
   * Initialization of the page.
   *
   * @param request The HttpServletRequest object.
   * @param response The HttpServletResponse object.
   */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
  	itemsListView.setDetailedView(false);
  	itemsListView.setPageSize(8);

    itemsListView.setMagazineViewDefaultProperty("description");
    itemsListView.setDefaultPropertyFormatString("{0}");
  	itemsListView.setShowItemsFound(false);
    itemsListView.setShowStripesInMagazineView(true);
    itemsListView.setInfoLinkMode(false);

    itemsListView.setDocumentNameProperty("name");
    itemsListView.setAddItemLinkUrl(true);
    itemsListView.setHideButtonsInInfo(true);

		// Set urls for adding and removing attachments
	  itemsListView.setXSLParameter("addAttachmentUrl", this.getEventUrl("AddAttachment"));
	  itemsListView.setXSLParameter("removeAttachmentUrl", this.getEventUrl("RemoveAttachment"));

		// See if attachment was added by Entry Wizard and if attachment name was properly set in module.
  	WcmAuthoringState authState = WcmAuthoringState.getGlobalInstance(adp, "_entryWizardAuthState");
  	String executedKey = null;
  	String executeKey = getExecuteKey();
  	if (executeKey != null && executeKey.length() > 0)
  	{
  		executedKey = executeKey + ".executedAdd";
  	}
  	else
  	{
  		executedKey = "executedAdd";
  	}
  	Boolean executed = (Boolean) authState.getValue(executedKey);
  	if (executed != null && executed.booleanValue())
		{
			String attachmentNameStr = (String) getModuleProperty("attachmentName");
			if (attachmentNameStr != null)
			{
				authState.setValue(executedKey, null);

				// Add attachment
				String objectStoreName = authState.objectStoreName;
				String id = authState.selectedID;
				String vsId = null;
				String objectType = WcmParameter.getObjectTypeString(authState.objectType);
				if (objectStoreName != null && objectType != null)
				{
					if (objectType.equals("document"))
					{
						vsId = adp.getVersionSeriesIDFromDocID(objectStoreName, id);
						id = "current";
					}

    			addAttachment(attachmentNameStr, objectStoreName, id, vsId, objectType);
    		}
    	}
    	else
    	{
    		authState.setValue(executedKey, null);
    	}
  	}
	}

	/**
	 * Get Execute Key
	 *
	 * @return key used to keep track of whether attachment was added.
	 */
	protected String getExecuteKey()
	{
		String executeKey = null;
		if ("step".equalsIgnoreCase(processorType))
		{
			executeKey = "step." + stepElementState.getWorkObjectNumber();
		}
		else
		{
			executeKey = "launch." + stepElementState.getWorkflowVersion();
		}
		return executeKey;
	}

	/**
	 * On Add Attachment
	 *
	 * @param request The HttpServletRequest object.
	 * @param response The HttpServletResponse object.
	 */
	public void onAddAttachment(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Get data
		String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));
		if (attachmentName != null)
		{
  		String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
	    String vsId = request.getParameter("vsId");
	    String id = request.getParameter("id");
	    String objectType = request.getParameter("objectType");

	    // Open popup to add the attachment
      setModuleProperty("attachmentItemId", null);
      setModuleProperty("attachmentName", attachmentName);
      String url = buildEntryWizardURL(objectStoreName, vsId, id, objectType);
      getController().openPopup(url, WcmEncodingUtil.getRandomNumber(),
    		800, 600, true);
		}
	}

	/**
	 * On Remove Attachment
	 *
	 * @param request The HttpServletRequest object.
	 * @param response The HttpServletResponse object.
	 */
	public void onRemoveAttachment(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Get data
		String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));
		if (attachmentName != null)
		{
    	String objectStoreId = request.getParameter("objectStoreId");
	    String vsId = request.getParameter("vsId");
	    String id = request.getParameter("id");
	    String objectType = request.getParameter("objectType");
	    String position = request.getParameter("position");

			// Remove attachment
    	boolean objectDeleted = false;
      if (objectStoreId != null && objectStoreId.length() > 0)
      {
      	boolean hasSufficientSecurity = adp.getSecurityRight(objectStoreId, id, WcmParameter.getObjectTypeInt(objectType), 65536L, "Permissions");
      	if (!hasSufficientSecurity)
      	{
	      	WcmException exception = new WcmException(locale, "server.AssignAttachmentOperation.InsufficientSecurity", "Only documents that you have added as an attachment can be removed. This document was not added by you.");
	    		ArrayList exceptionList = new ArrayList();
	    		exceptionList.add(exception);

				  // To show exceptions inside a popup, we do the following:
	    		// * Pass "exceptionKey" parameter to indicate the data store key to be used to read the exceptions.
				  showExceptionPage(exceptionList);
      	}
      	else
      	{
    			setModuleProperty("attachmentName", attachmentName);
    			removeAttachment(attachmentName, objectStoreId, id, vsId, objectType, position, false);
	    		objectDeleted = true;
      	}
      }
      else
      {
    		setModuleProperty("attachmentName", attachmentName);
    		removeAttachment(attachmentName, objectStoreId, id, vsId, objectType, position, false);
      }

      if (objectDeleted)
      {
	      ObjectRef obj = new ObjectRef(objectStoreId, id, vsId, null, objectType);
	      ArrayList removedObjects = (ArrayList) getModuleProperty("_removedObjects");
	      if (removedObjects == null)
	      {
	      	removedObjects = new ArrayList();
	      	setModuleProperty("_removedObjects", removedObjects);
	      }
	      removedObjects.add(obj);
      }
		}
	}

  /**
   * Show Exception Page in a new window
   *
   *
   * @param exceptionList The list of exceptions.
   */
  private void showExceptionPage(ArrayList exceptionList) throws Exception
  {
  	WcmController currController = getController();
    WcmDataStore dataStore = currController.getDataStore();
    String exceptionKey = "_exceptionsKey." + getName() + "." + currController.getWindowId();
    dataStore.setValue(exceptionKey, exceptionList);

  	StringBuffer urlStr = new StringBuffer(getBasePath()).append("/utils/ExceptionPage.jsp");
    urlStr.append("?").append("exceptionKey").append("=").append(WcmEncodingUtil.encodeLabel(exceptionKey));
    urlStr.append("&").append("windowId").append("=").append(getController().getWindowId());
    String popUrl = urlStr.toString();
    String popName = new StringBuffer("Warnings_").append(WcmEncodingUtil.getRandomNumber()).toString();
    getController().openPopup(popUrl, popName, 700, 350, true);
  }

  /**
   * On Accept
   *
   * Commit changes made
   *
   * @param request The HttpServletRequest object.
   * @param response The HttpServletResponse object.
   */
  public void onAccept(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	  if (isModified() == true)
	  {
			Document attachmentsXml = (Document) stepElementState.getValue("_step.attachments.XML");
			if (attachmentsXml != null)
			{
				if (processorType != null && processorType.equalsIgnoreCase("step"))
				{
		      edp.setStepElementAttachments(attachmentsXml, true);
				}
				else
				{
		      edp.setStepElementAttachments(attachmentsXml, false);
				}
			}
		  setModuleProperty("_addedObjects", null);
		  ArrayList removedObjects = (ArrayList) getModuleProperty("_removedObjects");
		  if (removedObjects != null)
		  {
		  	int count = removedObjects.size();
		  	for (int i = 0; i < count; i++)
		  	{
		  		ObjectRef obj = (ObjectRef) removedObjects.get(i);
  				adp.deleteObject(obj.objectStoreName, obj.objectId, WcmParameter.getObjectTypeInt(obj.objectType));
		  	}
		  	setModuleProperty("_removedObjects", null);
		  }
	  }
	  getController().closeWindow();
	}

  /**
   * On Cancel
   *
   * Cancel the changes made
   *
   * @param request The HttpServletRequest object.
   * @param response The HttpServletResponse object.
   */
  public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	  if (isModified() == true)
	  {
		  ArrayList addedObjects = (ArrayList) getModuleProperty("_addedObjects");
		  if (addedObjects != null)
		  {
		  	int count = addedObjects.size();
		  	for (int i = 0; i < count; i++)
		  	{
		  		ObjectRef obj = (ObjectRef) addedObjects.get(i);
		  		if (obj.objectId.equalsIgnoreCase("current"))
		  		{
						obj.objectId = adp.getCurrentVersionDocID(obj.objectStoreName, obj.versionId);
					}
		  		else if (obj.objectId.equalsIgnoreCase("release"))
		  		{
						obj.objectId = adp.getCurrentMajorVersionDocID(obj.objectStoreName, obj.versionId);
					}
  				adp.deleteObject(obj.objectStoreName, obj.objectId, WcmParameter.getObjectTypeInt(obj.objectType));
		  	}
		  }
	  }
		stepElementState.setValue("_step.attachments.XML", null);
		stepElementState.getAttachmentsMap().clear();
		stepElementState.setValue("Attachments.modified", null);
	  setModuleProperty("_removedObjects", null);
	  setModuleProperty("_addedObjects", null);
	  getController().closeWindow();
	}

  /**
   * Attachment(s) Modified
   *
   * @return true if the list of attachments has been modified; false otherwise
   */
  public boolean isModified() throws Exception
	{
	  Boolean modified = (Boolean) stepElementState.getValue("Attachments.modified");
	  return modified!=null? modified.booleanValue() : false;
	}

  /**
   * Add Attachment
   *
   * @param attachmentName Name of the new attachment
   * @param objectStoreName Object store of the attached object
   * @param id Id of the attached object
   * @param vsId Version series id of the attached object
   * @param objectType Type of the attached object
   */
	public void addAttachment(String attachmentName, String objectStoreName,
		String id, String vsId, String objectType) throws Exception
	{
    if (edp == null)
    {
      edp = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
    }

		Document attachmentsXml = (Document) stepElementState.getValue("_step.attachments.XML");
		if (attachmentsXml != null)
		{
			eProcessUtil.addItemToAttachmentXML(objectStoreName, id, vsId, objectType, null, attachmentName, attachmentsXml);

			stepElementState.setValue("Attachments.modified", new Boolean(true));
		  ObjectRef obj = new ObjectRef(objectStoreName, id, vsId, null, objectType);
		  ArrayList addedObjects = (ArrayList) getModuleProperty("_addedObjects");
		  if (addedObjects == null)
		  {
		  	addedObjects = new ArrayList();
		  	setModuleProperty("_addedObjects", addedObjects);
		  }
		  addedObjects.add(obj);

		  setModuleProperty("attachmentItemId", null);
		  setModuleProperty("attachmentName", null);
		}
		else
		{
			// The _step.attachments.XML document is expected to exist.
			throw new WcmException(locale, "server.AssignAttachmentOperation.NoAttachment", "No attachment.");
		}
	}

  /**
   * Remove Attachment
   *
   * @param attachmentName Name of the attachment to remove
   * @param objectStoreId Object store of the attached object
   * @param id Id of the attached object
   * @param vsId Version series id of the attached object
   * @param objectType Type of the attached object
   * @param position Position of the attachment
   * @param fromRepository Flag passed on to the attachment XML removal
   */
	public void removeAttachment(String attachmentName, String objectStoreId,
		String id, String vsId, String objectType, String position, boolean fromRepository) throws Exception
	{
		Document attachmentsXml = (Document) stepElementState.getValue("_step.attachments.XML");
		if (attachmentsXml != null)
		{
			eProcessUtil.removeItemFromAttachmentXML(objectStoreId, id, vsId, objectType, position, fromRepository, attachmentName, attachmentsXml);

			stepElementState.setValue("Attachments.modified", new Boolean(true));
		}
		else
		{
			// The _step.attachments.XML document is expected to exist.
			throw new WcmException(locale, "server.AssignAttachmentOperation.NoAttachment", "No attachment.");
		}
	}

  /**
   * Build Entry Wizard URL
   *
	 * @param objectStoreName Object store of the object
	 * @param vsId Version series id of the object
	 * @param id Id of the object
	 * @param objectType Type of the object
	 * @return url to open entry wizard
	 */
	public String buildEntryWizardURL(String objectStoreName, String vsId,
		String id, String objectType) throws Exception
	{
		// Return URL
  	String returnUrlContent = new StringBuffer().append(getBasePath()).append("/" + "WcmCloseWindow.jsp").toString();
    StringBuffer returnUrlStr = new StringBuffer().append(returnUrlContent);
    returnUrlStr.append("?").append("refreshUrl").append("=").append(WcmEncodingUtil.encodeURL(new StringBuffer(getBaseUrl()).append("?").append("windowId").append("=").append(getController().getWindowId()).toString()));
    String returnUrl = returnUrlStr.toString();

  	// Create execute key
  	String executeKey = getExecuteKey();

  	// Wizard URL
    StringBuffer openUrlContent = new StringBuffer().append(getBasePath()).append("/wizards/WcmEntryWizard.jsp");
    StringBuffer openUrlStr = new StringBuffer().append(openUrlContent);
    openUrlStr.append("?").append("op").append("=").append("StartWizard");
    openUrlStr.append("&").append("windowIdMode").append("=").append("CREATE_POPUP");
    openUrlStr.append("&").append("objectStoreName").append("=").append(WcmEncodingUtil.encodeLabel(objectStoreName));
    openUrlStr.append("&").append("vsId").append("=").append(encodeParameterValue(vsId));
    openUrlStr.append("&").append("id").append("=").append(encodeParameterValue(id));
    openUrlStr.append("&").append("objectType").append("=").append(encodeParameterValue(objectType));
    openUrlStr.append("&").append("executeAddKey").append("=").append(WcmEncodingUtil.encodeLabel(executeKey));
  	openUrlStr.append("&").append("returnUrl").append("=").append(WcmEncodingUtil.encodeURL(returnUrl));
  	String openUrl = openUrlStr.toString();
		return openUrl;
	}

	/**
	 * Encode a value for use as a URL query parameter value.
	 *
	 * @param value The value to encode; may be null.
	 * @return the encoded value, or null if the value is null
	 */
	private String encodeParameterValue(String value) throws Exception
	{
		return value == null ? null : WcmEncodingUtil.encodeURL(value);
	}
}
