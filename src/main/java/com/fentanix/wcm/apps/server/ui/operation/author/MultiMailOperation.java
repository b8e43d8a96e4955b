/*
 * Runs a mail operation for the items held in a multi-select state. It builds a form page, then
 * sends the selected repository objects by SMTP in one of three ways: as HTML links to a
 * getContent URL, as one zip attachment, or as one attachment per document. initialize picks the
 * page to show from the mode module property, checks each item's type and readable content to
 * decide whether attachments are offered, and wires the links bar to form submissions carrying
 * op=1 (link) or op=2 (attach). Sending attachments takes two steps: onSendAttach saves the form
 * fields and a suggested zip name as module properties, sets mode 2 and redirects back, so the
 * page shows the name form whose Accept link posts to SendMail. onSendMail reads its fields from
 * module properties or from the request depending on mode, builds and sends the message, clears
 * the properties and redirects to the return URL. The inner render modules read the same
 * properties through getParent to refill their forms.
 */
package com.fentanix.wcm.apps.server.ui.operation.author;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.apps.server.ui.WcmOperationPathViewModule;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.list.MultiSelectOperationListView;
import com.fentanix.wcm.apps.server.util.MultiSelectState;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.UploadDownloadFileUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmIcons;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXSLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.NodeList;

/**
 * State is kept in instance fields that initialize fills (controller, preferences, selection
 * arrays, SMTP host, sender address), and the event handlers read these fields later. Form values
 * travel between requests as module properties.
 */
public class MultiMailOperation extends WcmWorkplaceLayoutModule
{
	// String Constants
	private static final WcmString wsOperationTitle = new WcmString(
			"server.MultiMailOperation.OperationTitle", "Mail");
	private static final WcmString wsCancelText = new WcmString("server.MultiMailOperation.CancelText",
			"To close Mail, click {0}Close{1}");
	private static final WcmString wsExitText = new WcmString("server.MultiMailOperation.ExitText",
			"To exit Mail, click {0}Exit{1}");
	/**
	 * The {0} placeholder receives the required-marker image in WcmErrorHeader, so the sentence
	 * points at the items shown with that icon.
	 */
	private static final WcmString wsTransaction = new WcmString("server.MultiMailOperation.Transaction",
		"Object(s) identified with ({0}) do not support the Mail action. ");
	private static final WcmString wsTransaction2 = new WcmString("server.MultiMailOperation.Transaction2",
	"You need to remove the items from the selected list to complete the selected action.");
	private static final WcmString wsTo = new WcmString("server.MultiMailOperation.to",
	"To:");
	private static final WcmString wsSubject = new WcmString("server.MultiMailOperation.submect",
	"Subject:");
	private static final WcmString wsInvalid = new WcmString("server.MultiMailOperation.invalid",
	"Invalid Setup");
	private static final WcmString wsFileName = new WcmString("server.MultiMailOperation.filename",
	"Downloaded files ");
	private static final WcmString wsSendMailLink = new WcmString("server.MultiMailOperation.sendMailLink",
	"{0}Send as Link{1}");
	private static final WcmString wsSendMailAttach = new WcmString("server.MultiMailOperation.sendMailAttach",
	"{0}Send as Attachment{1}");
	private static final WcmString wsCC = new WcmString("server.MultiMailOperation.cc",
	"CC:");
	private static final WcmString wsAttachString = new WcmString("server.MultiMailOperation.attachLabel",
	"The selected files will be sent in the form of a zip file.");
	private static final WcmString wsAttachmentsString = new WcmString("server.MultiMailOperation.attachmentsLabel",
	"The selected files will be sent in the form of multiple attachments.");
	private static final WcmString wsAttach = new WcmString("server.MultiMailOperation.attachfile",
	"Attachment name");
	private static final WcmString wsToWarning = new WcmString("server.MultiMailOperation.noToAddressWarning",
	"Must set To: address to mail.");
	private static final WcmString wsAccept = new WcmString("server.MultiMailOperation.acceptText",
	"{0}Accept{1}");
	/**
	 * Fallback base name when a document's content has no filename, used for the suggested zip
	 * name in onSendAttach and for zip entry names in onSendMail.
	 */
	private static final WcmString wsNoFileName = new WcmString("server.MultiMailOperation.noFileName",
	"temp");
	
	// Private Variables
    private static final String FORM_NAME = "sendMailForm";
    /**
     * Values of the op request parameter and of the mode module property: 1 sends links, 2 sends
     * attachments.
     */
    private static final String LINK = "1";
    private static final String ATTACH = "2";
    /**
     * Read from the mode module property in initialize and again in onSendMail, compared to ATTACH
     * ignoring case. Only the value 2 changes behaviour: it shows the attachment-name page and
     * makes onSendMail read the saved fields.
     */
    private String mode;
    
	private WcmController controller;
	private MultiSelectState mss;
	/**
	 * Taken from the site preferences in initialize; onSendMail puts it into the mail session
	 * properties and also passes it directly to Transport.connect.
	 */
	private String SMTPHost;
	/**
	 * Sender address from the user preferences, used as the From address. When it is null or
	 * empty, initialize shows only a warning instead of the mail form.
	 */
	private String fromAddr;
	private WcmUserPrefs userPrefs;
	private WcmAuthoringDataProvider adp;
	private WcmAuthoringState state;
    /**
     * Added to the page only when error is true, in place of the mail form.
     */
    private WcmErrorHeader errorHeader = new WcmErrorHeader();
	private WcmWorkplaceConfig config;
	private WcmSitePrefs sitePrefs;
	private WcmOperationPathViewModule warningModule = new WcmOperationPathViewModule();
	private MultiSelectOperationListView selectedItemsList = new MultiSelectOperationListView();
	private WcmTextLinksBar linksBar = new WcmTextLinksBar();	
	/**
	 * The returnUrl page parameter, the target of onCancel and of the final redirect after a
	 * message is sent.
	 */
	private String sReturnURL;
	/**
	 * Parallel arrays copied from the multi-select state: sTypes[i] is the type string of the
	 * object whose id is sIDs[i].
	 */
	private String[] sIDs;
	private String[] sTypes;
    /**
     * Only read in initialize, where false selects the mail form and true selects the error
     * header.
     */
    private boolean error = false;
	/**
	 * Renders the To, CC, Subject and comment form, refilled from the module properties.
	 */
	private WcmRenderModule renderModule = new WcmRenderModule();
	/**
	 * Renders the attachment-name form shown in the second step of sending attachments.
	 */
	private WcmRenderAttachNameModule renderNameModule = new WcmRenderAttachNameModule();
	public MultiMailOperation() 
	{
		super();
	}
	
    /**
     * Builds the page for the current request. With no sender address it shows a warning;
     * otherwise mode 2 shows the attachment-name form and any other mode shows the main mail form.
     * The selected-items list, links bar and cancel link are added in every case before
     * super.initialize runs.
     */
    public void initialize() throws Exception
    {
        controller = getController();
        config = (WcmWorkplaceConfig)getConfiguration();
        sReturnURL = controller.getPageParameter("returnUrl");
        userPrefs = config.getUserPrefs();
		adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        // The authoring state supplies selectedLabel and selectedID, which sendWarningMsg and
        // getObjectLabel read.
        state = WcmAuthoringState.getInstance(adp, controller);
        // The selection comes from the data store; sIDs and sTypes are index-aligned snapshots of
        // it.
        mss = MultiSelectState.getInstance(getDataStore());
        sIDs  = mss.getIdsAsArray();
        sTypes = mss.getObjectTypesAsArray();
		// errs stays empty in this method, so the list view receives an empty errURLs node list.
		ArrayList errs = new ArrayList();
        config = (WcmWorkplaceConfig)getConfiguration();
		sitePrefs = config.getSitePrefs();
        SMTPHost = sitePrefs.getMailHost();
        
		// Attachments are offered unless some item rules them out: any folder or custom object
		// turns the option off, as does any document whose content cannot be opened.
		boolean AddAttachButton = true;
		boolean renderAttachNamePage = false;
        mode = (String)getModuleProperty("mode");
        // onSendAttach sets mode 2 before redirecting back here, so the page then asks for the
        // attachment name.
        if (mode!=null && mode.equalsIgnoreCase(ATTACH))
        {
        	renderAttachNamePage = true;
        }
        for (int i = 0; i < sIDs.length; i++)
        {
        	//bleow is to stop Attach as a pageletoon CO
        	String sCurrID = sIDs[i];
            // Converts the type string to the BaseObject type code compared below; a folder entry,
            // for example, yields BaseObject.TYPE_FOLDER.
            int currentType = WcmParameter.getObjectTypeInt(sTypes[i]);
            boolean isFolderOrCustomObject = false;
           
            if (sTypes !=null){
            	if (sTypes.length >= i){
            		// 2 = folder, 15 = custom object
            		if ((currentType == BaseObject.TYPE_FOLDER) || (currentType == BaseObject.TYPE_CUSTOMOBJECT)) {
            		    AddAttachButton = false;
                        isFolderOrCustomObject = true;
                    }
            	}
        	}
            if(!isFolderOrCustomObject)
            {
                // HasAccess opens each document's content, so this check costs one repository
                // fetch per selected document.
                if(!HasAccess(sCurrID, currentType))
            	    AddAttachButton = false;
            }
        }
        
		NodeList nodeURLs = WcmXSLUtil.convertToNodeList(errs);
		selectedItemsList.setXSLParameter("errURLs", nodeURLs);
		// Kept in a field because onSendMail uses it as the From address.
		fromAddr = userPrefs.getEmailAddress();
		if ((fromAddr) == null || (fromAddr.length() == 0))
		{
	        warningModule.setTitle(wsOperationTitle);
	        WcmAnchor pathAnchor = new WcmAnchor((String) null, wsInvalid.toString(locale));
	        pathAnchor.setDisabled(true);
	        warningModule.addAnchor(pathAnchor);
	        warningModule.setMessage(new WcmString(locale, 
	            "server.MultiMailOperation.WarningMessage", 
	            "{0}", 
	            "You must first provide your Email Address in your user preferences before you can send mail"));					
			addModule(warningModule, "warningModule");
		}
		else 
		{
			// Second step of sending attachments: only the Accept link is offered. It submits the
			// name form to SendMail with op=2, which onSendMail reads as command.
			if  (renderAttachNamePage)
			{
				String submitFormAttachURL = getFormSubmitUrl(FORM_NAME, "SendMail", "op=" + ATTACH);      
		        linksBar.addItem(wsAccept, submitFormAttachURL);
				addModule(renderNameModule,"renderNameModule");
			}
			else
			{
					if (!error)
					{
						addModule(renderModule,"renderModule");
			   	        // Both links submit the form named FORM_NAME that WcmRenderModule writes.
			   	        // Send as Link goes straight to SendMail with op=1; Send as Attachment
			   	        // goes to SendAttach for the naming step.
			   	        String submitFormLinkURL = getFormSubmitUrl(FORM_NAME, "SendMail", "op=" + LINK);      
				        String submitFormAttachURL = getFormSubmitUrl(FORM_NAME, "SendAttach", "op=" + ATTACH);     
				        
				        linksBar.addItem(wsSendMailLink.toString(locale), submitFormLinkURL);
				        
				        // Without this flag only link mail is possible, because the attachment
				        // branches fetch every item as a document.
				        if (AddAttachButton)
				        {
				        	linksBar.addItem(wsSendMailAttach.toString(locale), submitFormAttachURL);
				        }
				        
					}
					else
					{
						addModule(errorHeader,"errorHeader");
					}
			}
			
		}
		
		
		// Both cases use the same Cancel event URL; only the wording differs, Close in a popup and
		// Exit on a full page.
		String cancelUrl = getEventUrl("Cancel");
		if (controller.isPopup())
		{
			linksBar.addItem(wsCancelText.toString(locale), cancelUrl);
		}
		else
		{
			linksBar.addItem(wsExitText.toString(locale), cancelUrl);
		}
		
		addModule(selectedItemsList,"selectedItemsList");
		addModule(linksBar, "linksBar");
		setMode(OPERATION_MODE);
		setOperationTitle(wsOperationTitle);
		// super.initialize runs last, after all child modules have been added.
		super.initialize();
    }    
    
	/**
	 * Redirects to the shared warning prompt page instead of rendering the warning here. The
	 * prompt receives the operation title, the selected item's label and the warning text. Its
	 * return and select URLs lead back to this module's base URL, with an Update event aimed at
	 * this module by name. onSendMail and onSendAttach store the form fields as module properties
	 * before calling this, so the form is refilled when the user comes back.
	 */
	protected void sendWarningMsg(WcmString wsWarning)
	throws Exception
	{
        WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getBasePath()+"/operations/WcmWarningPrompt.jsp"));
        url.addParameter("title", wsOperationTitle.toString(locale), true);
        url.addParameter("path", wsOperationTitle.toString(locale), true);
        url.addParameter("pathValue", state.selectedLabel, true);
        url.addParameter("warning", wsWarning.toString(locale), true);
        url.addParameter("returnUrl", WcmUi.encodeWindowId(getController().getWindowId(), getBaseUrl()));
        WcmURLBuilder continueUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getBaseUrl()));
        url.addParameter("selectEventTarget", getName());
        url.addParameter("selectEventName", "Update");
        url.addParameter("selectUrl", continueUrl.toString());       
        getController().sendRedirect(url.toString());
	}
    
	/**
	 * Matches the name of the forms written by both render modules and used by getFormSubmitUrl in
	 * initialize.
	 */
	public String getFormName() {return FORM_NAME;}
	
	//Get the mime type of an individual document
	private String getMimeType(String id, int objectType) throws Exception
	{        
		// Opens the selection's object store with the session's server credentials and returns the
		// object's MimeType property, which getMimeIconURL turns into an icon.
		ObjectStore os = ObjectFactory.getObjectStore(mss.objectStoreName, getDataStore().getServerCredentials().getSession());
		ReadableMetadataObject obj = (ReadableMetadataObject)os.getObject(objectType, id);
        return obj.getPropertyStringValue("MimeType");
	}
	
	// Only documents are checked: access fails when their content can't be read
	private boolean HasAccess(String id, int objectType) throws Exception
	{  
	    boolean access = true;
        // Objects other than documents count as accessible without any repository call.
        if (objectType == BaseObject.TYPE_DOCUMENT)
        {
            ObjectStore os = ObjectFactory.getObjectStore(mss.objectStoreName, getDataStore().getServerCredentials().getSession());
            Document doc = (Document) os.getObject(objectType, id);
            try
            {
                // Opening and at once closing the content stream is the test: any exception, from
                // getContent or from close, marks the document as unreadable.
                doc.getContent().close();
            }
            catch (Exception e)
            {          
                access = false;
            }
        }
        return access;
	}
	
    public void onCancel(HttpServletRequest request, HttpServletResponse response)
    throws Exception
    {
        controller.sendRedirect(sReturnURL); 
    }

    /**
     * Holds the zip entry names already used in one onSendMail call and one counter shared by all
     * duplicates. Numbers therefore keep rising across different names: a.txt, a.txt, b.txt, b.txt
     * become a.txt, a(1).txt, b.txt, b(2).txt.
     */
    private class FilenamesList
    {
    	List filenames;
    	int filenameNumber;
    }
    
    /**
     * First step of sending attachments. Saves the four form fields as module properties. If a To
     * address is present, it suggests a zip name from the first selected document's filename,
     * stores it with the op value and mode 2, and redirects to this page so that initialize shows
     * the name form.
     */
    public void onSendAttach(HttpServletRequest request, HttpServletResponse response)
    throws Exception
    {
        WcmDataStore dataStore = getDataStore();
		String toAddress = request.getParameter("toAddress");
		String ccAddress = request.getParameter("ccAddress");
		String comment = request.getParameter("comment");		
		String subject = request.getParameter("subject");
		String command = request.getParameter("op");
		// Stored before the To check, so the form is refilled from these values after a warning
		// redirect.
		setModuleProperty("toAddress", toAddress);
		setModuleProperty("ccAddress", ccAddress);
		setModuleProperty("comment", comment);
		setModuleProperty("subject", subject);
		String redirectUrl=null;
		
        if ((toAddress == null) || (toAddress.length() == 0))
        {
        	sendWarningMsg(wsToWarning);
        }
        else
        {	
            // Reads the selection again from the data store, not from the field set in initialize.
            MultiSelectState mss = MultiSelectState.getInstance(dataStore);
            
            String objectStoreName = mss.objectStoreName;
            ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, getDataStore().getServerCredentials().getSession());
			
	        // Expects at least one selected item: only item 0 is read, and it is fetched as a
	        // document.
	        MultiSelectState.Item oitem = (MultiSelectState.Item)mss.items.get(0);

	        Document doc = (Document)objectStore.getObject(BaseObject.TYPE_DOCUMENT, oitem.getId());
	        TransportInputStream inStream = doc.getContent();
            String filename = inStream.getFilename();
            inStream.close();
	                                    
            String zipfilename = null;
            // Worked cases: report.pdf gives report.zip, and notes, with no dot, gives notes.zip.
            // .profile, whose only dot is at index 0, keeps the dot and gives .profile.zip. A
            // missing or empty filename gives the localized temp.zip.
            if (filename!=null && filename.length()> 0)
            {
            	int pos = filename.lastIndexOf('.');
            	if (pos > 0)
            	{
            		zipfilename = "" + filename.substring(0,pos) + ".zip";
            	}
            	else
            	{
            		zipfilename = "" + filename + ".zip";
            	}
            }
            else
            {
        		zipfilename = "" + wsNoFileName.toString(locale) + ".zip";
            }
            	
            setModuleProperty("zipfilename", zipfilename);
            // command keeps the op value submitted here, but onSendMail later reads op from its
            // own request.
            setModuleProperty("command", command);
	        setModuleProperty("mode", ATTACH);
	        
	        // Redirecting to this page makes initialize run again in mode 2 and render the name
	        // form.
	        redirectUrl = getPageUrl();
                         
            controller.sendRedirect(redirectUrl);
        }       
        
	}  
	
	/**
	 * Maps an object type to a 16-pixel icon path relative to the base URL. Documents and stored
	 * searches share one branch that looks up the MimeType property; unlisted types give null,
	 * which onSendMail treats as no icon.
	 */
	private String getMimeIconURL(int objectType, String id)
	throws Exception
	{
	    switch (objectType)
	    {
	        case BaseObject.TYPE_PUBLISH_TEMPLATE:
	            return "images/type/PublishTemplate16.gif";
	        case BaseObject.TYPE_STORED_SEARCH:
	        // TYPE_STORED_SEARCH falls through into the document branch.
	        case BaseObject.TYPE_DOCUMENT:
	        {
                String mimeString = getMimeType(id, objectType);
                return WcmIcons.getSmallIcon(mimeString);
	        }
	        case BaseObject.TYPE_FOLDER:
	            return "images/type/Folder16.gif";          
	        case BaseObject.TYPE_OBJECT_STORE:
	            return "images/type/ObjectStore16.gif";
	        case BaseObject.TYPE_CUSTOMOBJECT:
	        	return "images/type/CustomObject16.gif";          
	        case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
	            return "images/type/WorkflowSubscription16.gif";  
	        case BaseObject.TYPE_SECURITY_POLICY:
	        	return "images/type/SecurityPolicy16.gif";          
	    }
	    return null;
	}
	
    /**
     * Resolves a display label as the value of the name property that the site preferences assign
     * to this store and type, read from the XML that getProperties returns. If getProperties
     * fails, it falls back to a label cached as a module property under label_ plus
     * state.selectedID. If no such label is cached, it throws a localized WcmException.
     */
    private String getObjectLabel(String objectStoreName, String selectedID, int objectType)
	throws Exception
	{
	    //Get the NameProperty container arg from the Site Preferences object
		String sNameProperty = sitePrefs.getNameProperty(objectStoreName, objectType);
	    //Throw the ID of the object and the object type code through getProperties method
		org.w3c.dom.Document output = null;
		try
		{
			output = adp.getProperties(objectStoreName, selectedID, objectType, null, false);
		}
		catch (Exception e)
		{
	        String sLabel = (String)getModuleProperty("label_" + state.selectedID);
	        if (sLabel == null)
	        {
			    throw new WcmException(locale, 
	                                "server.WcmObjectInfo.cannotgetproperties", 
									"Error: Cannot access this object");
			}
	        return sLabel;
		}
	    // parse the XML response to get the values of the name property  
	    WcmXMLProperties props = new WcmXMLProperties(output);
	    // When this label is null or empty, onSendMail falls back to the content filename.
	    String sLabel = props.getPropertyValueByName(sNameProperty);
	    return sLabel;
	}
	
	//--------------------------------------------
    // Replace \n with a space so the text stays on one line
    //--------------------------------------------
    private String formatStringStripEOL(String path)
    {
        // Only \n is replaced, so in Hello\r\nWorld the \r stays. Q3\nreport becomes Q3 report,
        // which keeps the subject header on one line.
        StringBuffer out = new StringBuffer();

        for(int i=0;i<path.length();i++)
        {
            if (path.charAt(i) == '\n')
                out.append(" ");
            else
                out.append(path.charAt(i));
        }
        return out.toString();
    }
    
    

    /**
     * Final step of every send: gathers To, CC, subject and comment, builds a MimeMessage and
     * sends it over SMTP. The op parameter picks the body: 1 sends HTML links; any other value
     * sends attachments, zipped into one file when the site preferences ask for it, otherwise one
     * per document. After a successful send, the module properties used by the flow are cleared
     * and the browser returns to sReturnURL.
     */
    public void onSendMail(HttpServletRequest request, HttpServletResponse response)
    throws Exception
    {
        WcmDataStore dataStore = getDataStore();
        
        // Created fresh per call, so zip entry numbering restarts at (1) for each message.
        FilenamesList filenamesList = new FilenamesList();
        filenamesList.filenames = new Vector();
        filenamesList.filenameNumber = 1;
        
        String toAddress = null;
		String ccAddress = null;
		String comment = null;
		String subject = null;
		String attachFilename = null;
		
		request.getParameterValues("selectCheckBox");
		
        mode = (String)getModuleProperty("mode");
        
		String command = request.getParameter("op");
		
		// In mode 2 the fields were saved by onSendAttach and the name form posts only attachname,
		// so the other values come from module properties.
		if (mode!=null && mode.equalsIgnoreCase(ATTACH))
		{
			toAddress = (String)getModuleProperty("toAddress");
			ccAddress = (String)getModuleProperty("ccAddress");
			comment = (String)getModuleProperty("comment");
			subject = (String)getModuleProperty("subject");
			attachFilename = request.getParameter("attachname");
		}
		else
		{
			toAddress = request.getParameter("toAddress");
			ccAddress = request.getParameter("ccAddress");
			comment = request.getParameter("comment");		
			subject = request.getParameter("subject");
			// Saved so that WcmRenderModule can refill the form if the To check below redirects to
			// the warning.
			setModuleProperty("toAddress", toAddress);
			setModuleProperty("ccAddress", ccAddress);
			setModuleProperty("comment", comment);
			setModuleProperty("subject", subject);
		}
		
		if ((toAddress == null) || (toAddress.length() == 0))
        {
        	sendWarningMsg(wsToWarning);
        }
        else
        {	
		 	String baseURL =(String)dataStore.getValue("global.baseUrl");
		
			Properties props = new Properties();
			props.put("mail.smtp.host", SMTPHost);
            
            String mailUser = sitePrefs.getMailUser();
            String mailPassword = sitePrefs.getMailPassword();
		    
            // getDefaultInstance returns one session shared across the JVM, so these properties
            // only count when it is first created; connect below passes SMTPHost explicitly.
            Session mailSession = Session.getDefaultInstance(props,null);
			MimeMessage message = new MimeMessage(mailSession); 
			message.setFrom(
				new InternetAddress(fromAddr, 
				dataStore.getServerCredentials().getUserDisplayName()));
			StringTokenizer st = new StringTokenizer(toAddress, ";" );
            while (st.hasMoreTokens()) 
            {
                String s = st.nextToken();
                InternetAddress address = new InternetAddress(s) ;
                message.addRecipient(Message.RecipientType.TO, address);
            }
            
			StringTokenizer st2 = new StringTokenizer(ccAddress, ";" );
	        while (st2.hasMoreTokens()) 
	        {
	            String s = st2.nextToken();
	            InternetAddress address = new InternetAddress(s) ;
	            message.addRecipient(Message.RecipientType.CC, address);
	        }


	        // Stripping newlines first keeps the subject a single header line; it is encoded as
	        // UTF-8.
	        message.setSubject(formatStringStripEOL(subject), "UTF-8");
        	
            // command is compared directly, so the request must carry op.
            if (command.equalsIgnoreCase(LINK))
            {
	            StringBuffer content = new StringBuffer();

				//Recurse the multiple items
				String objectStoreName = this.mss.objectStoreName;

				//Create a FileNet API ObjectStore object to use for document and folder getContent calls
				ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, getDataStore().getServerCredentials().getSession());
	    
				for (int index = 0; index < this.mss.items.size(); index++)
				{
					MultiSelectState.Item oitem = (MultiSelectState.Item)this.mss.items.get(index);

					//Build the GetContent link for each Document
					String encodedObjectStoreName = WcmEncodingUtil.encodeLabel(objectStoreName);
					
                    String id = oitem.getId();
					String currType = oitem.getObjectType();
					
					int objectType = WcmParameter.getObjectTypeInt(currType);
		            // Fetching the label costs one getProperties call per item.
		            String label = getObjectLabel(objectStoreName, id, objectType);
                    String getContentLink = "";
					
                    // Without a label, the item is fetched as a document and its content filename
                    // is used instead.
                    if (label == null || label.length() == 0)
                    {
						Document doc = (Document)objectStore.getObject(BaseObject.TYPE_DOCUMENT, oitem.getId());

						TransportInputStream inStream = doc.getContent();
                        label = inStream.getFilename();
                        inStream.close();
                    }
					
					// Folders and custom objects link by their own id; every other type links by
					// version series id, looked up per item from the document id.
					if(objectType == BaseObject.TYPE_FOLDER)			                       
						getContentLink = baseURL + "/getContent?id=" + id + "&objectStoreName=" + encodedObjectStoreName + "&objectType=" + currType;
					else if (objectType == BaseObject.TYPE_CUSTOMOBJECT)			                       
							getContentLink = baseURL + "/getContent?id=" + id + "&objectStoreName=" + encodedObjectStoreName + "&objectType=" + currType;
					else
					{
					// look up the version series ID of the document
					String vsid = adp.getVersionSeriesIDFromDocID(objectStoreName, id);
					getContentLink = baseURL + "/getContent?objectStoreName=" + encodedObjectStoreName + "&objectType=" + currType + "&vsId=" + vsid; 
					}
					
					// Plain-text link used only when no label could be found at all.
					String download = "\n\n  <" + getContentLink + "> ";
					
                    if (label != null && (label.length() > 0))
                    {
						String mimeimage = getMimeIconURL(objectType, id);
						String hotlinkimage = "";
						if (mimeimage!=null)
						{
							// The icon path from getMimeIconURL is relative, so it is prefixed
							// with baseURL so that it resolves in a mail client.
							hotlinkimage = "<a href=\"" + getContentLink + "\">"
											+ "<img  src='" + baseURL + "/" + mimeimage 
											+ "' border='0' height='16' width='16'></a>";
						}
	                        
						// The label is HTML-encoded before it goes between the anchor tags.
						String hotlink = "<a href=\"" + getContentLink + "\">" + WcmEncodingUtil.encodeHTML(label) + "</a>";
	                    content.append("<br/><br/>&nbsp;&nbsp;" + hotlinkimage + "&nbsp;&nbsp;" +hotlink);
					}
					else
	                    content.append("<br/><br/>&nbsp;&nbsp;" + download);
				}
				//Add user comments to start of message
				String msgContent = formatStringEOL(WcmEncodingUtil.encodeHTML(comment)) + content;
				message.setSentDate(new Date());
				// The body is the comment, HTML-encoded first so that the <br/> tags added by
				// formatStringEOL survive, followed by the link list, and is sent as UTF-8 HTML.
				message.setContent(msgContent, "text/html; charset=UTF-8");
            }
            else if (sitePrefs.getMailZipFiles())
            {
                //Retrieve all the content from each Document and add it to stream and then Add that 
                //stream as the attachment          
            	
            	String firstFilename = null;
            	
				// Zip branch: every selected item is written into one zip in a download cache
				// file, which becomes a single attachment.
				File casheFile = UploadDownloadFileUtil.initDownloadCacheFile(controller);		
				ZipOutputStream casheOutputStream = new ZipOutputStream(new FileOutputStream(casheFile));
	            
            	MultiSelectState mss = MultiSelectState.getInstance(dataStore);
                
                String objectStoreName = mss.objectStoreName;
                ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, getDataStore().getServerCredentials().getSession());
                                
				// The outer finally closes the zip stream even when an item fails. Closing also
				// writes the zip directory, which must happen before the file is attached.
				try
				{
				for (int index = 0; index < mss.items.size(); index++)
				{
		        	MultiSelectState.Item oitem = (MultiSelectState.Item)mss.items.get(index);
	
		        	// Every item is fetched as a document, so this branch expects documents only;
		        	// initialize withholds Send as Attachment when folders or custom objects are
		        	// selected.
		        	Document doc = (Document)objectStore.getObject(BaseObject.TYPE_DOCUMENT, oitem.getId());

                    //Get the content element types
                    doc.getContentElementObjectTypes();
		            TransportInputStream inStream = doc.getContent();
		            try
		            {
                    String filename = inStream.getFilename();
                    if (filename == null || filename.length() == 0)
                        filename = wsNoFileName.toString(locale);
                    if(index == 0)
                    	firstFilename = filename;

                    // normalizeFilename makes entry names unique ignoring case; ZipOutputStream
                    // rejects duplicate entry names within one zip.
                    ZipEntry myEntry = new ZipEntry(normalizeFilename(filename, filenamesList)); 
                    casheOutputStream.putNextEntry(myEntry);

 		            byte[] nextBytes = new byte[8192];
		            int nBytesRead = 0;
		            // The first pass writes zero bytes; after that, the bytes from each read are
		            // written on the next pass until read returns -1. A 20000-byte content is read
		            // as 8192, 8192 and 3616 bytes.
		            while (nBytesRead != -1)
		            {
		                casheOutputStream.write(nextBytes, 0, nBytesRead);
		                nBytesRead = inStream.read(nextBytes); 
		            }
		            casheOutputStream.closeEntry();
		            }
		            finally
		            {
				    // Each content stream is closed per item, even when copying into the zip
				    // fails.
				    inStream.close();
		            }
	    		}
				}
				finally
				{
				casheOutputStream.close();
				}
				
			    FileInputStream casheInputStream = new FileInputStream(casheFile);
			    
			    // Download name should not be the full filename since it will be the
			    // list of all selected items and could be quite long.  Use just the
			    // first item name with the extension removed.
	            if (mss.downloadFileName == null)
	            {
                    // Only the first item's filename feeds the stored download name, and only when
                    // none is set, with its last extension cut: report.final.pdf becomes
                    // report.final, and a name with no dot is kept whole.
                    int pos = firstFilename.lastIndexOf('.');
	                if (pos < 0)
	                    mss.downloadFileName = firstFilename;
	                else
	                    mss.downloadFileName = firstFilename.substring(0, pos);
	            }

			    casheInputStream.close();
	
				//Create a Javamail message for attachment
				message.setHeader("Java Mailer 1.2", "FILENET");
				// Both attachment branches build the same header, date and type map.
				message.setSentDate(new Date());
				
			    // The added entries let the data source report a content type from the file
			    // extension for doc, rtf, log, txt, jpg and zip files; other extensions rely on
			    // the map's defaults.
			    MimetypesFileTypeMap mftm = new MimetypesFileTypeMap(); 
			    mftm.addMimeTypes("application/msword doc DOC\napplication/rtf rtf RTF\ntext/plain log LOG txt TXT\nimage/jpeg jpg JPG\napplication/zip ZIP zip"); 
		
				// create the Multipart and its parts to it
				Multipart multipart = new MimeMultipart();
				MimeBodyPart messageBodyPart = new MimeBodyPart();
				MimeBodyPart messageBodyPart1 = new MimeBodyPart();
		  
				//Add the User Comment as the message
				if ((comment != null) && (comment.length()>0))
				{
					// The comment, when present, goes first as a plain UTF-8 text part ahead of
					// the attachment.
					messageBodyPart1.setContent(comment, "text/plain; charset=UTF-8");
					multipart.addBodyPart( messageBodyPart1 );
				}
				
				File attachments = casheFile;
				FileDataSource fileDataSource = new FileDataSource(attachments);
				fileDataSource.setFileTypeMap(mftm);
				messageBodyPart.setDataHandler( new DataHandler(fileDataSource) );
				messageBodyPart.setDisposition( "ATTACHMENT" );
				// MimeUtility.getEncoding inspects the file data to choose a transfer encoding,
				// such as base64 for binary content.
				messageBodyPart.setHeader("Content-Transfer-Encoding", MimeUtility.getEncoding(fileDataSource));
				Date mytime = new Date();		
				if (attachFilename!=null && attachFilename.length()> 0)
				{
                    // Only .zip and .ZIP are recognized: Q3 files becomes Q3 files.zip, Q3.zip
                    // stays as it is, and Q3.Zip becomes Q3.Zip.zip.
                    if (attachFilename.endsWith(".zip") || attachFilename.endsWith(".ZIP"))
				    {
                        messageBodyPart.setFileName( attachFilename );
                    }
					else
					{
                        messageBodyPart.setFileName( attachFilename + ".zip" );
                    }
				}
	            else
				{
					// Without a typed name, the attachment is called Downloaded files followed by
					// the current date's toString and .zip.
					messageBodyPart.setFileName( wsFileName + mytime.toString() + ".zip" ); 
				}
				multipart.addBodyPart( messageBodyPart);     
				message.setContent(multipart);                    	
            }
            else
            {
                //Add an attachment to the message as each document individually
               
				//Create a Javamail message for attachment
				message.setHeader("Java Mailer 1.2", "FILENET");
				// Separate-attachment branch: each document's content is copied to its own cache
				// file and attached under its content filename.
				message.setSentDate(new Date());
				
			    MimetypesFileTypeMap mftm = new MimetypesFileTypeMap(); 
			    mftm.addMimeTypes("application/msword doc DOC\napplication/rtf rtf RTF\ntext/plain log LOG txt TXT\nimage/jpeg jpg JPG\napplication/zip ZIP zip"); 
		
				// create the Multipart and its parts to it
				Multipart multipart = new MimeMultipart();
				MimeBodyPart messageBodyPart1 = new MimeBodyPart();
		  
				//Add the User Comment as the message
				if ((comment != null) && (comment.length()>0))
				{
					messageBodyPart1.setContent(comment, "text/plain; charset=UTF-8");
					multipart.addBodyPart( messageBodyPart1 );
				}
					
            	MultiSelectState mss = MultiSelectState.getInstance(dataStore);
				
                String objectStoreName = mss.objectStoreName;
                ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, getDataStore().getServerCredentials().getSession());
                                
                for (int index = 0; index < mss.items.size(); index++)
				{
			        MimeBodyPart messageBodyPart = new MimeBodyPart();
		        	MultiSelectState.Item oitem = (MultiSelectState.Item)mss.items.get(index);
	
		        	Document doc = (Document)objectStore.getObject(BaseObject.TYPE_DOCUMENT, oitem.getId());
                    doc.getContentElementObjectTypes();
		            TransportInputStream inStream = null;

		            inStream = doc.getContent();
                    // Each document gets its own cache file, and the files must stay in place
                    // until sending, because FileDataSource reads them when the message is
                    // written.
                    File casheFile = UploadDownloadFileUtil.initDownloadCacheFile(controller);       
                    FileOutputStream casheOutputStream = new FileOutputStream(casheFile);
                    try
                    {
	             		byte[] nextBytes = new byte[8192];
			            int nBytesRead = 0;
			            while (nBytesRead != -1)
			            {
			                casheOutputStream.write(nextBytes, 0, nBytesRead);
			                nBytesRead = inStream.read(nextBytes); 
			            }
                    }
                    catch (IOException e) 
                    {
                        // On a copy failure both streams are closed before the exception is
                        // rethrown, which aborts the whole send.
                        inStream.close();
                        casheOutputStream.close();
                        throw e;
                    }
                                    		            
                    inStream.close();
                    casheOutputStream.close();
                                        
					File attachments = casheFile;
					FileDataSource fileDataSource = new FileDataSource(attachments);
					fileDataSource.setFileTypeMap(mftm);
					messageBodyPart.setDataHandler(
					new DataHandler(fileDataSource));
					messageBodyPart.setDisposition( "ATTACHMENT" );
					messageBodyPart.setHeader("Content-Transfer-Encoding", MimeUtility.getEncoding(fileDataSource));
					// Names are not passed through normalizeFilename here, so two documents with
					// the same filename give two attachments with the same name.
					messageBodyPart.setFileName( inStream.getFilename() );        
				
					multipart.addBodyPart( messageBodyPart);           
				}
				message.setContent(multipart);       
            }

            Transport tr = mailSession.getTransport("smtp");
            try
            {
            tr.connect(SMTPHost, mailUser, mailPassword);
			// saveChanges must run before sendMessage because, unlike the static Transport.send,
			// sendMessage does not update the message headers from its content.
			message.saveChanges(); // don't forget this
            // Sends to all To and CC recipients in one call; the finally block closes the
            // connection even when sending fails.
            tr.sendMessage(message, message.getAllRecipients());
            }
            finally
            {
            tr.close();
            }
            
	        // Clearing these properties returns the module to an empty form outside mode 2 for its
	        // next use; this step is skipped when sending throws.
	        setModuleProperty("zipfilename", null);
	        setModuleProperty("toAddress", null);
	        setModuleProperty("ccAddress", null);
	        setModuleProperty("comment", null);
	        setModuleProperty("subject", null);
	        setModuleProperty("command", null);
	        setModuleProperty("selected", null);
	        setModuleProperty("mode", null);
			controller.sendRedirect(sReturnURL); 
         }
    } 
    //--------------------------------------------
    // Replace \n with <br/>
    //--------------------------------------------
    public String formatStringEOL(String path)
    {
        // Turns each \n into <br/>, so a\nb becomes a<br/>b, and keeps \r characters. onSendMail
        // applies it to text that is already HTML-encoded.
        StringBuffer out = new StringBuffer();
        for(int i=0;i<path.length();i++)
        {
            if (path.charAt(i) == '\n')
                out.append("<br/>");
            else
            {   
                out.append(path.charAt(i));
            }
        }
        return out.toString();
    }
	/*
	 * fix up filenames to be unique but still identifiable
	 * if there is already an item 'filename.ext' in the list
	 * then set this one to be 'filename(#).ext' 
	 */
    private String normalizeFilename(String filename, FilenamesList filenamesList)
    {
        // The number goes before the last dot, or at the end when there is none, so README becomes
        // README(1). Setting index to -1 restarts the scan after each rename, so a name that
        // clashes again is renumbered until nothing in the list matches. With a.txt and a(1).txt
        // already used and the counter at 1, a.txt becomes a(1).txt and then a(2).txt, which is
        // stored and returned.
        int pos = filename.lastIndexOf('.');
        
        StringBuffer internalFilename = new StringBuffer(filename); 
        
        for (int index=0; index < filenamesList.filenames.size(); index++)
        {
            String filenameFromList = (String)filenamesList.filenames.get(index);
            if(filenameFromList.compareToIgnoreCase(internalFilename.toString()) == 0)
            {
            	String snumber = new StringBuffer().append("(").append(filenamesList.filenameNumber).append(")").toString();
                // Each retry starts again from the original name, so numbers do not stack: the
                // result is a(2).txt, not a(1)(2).txt.
                internalFilename = new StringBuffer(filename);
                if (pos < 0)
                    internalFilename.append(snumber);
                else
                    internalFilename.insert(pos, snumber);
                filenamesList.filenameNumber++;
                index = -1;
            }
        }
        filenamesList.filenames.add(internalFilename.toString());
        return internalFilename.toString();
    }
    
	/**
	 * Writes the second-step form. Its action is the SendMail event, and the Accept link in the
	 * links bar submits it by FORM_NAME with op=2. The input is named attachname, which onSendMail
	 * reads in mode 2.
	 */
	public class WcmRenderAttachNameModule extends WcmUiModule
	{
		public void render(Writer w)
		throws Exception
		{
		    w.write("<table border='0' cellspacing='0' cellpadding='2' width='100%'>\n");
		    w.write("<form name='" + FORM_NAME + "' method='POST' action='" + MultiMailOperation.this.getEventUrl("SendMail") + "'>");
		    // With zipping on, the user types one archive name, prefilled from the zipfilename
		    // property that onSendAttach stored; otherwise only a note saying each file goes as
		    // its own attachment is shown.
		    if(sitePrefs.getMailZipFiles())
		    {
			    w.write("<table border='0' cellspacing='0' cellpadding='2' width='100%'>\n");
		        w.write("<td class='wcmFormText' colspan='2' width='99%'>" + wsAttachString.toString(locale) + "</td>\n");
		        w.write("</tr>\n");
		        
		        w.write("<tr>\n");
		        w.write("<td colspan='2' height='20' %width='99%'>");
		        w.write("</td>\n");
		        w.write("</tr>\n");
		        
		        // getParent reaches the MultiMailOperation whose module properties onSendAttach
		        // filled.
		        String zipfilename = (String)getParent().getModuleProperty("zipfilename");
		        
		        w.write("<tr>\n");
		        w.write("<td width='15%' class='wcmFormText' nowrap>" + wsAttach.toString(locale) + "</td>\n");
		        w.write("<td width='85%'>");
		        w.write("<input size='58' class='wcmSearchFormInput' type='text' style='width: 100%;' name='attachname' value='" + (zipfilename == null ? null : WcmEncodingUtil.encodeHTML(zipfilename)) + "'></textarea>");
		        w.write("</td>\n");
		        w.write("</tr>\n");
		    }
		    else
		    {
			    w.write("<table border='0' cellspacing='0' cellpadding='2' width='100%'>\n");
		        w.write("<td class='wcmFormText' colspan='2' width='99%'>" + wsAttachmentsString.toString(locale) + "</td>\n");
			    w.write("</tr>\n");		    	
		    }
	       
		    w.write("<tr>\n");
		    w.write("<td colspan='2' height='20' %width='99%'>");
		    w.write("</td>\n");
		    w.write("</tr>\n");
		    
		    w.write("</table>\n");
		    w.write("</form>\n");
		    w.write("</table>\n");
		}
	}
	/**
	 * Writes the first-step form with textareas named toAddress, ccAddress, subject and comment,
	 * the parameter names that onSendMail and onSendAttach read.
	 */
	public class WcmRenderModule extends WcmUiModule
	{
		public void render(Writer w)
		throws Exception
		{
			String toAddress = (String)getParent().getModuleProperty("toAddress");
			String ccAddress = (String)getParent().getModuleProperty("ccAddress");
			String comment = (String)getParent().getModuleProperty("comment");
			String subject = (String)getParent().getModuleProperty("subject");
			
			// Null properties become empty strings, so encodeHTML receives text and a fresh form
			// starts blank.
			if (toAddress==null)
			{
				toAddress=""; 
			}
			if (ccAddress==null)
			{
				ccAddress=""; 
			}
			if (comment==null)
			{
				comment=""; 
			}
			if (subject==null)
			{
				subject=""; 
			}
			    
		    w.write("<table border='0' cellspacing='0' cellpadding='2' width='100%'>\n");
		    w.write("<form name='" + FORM_NAME + "' method='POST' action='" + MultiMailOperation.this.getEventUrl("SendMail") + "'>");
		  
		    w.write("<tr>\n");
		    w.write("<td width='15%' class='wcmFormText' nowrap>" + wsTo.toString(locale) + "</td>\n");
		    w.write("<td width='85%'>");
		    w.write("<textarea rows='1' scrolling='auto' cols='58' style='width: 100%;' name='toAddress' value=''>" + WcmEncodingUtil.encodeHTML(toAddress) + "</textarea>");
		    w.write("</td>\n");
		    w.write("</tr>\n");

		    w.write("<tr>\n");
		    w.write("<td width='15%' class='wcmFormText' nowrap>" + wsCC.toString(locale) + "</td>\n");
		    w.write("<td width='85%'>");
		    w.write("<textarea rows='1' scrolling='auto' cols='58' style='width: 100%;' name='ccAddress' value=''>" + WcmEncodingUtil.encodeHTML(ccAddress) + "</textarea>");
		    w.write("</td>\n");
		    w.write("</tr>\n");

		    w.write("<tr>\n");
		    w.write("<td width='15%' class='wcmFormText' nowrap>" + wsSubject.toString(locale) + "</td>\n");
		    w.write("<td width='85%'>");
		    w.write("<textarea rows='1' scrolling='no' cols='58' style='width: 100%;' name='subject' value=''>" + WcmEncodingUtil.encodeHTML(subject) + "</textarea>");
		    w.write("</td>\n");
		    w.write("</tr>\n");
	
		    w.write("<tr>\n");
		    w.write("<td colspan='2' width='99%'>");
		    w.write("<textarea rows='6' scrolling='auto' cols='58' style='width: 100%;' name='comment' value=''>" + WcmEncodingUtil.encodeHTML(comment) + "</textarea>");
		    w.write("</td>\n");
		    w.write("</tr>\n");
		    
	        w.write("<tr>\n");
		    w.write("</form>\n");
		    w.write("</table>\n");
		}
	}	

    /**
     * Writes a single-row table holding a spacer image and a message saying that the marked
     * objects do not support mailing and must be removed from the selection.
     */
    private class WcmErrorHeader extends WcmUiModule
    {
           
        public void render(Writer w) throws Exception
        {
            w.write("<br>\n");
            w.write("<table align='center' border='0' cellpadding='0' cellspacing='0' width='100%'>");
            w.write("<tr>");
            w.write("<td class='wcmFormText' width='1%'>");
            w.write("<img alt='' src='images/web/common/Spacer.gif' width='16' height='16' />");
            w.write("</td>");
            w.write("<td class='wcmPathText'>");
            // The required-marker image is passed as the {0} argument of wsTransaction, so it
            // appears inside the sentence.
            w.write("<span class='wcmPathLabel'>" + wsTransaction.toString(locale, "<img src='images/state/Required16.gif' width='10' height='10' border='0' alt='' title=''>") + wsTransaction2.toString(locale) + "&#160;</span>");
            w.write("</td>");

            w.write("</tr>");
            w.write("</table>");
            w.write("<br/>");
        }
    }
}
