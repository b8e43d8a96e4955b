/*
 * Lets an administrator pair folders with document entry templates, edit those pairings in a
 * working copy, and save them to the site WebDAV preferences. A state object kept as a module
 * property holds two clones of the configured prefs: a working copy and a baseline. render draws
 * the working copy as a sorted table, and the event handlers change it: delete a pairing, pick a
 * folder, or pick a template. Row numbers in the links index the list built by
 * getSortedAssociationsList, so each handler rebuilds that list and matches entries by object
 * store name and folder path to reach the stored entry. Nothing reaches configuration until
 * panelFinish runs and isModified reports a difference.
 */
package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.WcmDesignerPropertiesUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.apps.server.util.prefs.WebDAVPrefs;
import com.fentanix.wcm.apps.server.util.webdav.util.EntryTemplateValidator;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PrefWebDAVInfoPage extends WcmUiModule implements WcmViewPanelInterface {
	
	/**
	 * Localized labels and messages, each with a resource key and the default text that
	 * toString(locale) falls back on.
	 */
	private static final WcmString wsDeleteAssociation = new WcmString("server.PrefWebDAVInfoPage.deleteAssociation", "Delete Association");
	private static final WcmString wsFolderEntryTemplateAssociations = new WcmString("server.PrefWebDAVInfoPage.folderEntryTemplateAssociations", "Folder - Entry Template Associations");
	private static final WcmString wsFolder = new WcmString("server.PrefWebDAVInfoPage.folder", "Folder");
	private static final WcmString wsNewFolder = new WcmString("server.PrefWebDAVInfoPage.newFolder", "Select New Folder");
	private static final WcmString wsEntryTemplate = new WcmString("server.PrefWebDAVInfoPage.entryTemplate", "Entry Template");
	private static final WcmString wsNotSpecifiedUseDefaultTemplate = new WcmString("server.PrefWebDAVInfoPage.notSpecifiedUseDefault", "Not specified - Use default add document behavior");
	private static final WcmString wsSeparator = new WcmString("server.PrefWebDAVInfoPage.separator", " > ");
	private static final WcmString wsError = new WcmString("server.PrefWebDAVInfoPage.error", "Error");
	private static final WcmString wsWarning = new WcmString("server.PrefWebDAVInfoPage.warning", "Warning");
	private static final WcmString wsNoAssociationDefined = new WcmString("server.PrefWebDAVInfoPage.noAssociationsDefined", "There are no Folder-Entry Template Associations defined.  Use the \"Select New Folder\" link to create an Association.");
	private static final WcmString wsSelectFolder = new WcmString("server.PrefWebDAVInfoPage.selectFolder", "Select Folder");
	private static final WcmString wsSelectDocumentEntryTemplate = new WcmString("server.PrefWebDAVInfoPage.selectDocumentEntryTemplate", "Select Document Entry Template");
	private static final WcmString wsErrorTopic = new WcmString("server.PrefWebDAVInfoPage.errorTopic", "Error");

	/**
	 * Both fields are set in initialize; config must be set before getWebDAVState is first called,
	 * because that method reads the prefs from it.
	 */
	private WcmController controller;
	private WcmWorkplaceConfig config;
	
	public boolean isApplyButtonRequired() throws Exception { return true; }
	
	/**
	 * Sets controller and config before super.initialize, so they are ready for the calls that
	 * follow.
	 */
	public void initialize() throws Exception {
		controller = getController();
		config = WcmWorkplaceConfig.getInstance(controller);
		WcmPreferenceSetting s = new WcmPreferenceSetting();
		s.setParent(this);
		s.setActive(false);
		super.initialize();
	}
	
	/**
	 * Returns false when both lists are empty or when the two copies serialize to the same XML.
	 * Any exception while comparing counts as modified, so a failed comparison still lets
	 * panelFinish save.
	 */
	public boolean isModified() throws Exception {
		WcmWebDAVState state = getWebDAVState();
		try{
			if( ( state.webDAVPrefs.getFolderTemplateAssociationsList().size() == 0 ) && ( state.initialWevDAVPrefs.getFolderTemplateAssociationsList().size() == 0 ) ){
				return false;	
			}
			
			String s1 = state.webDAVPrefs.toXML();
			String s2 = state.initialWevDAVPrefs.toXML();
			if (s1.equals(s2)) {
				return false;
			}
		} catch (Exception e){
			return true;
		}
			
		return true;
	}
	
	/**
	 * Writes the form, the header and the table, then the "Select New Folder" row, which always
	 * appears. After that comes the empty-list message or one three-row block per association,
	 * then the table and form are closed.
	 */
	public void render(java.io.Writer w) throws Exception {
		w.write(getEventFormTag(null));
		
		WcmPreferenceSetting ps = new WcmPreferenceSetting(locale);
		ps.renderMainHeader(w, wsFolderEntryTemplateAssociations.toString(locale));
		ps.renderStartTable(w);
		
		// Get the associations from the prefs, sorted
		ArrayList associations = getSortedAssociationsList();
		
		// The new-folder row is drawn before the list even when the list is empty, so a first
		// pairing can always be created.
		renderDummyAssociation(this, w, ps);
        
		if( associations.size() == 0 ) {
			renderEmptyListVerbiage(this, w, ps);
		} else {
		    // The index i is passed as the row number, so links refer to positions in the sorted
		    // list and not in the stored prefs.
		    for (int i=0; i<associations.size(); i++) {
			    WcmPrefsObject association = (WcmPrefsObject)associations.get(i);
			    renderAssociation(this, w, ps, association, i);
		    }
		}
		
		ps.renderEndTable(w);
		w.write("</form>\n");
		
		// Exceptions left in this module property are shown once on an exception page, then
		// cleared so the next render does not show them again.
		List exceptions = (List) getModuleProperty("exceptions");
		if (exceptions != null) {
			WcmDesignerPropertiesUtil.openExceptionPage(exceptions, getController(), getName());
			setModuleProperty("exceptions", null);
		}
	}
	
	/**
	 * Also forms part of the data-store key under which error and warning lists are passed to the
	 * exception page, for example "_exceptionsKey.prefWebDAVInfoPage.<windowId>".
	 */
	public String getName() {
		return "prefWebDAVInfoPage";
	}
	
	/**
	 * Builds the state lazily on first use and stores it as a module property, so later calls get
	 * the same working copy. Both copies are cloned from the same config prefs, so they start out
	 * equal and isModified returns false until the working copy is edited.
	 */
	private WcmWebDAVState getWebDAVState() throws Exception {
		WcmWebDAVState state = (WcmWebDAVState)getModuleProperty("webDAVState");
		if (state == null) {
			WebDAVPrefs wp = config.getWebDAVPrefs();
			state = new WcmWebDAVState();
			state.webDAVPrefs = (WebDAVPrefs)wp.clone();
			state.initialWevDAVPrefs = (WebDAVPrefs)wp.clone();
			setModuleProperty("webDAVState", state);
		}
		return state;
	}
	
	/**
	 * Escapes the five HTML-special characters. String.valueOf turns a null value into the text
	 * "null". Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. The extra 16 chars of
	 * capacity leave room for a few entities.
	 */
	private static String encodeHtml(Object value) {
		String s = String.valueOf(value);
		StringBuffer b = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&#39;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}
	
	/**
	 * Returns the last path segment, which is the key the sort uses and the name shown in the
	 * table. Example: "/Projects/Specs" gives "Specs", and "Specs" with no slash is returned
	 * unchanged. folderPath must not be null.
	 */
	private String getFolderLabel(WcmPrefsObject association) throws Exception {
		String folderPath = (String)association.get("folderPath");
		if (folderPath.indexOf("/") == -1) {
			return folderPath;
		} else {
			return folderPath.substring(folderPath.lastIndexOf("/") + 1);
		}
	}
	
	/**
	 * Builds the tooltip text by replacing each '/' in the path with the separator and putting the
	 * store name in front. addString supplies the separator only when the path has no '/'.
	 * Example: store "OS1" and "/A/B" give "OS1 > A > B"; store "OS1" and "Docs" give "OS1 >
	 * Docs".
	 */
	private String getFormattedAssociationFolderPath(WcmPrefsObject association) throws Exception {
		String folderObjectStoreName = (String)association.get("folderObjectStoreName");
		String folderPath = (String)association.get("folderPath");
		
		StringBuffer b = new StringBuffer(128);
        String addString = PrefWebDAVInfoPage.wsSeparator.toString();

		for (int index = 0; index < folderPath.length(); index++) {
			char c = folderPath.charAt(index);
			if (c == '/') {
				b.append(PrefWebDAVInfoPage.wsSeparator.toString());
				addString = "";
			} else {
				b.append(c);
			}
		}

		return folderObjectStoreName + addString + b;

	}
	
	/**
	 * Row -1 in this link tells updateAssociationWithSelectedFolder to add a new association
	 * instead of changing an existing one.
	 */
	public void renderDummyAssociation(WcmUiModule module, java.io.Writer w, WcmPreferenceSetting s) throws Exception {
		Locale locale = module.getController().getClientLocale();
		
        String rowClass = "wcmListViewRowEven";
        
        w.write("<tr class='"+ rowClass + "'>");
		w.write("<td class='wcmPrefsRow valign='top' width='15%' height='16'>");
		           
        w.write("<a class='wcmListViewActionLink' href=\"");
        w.write(getFormSubmitUrl(getFormName(), "LaunchSelectFolder", "row=" + Integer.toString(-1) ) );
        w.write("\"  style='font-weight:bold;'>");
        w.write(wsNewFolder.toString(locale));
        
        w.write("</a>");
        w.write("</td>");
        w.write("</tr>\n");
	} 
	
	public void renderEmptyListVerbiage(WcmUiModule module, java.io.Writer w, WcmPreferenceSetting s) throws Exception {
		Locale locale = module.getController().getClientLocale();
	
        String rowClass = "wcmListViewRowOdd";
        w.write("<tr class='"+ rowClass + "'>");
        w.write("<tr><td class='wcmPrefsRow'>"+ wsNoAssociationDefined.toString(locale) +"</td></tr>");
		w.write("</td>");
        w.write("</tr>\n");
	}
	
	/**
	 * Draws three rows for one association (folder, entry template, delete link), all with the
	 * same row class. Every value that comes from the prefs passes through encodeHtml.
	 */
	public void renderAssociation(WcmUiModule module, java.io.Writer w, WcmPreferenceSetting s, WcmPrefsObject association, int row) throws Exception {
		Locale locale = module.getController().getClientLocale();
		
		// The visible folder text is the store name, then "...", then the last path segment, for
		// example "OS1...Specs". The full path appears only in the icon's alt text.
		String objectStore = association.get("folderObjectStoreName") + "...";
		
		String rowClass;
		
		// Render Association    
		if( row%2 != 1 ) {rowClass = "wcmListViewRowOdd";} else {rowClass = "wcmListViewRowEven";}
		
		w.write("<tr class='"+ rowClass + "'>");
		w.write("<td class='wcmPrefsRow wcmPrefsDescription' valign='top' width='25%' height='15'>");
		
		w.write("<a class='wcmListViewActionLink' href=\"");
		w.write(getFormSubmitUrl(getFormName(), "LaunchSelectFolder", "row=" + Integer.toString(row) ) );
		w.write("\" >");		
		w.write(wsFolder.toString(locale));
		w.write("</a>");
		
		w.write("<td colspan='2' class='wcmPrefsRow' width='803' valign='top' height='16'><i><img src='images/type/Folder16.gif' height='16 width='16' alt='" + encodeHtml(getFormattedAssociationFolderPath(association)) + "' align='absbottom' /> " + "&nbsp;&nbsp;" + encodeHtml(objectStore) + encodeHtml(getFolderLabel(association)) + "</i></td>");		
		w.write("</td>");
		w.write("</tr>\n");
	      
		// Render Entry Template
		w.write("<tr class='"+ rowClass + "'>");
		w.write("<td class='wcmPrefsRow wcmPrefsDescription' valign='top' width='25%' height='16'>");
		           
        w.write("<a class='wcmListViewActionLink' href=\"");
        w.write(getFormSubmitUrl(getFormName(), "LaunchSelectEntryTemplate", "row=" + Integer.toString(row) ) );
        w.write("\" >");
        w.write(wsEntryTemplate.toString(locale));
        w.write(" </a>");
        
		// A label is present only after a template has been chosen for this folder. A newly added
		// folder has no template keys, so it shows the default-behavior text.
		if( association.get("templateLabel")!= null ){
			w.write("<td colspan='1' class='wcmPrefsRow' width='301' valign='top' height='16'><i><img src='images/type/DocumentEntryTemplate16.gif' height='16 width='16' alt='application/x-filenet-documententrytemplate' align='absbottom' /> " + "&nbsp;&nbsp;" + encodeHtml(association.get("templateLabel")) + "</i></td>");
			w.write("<td class='wcmPrefsRow wcmPrefsDescription' valign='top' width='174' height='16'></td>");
		} else if( association.get("templateLabel") == null) {
			w.write("<td colspan='1' class='wcmPrefsRow' width='603' valign='top' height='16'><i>" + "&nbsp;&nbsp;" + wsNotSpecifiedUseDefaultTemplate.toString(locale) + "</i></td>");
			w.write("<td class='wcmPrefsRow wcmPrefsDescription' valign='top' width='174' height='16'>" + "&nbsp;&nbsp;&nbsp;" + "</td>");
		} else {
			w.write("<td colspan='1' class='wcmPrefsRow' width='301' valign='top' height='16'><i>" + "&nbsp;&nbsp;" + wsNotSpecifiedUseDefaultTemplate.toString(locale) + "</i></td>");
			w.write("<td class='wcmPrefsRow wcmPrefsDescription' valign='top' width='174' height='16'></td>");
		}
		
		w.write("</td>");
		w.write("</tr>\n");
		
		// Render Delete Association
		w.write("<tr class='"+ rowClass + "'>");
		w.write("<td class='wcmPrefsRow wcmPrefsDescription' valign='top' width='15%' height='16'>");
		           
        w.write("<a class='wcmListViewActionLink' href=\"");
		// This link sends the index as "position", while the select links send "row";
		// onDeleteAssociation reads "position".
		w.write(getFormSubmitUrl(getFormName(), "DeleteAssociation", "position=" + row) );        
        w.write("\" >");
        w.write(wsDeleteAssociation.toString(locale));
        
		w.write("</a>");
		w.write("<td colspan='1' class='wcmPrefsRow' width='603' valign='top' height='16'></td>");
		w.write("<td class='wcmPrefsRow wcmPrefsDescription' valign='top' width='174' height='16'>" + "&nbsp;&nbsp;&nbsp;" + "</td>");
		w.write("</td>");
		w.write("</tr>\n");
	} 
	
	/**
	 * Also sent to the tree picker as parentFormId.
	 */
	public String getFormName() { return "generalPrefsForm"; }

	/**
	 * Turns the sorted-list position into the stored entry by matching store name and folder path,
	 * then removes matches from the working list. A position that is not a number makes the
	 * Integer constructor throw NumberFormatException.
	 */
	public void onDeleteAssociation(HttpServletRequest request, HttpServletResponse response) throws Exception {
		WcmWebDAVState state = getWebDAVState();
		
		Integer row = new Integer(request.getParameter("position"));
		
		// Get sorted Associations list
		ArrayList associations = getSortedAssociationsList();
		// Get the specific Association at the row position
		WcmPrefsObject associationToRemove = (WcmPrefsObject)associations.get(row);
		
		// Match up sortedAssociations with WebDAVPrefsAssociations to get
		// the actual position to remove
		ArrayList storedAssociations = state.webDAVPrefs.getFolderTemplateAssociationsList();
		for (int i = 0; i<storedAssociations.size(); i++) {
			WcmPrefsObject association = (WcmPrefsObject)storedAssociations.get(i);
			
			if( 	(association.get("folderObjectStoreName").equals(associationToRemove.get("folderObjectStoreName"))) &&
					(association.get("folderPath").equals(associationToRemove.get("folderPath"))) ){
				// Remove the association
				storedAssociations.remove(i);
			}
		}
		
		// panelSave does nothing, so the removal stays in the working copy until panelFinish saves
		// it.
		panelSave(request, response);
	}

	/**
	 * Saves the row in "selectedRow" before opening the picker, because the callback request
	 * carries only the picked folder. The picker allows only folders and returns to the
	 * SelectFolder event.
	 */
	public void onLaunchSelectFolder(HttpServletRequest request, HttpServletResponse response) throws Exception {
		setModuleProperty("selectedRow", request.getParameter("row"));
		
		WcmURLBuilder selectUrl = new WcmURLBuilder(getBasePath() + "/operations/SelectInTree.jsp");
		String returnURL = WcmEncodingUtil.encodeURL(getEventUrl("SelectFolder"));
		selectUrl.addParameter("returnUrl", returnURL);
		selectUrl.addParameter("parentFormId", getFormName());
		selectUrl.addParameter("canSelectObjectStores", false);
		selectUrl.addParameter("canSelectFolders", true);
		selectUrl.addParameter("canSelectDocuments", false);
		selectUrl.addParameter("title", wsSelectFolder.toString(locale), true);
		selectUrl.addParameter("requestedWindowId", "webDAVPrefs_selectFolder");
		
		getController().openPopup(selectUrl.toString(), "Select_Folder", 700, 450, true);
	}

	/**
	 * Callback from the folder picker: opens the store named in the request with the
	 * server-credential session, loads the folder by id, and passes it on along with the store
	 * name.
	 */
	public void onSelectFolder(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
		String folderId = request.getParameter("id");

		ObjectStore os = ObjectFactory.getObjectStore(objectStoreName, controller.getDataStore().getServerCredentials().getSession());
		Folder folder = (Folder) os.getObject(BaseObject.TYPE_FOLDER, folderId);
		
		updateAssociationWithSelectedFolder(folder, objectStoreName);
	}

	/**
	 * Same flow as the folder launch, but the picker shows a flat view of documents limited to the
	 * document entry template MIME type, and it returns to SelectEntryTemplate.
	 */
	public void onLaunchSelectEntryTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
		setModuleProperty("selectedRow", request.getParameter("row"));

		WcmURLBuilder selectUrl = new WcmURLBuilder(getBasePath() + "/operations/SelectInTree.jsp");
		String returnURL = WcmEncodingUtil.encodeURL(getEventUrl("SelectEntryTemplate"));
		selectUrl.addParameter("returnUrl", returnURL);
		selectUrl.addParameter("parentFormId", getFormName());
		selectUrl.addParameter("canSelectObjectStores", false);
		selectUrl.addParameter("canSelectFolders", false);
		selectUrl.addParameter("canSelectDocuments", true);
		selectUrl.addParameter("flatView", true);
		selectUrl.addParameter("mimeTypes", "application/x-filenet-documententrytemplate");
		selectUrl.addParameter("title", wsSelectDocumentEntryTemplate.toString(locale), true);
		selectUrl.addParameter("requestedWindowId", "webDAVPrefs_selectTemplate");	
		
		getController().openPopup(selectUrl.toString(), "Select_Template", 700, 450, true);
	}

	/**
	 * Callback from the template picker. The label and store name are decoded; id and vsId are
	 * used as sent.
	 */
	public void onSelectEntryTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String id = request.getParameter("id");
		String vsid = request.getParameter("vsId");
		String label = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
		String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));

		updateAssociationWithSelectedEntryTemplate(id, vsid, label, objectStoreName);
	}

	/**
	 * Depends on "selectedRow" having been set by onLaunchSelectFolder. The folder's PathName
	 * property is the path that is stored and compared.
	 */
	private void updateAssociationWithSelectedFolder(Folder folder, String objectStoreName) throws Exception {
		// Get the selected row
		Integer row = new Integer((String)getModuleProperty("selectedRow"));
		
		// Get WebDAVPrefsAssociations from Prefs XML as a List
		WcmWebDAVState state = getWebDAVState();
		ArrayList associations = state.webDAVPrefs.getFolderTemplateAssociationsList();
		
		String folderPath = folder.getPropertyStringValue("PathName");
		
		// Check if the Folder already has an association
		boolean ok = true;
		
		// For a new row, the duplicate check runs over the stored list. If no entry has the same
		// store and path, a new association holding only those two keys is appended.
		if (row == -1){
			
	        for (int i=0; i<associations.size(); i++) {
			    WcmPrefsObject association = (WcmPrefsObject)associations.get(i);
			    
			    if( (objectStoreName.equals(association.get("folderObjectStoreName"))) &&
			    		(folderPath.equals(association.get("folderPath"))) ){
			    	ok = false;
			    	break;
			    }
		    }
	        
	        if (ok) {
	        	// Create New Association
				WcmPrefsObject association = new WcmPrefsObject();
				association.put("folderObjectStoreName", objectStoreName);
				association.put("folderPath", folderPath);
				
				// Append the new association
				associations.add(association);
	        	
	        }
			
		} else {
	        // Get sorted Associations list
	        ArrayList sortedAssociations = getSortedAssociationsList();
			
	        // For an existing row, the duplicate check skips the row itself, so picking the folder
	        // that row already has is allowed. Example: if row 2 already holds OS1 /A, picking OS1
	        // /A again for row 2 passes, while picking it for row 0 fails.
	        for (int i=0; i<sortedAssociations.size(); i++) {
			    WcmPrefsObject sortedAssociation = (WcmPrefsObject)sortedAssociations.get(i);
			    
			    if( (objectStoreName.equals(sortedAssociation.get("folderObjectStoreName"))) &&
			    		(folderPath.equals(sortedAssociation.get("folderPath"))) &&
			    		(i != row)	){
			    	ok = false;
			    	break;
			    }
		    }
			
	        // Finds the stored entry by the sorted entry's old store and path, then replaces only
	        // those two keys, so any template fields already set stay on the association.
	        if (ok){
	        	// Get the selected association from the sorted list
	        	WcmPrefsObject selectedAssociation = (WcmPrefsObject)sortedAssociations.get(row);
	        	
	        	// Match up sortedAssociations with WebDAVPrefsAssociations to find
	        	// the stored association to update
	    		for(int i=0; i<associations.size(); i++){
	    			WcmPrefsObject association = (WcmPrefsObject)associations.get(i);
	    			
	    			if(	(association.get("folderObjectStoreName").equals(selectedAssociation.get("folderObjectStoreName"))) &&
	    					(association.get("folderPath").equals(selectedAssociation.get("folderPath")))){
	    				
	    				// Set the updated associations
	    				association.put("folderObjectStoreName", objectStoreName);
	    				association.put("folderPath", folderPath);
	    				break;
	    			}
	    		}}
		}
		
		// Display error message
        if( !ok ) {
			// The error list is put in the data store under a key unique to this module and
			// window. The exception page reads it through the exceptionKey parameter.
			ArrayList exceptions = new ArrayList();
			exceptions.add(new WcmException(locale, "server.PrefWebDAVInfoPage.folderAlreadyAssignedTemplate", "The folder you have selected has already been assigned an entry template."));
			WcmDataStore dataStore = controller.getDataStore();
			String windowId = controller.getWindowId();
			String key = "_exceptionsKey." + getName() + "." + windowId;
			dataStore.setValue(key, exceptions);
			String exeUrl = (String) dataStore.getValue("global.baseUrl");
			exeUrl += "/utils/ExceptionPage.jsp?exceptionKey=" + WcmEncodingUtil.encodeLabel(key) + '&' +
				"title" + '=' + WcmEncodingUtil.encodeLabel(wsError.toString(locale)) + '&' +
				"topic" + '=' + wsErrorTopic.toString(locale) + '&' +
				"windowId" + '=' + windowId + '&' +
				"popupWithRetUrl" + '=' + '1' + '&' +
				"indent" + '=' + '1';

			WcmURLBuilder url = new WcmURLBuilder(exeUrl);
			// The exception page returns to a close-window page whose refreshUrl fires
			// LaunchSelectFolder for the same row, which sends the user back to the folder picker.
			WcmURLBuilder retUrl = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");
			retUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(getEventUrl("LaunchSelectFolder", "row=" + row)));
			
			url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(retUrl.toString()));
			controller.openPopup(url.toString(), WcmEncodingUtil.getRandomNumber(), 700, 350, true);
        }
	}
	
	/**
	 * Needs "selectedRow" from onLaunchSelectEntryTemplate. id and objectStoreName identify the
	 * template document; templateVsid and templateLabel are what gets stored.
	 */
	private void updateAssociationWithSelectedEntryTemplate(String id, String templateVsid, String templateLabel, String objectStoreName) throws Exception {
		WcmWebDAVState state = getWebDAVState();
		
		Integer row = new Integer((String)getModuleProperty("selectedRow"));
		
		// Get sorted Associations list
		ArrayList associations = getSortedAssociationsList();
		// Starts with the sorted entry; the loop below swaps in the stored entry that has the same
		// store and path, so the updates land in the working prefs.
		WcmPrefsObject associationToUpdate = (WcmPrefsObject)associations.get(row);
				
		// Match up sortedAssociations with WebDAVPrefsAssociations to find
		// the stored association to update
		ArrayList storedAssociations = state.webDAVPrefs.getFolderTemplateAssociationsList();
		for (int i = 0; i<storedAssociations.size(); i++) {
			WcmPrefsObject association = (WcmPrefsObject)storedAssociations.get(i);
			
			if( 	(association.get("folderObjectStoreName").equals(associationToUpdate.get("folderObjectStoreName"))) &&
					(association.get("folderPath").equals(associationToUpdate.get("folderPath"))) ){
				// Set the updated association
				associationToUpdate = association;
				break;

			}}
		
		if (associationToUpdate != null) {
		    // Check if the admin has selected an Entry Template whose target object store
		    // does not match the folder selected.  If the Folder's OS != Template's OS,
		    // show an error to the admin.
		    ArrayList validationExceptions = new ArrayList();
		    WcmEntryTemplate entryTemplate = new WcmEntryTemplate();
		    entryTemplate.setAuthoringDataProvider((WcmAuthoringDataProvider)queryDataProvider(WcmAuthoringDataProvider.class.getName()));

		    // The template is loaded from the store it was picked in, and the store it targets is
		    // read from the loaded template. Those two stores can differ.
		    entryTemplate.doLoadFromId(objectStoreName, id);

		    String targetObjectStoreName  = entryTemplate.getObjectStoreName();

		    // The folder's store must equal the template's target store. On a mismatch nothing is
		    // written, and the error popup leads back to the template picker for the same row.
		    if( !(associationToUpdate.get("folderObjectStoreName").equals(targetObjectStoreName)) ){
			    validationExceptions.add(
					new WcmException(locale, "server.PrefWebDAVInfoPage.targetObjectStoreMismatch", 
												"You have attempted to associate a folder with an entry template that has a target object store which is different than the object store in which the folder resides."));
			    
			    WcmDataStore dataStore = controller.getDataStore();
			    String windowId = controller.getWindowId();
			    String key = "_exceptionsKey." + getName() + "." + windowId;
			    dataStore.setValue(key, validationExceptions);
				
			    String exeUrl = (String) dataStore.getValue("global.baseUrl");
			    exeUrl += "/utils/ExceptionPage.jsp?exceptionKey=" + WcmEncodingUtil.encodeLabel(key) + '&' +
											"title" + '=' + WcmEncodingUtil.encodeLabel(wsError.toString(locale)) + '&' +
											"topic" + '=' + wsErrorTopic.toString(locale) + '&' +
											"popupWithRetUrl" + '=' + '1' + '&' +
											"windowId" + '=' + windowId;
							
			    WcmURLBuilder url = new WcmURLBuilder(exeUrl);
			    WcmURLBuilder retUrl = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");
			    retUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(getEventUrl("LaunchSelectEntryTemplate", "row=" + row)));
				
			    url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(retUrl.toString()));
			    controller.openPopup(url.toString(), WcmEncodingUtil.getRandomNumber(), 700, 350, true);
		    } else {
		    
				// Validation runs only after the store check passes. If it succeeds, four template
				// keys are written to the association even when the warnings below are shown.
				EntryTemplateValidator entryTemplateValidator = new EntryTemplateValidator((WcmAuthoringDataProvider)queryDataProvider(WcmAuthoringDataProvider.class.getName()));
				if (entryTemplateValidator.validateEntryTemplate(entryTemplate) ) {
					// Set the contents of the association
					associationToUpdate.put("templateVersionSeriesId", templateVsid);
					associationToUpdate.put("templateObjectStoreName", objectStoreName);
					associationToUpdate.put("templateTargetObjectStoreName", targetObjectStoreName);
					associationToUpdate.put("templateLabel", templateLabel);
					
					ArrayList warnings = new ArrayList();
					
				    // Each warning group has a heading message, then a "&nbsp;" spacer, then the
				    // validator's warnings. The workflow group comes first, then the
				    // declare-record group.
				    if (entryTemplateValidator.hasWorkflow() && entryTemplateValidator.hasWorkflowWarnings()){
					    warnings.add(new WcmException(locale, "server.SelectEntryTemplateInTreeOperation.workflowWarning",
							    "The selected document entry template contains a workflow which will be ignored because of the warnings below."));
				        warnings.add(new Exception("&nbsp;"));
				        warnings.addAll(entryTemplateValidator.getWorkflowWarnings());
				    }

				    if (entryTemplateValidator.hasDeclareRecord() && entryTemplateValidator.hasDeclareRecordWarnings()){
				        warnings.add(new WcmException(locale, "server.SelectEntryTemplateInTreeOperation.recordsWarning",
							    		"The selected entry template contains a declare record template which will be ignored because of the warnings below."));
					    warnings.add(new Exception("&nbsp;"));
				        warnings.addAll(entryTemplateValidator.getDeclareRecordWarnings());
				    }
				    
					if (warnings.size() > 0) {
						// If there are warnings, a warning window will be rendered 					
				        WcmDataStore dataStore = controller.getDataStore();
				        String windowId = controller.getWindowId();
				        String key = "_exceptionsKey." + getName() + "." + windowId;
				        dataStore.setValue(key, warnings);				        
				        String exeUrl = (String) dataStore.getValue("global.baseUrl");
				        exeUrl += "/utils/ExceptionPage.jsp?exceptionKey=" + WcmEncodingUtil.encodeLabel(key) + '&' +
				        	"title" + '=' + WcmEncodingUtil.encodeLabel(wsWarning.toString(locale)) + '&' +
				        	"popupWithRetUrl" + '=' + '1' + '&' +
				        	"windowId" + '=' + windowId;

				        // Unlike the error popups, the warning popup gets no returnUrl, so it only
				        // informs and does not reopen the picker.
				        controller.openPopup(exeUrl, WcmEncodingUtil.getRandomNumber(), 700, 350, true);
				    }					
					
				} else {
					// If the entry template is not valid, an exception window will be rendered 

					WcmDataStore dataStore = controller.getDataStore();
			        String windowId = controller.getWindowId();
			        String key = "_exceptionsKey." + getName() + "." + windowId;

			        // The explanation and a spacer are inserted at positions 0 and 1 of the list
			        // returned by the validator, so they come before its property errors.
			        ArrayList exceptions = entryTemplateValidator.getEntryTemplateValidationErrors();
					WcmException exception = new WcmException(locale, "server.PrefWebDAVInfoPage.documentEntryTemplatePropertyValidationFailure", "The selected entry template cannot be associated with a folder because it contains required properties that do not have default values defined:");
					exceptions.add(0, exception);
					exceptions.add(1, new Exception("&nbsp;"));

					dataStore.setValue(key, exceptions);
					String exeUrl = (String) dataStore.getValue("global.baseUrl");
					exeUrl += "/utils/ExceptionPage.jsp?exceptionKey=" + WcmEncodingUtil.encodeLabel(key) + '&' +
						"title" + '=' + WcmEncodingUtil.encodeLabel(wsError.toString(locale)) + '&' +
						"topic" + '=' + wsErrorTopic.toString(locale) + '&' +
						"popupWithRetUrl" + '=' + '1' + '&' +
						"windowId" + '=' + windowId;

					WcmURLBuilder url = new WcmURLBuilder(exeUrl);
					WcmURLBuilder retUrl = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");
					retUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(getEventUrl("LaunchSelectEntryTemplate", "row=" + row)));
			
					url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(retUrl.toString()));
					controller.openPopup(url.toString(), WcmEncodingUtil.getRandomNumber(), 700, 350, true);
				}
				
		    }
		}
	}

	/**
	 * Builds a new list by insertion sort: by object store name, then by last path segment, both
	 * compared case-sensitively with compareTo. A label equal to one already placed goes in front
	 * of it. Example: stored (B,/x/Zeta), (A,/Docs), (B,/Alpha) give A/Docs, then B/Alpha, then
	 * B/Zeta. Row indexes in render and in the handlers depend on this order.
	 */
	private ArrayList getSortedAssociationsList() throws Exception {
		WcmWebDAVState state = getWebDAVState();
		
		// Get WebDAVPrefsAssociations from Prefs XML as a List
		ArrayList associations = state.webDAVPrefs.getFolderTemplateAssociationsList();
		
		// Order the associations by object store name and then folder name
		// Sort by object store name
		ArrayList sortedAssociations = new ArrayList();
        for (int i=0; i<associations.size(); i++) {
		    WcmPrefsObject association = (WcmPrefsObject)associations.get(i);
		    
		    String objectStoreName = (String)association.get("folderObjectStoreName");

		    String folderLabel = getFolderLabel(association);
		    
		    if(sortedAssociations.size() != 0){
		    	// The size is read once before the loop, and each path that inserts also breaks
		    	// out, so growing the list inside the loop does not affect the iteration.
		    	int sizeOfSortedAssociations = sortedAssociations.size();
		    	for(int x = 0; x<sizeOfSortedAssociations; x++){
		    		WcmPrefsObject sortedAssociation = (WcmPrefsObject)sortedAssociations.get(x);
		    		
				    String sortedAssociationObjectStoreName = (String)sortedAssociation.get("folderObjectStoreName");

				    if ( objectStoreName.compareTo(sortedAssociationObjectStoreName) < 0){
				    	// If current object store name is < position object store name
				    	// then add at specified row
				    	
				    	sortedAssociations.add(x, association);
				    	break;
				    	
				    } else if(objectStoreName.compareTo(sortedAssociationObjectStoreName) == 0){
				    	// Check sortedAssociations folder label

				    	String sortedAssociationFolderLabel = getFolderLabel(sortedAssociation);
				    	
					    // Same store: the new entry goes in front of the first label that is
					    // greater or equal. If no such label exists before the end, the entry is
					    // appended.
					    if(folderLabel.compareTo(sortedAssociationFolderLabel) <= 0){
					    	// insert at position x
					    	sortedAssociations.add(x, association);
					    	break;
					    } else if( x+1 == (sortedAssociations.size())){
					    	sortedAssociations.add(association);
					    	break;
					    }
					    
					  } else if( x+1 == (sortedAssociations.size())){
						  sortedAssociations.add(association);
						  break;
					}
	    	}} else {
	    	    // Populate array with first object association store
	    	    sortedAssociations.add(association);
	    	}
        }
		
		return sortedAssociations;
	}

	
	public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Nothing to do here; changes are saved in panelFinish
	}
	/**
	 * Writes the working copy into config and saves the site preferences only when isModified
	 * reports a change. The baseline is then re-cloned from the working copy, so isModified
	 * returns false until the next edit.
	 */
	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (isModified()) {
			WcmWebDAVState state = getWebDAVState();
			config.setWebDAVPrefs(state.webDAVPrefs);
			config.saveSitePreferences();
			state.initialWevDAVPrefs = (WebDAVPrefs)state.webDAVPrefs.clone();
		}
	}
	
	/**
	 * Holds the working prefs that handlers edit and the baseline that isModified compares
	 * against. It lives as the "webDAVState" module property.
	 */
	private static class WcmWebDAVState {
		private WebDAVPrefs webDAVPrefs;
		private WebDAVPrefs initialWevDAVPrefs;
	}
}
