/*
 * Renders and processes a wizard page where the user chooses the content of a document: an
 * uploaded local file, an external URL, no content, the content already saved on a reservation, or
 * a URL built from a configured reference service. The integer type given to the constructor
 * drives the behavior: 1 adds a new document, 2 checks in a reserved document, and 11 saves
 * uploaded content to the selected document. initialize resolves the data provider, the shared
 * authoring state and the visible reference services, and it decides between a plain HTML form and
 * a nested file-tracking module. onStartPage loads any saved content, render writes the form, and
 * panelFinish reads the posted choice and routes local files to onContinue and every other choice
 * to processNonLocalFile. Both handlers write their results back into the shared authoring state,
 * and a per-window "Added" flag, cleared by panelInit, guards against a second addDocument call in
 * the same window.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.InsufficientPermissionException;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.apps.server.ui.WcmWizardModule;
import com.fentanix.wcm.apps.server.ui.filemanagement.FileManagementModule;
import com.fentanix.wcm.apps.server.ui.list.MultiTransferItemsListView;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.MultiTransferElementUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.filemanagement.FileManagementUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmReferenceService;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmMultiPanelModule;
import com.fentanix.wcm.toolkit.server.util.WcmMimeFormParser;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.WcmUploadInputStream;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements the sequence-panel callbacks panelInit, panelFinish, panelCancel and panelSave, so a
 * parent wizard can drive this page through its run.
 */
public class WcmFileSelectWizardPage extends WcmUiModule implements WcmSequencePanelInterface {
		/**
		 * Localized labels: each pairs a resource key with default text, and the render methods
		 * resolve them with toString(locale).
		 */
		protected final static WcmString wsType = new WcmString("server.WcmFileSelectWizardPage.type","Type");
    protected final static WcmString wsFile = new WcmString("server.WcmFileSelectWizardPage.file","File");
    protected final static WcmString wsLocalFile = new WcmString("server.WcmFileSelectWizardPage.localFile","Local File:");
		protected final static WcmString wsSavedFile = new WcmString("server.WcmFileSelectWizardPage.savedFile","Saved Content:");
		protected final static WcmString wsExternalFile = new WcmString("server.WcmFileSelectWizardPage.externalFile","External File:");
    protected final static WcmString wsNone = new WcmString("server.WcmFileSelectWizardPage.none","None:");
    protected final static WcmString wsAssociation = new WcmString("server.WcmFileSelectWizardPage.association","Document has no association.  This is a collection of properties only.");
    protected final static WcmString wsExample = new WcmString("server.WcmFileSelectWizardPage.example","(e.g. ''http://www.myhost.com/myfile.txt'')");
    protected final static WcmString wsUseSavedFile = new WcmString("server.WcmFileSelectWizardPage.useSavedFile","Use saved content file.");
    
    protected final static WcmString wsContinueText = new WcmString("server.WcmFileSelectWizardPage.continueText","To proceed with this document, click");
		protected final static WcmString wsContinue = new WcmString("server.WcmFileSelectWizardPage.continue","Continue");
		protected final static WcmString wsWarning = new WcmString("server.WcmFileSelectWizardPage.warning","The selected file has zero length.");
		protected final static WcmString wsPathLabel = new WcmString("server.WcmFileSelectWizardPage.pathLabel","(Version {0}.{1})");
	
		protected final static WcmString wsRequired = new WcmString("server.WcmFileSelectWizardPage.required","Required");
		protected final static WcmString wsUndefined = new WcmString("server.WcmFileSelectWizardPage.UndefinedName","undefined name");
		/**
		 * wsBefore and wsAfter wrap every reference-service name and parameter label in
		 * renderExternalSection and getImageServiceTableHTML. With these defaults a label "Volume"
		 * renders as "Volume:".
		 */
		protected final static WcmString wsBefore = new WcmString("server.WcmFileSelectWizardPage.bef","");
		protected final static WcmString wsAfter = new WcmString("server.WcmFileSelectWizardPage.aft",":");
		
    /**
     * Serves as the module name (set in the constructor), the HTML form name, and the formName XSL
     * parameter given to the saved-content list view.
     */
    protected static final String FORM_NAME = "WcmFileSelectWizardPage";

    /**
     * Resolved in initialize; every add, check-in, save and property lookup below goes through
     * this provider.
     */
    protected WcmAuthoringDataProvider adp;
    /**
     * Shared authoring state that the wizard's other pages also read. This page reads
     * objectStoreName, selectedID, classID and originalClassID from it and writes back the new
     * IDs, version fields and label.
     */
    protected WcmAuthoringState authorState;
    protected WcmNavigationState naviState;
    protected WcmWorkplaceConfig config;
    protected WcmSitePrefs sitePrefs;
    /**
     * Position matters here: the i-th entry becomes radio value "cs" + i and fields "param_i_x" in
     * the form, and panelFinish resolves "cs" + i with visibleRefServices.get(i). The list must
     * therefore keep the same order between render and finish, which holds because it is built
     * once in initialize.
     */
    protected List visibleRefServices;

		
		/**
		 * 1 adds a document, 2 checks in a reserved document, and 11 saves new content to the
		 * selected document, following the "Edit Content" note in onContinue. Any other value
		 * takes none of the switch branches.
		 */
		protected int nType;
		/**
		 * Starts as the "requestParams" module property. panelFinish replaces it with the
		 * multipart form fields, in which "fileName" maps to an upload stream and the other keys
		 * map to strings.
		 */
		protected Map requestParams;
		/**
		 * Passed to addDocument and doCheckinDocument. No code in this class changes it from
		 * false.
		 */
		protected boolean bAutoClassify = false;

		/**
		 * Upload stream for local content. It comes from the module property, the "fileName" form
		 * part, or the "putContent#" window property, and onContinue closes it.
		 */
		protected WcmUploadInputStream uploader;
		
		/**
		 * Created only for a check-in whose reservation has content while the plain HTML form is
		 * in use. It is null otherwise.
		 */
		protected MultiTransferItemsListView listView;
		/**
		 * True only for a check-in (type 2) whose reservation already has content. It makes saved
		 * content the default choice and hides the external and reference-service rows.
		 */
		private boolean hasContent = false;
		/**
		 * Starts true and is set to false whenever a validation method opens an exception page.
		 * isFinished() reports it to callers.
		 */
		private boolean isFinished = true;
		/**
		 * Set at the start of panelFinish. Its negation is passed to adp as the flag for adding or
		 * checking in a minor version.
		 */
		private boolean checkinAsMajor = false;
		/**
		 * Decided once in initialize, because it determines which children are added and which
		 * submit path panelFinish takes.
		 */
		private boolean useActiveXControl;
		private FileUploadManagementModule fileUploadManagement;
		
		/**
		 * Stays null until onStartPage finds saved content. FileUploadManagementModule uses this
		 * to decide between showing a saved-content row and showing the external and "none" rows.
		 */
		private List transportInputStreamList = null;
		
		private WcmController controller;
		
    /**
     * The type is fixed for the page's lifetime. The name is set so that window-property keys such
     * as getName() + "Added" match across all methods.
     */
    public WcmFileSelectWizardPage(int type) throws Exception {
				super();
				nType = type;
        setName(FORM_NAME);
    }

    /**
     * The order matters: the controller, adp, authorState and sitePrefs must be set before the
     * service list and child modules are built, and super.initialize runs last, after any children
     * are added.
     */
    public void initialize() throws Exception {
				controller = getController();
				adp = (WcmAuthoringDataProvider) queryDataProvider(WcmAuthoringDataProvider.class.getName());
				authorState = WcmAuthoringState.getInstance(adp);
        config = (WcmWorkplaceConfig) getConfiguration();
				sitePrefs = config.getSitePrefs();
				
			// Keeps only visible services, and for check-ins also drops services with the
			// "application/x-filenet-external-is" MIME type. For example, with services A
			// (visible), B (hidden) and C (visible, that MIME type), type 2 yields [A] while type
			// 1 yields [A, C], so C's radio value is "cs1".
			List cs = sitePrefs.getReferenceServices();
        int len = cs.size();
				visibleRefServices = new ArrayList();
				for (int i=0; i<len; i++) {
					WcmReferenceService service = (WcmReferenceService)(cs.get(i));
					if (!service.isVisible())
						continue;
					String mimetype = service.getMimeType();
					if (mimetype.equalsIgnoreCase("application/x-filenet-external-is")) {
						if (nType != 2)
							visibleRefServices.add(service);
					} else {
						visibleRefServices.add(service);
					}
				}
				// Both may have been stored by validateLocalFileName during an earlier pass over
				// this page.
				requestParams = (Map) getModuleProperty("requestParams");
				uploader = (WcmUploadInputStream) getModuleProperty("uploader");
								
				useActiveXControl = useActiveXControl();
				
				// The file-tracking child receives a finish URL for this page's FinishedActiveX
				// event, which onFinishedActiveX passes on to the parent wizard's onFinish.
				if(useActiveXControl)
				{
					fileUploadManagement = new FileUploadManagementModule();
					addChild(fileUploadManagement,"fileUploadManagement");
					String onFinishedActiveXUrl = getEventUrl("FinishedActiveX");
					fileUploadManagement.setFinishUrl(onFinishedActiveXUrl);
				}
				
				// Only a check-in with a selected store and object looks at reservation content.
				// Adds and saves leave hasContent false.
				if ((nType == 2) && (authorState.objectStoreName != null) && (authorState.selectedID != null)) {
					// get existing document content to list
					String reservationId = (String)authorState.getValue("reservationID");
					// The reservation ID is cached in authorState so later pages and methods reuse
					// it. A failed lookup is stored as null, so the next initialize tries the
					// lookup again.
					if (reservationId == null) {
						try {
							reservationId = adp.getReservationID(authorState.objectStoreName, authorState.selectedID);
						} catch (Exception e) {
							// reservation id is null 
							reservationId = null;
						}
						authorState.setValue("reservationID", reservationId);	
					}	
					if (reservationId != null) {
						hasContent = adp.documentHasContent(authorState.objectStoreName, reservationId);
						// In file-tracking mode the list view is skipped, because
						// initializeFileControl lists the saved file names itself.
						if(hasContent && !useActiveXControl)
						{
							listView = new MultiTransferItemsListView();
							addChild(listView, "MultiTransferItemsListView");				
						}
					}
				}
				
        super.initialize();
    }

    /**
     * Rebuilds the saved-content list at the start of each page whenever the reservation has
     * content. Both the HTML list view and the file-tracking rows read this list.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
				String reservationId = (String)authorState.getValue("reservationID");
								
				if (hasContent) {
					transportInputStreamList = new ArrayList();
					// Users who pass the multi-download role check see every transfer element; all
					// other users get only the element fetched with arguments 1, 1.
					if (showMultiSelectOperations()) {
						transportInputStreamList = adp.getMultiTransferElementList(authorState.objectStoreName, reservationId);
					} else {
						TransportInputStream is = adp.getDocumentElement(authorState.objectStoreName, reservationId, 1, 1);
						transportInputStreamList.add(is);
					}
					
					// Only the HTML form has a listView to feed. In file-tracking mode the list is
					// read directly from transportInputStreamList.
					if(!useActiveXControl)
					{
						MultiTransferElementUtil mteUtil = new MultiTransferElementUtil(adp, locale);
						String xml = mteUtil.getXML(transportInputStreamList, authorState.objectStoreName, reservationId);
						listView.setXML(WcmXMLUtil.getDocumentFromString(xml));
						listView.setXSLParameter("formName", getFormName());
						listView.setXSLParameter("showSeperator", false);
						listView.setXSLParameter("showInfoLink", false);
					}
				}
    }

    /**
     * Delegates to AccessRoles.checkRoleAccess with the role set the site preferences define for
     * multi-download. The result is evaluated again on every onStartPage.
     */
    protected boolean showMultiSelectOperations() throws Exception {
			AccessRoles accessRoles = AccessRoles.getInstance(getDataStore());
			
      Set msRoles = sitePrefs.getMultiDownloadAccessRoles();
			
      return (accessRoles.checkRoleAccess(msRoles));
    } 
    
    /**
     * The cleared key is the same one that processNonLocalFile and onContinue check before calling
     * addDocument.
     */
    public void panelInit() throws Exception {
        // a new run of the wizard in this window may add again
        setWindowProperty(getName() + "Added", null, true);
    }

    /**
     * processNonLocalFile and onContinue compare originalClassID with classID to decide whether a
     * class change is sent on check-in, so a cancelled run must not leave a stale value behind.
     */
    public void panelCancel(HttpServletRequest request, HttpServletResponse response) throws Exception {
			// reset class id
			authorState.originalClassID = null;
    }

    /**
     * Reads the "fileName" multipart part as an upload stream. An invalid stream opens a "File Not
     * Found" exception page. A valid stream with an empty name opens a "Please specify a file
     * name" page. Otherwise it hands the stream to onContinue. Every failure sets isFinished to
     * false and returns false.
     */
    protected boolean validateLocalFileName(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	boolean bIsValid = true;
			
			uploader = (WcmUploadInputStream) requestParams.get("fileName");
			if (uploader.isValid()) {
				String fileName = uploader.getFilename();
				if (fileName.length() == 0)
	    	{
	    		// reject an empty file name
					WcmPropertiesUtil.getPropertiesUtil().openExceptionPage(new WcmException(locale,"server.WcmFileSelectWizardPage.zeroLengthFileName","Please specify a file name"),controller,getName());
					isFinished = false;
					bIsValid = false;
	    	}
				if (bIsValid)
				{
					// set document content if file name validate
					adp.setModuleProperty("filename",fileName,false);
    			// The uploader is stored before onContinue, which clears the property afterwards.
    			// requestParams is stored again after onContinue so a later initialize can pick it
    			// up.
    			setModuleProperty("uploader", uploader);
    			onContinue(request, response);
					setModuleProperty("requestParams", requestParams);
				}
			} else {
				WcmPropertiesUtil.getPropertiesUtil().openExceptionPage(new WcmException(locale,"server.WcmFileSelectWizardPage.notFoundFileName","File Not Found"),controller,getName());
				isFinished = false;
				bIsValid = false;
			}
			return bIsValid;
		}
		
		/**
		 * Rejects only a null or zero-length URL. Whitespace or a malformed address passes, and
		 * the URL is handed on as typed.
		 */
		protected boolean validateExternalUrl(HttpServletRequest request, HttpServletResponse response, String url) throws Exception {
    	boolean bIsValid = true;
			
    	if ((url == null) || (url.length() == 0))
    	{
    		// reject an empty external URL
    		WcmPropertiesUtil.getPropertiesUtil().openExceptionPage(new WcmException(locale,"server.WcmFileSelectWizardPage.zeroLengthURL","Please specify an external file"),controller,getName());
				isFinished = false;
				bIsValid = false;
    	}
			return bIsValid;
		}

    /**
     * Fixes the version choice first because both submit paths use it, then takes either the
     * file-tracking branch, which uses plain request parameters, or the multipart HTML branch.
     */
    public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {
			
			setCheckinAsMajorVersion();
			
			try {
	    	if (isUsingActiveXControl())
	    	{
	    		// File-tracking submits post "fileType". The value "local" uses the stream stored
	    		// under "putContent#" plus the window ID, "external" uses the decoded
	    		// "externalPath", and any other value reaches processNonLocalFile with a null URL
	    		// and a null MIME type.
	    		String fileType = request.getParameter("fileType");
	    		
	    		if (fileType.equals("local")) // local file
	    		{
	    			String strWindowID = controller.getWindowId();
	    			uploader = (WcmUploadInputStream)controller.getWindowProperty( "putContent#" + strWindowID );
	    			onContinue(request,response);
	    			return;
	    		}
	    		
	    		String url = null;
	    		String mimeType = null;
	    		if (fileType.equals("external"))
	    		{
	        	url = WcmEncodingUtil.decodeLabel(request.getParameter("externalPath"));
	    			mimeType = "application/x-filenet-external";
	    			
	    			if (!validateExternalUrl(request,response,url))
	    				return;
	    		}
	    		
	    		processNonLocalFile(fileType,url,mimeType);
	    		return;
	    	}
				//////////////////////////
				// parse prompt request //
				//////////////////////////
				WcmMimeFormParser mfp = new WcmMimeFormParser(request);
				// Replaces requestParams with the fields of this submission. The file part comes
				// back as an upload stream under "fileName".
				requestParams = mfp.getMimeEncodedParameters(getDataStore());
				String inputType = (String) requestParams.get("inputType");

				// inputType "document" is a local file; "external", "empty" and "cs<n>" are
				// non-local; any other value falls through without any action.
				if (inputType.equals("document"))
				{
					// local file
					if (!validateLocalFileName(request,response))
						return;

				} 
				else if (inputType.equals("external") || inputType.equals("empty") || inputType.startsWith("cs"))
				{
					String sURL = (String) requestParams.get("fileUrl");
					String mimeType = null;

					// The saved-content radio button also posts "empty", so both "None" and "use
					// saved content" reach processNonLocalFile with a null URL. Any text typed in
					// the URL box is ignored in these cases.
					if (inputType.equals("empty"))
					{
						// no file specified
						sURL = null;
					}
					if (inputType.equals("external"))
					{
						// external file
						mimeType = "application/x-filenet-external";
						if (!validateExternalUrl(request,response,sURL))
							return;
					}
					// For example, "cs1" gives i = 1, which selects visibleRefServices.get(1) and
					// reads fields param_1_0 through param_1_3.
					if (inputType.startsWith("cs"))
					{
						// content service
						String sCS = inputType.substring(2);
						int i = Integer.parseInt(sCS);
						WcmReferenceService cs = (WcmReferenceService)(visibleRefServices.get(i));
 
						String param0 = (String)requestParams.get("param_" + i + "_0");
						String param1 = (String)requestParams.get("param_" + i + "_1");
						String param2 = (String)requestParams.get("param_" + i + "_2");
						String param3 = (String)requestParams.get("param_" + i + "_3");
						// A parameter that was posted empty throws an exception. A parameter that
						// was never rendered, because its label is blank, stays null and passes
						// this check.
						validateExternalServiceParam(param0);
						validateExternalServiceParam(param1);
						validateExternalServiceParam(param2);
						validateExternalServiceParam(param3);
						param0 = WcmEncodingUtil.encodeURL(param0);
						param1 = WcmEncodingUtil.encodeURL(param1);
						param2 = WcmEncodingUtil.encodeURL(param2);
						param3 = WcmEncodingUtil.encodeURL(param3);

						String[] args = {param0, param1, param2, param3};
						String sFormatString = cs.getURLFormatString();
						// The result is the service URI followed by the format string with {0} to
						// {3} filled in. For example, URI U, format "id={0}" and param0 "7" give U
						// + "id=7". MessageFormat also treats single quotes in the format string
						// as quoting.
						sURL = cs.getURI() + MessageFormat.format(sFormatString, args);
						mimeType = cs.getMimeType();

					}
					processNonLocalFile(inputType,sURL,mimeType);
					// addShortcut is an empty hook in this class. It runs only after a non-local
					// finish on the HTML path.
					addShortcut();
					
					// Clears the cached class permission document, which uses the same "objPerms"
					// key that processNonLocalFile reads for adds.
					adp.setWindowProperty("objPerms" + authorState.objectStoreName + authorState.classID, null, false);


			} 
       } catch (InsufficientPermissionException ipe) {
          throw new WcmException(locale, "server.WcmFileSelectWizardPage.permissionError","User does not have permission to finish the operation.");
       }


	}
		
	/**
	 * Adds or checks in a document without uploaded bytes. sURL and mimeType may both be null, as
	 * happens for "empty" and saved content. Type 11 takes neither branch of the switch.
	 */
	private void processNonLocalFile(String inputType,String sURL,String mimeType) throws Exception {
		Document permissions = null;
		// Permissions are sent only when this value is "1", and a missing value counts as "1". Any
		// other value sends null permissions.
		String preservedDirectPermission = (String) authorState.getValue("PreservedDirectPermissions");
		if(preservedDirectPermission == null)
		 preservedDirectPermission ="1";		
		// Runs before the switch so that a {FILENAME} title is written into the same properties
		// document that the switch then reads and sends.
		updateLabel(inputType,sURL,true);
				
		//////////////////////////
		// perform the required //
		// action               //
		//////////////////////////
		Document properties;
		switch(nType) {
			case 1:
				properties = (Document) adp.getWindowProperty("OutputXML");
				if (preservedDirectPermission.equalsIgnoreCase("1"))
				{
					// For an add, the cached class permissions are used first. If none are cached,
					// the class's permissions are fetched from the repository.
					permissions = (Document)adp.getWindowProperty("objPerms" + authorState.objectStoreName + authorState.classID);
					if(permissions == null)
					{
						permissions = adp.getClassPermissions(authorState.objectStoreName, authorState.classID, true);
					}
				}
				// A repeat finish in the same window finds the flag and breaks. That break leaves
				// the whole switch, so the state updates after the block are skipped as well.
				synchronized(this) {
					String addedFlag = (String)getWindowProperty(getName() + "Added");
					// Only call addDocument once per window.
					if(addedFlag != null)
						break;
					// Each entry-template value held in a window property is copied into the
					// properties and given a "state" child with value "1" before the add.
					WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(properties);
					String entryTemplateId = (String)adp.getWindowProperty("EntryTemplateId");
					if (entryTemplateId != null) {	    			
						xmlProperties.setPropertyByName("EntryTemplateId", "/wcm:value",entryTemplateId);
						Element propertyId = xmlProperties.getPropertyByName("EntryTemplateId");
						xmlProperties.createChildElement(propertyId, "state", "1");
					}
					String entryTemplateObjectStoreName = (String)adp.getWindowProperty("EntryTemplateObjectStoreName");
					if (entryTemplateObjectStoreName != null) {
						xmlProperties.setPropertyByName("EntryTemplateObjectStoreName", "/wcm:value",entryTemplateObjectStoreName);
						Element propertyName = xmlProperties.getPropertyByName("EntryTemplateObjectStoreName");
						xmlProperties.createChildElement(propertyName, "state", "1");
					}
	    		
					// The new document's ID replaces selectedID, and objectID below follows it, so
					// later pages act on the new document.
					authorState.selectedID = adp.addDocument(authorState.objectStoreName, authorState.selectedID, authorState.classID, properties, permissions, sURL, mimeType, !checkinAsMajor);
					setWindowProperty(getName() + "Added", "yes", true);
				}
					authorState.versionStatus  = -1;
					authorState.objectID = authorState.selectedID;
					authorState.objectType = BaseObject.TYPE_DOCUMENT;		
			break;
			case 2:
				// Check-in properties and permissions are keyed by store and selected object, not
				// by class as for an add. No class fallback exists here, so permissions may be
				// null.
				properties = (Document) adp.getWindowProperty("OutputXML" + authorState.objectStoreName + authorState.selectedID);
				if (preservedDirectPermission.equalsIgnoreCase("1"))
				{
					permissions = (Document)adp.getWindowProperty("objPerms" + authorState.objectStoreName + authorState.selectedID);
				}
				String clsID;
				// The class is sent only when it changed. For example, originalClassID "A" with
				// classID "B" sends "B", while a null originalClassID always sends classID.
				if (authorState.originalClassID != null && authorState.originalClassID.equals(authorState.classID))
					clsID = null;
				else
					clsID = authorState.classID;
					String reservationId = (String)authorState.getValue("reservationID");
		    	authorState.selectedID = adp.doCheckinDocument(authorState.objectStoreName, reservationId, properties, permissions, sURL, clsID, mimeType, !checkinAsMajor);
					// clear reservation id of current selected object
					authorState.setValue("reservationID",null);
					authorState.versionStatus  = -1;
					authorState.objectID = authorState.selectedID;
					authorState.classID = authorState.originalClassID;
					authorState.originalClassID = null;
			break;
		}
	}

	/**
	 * Runs only for adds and check-ins; for type 11 checkinAsMajor stays false. The first call
	 * stores the preference default in authorState as a Boolean, and later calls reuse that stored
	 * choice.
	 */
	private void setCheckinAsMajorVersion() throws Exception {
			if (!((nType == 1) || (nType == 2)))
				return;
			Object checkinAsMajorVersion = authorState.getValue("checkinAsMajorVersion");
			
			if(checkinAsMajorVersion != null) 
				checkinAsMajor = ((Boolean)checkinAsMajorVersion).booleanValue();
			else {  
				// Get default value from preferences.
		    checkinAsMajor = getDefaultCheckinAsMajor();
		    authorState.setValue("checkinAsMajorVersion", Boolean.valueOf(checkinAsMajor));
			} 
		}


		/**
		 * Only an empty string fails. A null value passes, because unrendered parameters are never
		 * posted.
		 */
		private void validateExternalServiceParam(String value) throws Exception {
			if (value != null && value.length() == 0) {
				throw new WcmException(locale,"server.WcmFileSelectWizardPage.missingParameter","Required value is missing.  Please fill all the required values.");
			}
		}
		
		/**
		 * Reads the document name property, whose name comes from the default object store
		 * preferences, out of the properties document that the add or check-in will send. The key
		 * is "OutputXML" for types other than 2 and "OutputXML" plus store and selected ID for
		 * type 2.
		 */
		private void updateLabel(String type, String url, boolean checkLabelMacro) throws Exception {
			// Now set the label
			WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(controller);
			WcmObjectStorePrefs prefs = config.getSitePrefs().getDefaultObjectStorePrefs();
			String key = "OutputXML";
			if (nType == 2) {
				key = "OutputXML"
								+ authorState.objectStoreName
								+ authorState.selectedID;
			}
			Document docProperties = (Document) adp.getWindowProperty(key);
			WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(docProperties);
			String label = xmlProperties.getPropertyValueByName(prefs.getDocumentNameProperty());
		
			// Check the file name macro if instructed to do so
			if (type != null && checkLabelMacro) {
				// Handle the macro for the document title
				if (type.equalsIgnoreCase("document")) {
					if (uploader != null) {
						String fileName = uploader.getFilename();
						label = checkFileNameMacroForContentDocument(xmlProperties, label, fileName, prefs.getDocumentNameProperty() );
					}
				} else if (type.equalsIgnoreCase("external")) {
					if (url != null) {
						label = checkFileNameMacroForExternal(xmlProperties, label, url, prefs.getDocumentNameProperty());
					}
				}
			}

			// label should not be null, but just in case
			if (label == null)
				label = wsUndefined.toString();
		
			// Set the label
			authorState.objectLabel = label;
			// Publishes a clone, so the global instance is a copy of the state as it stands at
			// this moment.
			WcmAuthoringState.setGlobalInstance(adp, (WcmAuthoringState)authorState.clone());
		}

		/**
		 * On add, a null, empty or "{FILENAME}" title is replaced; on check-in, only "{FILENAME}"
		 * is. The part after the last backslash, or after the last slash if there is no backslash,
		 * becomes the title: "C:\docs\a.txt" gives "a.txt" and "b.txt" stays "b.txt". A null file
		 * name returns the label unchanged.
		 */
		private String checkFileNameMacroForContentDocument(WcmXMLProperties xmlProperties, String label, String fileName, String nameProperty) throws Exception {
			String newLabel = label; // used in the autoassigned label
		
			if (fileName != null) {
				// Insert file name if title shows macro in the following cases:
				// 1) (Add) document title is empty or the macro.
				// 2) (Checkin) document title is the macro.
				boolean setDocumentTitleToFileName = false;
				if (nType == 1) {
					if (label == null || label.equals("") || label.equals("{FILENAME}")) {
						setDocumentTitleToFileName = true;
					}
				} else {
					if (label != null && label.equals("{FILENAME}")) {
						setDocumentTitleToFileName = true;
					}
				}
		
				if (setDocumentTitleToFileName) {
					// Check for a "\" or "/" seperator
					int pos = fileName.lastIndexOf("\\");
					if (pos == -1)
						pos = fileName.lastIndexOf("/");
					if (pos != -1) {
						newLabel = fileName.substring(pos + 1);
					} else {
						newLabel = fileName;
					}
					// Place title in properties as a String
					xmlProperties.setPropertyElement(null, nameProperty, newLabel, "8", false, null);
				}
			} 
			return newLabel;
		}
	
		/**
		 * Replaces the title only when it is exactly "{FILENAME}", for adds and check-ins alike.
		 * The text after the last separator is kept whole, so "a/b/get?id=1" becomes "get?id=1".
		 */
		private String checkFileNameMacroForExternal(WcmXMLProperties xmlProperties, String label, String fileName, String nameProperty) throws Exception {
			String newLabel = label; // used in the autoassigned label
	
			// Insert file name if title shows macro
			if (fileName != null && label != null && label.equals("{FILENAME}")) {
				// Check for a "\" or "/" seperator
				int pos = fileName.lastIndexOf("\\");
				if (pos == -1)
					pos = fileName.lastIndexOf("/");
				if (pos != -1) {
					newLabel = fileName.substring(pos + 1);
				} else {
					newLabel = fileName;
				}
				// Place title in properties as a String
				xmlProperties.setPropertyElement(null, nameProperty, newLabel, "8", false, null);
			}
			return newLabel;
		}
	
		/**
		 * For a check-in, the site's check-in-as-major preference applies only when the
		 * security-right check with mask 4 passes on the object; otherwise the check-in is minor.
		 * Adds use the site's add-as-major preference.
		 */
		private boolean getDefaultCheckinAsMajor() throws Exception {
	    if(nType == 2) {
				boolean canPromote = adp.getSecurityRight(
					authorState.objectStoreName, authorState.selectedID, 
					authorState.objectType, 4L,
					"Permissions");
					
				if(canPromote)
					return config.getSitePrefs().getCheckinAsMajorVersion();
				else
					return false;
	    } else { 
	 				return config.getSitePrefs().getAddAsMajorVersion();
	    }
		}

    /**
     * Adds, checks in or saves the uploaded stream in uploader. It is called from
     * validateLocalFileName, from the file-tracking "local" branch, and as the "Continue" event
     * that getWarningPageUrl's prompt targets.
     */
    public void onContinue(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Document permissions = null;
		String preservedDirectPermission = (String) authorState.getValue("PreservedDirectPermissions");
		if(preservedDirectPermission == null)
		 preservedDirectPermission ="1";
				// Uses the "document" label rule for every type, including 11, whose properties
				// are read under the plain "OutputXML" key.
				updateLabel("document", null, true);
		
				//////////////////////////
				// perform the required //
				// action               //
				//////////////////////////
				Document properties;
				// The finally block closes the uploader whatever branch runs, including when the
				// repository call throws.
				try {
				switch(nType) {
					case 1:
						properties = (Document) adp.getWindowProperty("OutputXML");
						if (preservedDirectPermission.equalsIgnoreCase("1"))
						{
							permissions = (Document)adp.getWindowProperty("objPerms" + authorState.objectStoreName + authorState.classID);
							if(permissions == null)
							{
								permissions = adp.getClassPermissions(authorState.objectStoreName, authorState.classID, true);
							}
						}
	    			
						// Uses the same once-per-window guard as processNonLocalFile. A repeat
						// breaks out of the switch and also skips the version and delete-copy
						// bookkeeping.
						synchronized(this) {
							String addedFlag = (String)getWindowProperty(getName() + "Added");
							// Only call addDocument once per window.
							if(addedFlag != null)
								break;
							WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(properties);
							String entryTemplateId = (String)adp.getWindowProperty("EntryTemplateId");
							if (entryTemplateId != null) {	    			
								xmlProperties.setPropertyByName("EntryTemplateId", "/wcm:value",entryTemplateId);
								Element propertyId = xmlProperties.getPropertyByName("EntryTemplateId");
								xmlProperties.createChildElement(propertyId, "state", "1");
							}
							String entryTemplateObjectStoreName = (String)adp.getWindowProperty("EntryTemplateObjectStoreName");
							if (entryTemplateObjectStoreName != null) {
								xmlProperties.setPropertyByName("EntryTemplateObjectStoreName", "/wcm:value",entryTemplateObjectStoreName);
								Element propertyName = xmlProperties.getPropertyByName("EntryTemplateObjectStoreName");
								xmlProperties.createChildElement(propertyName, "state", "1");
							}
	    				
							authorState.selectedID = adp.addDocument(authorState.objectStoreName, authorState.selectedID, authorState.classID, properties, permissions, uploader, null, bAutoClassify, !checkinAsMajor);
							setWindowProperty(getName() + "Added", "yes", true);
						}
						authorState.versionStatus  = -1;
						authorState.objectID = authorState.selectedID;
						authorState.objectType = BaseObject.TYPE_DOCUMENT;
						authorState.mimeType = uploader.getMimeType();
						
						// The version is recorded locally without a repository read: a major add
						// sets 1.0 with status 1, and a minor add sets minorVersion 1 with status
						// 2 and leaves majorVersion as it was.
						if (checkinAsMajor) {
							// Added as a major version: record the major and minor version locally
	    					authorState.majorVersion = 1;
	    					authorState.minorVersion = 0;
	    					authorState.versionStatus = 1;
						} else {
							// Added as a minor version: record the minor version locally
	    					authorState.minorVersion = 1;
	    					authorState.versionStatus = 2;
						}
						
						// delete local copy after finished if needed
						boolean deleteLocalCopy = false;
						String deleteFile = request.getParameter("deleteLocalCopy");
						if (deleteFile != null && deleteFile.equalsIgnoreCase("on")) {
							deleteLocalCopy = true;
						}
						
						if (deleteLocalCopy) {	
						    authorState.setValue("deleteLocalCopy", new Boolean(true));
						    
						    String localPath = request.getParameter("localPath");
						    if(localPath != null)
								authorState.setValue("localPath", localPath);
						    
							String fileName = request.getParameter("fileName");
							if(fileName != null)
						    	authorState.setValue("fileName", fileName);
						}
					break;
					case 11: // render for "Edit Content" toolbar button
	    			// Replaces the selected document's content from the uploader. It changes no
	    			// version or class fields and ignores the "Added" guard.
	    			adp.saveDocument(authorState.objectStoreName, authorState.selectedID, 1, uploader, null, 1);
					break;	
					case 2:
						properties = (Document) adp.getWindowProperty("OutputXML" + authorState.objectStoreName + authorState.selectedID);
						if (preservedDirectPermission.equalsIgnoreCase("1"))
						{
							permissions = (Document)adp.getWindowProperty("objPerms" + authorState.objectStoreName + authorState.selectedID);
						}
						String mimeType = null;
						String clsID = null; 
						// Unlike processNonLocalFile, a null originalClassID leaves clsID null
						// here. The MIME type is set to the entry-template type only when
						// originalClassID equals one of the two fixed IDs; otherwise it stays
						// null.
						if (authorState.originalClassID != null) {
							if (authorState.originalClassID.equals("{0D6EE258-EC6A-4366-9DB5-257584686044}")) {
								mimeType = "application/x-filenet-entrytemplate";
							} else if (authorState.originalClassID.equals("{61f6f570-6f6b-4b39-a2f2-d3b9e33ad949}")) { 
								mimeType = "application/x-filenet-entrytemplate";
							}
							clsID = (authorState.originalClassID.equals(authorState.classID))?null:authorState.classID;
						}
						String reservationId = (String)authorState.getValue("reservationID");
						// Existing content on the reservation is removed through
						// deleteDocumentElement before the uploaded stream is checked in.
						adp.deleteDocumentElement(authorState.objectStoreName,reservationId,1,-1);
						authorState.selectedID = adp.doCheckinDocument(authorState.objectStoreName, reservationId, 1, properties, permissions, uploader, clsID, mimeType, bAutoClassify, !checkinAsMajor);
						// clear reservation id of current selected object
						authorState.setValue("reservationID",null);
						authorState.versionStatus  = -1;
						authorState.objectID = authorState.selectedID;
						authorState.classID = authorState.originalClassID;
						authorState.originalClassID = null;
						authorState.mimeType = uploader.getMimeType();
						
						// delete local copy after finished if needed
						boolean deleteLocalCopy1 = false;
						String deleteFile1 = request.getParameter("deleteLocalCopy");
						if (deleteFile1 != null && deleteFile1.equalsIgnoreCase("on")) {
							deleteLocalCopy1 = true;
						}
						
						if (deleteLocalCopy1) {	
						    authorState.setValue("deleteLocalCopy", new Boolean(true));
						    
						    String localPath = request.getParameter("localPath");
						    if(localPath != null)
								authorState.setValue("localPath", localPath);
						        
							String fileName = request.getParameter("fileName");
							if(fileName != null)
						   	 	authorState.setValue("fileName", fileName);
						}
					break;
				}
				} finally {
					uploader.close();
				}
				// Clearing the property keeps a later initialize from reusing the stream that the
				// finally block just closed.
				setModuleProperty("uploader", null);
				adp.setWindowProperty("objPerms" + authorState.objectStoreName + authorState.classID, null, false);
				// A zero-byte upload triggers the completion redirect right away. Otherwise this
				// method issues no redirect.
				if(uploader.getContentSize() == 0) {
					completeWizard();
				} 
    }
    
    /**
     * Redirects the window to this page's base URL, with the parent module as event target and
     * "Complete" as event name, so the parent handles the end of the wizard.
     */
    protected  void completeWizard() throws Exception{
			// send back a completion 
			WcmURLBuilder completeUrl = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), getBaseUrl()));
		
			completeUrl.addParameter("eventTarget",getParent().getName());
			completeUrl.addParameter("eventName","Complete");
			controller.sendRedirect(completeUrl.toString());
			
    }

    // client-side functionality //
    public void render(Writer w) throws Exception {
		    	    	
				boolean bRenderFooterSection = false;
				
				if(nType != 11 && !useActiveXControl)
    				w.write("<br>");
    				
				w.write("<table align='center' border='0' cellSpacing='1' cellPadding='3' width='100%' >");


        // The form must be multipart, because panelFinish parses it with WcmMimeFormParser. The
        // module property "action", when present and non-empty, replaces the base URL as the
        // target.
        w.write("<form enctype='multipart/form-data' name='" + FORM_NAME + "' method='POST' action='");
        String sURL = (String) getModuleProperty("action");
        if (sURL == null || sURL.equals("")) {
            w.write(getBaseUrl());
        } else {
            w.write(sURL);
        }
        w.write("'>");
        w.write(getEventFormFields());

				if (nType == 11) {
					
					w.write("<tr height='50' class='wcmFormText'>");
					// The hidden "document" input makes every type-11 submit go through
					// validateLocalFileName.
					w.write("<td>"+wsLocalFile.toString(locale)+"<input type='hidden' name='inputType' value='document'></td>");
					w.write("<td><input type='file' size='53' name='fileName'></td>");
					w.write("</tr>\n");					
				} 
				else
				{
					if(useActiveXControl) {	
						w.write("<tr class='wcmFormText'>");
						w.write("<td>");
						fileUploadManagement.render(w);
						w.write("</td>");
						w.write("</tr>");
					}
					else {
						renderHeaderSection(w);
						renderFileUploadSection(w);
						bRenderFooterSection = true;
					}
				}
				w.write("</form>");
				w.write("</table>");
				
				if(bRenderFooterSection)
					renderFooterSection(w);
				
    }
    
    /**
     * The local-file radio button is checked only when there is no saved content. With saved
     * content, the checked choice is "use saved" (value "empty"), and the external and
     * reference-service rows are left out.
     */
    protected void renderFileUploadSection(Writer w) throws Exception {
					w.write("<tr height='50' class='wcmFormRowOdd'>");
					w.write("<td align='center'><input type='radio'" + (hasContent?"":"CHECKED") + " name='inputType' alt='" + wsLocalFile.toString(locale) + "' value='document'/></td>");
					w.write("<td><img alt='' src='images/type/GenericDocument16.gif' width='16' height='16'></td>");
					w.write("<td>"+ wsLocalFile.toString(locale) + "</td>");
					w.write("<td>");
					w.write("<input type='file' size='53' name='fileName'/>");
					w.write("</td>");
					w.write("</tr>\n");

					
					if (hasContent) {         	
						w.write("<tr class='wcmFormRowEven' height='50'>");
						w.write("<td align='center'><input type='radio' CHECKED name='inputType' alt='" + wsUseSavedFile.toString(locale) + "'value='empty'/></td>");
						w.write("<td><img alt='' src='images/type/SavedDocument16.gif' border='0' width='16' height='16'></td>");
						w.write("<td>"+ wsSavedFile.toString(locale) + "</td>");
						w.write("<td class='wcmFormText'>"+ wsUseSavedFile.toString(locale) + "</td>");
						w.write("</tr>\n");
						
						// list saved document content
						w.write("<td align='center'></td>");
						w.write("<td align='center' colspan='3'>");
						listView.render(w);
						w.write("</td>");
						w.write("<tr height='20' class='wcmFormRowEven'>");
						w.write("</tr>\n");
					} else {
						renderExternalSection(w);
					}
    } 
    
    protected void renderHeaderSection(Writer w) throws Exception{
	    w.write("<tr height='20'>\n");
	    w.write("<th class='wcmFormMainHeader' align='left' width='0%'>&nbsp;</th>\n");
	    w.write("<th class='wcmFormMainHeader' align='left' width='0%'>&nbsp;</th>\n");
	    w.write("<th class='wcmFormMainHeader' align='left' width='20%'>"+ wsType.toString(locale) + "</th>\n");
	    w.write("<th class='wcmFormMainHeader' align='left' width='80%'>"+ wsFile.toString(locale) + "</th>\n");
	    w.write("</tr>\n");
    }
    
    /**
     * Writes a separate one-row table holding a 3-pixel spacer image, placed after the form's
     * table.
     */
    protected void renderFooterSection(Writer w) throws Exception{
    		w.write("<table border='0' cellspacing='0' cellpadding='0' width='100%'>\n");
				w.write("<tr>\n");
				w.write("<td class='wcmFormMainHeader'><img src='images/web/common/Spacer.gif' alt='' width='1' height='3'></td>\n");
		    w.write("</tr>\n");
    		w.write("</table>\n");
    }
    
    /**
     * Writes the external, "none" and reference-service rows. Service rows alternate classes
     * starting with "wcmFormRowEven" at i = 0. The class of the last row written is returned,
     * which is "wcmFormRowOdd" when no services exist.
     */
    protected String renderExternalSection(Writer w) throws Exception {
					String tableRowClass = "wcmFormRowOdd";
					w.write("<tr height='50' class='wcmFormRowEven'>\n");
					w.write("<td align='center'><input type='radio' name='inputType' alt='" + wsExternalFile.toString(locale) + "' value='external'/></td>\n");
					w.write("<td><img alt='' src='images/type/ExternalReference16.gif' width='16' height='16'></td>\n");
					w.write("<td>"+ wsExternalFile.toString(locale) + "</td>");
					w.write("<td class='wcmFormText'><input type='text' size='53' name='fileUrl'/><br>" + wsExample.toString(locale) + "</td>");
					w.write("</tr>\n");

					w.write("<tr height='50' class='" + tableRowClass + "'>");
					w.write("<td align='center'><input type='radio' name='inputType' alt='" + wsNone.toString(locale) + "' value='empty'/></td>");
					w.write("<td><img alt='' src='images/type/ExternalDocument16.gif' width='16' height='16'></td>");
					w.write("<td>"+ wsNone.toString(locale) + "</td>");
					w.write("<td>"+ wsAssociation.toString(locale) + "</td>");
					w.write("</tr>\n");

        	int len = visibleRefServices.size();
					for (int i=0; i<len; i++) {
						tableRowClass = ((i%2)==0)? "wcmFormRowEven" : "wcmFormRowOdd";
						WcmReferenceService service = (WcmReferenceService)(visibleRefServices.get(i));
						w.write("<tr height='50' class='" + tableRowClass + "'>\n");
						w.write("<td align='center'><input type='radio' name='inputType' alt='"+wsBefore.toString(locale)+service.getName().getResource(locale)+wsAfter.toString(locale)+"' value='cs" + i + "'></td>\n");
						w.write("<td><img alt='' src='images/type/ExternalReference16.gif' width='16' height='16'></td>\n");
						w.write("<td>"+wsBefore.toString(locale)+service.getName().getResource(locale)+wsAfter.toString(locale)+"</td>");
						w.write("<td align='left'>\n");
						w.write("<table border='0' cellspacing='0' cellpadding='3'>\n");

						PrefsLabel paramLabels[] = service.getParameterLabels();
						PrefsLabel hintLabels[] = service.getParameterHints();
						String params[] = PrefsLabel.toStringArray(paramLabels, locale);
						String hints[] = PrefsLabel.toStringArray(hintLabels, locale);
						// Reads indexes 0 to 3, matching param_i_0 to param_i_3 in panelFinish and
						// {0} to {3} in the service's URL format string. Only parameters with
						// non-empty labels get an input box, and a non-empty hint is added under
						// the label.
						for (int x=0; x<4; x++) {
							String sParam = params[x];
							String sHint = null;
							if (hints != null) {
								sHint = hints[x];
							}
							if (sParam != null && sParam.length() != 0) {
								if (sHint != null && sHint.length() != 0) {
									sParam += "<br>\n" + sHint;
								}
								w.write("<tr>\n");
								w.write("<td class='wcmFormText'><img src='images/state/Required16.gif' height='16' width='16' alt='' title='" + wsRequired.toString(locale) + "' >"+wsBefore.toString(locale)+ sParam + wsAfter.toString(locale)+"</td>\n");
								w.write("<td class='wcmFormText'><input type='text' size='30' name='param_" + i + "_" + x + "'></td>\n");
								w.write("</tr>\n");
							}
						}
						w.write("</table>\n");
						w.write("</td>\n");
						w.write("</tr>\n");
					}
					return tableRowClass;
    }
    
    /**
     * Builds parameter tables only for services with the external-is MIME type. Field names use
     * each service's index in the full visible list, so they match the "cs" + i lookup in
     * panelFinish. It returns "" when no services are visible.
     */
    protected String getImageServiceTableHTML(){
    	int len = visibleRefServices.size();
    	if(len == 0) return "";
    	    	
    	StringBuffer sb = new StringBuffer();    	
    	
			for (int i=0; i<len; i++) {
				// parameter table for each Image Service
				WcmReferenceService service = (WcmReferenceService)(visibleRefServices.get(i));
				String mimeType = service.getMimeType();
				if(mimeType.equalsIgnoreCase("application/x-filenet-external-is")) {
				
					sb.append("<table border='0' cellspacing='0' cellpadding='3'>");
					PrefsLabel paramLabels[] = service.getParameterLabels();
					PrefsLabel hintLabels[] = service.getParameterHints();
					String params[] = PrefsLabel.toStringArray(paramLabels, locale);
					String hints[] = PrefsLabel.toStringArray(hintLabels, locale);	
					for (int x=0; x<4; x++) {
						String sParam = params[x];
						String sHint = null;
						if (hints != null) {
							sHint = hints[x];
						}
						if (sParam != null && sParam.length() != 0) {
							if (sHint != null && sHint.length() != 0) {
								sParam += "<br>\n" + sHint;
							}
									
							sb.append("<tr>\n");
							sb.append("<td class='wcmFormText'><img src='images/state/Required16.gif' height='16' width='16' alt='' title='" + wsRequired.toString(locale) + "' >"+wsBefore.toString(locale)+ sParam + wsAfter.toString(locale)+"</td>\n");
							sb.append("<td class='wcmFormText'><input type='text' size='30' name='param_" + i + "_" + x + "'></td>\n");
							sb.append("</tr>\n");
						}
					}
							sb.append("</table>\n");
				}							
			}
				    
			return sb.toString();
    }

    public boolean isUsingActiveXControl()
	{
		return useActiveXControl;
	}
	
	/**
	 * False once a validation method has opened an exception page during this page's life.
	 */
	public boolean isFinished()
	{
		return isFinished;
	}
    
    public String getFormName() {
        return (FORM_NAME);
    }

    /**
     * A file-tracking upload control nested in this page. It reads the outer page's type,
     * authoring state and preferences, and for each hook returns the check-in variant when the
     * type is 2 and the add variant otherwise.
     */
    public class FileUploadManagementModule extends FileManagementModule
    {
    	private String currentVersionId;
    	private String reservationId;
    	private String fileName;    	
    	    	
		/**
		 * For a check-in, the current version ID and the default file name are resolved on the
		 * first visit and cached in authorState, so later visits reuse them. The version series ID
		 * is resolved once in the same way.
		 */
		public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
			if(nType == 2) { // Checkin content using ActiveX control
    			// get currentVersionId
				currentVersionId = (String)authorState.getValue("currentVersionId");
				reservationId = (String)authorState.getValue("reservationID");
				fileName = (String)authorState.getValue("fileName");
    			if(currentVersionId == null) {
    				 
    				// First call: resolve the current version id and the default file name.
    				if(authorState.versionStatus == 2 || 
    						authorState.versionStatus == 3 )
    					currentVersionId = authorState.selectedID;
    				else
    					currentVersionId = adp.getCurrentVersionDocID(authorState.objectStoreName, reservationId, 1);
    				
   					authorState.setValue("currentVersionId", currentVersionId);
    				
    				// The file name comes from the reservation's element fetched with 1, 1, or
    				// from the current version's element when the reservation returns nothing. If
    				// both return nothing, the name is null.
    				TransportInputStream is = adp.getDocumentElement(authorState.objectStoreName, reservationId, 1, 1);  
    				if(is == null) { //nothing returned, so using checked in version
    					is = adp.getDocumentElement(authorState.objectStoreName, currentVersionId, 1, 1);
    				}
    				
    				fileName = is!=null?is.getFilename():null;
    				authorState.setValue("fileName", fileName);
    			}
    			
    			// get verSerID
    			if(authorState.verSerID == null) {
    				authorState.verSerID = adp.getVersionSeriesIDFromDocID(authorState.objectStoreName, currentVersionId);
    			}
			}
			
			super.onStartPage(request, response);
		}

    	protected String getDescriptorXML() {
    		if(nType == 2) { // Checkin content using ActiveX control
	    		return FileManagementUtil.getCheckinDescriptorXML();
    		} else {
    			return FileManagementUtil.getAddDescriptorXML();
    		}
		}
    	
    	protected String getCommandXML(boolean isSecured) throws Exception {
    		if(nType == 2) { // Checkin content using ActiveX control
	    		// The callback URL comes through the outer field, which refers to this same module
	    		// instance.
	    		return FileManagementUtil.getCheckinCommandXML(controller, isSecured, fileUploadManagement.getCallBackUrl(), authorState.objectStoreName, currentVersionId, authorState.verSerID);
    		} else {
    			return FileManagementUtil.getAddCommandXML(controller,isSecured, fileUploadManagement.getCallBackUrl(),authorState.objectStoreName, currentVersionId, authorState.verSerID);
    		}
		}
		
		protected String getFileTrackingXML() throws Exception {
			if(nType == 2) { // Checkin content using ActiveX control
				return FileManagementUtil.getCheckinFileTrackingXML(authorState.objectStoreName, reservationId, authorState.verSerID);
			} else {
				return FileManagementUtil.getAddFileTrackingXML(authorState.objectStoreName, reservationId, authorState.verSerID);
			}
		}   	
    	
        protected String getFileManagementXML() throws Exception {
        	String xml;
			if(nType == 2) { // Checkin content using ActiveX control
				// The site preferences are read through the outer instance: default directory,
				// appended path, the delete-local-copy default, and whether that default is
				// read-only.
				xml = FileManagementUtil.getCheckinFileManagementXML(fileName, WcmFileSelectWizardPage.this.sitePrefs.getDefaultDocumentDirectory(), WcmFileSelectWizardPage.this.sitePrefs.getAppendedPath(), WcmFileSelectWizardPage.this.sitePrefs.getDeleteLocalCopy(), WcmFileSelectWizardPage.this.sitePrefs.getDeleteLocalCopyReadOnly());
			} else {
				xml = FileManagementUtil.getAddFileManagementXML(fileName, WcmFileSelectWizardPage.this.sitePrefs.getDefaultDocumentDirectory(), WcmFileSelectWizardPage.this.sitePrefs.getAppendedPath(), WcmFileSelectWizardPage.this.sitePrefs.getDeleteLocalCopy(), WcmFileSelectWizardPage.this.sitePrefs.getDeleteLocalCopyReadOnly());
			}
			return xml;
    	}
    	
    	protected String getDisplayXML(FileManagementUtil.FileControl fileControl) {
    		if(nType == 2) { // Checkin content using ActiveX control
    			return FileManagementUtil.getCheckinDisplayXML(locale, fileControl);
    		} else {
    			return FileManagementUtil.getAddDisplayXML(locale, fileControl);
    		}
    	}
	    
	    /**
	     * Builds the rows in this order: local file, delete checkbox, then either saved content or
	     * external plus "none", then image services when any are visible, then a Finish button.
	     * Only the local and saved-content radio buttons become the checked default, so saved
	     * content wins when it exists and the local file is checked otherwise.
	     */
	    protected FileManagementUtil.FileControl initializeFileControl() {
	    	// The text box column width
	    	int cInputTextColumnWidth = 55;

		    // Create top-level file control to return
		    FileManagementUtil.FileControl fileControl = new FileManagementUtil.FileControl();

			// =======================================================================================================
			// LOCAL FILE
			// =======================================================================================================

		    // Create a new row for the local file
		    FileManagementUtil.FileControl.ControlRow controlRow = fileControl.addRow();
			controlRow.setRowClass("wcmFormRowOdd");

			// The local file radio button is the default selection candidate
			FileManagementUtil.FileControl.RadioControl localFileRadioControl = controlRow.addRadioControl();
    		WcmString wsLocalFileRadioControlTooltip = new WcmString(locale, "server.FileUploadManagementModule.localFileRadioControlTooltip", "Select to specify a local file");
			localFileRadioControl.setName("InputType");
    		localFileRadioControl.setToolTip(wsLocalFileRadioControlTooltip.toString());
    		localFileRadioControl.setChecked(false);
    		localFileRadioControl.setAction(FileManagementUtil.ACTION_SELECT_LOCAL_PATH);
		    FileManagementUtil.FileControl.RadioControl selectedRadioControl = localFileRadioControl; // Only one radio is checked at the end
    		    		
			// Generic document image
			FileManagementUtil.FileControl.ImageControl localFileImageControl = controlRow.addImageControl();
			localFileImageControl.setSrc("images/type/GenericDocument16.gif");
     		localFileImageControl.setWidth(16);
     		localFileImageControl.setHeight(16);

			// Local file label
			FileManagementUtil.FileControl.StaticControl staticControl = controlRow.addStaticTextControl();
			WcmString wsStaticControlLabel = new WcmString(locale, "server.FileUploadManagementModule.staticControlLabel", "Local File:");
			staticControl.setName("LocalPath");
     		staticControl.setLabel(wsStaticControlLabel.toString());

			// Local path name is read-only
			FileManagementUtil.FileControl.TextControl localPathNameControl = controlRow.addEditTextControl();
			WcmString wsLocalPathNameTooltip = new WcmString(locale, "server.FileUploadManagementModule.pathNameTooltip", "File pathname to local file");
			localPathNameControl.setName("LocalPath");
			localPathNameControl.setToolTip(wsLocalPathNameTooltip.toString());
    		localPathNameControl.setReadOnly(true);
    		localPathNameControl.setSize(cInputTextColumnWidth);
    		localPathNameControl.setAction(FileManagementUtil.ACTION_SET_LOCAL_PATH);

			// Browse button to select the local file
			FileManagementUtil.FileControl.ButtonControl browseButtonControl = controlRow.addActionButton();
    		WcmString wsBrowseButtonLabel = new WcmString(locale, "server.FileUploadManagementModule.browseButtonLabel", "Browse...");
    		WcmString wsBrowseButtonTooltip = new WcmString(locale, "server.FileUploadManagementModule.wsBrowseButtonTooltip", "Browse to location of local file");
			browseButtonControl.setName("Browse");
    		browseButtonControl.setValue(wsBrowseButtonLabel.toString());
    		browseButtonControl.setToolTip(wsBrowseButtonTooltip.toString());
    		browseButtonControl.setAction(FileManagementUtil.ACTION_BROWSE);
    		browseButtonControl.setEventName(FileManagementUtil.ONCLICK_EVENT);

    		// Add an indented row for the check box
			controlRow = fileControl.addRow();
			controlRow.setRowClass("wcmFormRowEven");
			
			// Indent by adding three spacers
			controlRow.addSpacer();
			controlRow.addSpacer();
			controlRow.addSpacer();

			// Add the checkbox
			FileManagementUtil.FileControl.CheckboxControl checkboxControl = controlRow.addCheckboxButton();
    		WcmString wsCheckboxButtonLabel = new WcmString(locale, "server.FileUploadManagementModule.checkboxLabel", "Delete Local File");
    		WcmString wsCheckboxButtonTooltip;
    		if(nType == 2)
				wsCheckboxButtonTooltip = new WcmString(locale, "server.FileUploadManagementModule.checkboxTooltip", "Delete Local File on Checkin");
    		else
	    		wsCheckboxButtonTooltip = new WcmString(locale, "server.FileUploadManagementModule.addCheckboxTooltip", "Delete Local File on Add");
			checkboxControl.setName("DeleteLocalFile");
    		checkboxControl.setLabel(wsCheckboxButtonLabel.toString());
    		checkboxControl.setToolTip(wsCheckboxButtonTooltip.toString());
    		checkboxControl.setChecked(false);
    		// When the configuration can't be read, the checkbox stays enabled.
    		try {
				WcmSitePrefs sitePrefs = ((WcmWorkplaceConfig)getConfiguration()).getSitePrefs();
				checkboxControl.setDisabled(sitePrefs.getDeleteLocalCopyReadOnly());
			} catch(Exception exception) {
				// Configuration unavailable: leave the checkbox as it is
			}    		    		
    		checkboxControl.setSize(cInputTextColumnWidth);
    		checkboxControl.setAction(FileManagementUtil.ACTION_DELETE_LOCAL_FILE);

    		// Indent by adding another spacer
			controlRow.addSpacer();

			// =======================================================================================================
			// SAVED CONTENT
			// =======================================================================================================
			if(transportInputStreamList != null) {
				// Get ready for a new row for saved file content
				FileManagementUtil.FileControl.ControlRow controlRow1 = fileControl.addRow();
				controlRow1.setRowClass("wcmFormRowOdd");
	
				// Saved content radio button becomes the selection candidate
				FileManagementUtil.FileControl.RadioControl savedContentRadioControl = controlRow1.addRadioControl();
    			WcmString wsSavedContentRadioControlTooltip = new WcmString(locale, "server.FileUploadManagementModule.savedContentRadioControlTooltip", "Select to perform a checkin using the saved contents");
				savedContentRadioControl.setName("InputType");
    			savedContentRadioControl.setToolTip(wsSavedContentRadioControlTooltip.toString(locale));
    			savedContentRadioControl.setChecked(false);
    			savedContentRadioControl.setAction(FileManagementUtil.ACTION_SELECT_SAVED_CONTENT);
		    	selectedRadioControl = savedContentRadioControl;
    		    		
				// Saved document image
				FileManagementUtil.FileControl.ImageControl noneImageControl = controlRow1.addImageControl();
				noneImageControl.setSrc("images/type/SavedDocument16.gif");
	     		noneImageControl.setWidth(16);
	     		noneImageControl.setHeight(16);

				// "Saved Content" label
				FileManagementUtil.FileControl.StaticControl savedContentStaticControl = controlRow1.addStaticTextControl();
				WcmString wsSavedContentStaticControlLabel = new WcmString(locale, "server.FileUploadManagementModule.savedContentStaticControlLabel", "Saved Content:");
				savedContentStaticControl.setName("SavedContent");
	     		savedContentStaticControl.setLabel(wsSavedContentStaticControlLabel.toString());
				
				// list saved files
				FileManagementUtil.FileControl.StaticControl fileListContentStaticControl = controlRow1.addStaticTextControl();
				fileListContentStaticControl.setLabel(wsSavedContentStaticControlLabel.toString());
				StringBuffer strBuf = new StringBuffer();
				// Names are quoted and joined, e.g. "a.doc";&nbsp;&nbsp;"b.doc". No separator
				// follows the last name.
				int lastFileNameIndex = transportInputStreamList.size() - 1;
				for(int i=0; i<transportInputStreamList.size(); i++) {
					TransportInputStream is = (TransportInputStream)transportInputStreamList.get(i);
					strBuf.append("\"").append(is.getFilename()).append("\"");
					if(i < lastFileNameIndex) {
						strBuf.append(";").append("&nbsp;&nbsp;");
					}
				}
				fileListContentStaticControl.setLabel(strBuf.toString());
		    		
		    	// Indent by adding another spacer
				controlRow1.addSpacer();

			} else {
				
				// =======================================================================================================
				// External file
				// =======================================================================================================
	
				// Add an external file row and append example to the external file path
				FileManagementUtil.FileControl.ControlRow controlRow1 = fileControl.addRow();
				controlRow1.setRowClass("wcmFormRowOdd");
				
				// Set the external file path radio button to unchecked
				FileManagementUtil.FileControl.RadioControl externalFileRadioControl = controlRow1.addRadioControl();
    			WcmString wsExternalRadioControlTooltip = new WcmString(locale, "server.FileUploadManagementModule.externalRadioControlTooltip", "Select to specify an external file");
				externalFileRadioControl.setName("InputType");
    			externalFileRadioControl.setToolTip(wsExternalRadioControlTooltip.toString());
    			externalFileRadioControl.setChecked(false);
    			externalFileRadioControl.setAction(FileManagementUtil.ACTION_SELECT_EXTERNAL_PATH);
	    		
				// External file image
				FileManagementUtil.FileControl.ImageControl localFileImageControl1 = controlRow1.addImageControl();
				localFileImageControl1.setSrc("images/type/ExternalReference16.gif");
	     		localFileImageControl1.setWidth(16);
	     		localFileImageControl1.setHeight(16);
	
				// External file label
				FileManagementUtil.FileControl.StaticControl staticControl1 = controlRow1.addStaticTextControl();
				WcmString wsExternalStaticControlLabel = new WcmString(locale, "server.FileUploadManagementModule.externalStaticControlLabel", "External File:");
				staticControl1.setName("ExternalPath");
	     		staticControl1.setLabel(wsExternalStaticControlLabel.toString());
	    	
				// External path name is editable
				FileManagementUtil.FileControl.TextControl externalPathNameControl = controlRow1.addEditTextControl();
				WcmString wsExternalPathNameTooltip = new WcmString("server.FileUploadManagementModule.externalPathNameTooltip", "File pathname to external file");
				externalPathNameControl.setName("ExternalPath");
				externalPathNameControl.setToolTip(wsExternalPathNameTooltip.toString());
	    		externalPathNameControl.setSize(cInputTextColumnWidth);
	    		externalPathNameControl.setAction(FileManagementUtil.ACTION_SET_EXTERNAL_PATH);
	    		externalPathNameControl.setPostCloseTagHtml("<br>"+ WcmFileSelectWizardPage.wsExample.toString(locale));
	    		
	    		// Indent by adding another spacer
				controlRow1.addSpacer();
		
			    // Get ready for a new row
			    FileManagementUtil.FileControl.ControlRow controlRow2 = fileControl.addRow();
				controlRow2.setRowClass("wcmFormRowEven");
				
				// Set the "none" radio button to unchecked
				FileManagementUtil.FileControl.RadioControl noneRadioControl = controlRow2.addRadioControl();
				WcmString wsNoneRadioControlTooltip;
        		if(nType == 2)
		    		wsNoneRadioControlTooltip = new WcmString(locale, "server.FileUploadManagementModule.noneRadioControlTooltip", "Select to perform a checkin without specifying a file");
	    		else
		    		wsNoneRadioControlTooltip = new WcmString(locale, "server.FileUploadManagementModule.addNoneRadioControlTooltip", "Select to perform an add without specifying a file");
				noneRadioControl.setName("InputType");
    			noneRadioControl.setToolTip(wsNoneRadioControlTooltip.toString());
    			noneRadioControl.setChecked(false);
    			noneRadioControl.setAction(FileManagementUtil.ACTION_SELECT_NONE);
    		    		
				// None image
				FileManagementUtil.FileControl.ImageControl noneImageControl = controlRow2.addImageControl();
				noneImageControl.setSrc("images/type/ExternalDocument16.gif");
	     		noneImageControl.setWidth(16);
	     		noneImageControl.setHeight(16);

				// None label
				FileManagementUtil.FileControl.StaticControl noneStaticControl = controlRow2.addStaticTextControl();
				WcmString wsNoneStaticControlLabel = new WcmString(locale, "server.FileUploadManagementModule.noneStaticControlLabel", "None:");
				noneStaticControl.setName("None");
	     		noneStaticControl.setLabel(wsNoneStaticControlLabel.toString());
	
	    		// Add the "document has no association" text label
				FileManagementUtil.FileControl.StaticControl noneStaticControlFile = controlRow2.addStaticTextControl();
				noneStaticControlFile.setName("NoneFile");
				noneStaticControlFile.setLabel(WcmFileSelectWizardPage.wsAssociation.toString(locale));
	    				    		
	    		// Indent by adding another spacer
				controlRow2.addSpacer();
			}

			// If there are services defined add a row for the image table
	    	if(visibleRefServices.size() > 0) {
				FileManagementUtil.FileControl.ControlRow controlRow1 = fileControl.addRow();
				controlRow1.setRowClass("wcmFormRowOdd");
				
				// Image Services radio button is unchecked
				FileManagementUtil.FileControl.RadioControl isRadioControl = controlRow1.addRadioControl();
    			WcmString wsIsRadioControlTooltip = new WcmString(locale, "server.FileUploadManagementModule.isRadioControlTooltip", "Select to perform an add using Image Service document");
				isRadioControl.setName("InputType");
    			isRadioControl.setToolTip(wsIsRadioControlTooltip.toString());
    			isRadioControl.setChecked(false);
    			isRadioControl.setAction(FileManagementUtil.ACTION_SELECT_NONE);
    		    		
				// External file image
				FileManagementUtil.FileControl.ImageControl isImageControl = controlRow1.addImageControl();
				isImageControl.setSrc("images/type/ExternalReference16.gif");
	     		isImageControl.setWidth(16);
	     		isImageControl.setHeight(16);

				// The "Image Service:" label
				FileManagementUtil.FileControl.StaticControl isStaticControl = controlRow1.addStaticTextControl();
				WcmString wsIsStaticControlLabel = new WcmString(locale, "server.FileUploadManagementModule.isStaticControlLabel", "Image Service:");
				isStaticControl.setName("ImageService");
	     		isStaticControl.setLabel(wsIsStaticControlLabel.toString());

				// The custom HTML table that handles Image Services
				FileManagementUtil.FileControl.CustomHtmlControl isTableControl = controlRow1.addCustomHtmlControl();
				isTableControl.setHTML(getImageServiceTableHTML());
	 		    		
	    		// Indent by adding another spacer
				controlRow1.addSpacer();
	    	}

	    	// Check the selected radio
	    	if(selectedRadioControl != null)
	    		selectedRadioControl.setChecked(true);
	    		
			// Add a finish button to the bottom of the dialog
		    FileManagementUtil.FileControl.ButtonControl finishButtonControl = fileControl.addHTMLButton();
		    finishButtonControl.setId("finishWizard");
		    finishButtonControl.setName("Finish");

			return fileControl;
	    }
	    
    	/**
    	 * Returns the URL of the upload status page.
		 *
		 * @param filePath	Disk path of the file to be transfered 
    	 */ 
    	protected String getStatusUrl(String filePath) throws Exception {
		WcmURLBuilder statusUrl = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), getBasePath() + "/operations/UploadStatus.jsp"));
		// The status page receives mode 3, the encoded localized title and status, and the file
		// path, which is added with the extra true flag that the other encoded parameters also
		// use.
		statusUrl.addParameter("mode", 3);
		String title = WcmString.localize(locale, "server.FileManagementModule.uploadTitle", "Uploading File");
		String status = WcmString.localize(locale, "server.FileManagementModule.uploadStatus", "Please wait while the file is uploaded.");
		statusUrl.addParameter("title", WcmEncodingUtil.encodeLabel(title));
		statusUrl.addParameter("status", WcmEncodingUtil.encodeLabel(status));
		statusUrl.addParameter("pathName",WcmString.localize(locale, "server.FileManagementModule.uploadPathName", "Upload Document"));
		statusUrl.addParameter("filePath", filePath,true); 
		return statusUrl.toString();
    	}
    	}
		
    /**
     * Empty hooks in this class. A subclass can override them.
     */
    public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception {}
		public void addShortcut() throws Exception {}

		/**
		 * Builds the warning-prompt URL for a zero-length file. The prompt's "Continue" choice
		 * posts the Continue event to this module, which onContinue handles. The title comes from
		 * a multi-panel parent's title, or is "Save" for type 11, and is left out in every other
		 * case.
		 */
		private String getWarningPageUrl(String fileName) throws Exception {
			WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),getBasePath() + "/operations/WcmWarningPrompt.jsp"));	
			Object ui = getParent();
			if(ui instanceof WcmMultiPanelModule) {
				String title = ((WcmMultiPanelModule)ui).getMultiPanelModuleTitle().toString(locale);
				url.addParameter("title", title, true);
				url.addParameter("path", title, true);
			} else if(nType == 11){
				WcmString wsSave = new WcmString(locale, "server.WcmFileSelectWizardPage.Save", "Save");
				url.addParameter("title", wsSave.toString(locale), true);
				url.addParameter("path", wsSave.toString(locale), true);
			}

			url.addParameter("pathValue", fileName, true);
			url.addParameter("warning", wsWarning.toString(locale), true);
			url.addParameter("returnUrl", WcmUi.encodeWindowId(getController().getWindowId(), getBaseUrl()));
	
			WcmURLBuilder continueUrl =  new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getBaseUrl()));

			url.addParameter("selectEventTarget",getName());
			url.addParameter("selectEventName","Continue");
			url.addParameter("selectText", wsContinueText.toString(locale), true);
			url.addParameter("selectWord", wsContinue.toString(locale), true);
			url.addParameter("selectUrl", continueUrl.toString());
			return url.toString();
		}
		
		/**
		 * Follows FileManagementModule.useFileTracking, except that type 11 always uses the plain
		 * HTML upload.
		 */
		private boolean useActiveXControl() throws Exception
		{
			boolean isEnabled = FileManagementModule.useFileTracking(getDataStore(), sitePrefs, controller);
			if(isEnabled && nType == 11) isEnabled = false;
			return isEnabled;
		}
		
		/**
		 * Handles the FinishedActiveX event whose URL initialize passed to the file-tracking
		 * child. The cast requires the parent to be a WcmWizardModule; any other parent throws a
		 * ClassCastException.
		 */
		public void onFinishedActiveX(HttpServletRequest request, HttpServletResponse response) throws Exception
		{
			WcmWizardModule parentWizardModule = (WcmWizardModule)getParent();
			parentWizardModule.onFinish(request,response);
		}


		}
