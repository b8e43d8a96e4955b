/*
 * A page module that renders a POST form holding an operation path view and, when allowed, a list
 * of a document's transfer elements. initialize must run first: it obtains the controller, the
 * authoring data provider and the shared authoring state, and registers both child views. The
 * setters then fix the document id, the warning message and the modes before onStartPage runs.
 * onStartPage writes the document's name and version into the shared authoring state, fills the
 * path view, and feeds list XML built from the provider's element streams to the list view. render
 * later emits the form around both views.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.apps.server.ui.WcmInfoModule;
import com.fentanix.wcm.apps.server.ui.WcmOperationPathViewModule;
import com.fentanix.wcm.apps.server.ui.list.MultiTransferItemsListView;
import com.fentanix.wcm.apps.server.util.MultiTransferElementUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides common functionality for most of the Multi-Transfer Element Operation forms.
 */
public class MultiTransferElementInfo extends WcmInfoModule{
	private static final WcmString wsUndefined = new WcmString("server.MultiTransferElementInfo.Undefined name","undefined name");
	private static final WcmString wsDocumentTitle = new WcmString("server.MultiTransferElementInfo.Document","Document");
	
	private static final String FORM_NAME = "MultiTransferElementOperationForm";
	
	private WcmController controller;
	private WcmAuthoringDataProvider adp;
	private WcmAuthoringState authState;
	private String documentId;

	private WcmOperationPathViewModule pathView = new WcmOperationPathViewModule();
	private MultiTransferItemsListView listView = new MultiTransferItemsListView();
	private MultiTransferElementUtil mteUtil;
	
	private boolean disableListView = false;
	private boolean fileUploadStyle = false;
	private boolean multiTransferMode = true;
	/**
	 * A non-null message switches the module into message mode: the path view shows it, the list
	 * view is skipped, and in onStartPage it is also stored as the errorMessage module property.
	 */
	private WcmString wsMessage;
	
	public MultiTransferElementInfo() throws Exception {
		setName("MultiTransferElementInfo");
	}
	
	/**
	 * Initializes the DP and UI components states for the Document Content Operations.
	 * @throws Exception
	 */
	public void initialize() throws Exception {
		controller = getController();
		adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		authState = WcmAuthoringState.getInstance(adp,controller);
		addChild(pathView,"pathView");
		addChild(listView,"listView");
	}
	
	/**
	 * Fetches and sets the required information at the beginning of rendering of a JSP page.
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// With no document id, only the message, which may be null, reaches the path view; no
		// properties are loaded and the list view gets no XML.
		if (documentId == null || documentId.length() == 0) {
			pathView.setMessage(wsMessage);
			return;
		}
		getDocumntProperties();
		
	    // mteUtil is created only when no message is set, and it is used only under that same
	    // wsMessage == null condition further down.
	    if(wsMessage == null) {
	    	mteUtil = new MultiTransferElementUtil(adp, locale);
		    pathView.setTitle(wsDocumentTitle);
	    } else {
	    	setModuleProperty("errorMessage", wsMessage);
		    pathView.setMessage(wsMessage);
	    }
	    
		// The status value is used as a one-based index into these labels, so status 1 maps to
		// versionStatusLabel[0]; a status below 1 or above the array length throws
		// ArrayIndexOutOfBoundsException.
		String[] versionStatusLabel = adp.getVersionStatusLookups(authState.objectStoreName);
		String[] props = {"VersionStatus","MajorVersionNumber","MinorVersionNumber","MimeType"};
		Hashtable propValues = adp.getPropertyValue(authState.objectStoreName, documentId, authState.objectType, props);
		if (propValues.containsKey("VersionStatus")) {
			int versionStatus = ((Integer)propValues.get("VersionStatus")).intValue();
			// For example, major 2, minor 0 and status 3 give "(Version 2.0, " followed by the
			// label at index 2 and ")".
			WcmString wsSelectedLabel = new WcmString(locale, 
					"server.MultiTransferElementInfo.SelectedLabel", 
					"(Version {0}.{1}, {2})",
					new Object[]{propValues.get("MajorVersionNumber"), propValues.get("MinorVersionNumber"), versionStatusLabel[versionStatus - 1]});
			// The anchor has no target and is disabled, so the HTML-encoded document name set by
			// getDocumntProperties shows as plain text in the path.
			WcmAnchor pathAnchor = new WcmAnchor((String) null, WcmEncodingUtil.encodeHTML(authState.selectedLabel));
			pathAnchor.setDisabled(true);
			pathView.addAnchor(pathAnchor);
			pathView.setLabelInfo(wsSelectedLabel);
		} 

		if(!disableListView && wsMessage == null) {
			List transportInputStreamList = new ArrayList();
			// Multi-transfer mode lists all elements of the document; otherwise the single element
			// fetched with arguments 1, 1 is wrapped in a one-item list so the same XML builder
			// serves both cases.
			if(multiTransferMode)
				transportInputStreamList = adp.getMultiTransferElementList(authState.objectStoreName, documentId);
			else {
				TransportInputStream is = adp.getDocumentElement(authState.objectStoreName, documentId, 1, 1);
				transportInputStreamList.add(is);
			}
			String xml = mteUtil.getXML(transportInputStreamList, authState.objectStoreName, documentId);
			listView.setXML(WcmXMLUtil.getDocumentFromString(xml));
			// The form name is passed so the list's XSL output can refer to the enclosing form;
			// info links are turned off.
			listView.setXSLParameter("formName",getFormName());
			listView.setXSLParameter("showInfoLink",false);
		}
	}
	
	public WcmOperationPathViewModule getOperationPathView(){
		return pathView;
	}
	
	public MultiTransferItemsListView getListView(){
		return listView;
	}
	
	public void setWarningMessage(WcmString wsMessage){
		this.wsMessage = wsMessage;
	}
	
	/**
	 * Must be set before onStartPage; a null or empty id skips all property and list loading.
	 */
	public void setDocumentId(String docId) {
		documentId = docId; 
	}
	
	public void setDisableListView(boolean value) {		
		disableListView = value;
	}
	
	public void setFileUploadStyle(boolean value){
		fileUploadStyle = value;
	}
	
	public void setMultiTransferMode(boolean value) {		
		multiTransferMode = value;
	}
	

	/**
	 * Loads the selected document's name and version properties into the authoring state.
	 */
	private void getDocumntProperties() throws Exception {
	    // The property holding the document name is configured per object store, so it is looked
	    // up before querying.
	    WcmObjectStorePrefs osp = WcmWorkplaceConfig.getInstance(getController()).getObjectStorePrefs(authState.objectStoreName);
	    String docNameProperty = osp.getDocumentNameProperty();
	    
	    // Properties are read for authState.selectedID, not for documentId, and the results go
	    // into the shared authoring state.
	    Map props = adp.getPropertyValue(authState.objectStoreName, authState.selectedID,
                authState.objectType,
                new String[]{docNameProperty,"MajorVersionNumber","MinorVersionNumber","VersionStatus"});  
	    // A missing, null or empty name falls back to the localized "undefined name" text.
	    if (props.containsKey(docNameProperty)) {
	      authState.selectedLabel = (String)props.get(docNameProperty);
	      if((authState.selectedLabel == null) || (authState.selectedLabel.length() == 0)) {
	      	authState.selectedLabel = wsUndefined.toString();
	      }
	    } else {
	      authState.selectedLabel = wsUndefined.toString();
	    }
	    // Each version field is left unchanged when its key is absent and is set to 0 when the key
	    // is present with a null value.
	    if (props.containsKey("MajorVersionNumber")) {
	      Integer majorVersion = (Integer)props.get("MajorVersionNumber");
	      if(majorVersion != null) {
	      	authState.majorVersion = majorVersion.intValue();
	      } else {
	      	authState.majorVersion = 0;
	      }
	    }
	    if (props.containsKey("MinorVersionNumber")) {
	      Integer minorVersion = (Integer)props.get("MinorVersionNumber");
	      if(minorVersion != null) {
	      	authState.minorVersion = minorVersion.intValue();
	      } else {
	      	authState.minorVersion = 0;
	      }
	    }
	    if (props.containsKey("VersionStatus")) {
	      Integer versionStatus = (Integer)props.get("VersionStatus");
	      if(versionStatus != null) {
	      	authState.versionStatus = versionStatus.intValue();
	      } else {
	      	authState.versionStatus = 0;
	      }
	    } 
	}
	
	/**
	 * Renders the elements included in this module including Path View and List View.
	 * @throws Exception
	 */
    public void render(Writer w) throws Exception {
		// fileUploadStyle adds a multipart encoding so file inputs can be posted; the form targets
		// the module's event URL, and the event form fields carry the routing data.
		w.write("<form name='"+getFormName()+"'"+(fileUploadStyle?" enctype='multipart/form-data' ":" ")+" method='POST' action='");
		w.write(getEventUrl() + "' >");
		w.write(getEventFormFields());
		pathView.render(w);
		
		// This is the same condition onStartPage uses, so the list is rendered only when its XML
		// was set there.
		if(!disableListView && wsMessage == null) {
			listView.render(w);
		}
		
		w.write("</form>");
     }
	 
	 public String getFormName() {
		return FORM_NAME; 
	 }
}
