/*
 * Runs the Assign Attachments page for one workflow step. initialize builds a path view, an
 * attachments list and Accept/Cancel links. The event handlers edit a working attachment XML
 * document kept in step element state under "_step.attachments.XML" and set the
 * "Attachments.modified" flag. Handlers that open a popup (entry wizard, form template, object or
 * file selection) first save the target in the module properties attachmentName and
 * attachmentItemId. A later callback reads them back: onStartPage for the wizard flag, or
 * onSelectObject and onSelectFile. onAccept writes the XML back to the step element and deletes
 * objects listed in _removedObjects, while onCancel deletes objects in _addedObjects and drops the
 * working XML. initialize must run before any handler, because it sets the data providers, the
 * state objects, eProcessUtil and processorType.
 */
package com.fentanix.wcm.apps.server.ui.operation.form;

import com.fentanix.wcm.apps.server.presentation.ui.BannerBar;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.list.form.FormAttachmentsListView;
import com.fentanix.wcm.apps.server.util.WcmAttachmentUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmEProcessUtil;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.ObjectRef;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Layout module whose child modules, module properties, event URLs and popups all come from the
 * WcmWorkplaceLayoutModule superclass.
 */
public class AttachmentOperation extends WcmWorkplaceLayoutModule
{	
	/*
	 * Variable Names
	 */

	private static final WcmString wsTitle = new WcmString("server.AttachmentOperation.Title", "Assign Attachments");

	/**
	 * Localized prompt for the Accept link; {0} and {1} surround the link word, and initialize
	 * passes the localized text to the links bar together with the Accept event URL.
	 */
	private static final WcmString wsAccept = 
		new WcmString("server.AttachmentOperation.Accept", "To proceed with changes, click {0}Accept{1}");

	/**
	 * Cancel counterpart of wsAccept, paired with the Cancel event URL in initialize.
	 */
	private static final WcmString wsCancel = 
		new WcmString("server.AttachmentOperation.Cancel", "To exit Assign Attachments, click {0}Cancel{1}");

	/**
	 * Title shown on the path view above the step name.
	 */
	private static final WcmString wsStepName = new WcmString("server.AttachmentOperation.StepName", "Step Name");
	/*
	 * Attributes
	 */

	protected int processorType;
	/*
	 * Constructor
	 */
	protected WcmEProcessUtil eProcessUtil = null;
	/**
	 * Registers the module under the static name "attachmentOperation"; the static field is set
	 * before any instance is built, so the later declaration order does not matter.
	 */
	public AttachmentOperation() throws Exception
	{
		super();

		// name is the static constant, not an inherited field, so every instance gets the same
		// module name.
		setName(name);
	}

	/*
	 * Controls
	 */

	protected static final String       name = "attachmentOperation";
	/**
	 * Both providers are looked up in initialize; addAttachment and addReferenceAttachment query
	 * the eProcess provider again if it is still null.
	 */
	private WcmEProcessDataProvider    eProcessDataProvider = null;
	private WcmAuthoringDataProvider   authoringDataProvider = null;

	/**
	 * In the shown code it only supplies the step name for the path view anchor.
	 */
	private FormState					formState = null;
	/**
	 * Shared holder for the working attachment XML, the "Attachments.modified" flag, the
	 * attachments map cleared on cancel, and the workflow version or work object number used by
	 * getExecuteKey.
	 */
	private WcmStepElementState			stepElementState = null;

	/**
	 * Shows the current step name as a single disabled anchor.
	 */
	private PathView                pathView = null;

	/**
	 * Lists the step's attachments and renders the per-item links whose event URLs are set in
	 * onStartPage.
	 */
	private FormAttachmentsListView formAttachmentsListView = null;
	private WcmTextLinksBar         linksBar = null;
	/**
	 * Used both as the HTML form name in render and as the constructor argument of the attachments
	 * list, so the list's links and the form share one name.
	 */
	private String formName = "attachmentOperation";
	
	/**
	 * render reads the form name through this getter, so a subclass can rename the form by
	 * overriding it.
	 */
	public String getFormName(){
		return this.formName ;
	}
	
	/**
	 * The order matters: the data providers are fetched first because the state objects, the list
	 * view and eProcessUtil all need them. The child modules are added before super.initialize.
	 * The banner and footer are adjusted only after super.initialize has run.
	 */
	public void initialize() throws Exception
	{
		// Providers are looked up by fully qualified class name and cast to the concrete type.
		eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

		// Get the FormState instance for the step represented by this form.
		formState = FormState.getGlobalInstance(authoringDataProvider);

		// Get the step element state from which we will access the XML from the step element.
		stepElementState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);
		
		// 2 = launch step, 1 = normal step
		if(getController().getPageParameterString("processorType").equals("launch"))
			processorType = 2;
		else
			processorType = 1;

		// Inactive path view holding one disabled anchor, so the step name is shown but cannot be
		// clicked.
		pathView = new PathView();
		pathView.setTitle(wsStepName);
		pathView.setActive(false);
		// Empty URL, and the label comes from formState's step reference.
		WcmAnchor anch = new WcmAnchor("", formState.getStepReference().stepName);
		anch.setDisabled(true);
		pathView.addAnchor(anch);
		addModule(pathView, "PathViewe");

		// Create a FormAttachmentsListView so that the docs contained within the form
		// can be displayed in the list.
		formAttachmentsListView = new FormAttachmentsListView(formName);
		// The list gets both providers: the eProcess one for step attachment data and the
		// authoring one for object store data.
		formAttachmentsListView.addDataProvider(eProcessDataProvider);
		formAttachmentsListView.addDataProvider(authoringDataProvider);
		addModule(formAttachmentsListView, "FormAttachmentsListView");

		// Add the Accept and Cancel links.
		linksBar = new WcmTextLinksBar();
		// Event names match the on-prefixed handlers of this class, e.g. "Accept" and onAccept,
		// "Cancel" and onCancel.
		linksBar.addItem(wsAccept.toString(locale), getEventUrl("Accept"));
		linksBar.addItem(wsCancel.toString(locale), getEventUrl("Cancel"));
		addModule(linksBar, "TextLinksBar");

		// Puts the layout into operation mode with the localized Assign Attachments title.
		setMode(OPERATION_MODE);
		setOperationTitle(wsTitle);
		// The null guard makes eProcessUtil be created, named and registered with the controller
		// only once per instance, even if initialize runs again.
		if(eProcessUtil == null) 
		{
			eProcessUtil = new WcmEProcessUtil();
			// Fixed registration name under which the controller knows this utility module.
			eProcessUtil.setName("WcmEProcessUtilTaskInfo");
			getController().registerModule(eProcessUtil);

			// Only the eProcess provider is attached here; addAttachment attaches the authoring
			// provider on each call.
			eProcessUtil.addDataProvider(eProcessDataProvider);
			eProcessUtil.addDataProvider(eProcessDataProvider);
			// Add the name properties to the utility
			setNameProperties();
		}
		// Set before super.initialize so the parent's setup sees it.
		setAddContextMenu(true);
		
		// Parent setup runs after the child modules have been added.
		super.initialize();
		((BannerBar) this.bannerModule).setRenderImage(false);
		this.bannerModule.setVisibleLinks(true, false, false, false, true);
		this.footerLinksBarModule.setHideLeftAnchors(true);
		

		
	}

	/**
	 * Runs on each page request. It reconfigures the list view, builds its action links, and adds
	 * any object the entry wizard has just created. It calls the parent last.
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{

		Document stepElXML = (Document) eProcessDataProvider.getStepElement(false);

		formAttachmentsListView.setDetailedView(false);
		// Eight attachments per page, shown in magazine view with stripes and the description
		// property.
		formAttachmentsListView.setPageSize(8);
		formAttachmentsListView.setMagazineViewDefaultProperty("description");
		formAttachmentsListView.setDefaultPropertyFormatString("{0}");
		formAttachmentsListView.setShowItemsFound(false);
		formAttachmentsListView.setShowStripesInMagazineView(true);
		formAttachmentsListView.setInfoLinkMode(false);
		// Items are named by their "name" property.
		formAttachmentsListView.setDocumentNameProperty("name");
		formAttachmentsListView.setAddItemLinkUrl(true);
		formAttachmentsListView.setHideButtonsInInfo(true);

		// Each action link is the module event URL plus an eventName, e.g. eventName=Assign
		// reaches onAssign and eventName=UnassignDelete reaches onUnassignDelete.
		String eventUrl = getEventUrl();
		formAttachmentsListView.setAssignLinkURL(eventUrl + "&eventName=" + "Assign");
		formAttachmentsListView.setAssignExternalLinkURL(eventUrl + "&eventName=" + "AssignReference");
		formAttachmentsListView.setUnassignLinkURL(eventUrl + "&eventName=" + "Unassign");
		formAttachmentsListView.setUnassignDeleteLinkURL(eventUrl + "&eventName=" + "UnassignDelete");
		formAttachmentsListView.setRemoveLinkURL(eventUrl + "&eventName=" + "Remove");
		formAttachmentsListView.setAddTemplateLinkURL(eventUrl + "&eventName=" + "AddTemplate");
		formAttachmentsListView.setAddFormTemplateLinkURL(eventUrl + "&eventName=" + "AddFormTemplate");
		formAttachmentsListView.setReplaceTemplateLinkURL(eventUrl + "&eventName=" + "ReplaceTemplate");
		formAttachmentsListView.setReplaceFormTemplateLinkURL(eventUrl + "&eventName=" + "ReplaceFormTemplate");
		// Reaches onRemoveAttachmentWithDelete, which checks rights and records the object for
		// deletion on Accept.
		formAttachmentsListView.setRemoveWithDeleteLinkUrl(eventUrl + "&eventName=" + "RemoveAttachmentWithDelete");

		// Authoring state stored under "_entryWizardAuthState"; the entry wizard opened by this
		// module leaves the created object's store, ID and type in it.
		WcmAuthoringState authoringState = 
			WcmAuthoringState.getGlobalInstance(authoringDataProvider, "_entryWizardAuthState");

		// The flag key must match the execute key passed in the wizard URL. For a normal step with
		// work object number W1 the key is "step.W1", so the flag is read from
		// "step.W1.executedAdd".
		String executeKey = getExecuteKey();
		int length = 0;
		// Key under which the entry wizard flags a completed add.
		String executeId = null;
		// The null and empty checks cover a subclass override of the protected getExecuteKey; the
		// version here always returns at least "step." or "launch.".
		if (executeKey != null) {
			length = executeKey.length();
		}
		// An empty key falls back to the bare name "executedAdd".
		if (length > 0) {
			executeId = executeKey + "." + "executedAdd";
		} else {
			executeId = "executedAdd";	
		}
		// A missing or false flag means no wizard add is pending, and nothing is changed.
		Boolean executedAdd = (Boolean)authoringState.getValue(executeId);
		if (executedAdd != null && executedAdd.booleanValue()) {
			
			// Set by onAddAttachment, onAddTemplate, onReplaceTemplate or onAssign before they
			// open the wizard.
			String attachmentName = (String)super.getModuleProperty("attachmentName");
			if (attachmentName != null) {								
				// The flag is cleared before the add, so a reload of the page cannot add the same
				// object twice.
				authoringState.setValue(executeId , null);
				
				String objectStoreName = authoringState.objectStoreName;
				String id = authoringState.selectedID;
				String vsId = null;
				// The state holds the object type as an int; it is turned into the string form
				// that addAttachment and eProcessUtil expect.
				String objectType = WcmParameter.getObjectTypeString(authoringState.objectType);
				if (objectStoreName != null && objectType != null) {
					// Documents are attached by version series with the ID "current". For example,
					// a document ID is swapped for its version series ID and the ID becomes
					// "current", which onCancel later resolves back to a concrete document.
					if (objectType.equals("document")) {
						vsId = authoringDataProvider.getVersionSeriesIDFromDocID(objectStoreName, id);
						id = "current";
					}
					// Adds the object to the working XML; if the XML is missing, addAttachment
					// throws.
					addAttachment(attachmentName, objectStoreName, id, vsId, objectType);
				}
				
			} else {		
				// A flag with no pending attachment name is still cleared, so it cannot fire on a
				// later request.
				authoringState.setValue(executeId , null);
			}
		}

		// Called only after any pending add has updated the working attachment XML.
		super.onStartPage(request, response);
	}
	
	/**
	 * This method puts information about the object name property to the WcmEProcessUtil.
	 */
	private void setNameProperties() throws Exception
	{
		// Object name properties come from the site's default object store preferences, not from
		// the object store of the step.
		WcmObjectStorePrefs osPrefs = WcmWorkplaceConfig.getInstance(getController()).getSitePrefs().getDefaultObjectStorePrefs();
		//try and set the object name properties, to be used to calculate the object name.
		if(eProcessUtil != null)
		{
			// Gives the utility the property names used for document, folder and custom object
			// names.
			eProcessUtil.setNameProperties(osPrefs.getDocumentNameProperty(),
										   osPrefs.getFolderNameProperty(),
										   osPrefs.getCustomObjectNameProperty());	
		}
		
	}
	
	/**
	 * Wraps the parent's rendering of all child modules in a table and a POST form. The form's
	 * action is the module base URL, and it carries the hidden event fields, so controls inside
	 * the child modules post back to this module.
	 */
	public void render(Writer writer) throws Exception
	{
		// Render the form and embedded modules
		writer.write("<table cellSpacing='1' cellPadding='3' width='100%' border='0'>");
		writer.write("<form name='");
		writer.write(getFormName());
		writer.write("' method='POST' action='");
		writer.write(getBaseUrl());
		writer.write("'>");
		// Hidden fields carrying the event routing data for the posted form.
		writer.write(getEventFormFields());
		writer.write("<tr>\n");
		writer.write("<td>");
		super.render(writer);
		writer.write("</td>\n");
		writer.write("</tr>\n");
		writer.write("</form>");
		writer.write("</table>");
	}

	/**
	 * Builds the key shared by the entry wizard URL, the executedAdd flag and the form template
	 * context. A launch step gives "launch.<workflow version>", and any other step gives
	 * "step.<work object number>".
	 */
	protected String getExecuteKey() {

		String executeKey = null;
		if (processorType == 2) {
			executeKey = "launch" + "." +	stepElementState.getWorkflowVersion();
		} else {
			executeKey = "step" + "." + stepElementState.getWorkObjectNumber();
		}

		return executeKey;
	}
	/**
	 * Plain add: attachmentItemId is cleared so nothing is marked for replacement. The entry
	 * wizard opens in an 800x600 popup, and the new object is added later by onStartPage when the
	 * wizard's executedAdd flag is seen.
	 */
	public void onAddAttachment(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Label-encoded parameters are decoded; if no attachment name is sent, nothing happens.
		String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));
		if (attachmentName != null) {
			String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
			String vsId = request.getParameter("vsId");
			String id = request.getParameter("id");
			String objectType = request.getParameter("objectType");
			
			String mimeType = request.getParameter("mimeType");

			setModuleProperty("attachmentItemId", null);
			setModuleProperty("attachmentName", attachmentName);
			
			// The execute key lets the wizard set the flag that onStartPage reads.
			String entryUrl = WcmAttachmentUtil.getEntryWizardURL(this, objectStoreName, vsId, id, objectType, mimeType, getExecuteKey());

			// A random window name gives each popup its own window.
			getController().openPopup(entryUrl, WcmEncodingUtil.getRandomNumber(), 800, 600, true);
		}
	}	

	/**
	 * Drops an item from the working XML with deleteAttachment false. No security check is made
	 * and nothing is recorded for deletion, so the object itself stays in the store.
	 */
	public void onRemove(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String objectStoreName;
		String objectId;
		String objectVSId;
		String objectType;
		String position;

		String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));
		if (attachmentName != null) {
			objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
			objectVSId = request.getParameter("vsId");
			objectId = request.getParameter("id");
			objectType = request.getParameter("objectType");
			position = request.getParameter("position");

			// Save the attachment name as a module property.
			setModuleProperty("attachmentName", attachmentName);	

			// Only changes the working XML and the modified flag; nothing is saved until onAccept.
			removeAttachment(attachmentName, objectStoreName, objectId, objectVSId, objectType, position, false);	
		}	
	}

	/**
	 * Removes an item and, when rights allow, schedules its object for deletion on Accept. With an
	 * object store, the rights check decides: denied shows the exception popup and changes
	 * nothing, granted removes the item and records it in _removedObjects. With no object store,
	 * the item is removed from the XML but not recorded.
	 */
	public void onRemoveAttachmentWithDelete(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String objectStoreName;
		String objectId;
		String objectVSId;
		String objectType;
		String position;

		String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));
		if (attachmentName != null) {
			// The object store comes from the objectStoreId parameter and is used as given.
			objectStoreName = request.getParameter("objectStoreId");
			objectVSId = request.getParameter("vsId");
			objectId = request.getParameter("id");
			objectType = request.getParameter("objectType");			
			position = request.getParameter("position");
			
			boolean security = true;
			boolean removeItem = false;

			if (objectStoreName != null && objectStoreName.length() > 0) { 
			
				// Asks the authoring provider for the fixed right mask 65536L on the "Permissions"
				// property of the object.
				security = authoringDataProvider.getSecurityRight(objectStoreName, objectId, WcmParameter.getObjectTypeInt(objectType), 65536L, "Permissions");

				if (!security) {
					WcmException e = new WcmException(locale, "server.AttachmentOperation.InsufficientSecurity", "Only documents that you have added as an attachment can be removed. This document was not added by you.");
					ArrayList messages = new ArrayList();
					messages.add(e);

					// The message is shown in a popup rather than thrown, so the current page
					// stays as it was.
					showExceptionPage(messages);

				} else {

					// Save the attachment name as a module property.
					setModuleProperty("attachmentName", attachmentName);	

					removeAttachment(attachmentName, objectStoreName, objectId, objectVSId, objectType, position, false);	

					// Only this branch marks the object for deletion on Accept.
					removeItem = true;				
				}
			} else {
				setModuleProperty("attachmentName", attachmentName);	
				removeAttachment(attachmentName, objectStoreName, objectId, objectVSId, objectType, position, false);	
			}

			if (removeItem) {
				// ObjectRef holds store, ID, version series and type; onAccept reads
				// objectStoreName, objectId and objectType.
				ObjectRef removedObject = new ObjectRef(objectStoreName, objectId, objectVSId, null, objectType);

				// Store the removed objects.
				ArrayList moduleValue = (ArrayList)getModuleProperty("_removedObjects");

				// Only a new list is stored; later appends rely on the module property still
				// holding that same list object.
				if (moduleValue == null) {
					moduleValue = new ArrayList();
					setModuleProperty("_removedObjects", moduleValue);
				}

				moduleValue.add(removedObject);				
			}			
		}

	}

	/**
	 * Displays an exception page for the given messages.
	 * @param messages the exceptions to show.
	 * @throws Exception 
	 */
	private void showExceptionPage(ArrayList messages) throws Exception
	{

		// Stores the messages in the controller data store and opens ExceptionPage.jsp in a popup.
		// The page gets the storage key and the window ID, from which it can fetch the messages.
		WcmController controller = getController();

		// Store the exception messages.
		WcmDataStore ds = controller.getDataStore();
		// Key made from the module name and window, e.g.
		// "_exceptionsKey.attachmentOperation.mainWindow", so popups from different windows do not
		// share messages.
		String exceptionKey = "_exceptionsKey." + getName() + "." + 
		controller.getWindowId();

		// Save the messages in the data store.
		ds.setValue(exceptionKey, messages);

		// Create URL String
		StringBuffer urlStringBuffer = new StringBuffer();
		urlStringBuffer.append(this.getBasePath());
		urlStringBuffer.append("/utils/ExceptionPage.jsp");
		urlStringBuffer.append("?");       
		urlStringBuffer.append("exceptionKey");
		urlStringBuffer.append("=");       
		// The key is label-encoded because it contains dots and the window ID.
		urlStringBuffer.append(WcmEncodingUtil.encodeLabel(exceptionKey));
		urlStringBuffer.append("&");       
		urlStringBuffer.append("windowId");
		urlStringBuffer.append("=");
		urlStringBuffer.append(this.getController().getWindowId());

		// Popup of 700x350 named "Warnings_" plus a random number.
		controller.openPopup(urlStringBuffer.toString(), "Warnings_" + WcmEncodingUtil.getRandomNumber(), 700, 350, true);
	}


	/**
	 * Commits the session when the attachments were modified. It writes the working XML to the
	 * step element, keeps the objects that were added, and deletes the objects marked as removed.
	 * The window closes in every case.
	 */
	public void onAccept(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Handle the case where the properties have been modified. 
		if (isModified()) {
			
			// Store the edited attachments in the step element.
			Document attachmentXML = (Document)stepElementState.getValue("_step.attachments.XML");
			// The second argument is true for a normal step (processorType 1) and false for a
			// launch step.
			if (attachmentXML != null) {
				if(processorType == 1)
					eProcessDataProvider.setStepElementAttachments(attachmentXML, true);
				else
					eProcessDataProvider.setStepElementAttachments(attachmentXML, false);
			}
			// Clearing the added list keeps the objects added in this session; onCancel would
			// otherwise delete them.
			setModuleProperty("_addedObjects", null);
			
			// Delete the objects that were removed from the attachments.
			ArrayList removedList = (ArrayList)getModuleProperty("_removedObjects");
			if (removedList != null) {
				int removedListSize = removedList.size();	

				// Each recorded object is deleted in the store by ID and type code; a failure
				// throws out of the loop before the list is cleared.
				for (int i=0; i < removedListSize; i++) {
					ObjectRef nextRemovedObject = (ObjectRef)removedList.get(i);

					authoringDataProvider.deleteObject(nextRemovedObject.objectStoreName, nextRemovedObject.objectId, 
							WcmParameter.getObjectTypeInt(nextRemovedObject.objectType));
				}

				// Make sure we null out the module property.
				setModuleProperty("_removedObjects", null);		
			}		
		}		
		// Closes the window even when nothing was modified.
		getController().closeWindow();	
	}

	/**
	 * Rolls back the session. If the attachments were modified, each object in _addedObjects is
	 * deleted from the store. Then the working XML, the attachments map, the modified flag and
	 * both object lists are always reset.
	 */
	public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if (isModified()) {
			// Handle objects which have been added 
			ArrayList addedList = (ArrayList)getModuleProperty("_addedObjects");
			if (addedList != null) {
				int addedListSize = addedList.size();	

				for (int i=0; i < addedListSize; i++) {
					ObjectRef nextAddedObject = (ObjectRef)addedList.get(i);
					// Symbolic IDs are resolved through the version series first: "current" gives
					// the current version's document ID and "release" gives the current major
					// version's ID. Any other ID is deleted as it is.
					if (nextAddedObject.objectId.equalsIgnoreCase("current")) {
						String id = authoringDataProvider.getCurrentVersionDocID(nextAddedObject.objectStoreName, nextAddedObject.versionId);
						nextAddedObject.objectId = id;
					} else if (nextAddedObject.objectId.equalsIgnoreCase("release")) {
						String id = authoringDataProvider.getCurrentMajorVersionDocID(nextAddedObject.objectStoreName, nextAddedObject.versionId);
						nextAddedObject.objectId = id;
					}
					authoringDataProvider.deleteObject(nextAddedObject.objectStoreName, nextAddedObject.objectId, 
							WcmParameter.getObjectTypeInt(nextAddedObject.objectType));
				}
			}		
		}

		// Reset the attachment XML back to its original state.
		stepElementState.setValue("_step.attachments.XML", null);
		// Clears the cached attachments map along with the XML, so both are rebuilt from the step
		// element.
		stepElementState.getAttachmentsMap().clear();
		
		// Reset the modified flag.
		stepElementState.setValue("Attachments.modified", null);

		// Handle the temporary documents added or removed.
		setModuleProperty("_removedObjects", null);
		setModuleProperty("_addedObjects", null);

		getController().closeWindow();	
	}

	/**
	 * Reads the shared "Attachments.modified" flag; a missing value counts as not modified.
	 */
	public boolean isModified() throws Exception {

		Boolean modified = (Boolean)stepElementState.getValue("Attachments.modified");
		if (modified != null) {
			return modified.booleanValue();
		}

		return false;		
	}

	/**
	 * Adds an object to the named attachment in the working XML and marks it modified.
	 * attachmentItemId goes to the utility as the version ID: handlers that replace or assign an
	 * item set it, and a plain add leaves it null. Both pending properties are cleared on success,
	 * so a later callback cannot reuse them.
	 */
	public void addAttachment(String attachmentName, String objectStoreName, String objectId, String objectVSId, String objectType) throws Exception {
		
		// Re-fetches the provider if the method is reached before initialize has set it.
		if(eProcessDataProvider == null) 
			eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		
		// Local form state.
		Document attachmentXML = (Document)stepElementState.getValue("_step.attachments.XML");

		if (attachmentXML != null) {
			String versionId = (String)getModuleProperty("attachmentItemId");
			// The authoring provider is attached on every call, before the utility adds the item.
			eProcessUtil.addDataProvider(authoringDataProvider);
			eProcessUtil.addItemToAttachmentXML(objectStoreName, objectId, objectVSId, objectType, versionId, attachmentName, attachmentXML);		
			
			//Mark the attachments as modified. We will store them if accept is selected.
			stepElementState.setValue("Attachments.modified", new Boolean(true));
			
			// Reset the module properties.
			setModuleProperty("attachmentItemId", null);
			setModuleProperty("attachmentName", null);
		} else {
			// Fails when no working attachment XML has been loaded into step element state.
			throw new WcmException("server.TaskInfoPage.NoAttachment", "No attachment.");
		}
	}

	/**
	 * Like onAddAttachment, but only for attachments declared as arrays. Any other attachment
	 * throws NotAttachmentArray with the attachment name.
	 */
	public void onAddTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));

		if (attachmentName != null) {
			// Add a check to make sure the template is declared to be part of an array.
			boolean isArray = eProcessUtil.getAttachmentArrayType(attachmentName);

			// The array check is made before any module property is touched, so a rejected request
			// leaves the pending state unchanged.
			if (isArray) {
				// Read the object parameters from the request.
				String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
				String objectVSId = request.getParameter("vsId");
				String objectId = request.getParameter("id");
				String objectType = request.getParameter("objectType");
				
				String mimeType = request.getParameter("mimeType");

				setModuleProperty("attachmentItemId", null);
				setModuleProperty("attachmentName", attachmentName);

				String entryUrl = WcmAttachmentUtil.getEntryWizardURL(this, objectStoreName, objectVSId, objectId, objectType, mimeType, getExecuteKey());

				getController().openPopup(entryUrl, WcmEncodingUtil.getRandomNumber(), 800, 600, true);

			} else {
				throw new WcmException(locale,"server.TaskInfoPage.NotAttachmentArray", "Attachment must be of type array", attachmentName);	

			}
		}
	}

	/**
	 * Opens the entry wizard to replace an existing item, with no array check. The item to replace
	 * is stored in attachmentItemId.
	 */
	public void onReplaceTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));
		if (attachmentName != null) {		
			String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
			String objectVSId = request.getParameter("vsId");
			String objectId = request.getParameter("id");
			String objectType = request.getParameter("objectType");

			String mimeType = request.getParameter("mimeType");

			// An empty or missing ID falls back to the version series ID, e.g. id "" and vsId "V1"
			// store "V1".
			if (objectId != null && objectId.length() > 0) {
				setModuleProperty("attachmentItemId", objectId);
			} else {
				setModuleProperty("attachmentItemId", objectVSId);
			}

			setModuleProperty("attachmentName", attachmentName);

			String entryUrl = WcmAttachmentUtil.getEntryWizardURL(this, objectStoreName, objectVSId, objectId, objectType, mimeType, getExecuteKey());

			getController().openPopup(entryUrl, WcmEncodingUtil.getRandomNumber(), 800, 600, true);
		}
	}
	
	/**
	 * Array-only add through a form template instead of the entry wizard. It opens a 660x800 popup
	 * whose window name is also passed into the URL, with the context "attachments.<execute key>".
	 */
	public void onAddFormTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));

		if (attachmentName != null) {
			// Add a check to make sure the template is declared to be part of an array.
			boolean isArray = eProcessUtil.getAttachmentArrayType(attachmentName);

			if (isArray) {
				// Read the object parameters from the request.
				String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
				String objectVSId = request.getParameter("vsId");
				String objectId = request.getParameter("id");
				String objectType = request.getParameter("objectType");

				setModuleProperty("attachmentItemId", null);
				setModuleProperty("attachmentName", attachmentName);

				// Get the next unique window id.
				String windowId = WcmEncodingUtil.getRandomNumber();

				// Get the execute key
				String key =getExecuteKey();

				// The context argument takes the form "attachments.step.W1" for a normal step with
				// work object number W1.
				String entryUrl = WcmAttachmentUtil.getFormTemplateURL(this, objectStoreName, objectVSId, objectId, objectType, "attachments" + "." + key, windowId);

				// Open the form template in a popup.
				getController().openPopup(entryUrl, windowId, 660, 800, true);

			} else {
				throw new WcmException(locale,"server.TaskInfoPage.NotAttachmentArray", "Attachment must be of type array", attachmentName);	

			}
		}
	}

	/**
	 * Replace counterpart of onAddFormTemplate, with no array check; the item to replace is chosen
	 * as in onReplaceTemplate.
	 */
	public void onReplaceFormTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));
		if (attachmentName != null) {		
			String objectStoreName =WcmEncodingUtil.decodeLabel( request.getParameter("objectStoreName"));
			String objectVSId = request.getParameter("vsId");
			String objectId = request.getParameter("id");
			String objectType = request.getParameter("objectType");

			// Get the next unique window id.
			String windowId = WcmEncodingUtil.getRandomNumber();

			// Get the execute key
			String key =getExecuteKey();

			// The URL and window ID are built before the module properties are set; the popup
			// opens last.
			String entryUrl = WcmAttachmentUtil.getFormTemplateURL(this, objectStoreName, objectVSId, objectId, objectType, "attachments" + "." + key, windowId);

			// Remember the attachment item to replace.
			if (objectId != null && objectId.length() > 0) {
				setModuleProperty("attachmentItemId", objectId);
			} else {
				setModuleProperty("attachmentItemId", objectVSId);
			}

			setModuleProperty("attachmentName", attachmentName);

			getController().openPopup(entryUrl, windowId, 660, 800, true);
		}
	}

	/**
	 * Removes an item from the working XML through eProcessUtil and marks the attachments
	 * modified. deleteAttachment is passed on unchanged: the unassign handlers pass true and the
	 * remove handlers pass false. Throws when no working XML exists.
	 */
	public void removeAttachment(String attachmentName, String objectStoreName, String objectId, String objectVSId, String objectType, String position, boolean deleteAttachment) throws Exception {

		// Local form state.
		Document attachmentXML = (Document)stepElementState.getValue("_step.attachments.XML");
		if (attachmentXML != null) {

			//get the item to remove from the attachmentXML
			eProcessUtil.removeItemFromAttachmentXML(objectStoreName, objectId, objectVSId, objectType, position, deleteAttachment, attachmentName, attachmentXML);

			//Mark the attachments as modified. We will store them if accept is selected.
			stepElementState.setValue("Attachments.modified", new Boolean(true));
		} else {
			throw new WcmException(locale,"server.AttachmentOperation.NoAttachment", "No attachment.");
		}
	}

	/**
	 * Passes the selection mode and decoded attachment name straight to the list view.
	 */
	public void onSelectAttachment(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));
		String mode = request.getParameter("mode");

		formAttachmentsListView.selectAttachment(mode, attachmentName);
	}

	/**
	 * Stores the item ID and attachment name for the callback. With a non-empty entrytemplate
	 * parameter it opens the entry wizard on that template as a document, and the result arrives
	 * through onStartPage. Otherwise it opens the object selection page, which returns through
	 * onSelectObject.
	 */
	public void onAssign(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Remember the attachment, then open the entry wizard or the object selection.
		String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));
		String versionId = request.getParameter("id");
		String entryTemplate = request.getParameter("entrytemplate");
		boolean hasEntryTemplate = false;
		// A null or empty entrytemplate parameter means no entry template.
		if (entryTemplate != null && !entryTemplate.equals("")) hasEntryTemplate = true;

		setModuleProperty("attachmentItemId", versionId);
		setModuleProperty("attachmentName", attachmentName);

		if (hasEntryTemplate) {

			String objectVSId = request.getParameter("entrytemplateVerSerId");			
			String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("entrytemplateObjectStore"));
			// The template's own ID, version series and object store describe the wizard's
			// starting document.
			String objectId = entryTemplate;

			String objectype = "document";

			String entryUrl = WcmAttachmentUtil.getEntryWizardURL(this, objectStoreName, objectVSId, objectId, objectype, null, getExecuteKey());

			getController().openPopup(entryUrl, WcmEncodingUtil.getRandomNumber(), 800, 600, true);

		} else {
			// The selection URL names SelectObject as its return event, so the choice comes back
			// to onSelectObject.
			getController().openPopup(buildSelectObjectURL(), WcmEncodingUtil.getRandomNumber(), 800, 600, true);
		}
	}


	/**
	 * Stores the item ID and attachment name, then opens the file/URL selection page in an 800x360
	 * popup; the choice returns through onSelectFile.
	 */
	public void onAssignReference(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Remember the attachment, then open the file/URL selection.
		String attachmentName = WcmEncodingUtil.decodeLabel(  request.getParameter("attachmentName"));
		String versionId = request.getParameter("id");
		setModuleProperty("attachmentItemId", versionId);
		setModuleProperty("attachmentName", attachmentName);

		getController().openPopup(buildSelectFileURL(), WcmEncodingUtil.getRandomNumber(), 800, 360, true);
	}

	/**
	 * Callback of the file/URL selection page. If type or path is missing it does nothing;
	 * otherwise the attachment name stored earlier by onAssignReference is required.
	 */
	public void onSelectFile(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String type = request.getParameter("type");
		String path = WcmEncodingUtil.decodeLabel(request.getParameter("path"));

		if (type != null && path != null) {
			String attachmentName = (String) getModuleProperty("attachmentName");

			if (attachmentName != null) {
				addReferenceAttachment(attachmentName, type, path);
			} else {
				throw new WcmException(locale,"server.TaskInfoPage.NoExtAttachment", "No external attachment.");
			}
		}
	}

	/**
	 * Reference counterpart of addAttachment: it adds a type/path item in place of an object store
	 * item, under the stored attachmentItemId. It then marks the attachments modified and clears
	 * both pending properties.
	 */
	public void addReferenceAttachment(String attachmentName, String type, String path) throws Exception {
		if(eProcessDataProvider == null) 
			eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		// Local form state.
		Document attachmentXML = (Document)stepElementState.getValue("_step.attachments.XML");
		if (attachmentXML != null) {
			String attachItemId = (String) getModuleProperty("attachmentItemId");
			eProcessUtil.addReferenceItemToAttachmentXML(type, path, attachItemId, attachmentName, attachmentXML);
			stepElementState.setValue("Attachments.modified",new Boolean(true));
			
			// reset the module properties.
			setModuleProperty("attachmentItemId", null);
			setModuleProperty("attachmentName", null);
		} else {
			throw new WcmException("server.TaskInfoPage.NoAttachment", "No attachment.");
		}
	}

	/**
	 * Builds the page URL for WcmSelectFile.jsp. The query is selectUrl=<base URL>,
	 * selectEventName=SelectFile, selectEventTarget=<module name> and path=<label-encoded
	 * localized title>, and getPageUrl joins it to the page path.
	 */
	public String buildSelectFileURL() throws Exception {

		// Create string asking user to Assign UNC Attachment
		WcmString title = new WcmString(locale, "server.TaskInfoPage.AssignUNCAttachment", "Assign UNC/URL Attachment");

		// selection page
		StringBuffer selectUrlBuffer = new StringBuffer(this.getBasePath());
		selectUrlBuffer.append("/operations/WcmSelectFile.jsp");
		String selecturl = selectUrlBuffer.toString();
		// query string for the selection page
		StringBuffer fullUrlBuffer = new StringBuffer("selectUrl=");
		// The base URL is appended raw; the parameters after it are separate query parameters of
		// the selection page.
		fullUrlBuffer.append(getBaseUrl()); 
		fullUrlBuffer.append("&");         
		fullUrlBuffer.append("selectEventName");
		fullUrlBuffer.append("=");         
		fullUrlBuffer.append("SelectFile");
		fullUrlBuffer.append("&");         
		fullUrlBuffer.append("selectEventTarget");
		fullUrlBuffer.append("=");         
		fullUrlBuffer.append(this.getName());
		fullUrlBuffer.append("&");         
		fullUrlBuffer.append("path");
		fullUrlBuffer.append("=");         
		fullUrlBuffer.append(WcmEncodingUtil.encodeLabel(title.toString()));

		return this.getPageUrl(selecturl, fullUrlBuffer.toString());
	}

	/**
	 * Same shape as buildSelectFileURL, but targets WcmSelectObject.jsp with the return event
	 * SelectObject and adds selectMode=allObjects.
	 */
	public String buildSelectObjectURL() throws Exception {

		// Create string asking user to Browse for Object
		WcmString title = new WcmString(locale, "server.TaskInfoPage.AssignAttachment", "Assign Attachment");

		// selection page
		StringBuffer selectUrlBuffer = new StringBuffer(this.getBasePath());
		selectUrlBuffer.append("/operations/WcmSelectObject.jsp");
		String selecturl = selectUrlBuffer.toString();
		// query string for the selection page
		StringBuffer fullUrlBuffer = new StringBuffer("selectUrl=");
		fullUrlBuffer.append(getBaseUrl()); 
		fullUrlBuffer.append("&");         
		fullUrlBuffer.append("selectEventName");
		fullUrlBuffer.append("=");         
		fullUrlBuffer.append("SelectObject");
		fullUrlBuffer.append("&");         
		fullUrlBuffer.append("selectEventTarget");
		fullUrlBuffer.append("=");         
		fullUrlBuffer.append(this.getName());
		fullUrlBuffer.append("&");         
		fullUrlBuffer.append("selectMode");
		fullUrlBuffer.append("=");         
		fullUrlBuffer.append("allObjects");
		fullUrlBuffer.append("&");         
		fullUrlBuffer.append("path");
		fullUrlBuffer.append("=");         
		fullUrlBuffer.append(WcmEncodingUtil.encodeLabel(title.toString()));

		return this.getPageUrl(selecturl, fullUrlBuffer.toString());
	}

	/**
	 * Unassigns an item with deleteAttachment true, with no rights check and nothing recorded in
	 * _removedObjects.
	 */
	public void onUnassign(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String objectStoreName;
		String objectId;
		String objectVSId;
		String objectType;
		String position;

		String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));
		if (attachmentName != null) {
			// Here the objectStoreId parameter is label-decoded.
			objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreId"));
			objectVSId = request.getParameter("vsId");
			objectId = request.getParameter("id");
			objectType = request.getParameter("objectType");
			position = request.getParameter("position");

			// Save the attachment name as a module property.
			setModuleProperty("attachmentName", attachmentName);	

			removeAttachment(attachmentName, objectStoreName, objectId, objectVSId, objectType, position, true);	
		}		
	}

	/**
	 * Rights-checked unassign: same flow as onRemoveAttachmentWithDelete, but it passes
	 * deleteAttachment true and decodes the object store parameter. Only a granted check with a
	 * non-empty store records the object for deletion on Accept.
	 */
	public void onUnassignDelete(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String objectStoreName;
		String objectId;
		String objectVSId;
		String objectType;
		String position;

		String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));

		if (attachmentName != null) {
			objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreId"));
			objectVSId = request.getParameter("vsId");
			objectId = request.getParameter("id");
			objectType = request.getParameter("objectType");
			position = request.getParameter("position");

			boolean security = true;
			boolean removeItem = false;

			// Without an object store no rights check is possible; the item is still removed, but
			// it is not recorded.
			if (objectStoreName != null && objectStoreName.length() > 0) {


				security = authoringDataProvider.getSecurityRight(objectStoreName, objectId, WcmParameter.getObjectTypeInt(objectType), 65536L, "Permissions");	

				if (!security) {
					WcmException e = new WcmException(locale, "server.AttachmentOperation.InsufficientSecurity", "Only documents that you have added as an attachment can be removed. This document was not added by you.");
					ArrayList messages = new ArrayList();
					messages.add(e);

					showExceptionPage(messages);

				} else {
					// Save the attachment name as a module property.
					setModuleProperty("attachmentName", attachmentName);	

					removeAttachment(attachmentName, objectStoreName, objectId, objectVSId, objectType, position, true);

					removeItem = true;			
				}
			} else {
				setModuleProperty("attachmentName", attachmentName);
				removeAttachment(attachmentName, objectStoreName, objectId, objectVSId, objectType, position, true);

			}

			if (removeItem) {
				ObjectRef removedObject = new ObjectRef(objectStoreName, objectId, objectVSId, null, objectType);

				// Store the removed objects.
				ArrayList moduleValue = (ArrayList)getModuleProperty("_removedObjects");

				if (moduleValue == null) {
					moduleValue = new ArrayList();
					setModuleProperty("_removedObjects", moduleValue);
				}

				moduleValue.add(removedObject);	

			}	
		}		
	}

    /**
     * Callback of the object selection page. When both store and type are present it adds the
     * chosen object to the stored attachment; a missing attachment name throws. In all other cases
     * it redirects to WcmCloseWindow.jsp with a refresh URL that sends a "pseudo" event back to
     * the module named by the eventTarget property.
     */
    public void onSelectObject(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Add the selected object to the attachment.
        String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
        String versionId = request.getParameter("id"); 
        String objectVSId = request.getParameter("vsId");
        String objectType = request.getParameter("objectType");
        
        // Without a store or a type, nothing is added, but the close-window redirect still
        // happens.
        if (objectStoreName != null && objectType != null) {
        	
       		String attachmentName = (String) getModuleProperty("attachmentName");

            if(attachmentName != null) {
            	addAttachment( attachmentName, objectStoreName, versionId, objectVSId, objectType);
            } else {
            	throw new WcmException(locale,"server.TaskInfoPage.NoAttachment", "No attachment.");
            } 
        }

		StringBuffer selectUrlBuffer = new StringBuffer(this.getBasePath());
		selectUrlBuffer.append("/WcmCloseWindow.jsp");
		String selecturl = selectUrlBuffer.toString();
        
		// eventTarget is read from the module properties and cleared in cleanup.
		String eName = (String) getModuleProperty("eventTarget");
		StringBuffer fullUrlBuffer = new StringBuffer(getBaseUrl());
        fullUrlBuffer.append("?");         
        fullUrlBuffer.append("eventTarget");
        fullUrlBuffer.append("=");         
        fullUrlBuffer.append(eName);
        fullUrlBuffer.append("&");         
        fullUrlBuffer.append("eventName");
        fullUrlBuffer.append("=");         
        fullUrlBuffer.append("pseudo");
        
    	// The window ID is added to the refresh URL only outside the main window.
    	String windowId = getController().getWindowId();
		if (!windowId.equals("mainWindow")) {
			fullUrlBuffer.append("&");         
			fullUrlBuffer.append("windowId");
			fullUrlBuffer.append("=");         
			fullUrlBuffer.append(windowId);
		}
		
        // The close page URL is tied to the current window before the refresh parameter is added.
        WcmURLBuilder closeUrlBuilder = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),
        	selecturl));       
        // Encode the refresh URL so its "&" is not taken as a separator.
        closeUrlBuilder.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(fullUrlBuffer.toString()));
        // Ends the request with a redirect instead of a page render.
        response.sendRedirect(closeUrlBuilder.toString());
    }
    /**
     * After the parent cleanup, clears the pending selection, both object lists and eventTarget,
     * so no state is left for the next use of the module.
     */
    public void cleanup() throws Exception {
		super.cleanup();
		setModuleProperty("attachmentItemId", null);
		setModuleProperty("attachmentName", null);
		
       	setModuleProperty("_removedObjects", null);
    	setModuleProperty("_addedObjects", null);
		
    	setModuleProperty("_addedObjects", null);
    	setModuleProperty("eventTarget", null);
    	
	}
}
