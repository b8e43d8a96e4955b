/*
 * Shows a confirmation page for deleting the object selected in the shared authoring state, then
 * deletes it. initialize reads the object store, id, type and label from that state and shows the
 * label as a disabled anchor in the path view. onStartPage adds the Apply or Accept link, unless a
 * failure message is held, and then the Close or Exit link. When onDelete fails it stores a
 * localized message and returns, so the next render shows the error instead of the apply link.
 * When it succeeds it removes any shortcut, clears the state cache and redirects to the targetUrl
 * page parameter.
 */
package com.fentanix.wcm.apps.server.ui.operation.author;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmOperationPathViewModule;
import com.fentanix.wcm.apps.server.ui.layout.StretchedLayoutModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmShortcut;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.XMLLinks;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * The delete class implements the delete operation for documents in
 * the workplace.
 */
public class DeleteOperation extends StretchedLayoutModule
{
	private static final WcmString wsOperationTitle = new WcmString("server.DeleteOperation.OperationTitle",  "Delete");
	private static final WcmString wsDeleteApply = new WcmString("server.DeleteOperation.FinishDeleteApplyText", "To Delete this document, click {0}Apply{1}");
	private static final WcmString wsDeleteAccept = new WcmString("server.DeleteOperation.FinishDeleteAcceptText", "To Delete this document, click {0}Accept{1}");
	private static final WcmString wsExitText = new WcmString("server.DeleteOperation.ExitText", "To exit Delete, click {0}Exit{1}");
	private static final WcmString wsCloseText = new WcmString("server.DeleteOperation.CloseText", "To close Delete, click {0}Close{1}");
	private static final WcmString wsDelete = new WcmString("server.DeleteOperation.Delete", "Delete");
	protected WcmController controller;
	private WcmAuthoringDataProvider adp;
	protected WcmAuthoringState state;
	/**
	 * Holds the page title and the label anchor, and also the error message after a failed delete.
	 */
	private WcmOperationPathViewModule deletePathview = new WcmOperationPathViewModule();
	/**
	 * Stays null until onDelete fails. Once it is set, onStartPage shows it in the path view
	 * instead of adding the apply link.
	 */
	private WcmString wsMessage;
	private WcmWorkplaceConfig config;
	protected WcmUserPrefs userPrefs;
	private static final InternalApplicationLogger iaLogger = new InternalApplicationLogger(DeleteOperation.class);


	public void initialize() throws Exception 
	{
		controller = getController();
		config = (WcmWorkplaceConfig)getConfiguration();
		userPrefs = config.getUserPrefs();
		adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		state = WcmAuthoringState.getInstance(adp, controller);

		addModule(deletePathview, "deletePathview");
	
		//modify string for favorites
		String label = state.selectedLabel;
		// For folders and stored searches, the label is replaced by the label stored in the
		// workplace configuration, but only when WcmShortcut.getKey returns a key for this object.
		// Otherwise the selected label from the state is kept.
		if (state.objectType == BaseObject.TYPE_FOLDER || state.objectType == BaseObject.TYPE_STORED_SEARCH)
		{
			String objectType = controller.getPageParameter("objectType");
			String mimeType = controller.getPageParameter("mimeType");
			String category = WcmUserPrefs.getShortcutCategory(objectType,mimeType);
			String vsId = state.verSerID;
			String id = state.selectedID;
		
			String key = WcmShortcut.getKey(state.objectStoreName,id,vsId,category);  
			if (key != null)
			{
				// The objectStoreName page parameter arrives encoded, so it is decoded before it
				// is used for the label lookup.
				String objectStore = WcmEncodingUtil.decodeLabel(controller.getPageParameter("objectStoreName"));
				label = config.getObjectLabel(objectStore,id,state.objectType);				
			}
		}

		deletePathview.setTitle(wsDelete.toString(locale));
		// The label is HTML-encoded because it goes into markup. The anchor has no URL and is
		// disabled, so it only displays the label.
		WcmAnchor pathAnchor = new WcmAnchor((String) null, WcmEncodingUtil.encodeHTML(label));
		pathAnchor.setDisabled(true);
		deletePathview.addAnchor(pathAnchor);

		setOperationTitle(wsOperationTitle);
		
		super.initialize();
	}

	
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The parent is started first. linksBar comes from the layout base, and the links added
		// below are appended to whatever the parent put there.
		super.onStartPage(request,response);
		
		if (wsMessage == null)
		{
			String deleteUrl = getEventUrl("Delete");

			WcmString applyButtonText = getApplyButtonText();
			linksBar.addItem(applyButtonText.toString(locale), deleteUrl);
		}
		else
		{
			deletePathview.setMessage(wsMessage);
		}

		// Exit goes back to the returnUrl page parameter. In a popup, the Close link runs
		// window.close() instead.
		String returnURL = controller.getPageParameter("returnUrl");

		if (controller.isPopup())
			linksBar.addItem(wsCloseText.toString(locale), "javascript:window.close();");
		else						
			linksBar.addItem(wsExitText.toString(locale), returnURL);
	}
	
	protected WcmString getApplyButtonText()
	{
		// A popup shows the "Accept" wording and a normal page the "Apply" wording. Subclasses can
		// override this to change the text.
		return controller.isPopup() ? wsDeleteAccept : wsDeleteApply;
	}
	

	/*
	 * Event handler for On click of Delete button.
	 * Deletes the selected item; on failure the page shows the error,
	 * on success the item's shortcut is removed and the user is redirected
	 * to the target URL.
	 */
	public void onDelete(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// For a link object, the Head and Tail properties are read before the delete. The cached
		// "_REFRESH_LINKS_INFO_PAGE_" entry for each end is then dropped from the data store. This
		// happens even if the delete below later fails.
		if (state.objectType == BaseObject.TYPE_LINK)
		{
			String[] props = new String[2];
			props[0] = "Head";
			props[1] = "Tail";

			Document xml = adp.getProperties(state.objectStoreName, state.selectedID, BaseObject.TYPE_LINK, props, false);	
		
			XMLLinks linksXML = XMLLinks.getXMLLinks(xml);
    
			String linkId = linksXML.getElementText("/wcm:response/wcm:objectset/wcm:link/wcm:properties/wcm:property[wcm:symname='Head']/wcm:value/wcm:id");
			String linkOS =linksXML.getElementText("/wcm:response/wcm:objectset/wcm:link/wcm:properties/wcm:property[wcm:symname='Head']/wcm:value/wcm:objectstore/wcm:name");

			// The key is the prefix, then the store name, then the id. For example, store "OS1"
			// and id "{A}" give "_REFRESH_LINKS_INFO_PAGE_OS1{A}".
			controller.getDataStore().remove("_REFRESH_LINKS_INFO_PAGE_" + linkOS + linkId);

			linkId = linksXML.getElementText("/wcm:response/wcm:objectset/wcm:link/wcm:properties/wcm:property[wcm:symname='Tail']/wcm:value/wcm:id");
			linkOS =linksXML.getElementText("/wcm:response/wcm:objectset/wcm:link/wcm:properties/wcm:property[wcm:symname='Tail']/wcm:value/wcm:objectstore/wcm:name");
			
			controller.getDataStore().remove("_REFRESH_LINKS_INFO_PAGE_" + linkOS + linkId);
		}

		try
		{
			adp.deleteObject(state.objectStoreName, state.selectedID, state.objectType);
		}
		// update the page with error
		catch (Exception e)
		{
			iaLogger.debug(DebugLevel.HIGH, e);
			// A generic message carrying the exception text is built first. It is replaced only
			// when the cause is an EngineRuntimeException with the compound-document-integrity
			// code or the access-denied code.
			wsMessage = new WcmString(locale,
				"server.DeleteOperation.serverError", "Delete failed with this error: {0}.", e.getLocalizedMessage());

			Throwable t = e.getCause();
			if (t != null && t instanceof EngineRuntimeException)
			{
				if (((EngineRuntimeException) t).getExceptionCode().equals(ExceptionCode.PERSIST_COMPOUND_DOCUMENT_INTEGRITY))
				{
					wsMessage = new WcmString(locale,
						"server.DeleteOperation.integrityError", "Delete failed with this error: The selected document has a Compound Document relationship that prevented it from being deleted.");
				}
				else if (((EngineRuntimeException) t).getExceptionCode().equals(ExceptionCode.E_ACCESS_DENIED))
				{
					wsMessage = new WcmString(locale,
						"server.DeleteOperation.InsufficientSecurity", "Delete failed with this error: User does not have delete permission.");
				}
			}

			// Returns without redirecting, so the page renders again and onStartPage shows
			// wsMessage.
			return;
		}
		// object successfully deleted, remove its shortcut if there is one
		String objectType = controller.getPageParameter("objectType");
		String mimeType = controller.getPageParameter("mimeType");
		String category = WcmUserPrefs.getShortcutCategory(objectType, mimeType);

		String vsId = state.verSerID;
		String id = state.selectedID;
		// For stored searches, the shortcut key is built with a null object id, using only the
		// store, version series id and category.
		if (state.objectType == BaseObject.TYPE_STORED_SEARCH) {
			id = null;
		}

		String key = WcmShortcut.getKey(state.objectStoreName,id,vsId,category);
		WcmShortcut removed = userPrefs.removeShortcut(key);
		// User preferences are saved only when a shortcut was actually removed.
		if (removed != null)
			config.saveUserPreferences();
				
		WcmURLBuilder retURL = new WcmURLBuilder(controller.getPageParameter("targetUrl"));
		String eventName = controller.getPageParameter("selectEventName");
		String eventOp = controller.getPageParameter("selectEventCommand");
		// Only when both selectEventName and selectEventCommand are given does the redirect carry
		// eventName, op and the deleted object's id to the target page.
		if ((eventName != null) && (eventOp != null))
		{
			retURL.addParameter("eventName", eventName);
			retURL.addParameter("op", eventOp);
			retURL.addParameter("id",state.selectedID);
		}
		
		// clear WcmAuthoringState cache
		state.clearObjectStoreData();
		String destinationUrl = retURL.toString();
		controller.sendRedirect(destinationUrl);
	}

	
}
