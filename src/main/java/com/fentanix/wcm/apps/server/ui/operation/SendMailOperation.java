/*
 * Lays out a workplace page that mails a repository object, either as a link to its content or as
 * attachments, and handles the form posts that follow. initialize chooses the page from three
 * inputs: the sender address, the "mode" module property, and whether the document holds several
 * content elements. onStartPage fills the element list, and the SendMail and SendAttach events
 * read the form, build a JavaMail message and send it over SMTP. Form values, the selected
 * elements, a proposed zip name and the mode are kept as module properties between requests, so a
 * multi-element choice made in onSendAttach reaches onSendMail through a second page. After a
 * successful send those properties are cleared and the browser is redirected to the returnUrl page
 * parameter.
 */
package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.apps.server.ui.WcmOperationPathViewModule;
import com.fentanix.wcm.apps.server.ui.WcmPathLabel;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.list.MultiTransferItemsListView;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.MultiSelectState;
import com.fentanix.wcm.apps.server.util.MultiTransferElementUtil;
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
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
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

/**
 * The event names passed to getEventUrl and getFormSubmitUrl (CancelAdd, SendMail and SendAttach)
 * match the onCancelAdd, onSendMail and onSendAttach handlers further down.
 */
public class SendMailOperation extends WcmWorkplaceLayoutModule {

  // Localized strings
  private static final WcmString wsTitle = new WcmString(
      "server.SendMailOperation.title", "Mail");
  /**
   * Button texts wrap the visible word in {0} and {1} placeholders and are handed unchanged to the
   * links bar.
   */
  private static final WcmString wsExitText = new WcmString(
      "server.SendMailOperation.exitText", "{0}Exit{1}");
  private static final WcmString wsCloseText = new WcmString(
      "server.SendMailOperation.closeText", "{0}Close{1}");
  private static final WcmString wsSendMailLink = new WcmString(
      "server.SendMailOperation.sendMailLink", "{0}Send as Link{1}");
  private static final WcmString wsSendMailAttach = new WcmString(
      "server.SendMailOperation.sendMailAttach", "{0}Send as Attachment{1}");
  private static final WcmString wsCC = new WcmString(
      "server.SendMailOperation.cc", "CC:");
  private static final WcmString wsTo = new WcmString(
      "server.SendMailOperation.to", "To:");
  private static final WcmString wsSubject = new WcmString(
      "server.SendMailOperation.submect", "Subject:");
  /**
   * Shown as the disabled path anchor of the warning page that replaces the form when the user has
   * no email address.
   */
  private static final WcmString wsInvalid = new WcmString(
      "server.SendMailOperation.invalid", "Invalid Setup");
  private static final WcmString wsFileName = new WcmString(
      "server.SendMailOperation.filename", "Downloaded files ");
  private static final WcmString wsListViewLabel = new WcmString(
      "server.SendMailOperation.ListViewLabel", "Mail Content file(s):");
  private static final WcmString wsAttachString = new WcmString("server.SendMailOperation.attachLabel",
      "The selected files will be sent in the form of a zip file.");
  private static final WcmString wsAttachmentsString = new WcmString("server.SendMailOperation.attachmentsLabel",
      "The selected files will be sent in the form of multiple attachments.");
  private static final WcmString wsAttach = new WcmString("server.SendMailOperation.attachfile",
      "Attachment name");
  private static final WcmString wsAccept = new WcmString(
      "server.SendMailOperation.acceptText", "{0}Accept{1}");
  /**
   * Used by both onSendMail and onSendAttach when the To field is missing or empty; nothing is
   * sent in that case.
   */
  private static final WcmString wsToWarning = new WcmString(
      "server.SendMailOperation.noToAddressWarning",
      "Must set To: address to mail.");

  /**
   * Used when a multi-element document is mailed as attachments but no content element was ticked.
   */
  private static final WcmString wsNoElementWarning = new WcmString(
    "server.SendMailOperation.noelementWarning", "Must select one or more content file(s).");

  /**
   * Fallback base name for the proposed zip file when the first selected element has no file name;
   * with the default text the proposal becomes temp.zip.
   */
  private static final WcmString wsNoFileName = new WcmString(
      "server.SendMailOperation.noFileName", "temp");

  /**
   * Message of the warning module, set in onStartPage and shown only in the layout built when the
   * user preferences hold no email address.
   */
  private static final WcmString wsWarningEmail = new WcmString(
      "server.SendMailOperation.WarningEmail", "You must first provide your Email Address in your user preferences before you can send mail"); 
  // Modules used
  private WcmController controller;
  private WcmWorkplaceConfig config;
  private WcmSitePrefs sitePrefs;
  private WcmUserPrefs userPrefs;
  private WcmAuthoringDataProvider adp;
  private WcmAuthoringState state;
  private MultiTransferElementUtil mteUtil;
  private MultiTransferItemsListView listView;
  /**
   * Set on every initialize by HasMultiContent. It decides whether the attach button posts to
   * SendAttach or SendMail, whether the element list is added, and which branch onSendMail takes
   * when attaching.
   */
  private boolean multiContent = false;
  private AccessRoles accessRoles;
  /**
   * Both render modules are created with the instance but are added to the page only in the branch
   * that uses them.
   */
  private WcmRenderModule renderModule = new WcmRenderModule();
  private WcmRenderAttachNameModule renderNameModule = new WcmRenderAttachNameModule();

  // Locally used variables
  private WcmTextLinksBar buttons = new WcmTextLinksBar();
  /**
   * Mail host from the site preferences, used both as the mail.smtp.host session property and as
   * the host passed to Transport.connect.
   */
  private String SMTPHost;
  /**
   * Sender address from the user preferences; when null or empty, initialize shows the warning
   * page instead of the form.
   */
  private String fromAddr;
  /**
   * A non-empty folderId makes onSendMail build a document link from vsId alone, without the id
   * parameter.
   */
  private String folderId;
  private int objectType;
  /**
   * Holds "2" (ATTACH) while the attachment-name page is active. onSendAttach sets it and a
   * successful send clears it.
   */
  private String mode;
  /**
   * Added to the page only when the sender address is missing; its title, anchor and message are
   * filled in onStartPage.
   */
  private WcmOperationPathViewModule warningModule = new WcmOperationPathViewModule();
  private String objectStore;

  // HTML Form name
  private static final String FORM_NAME = "actionForm";
  /**
   * LINK and ATTACH are the values of the op request parameter; ATTACH is also the value stored in
   * the mode property.
   */
  private static final String LINK = "1";
  private static final String ATTACH = "2";
  
  /**
   * Created only in the layouts built when a sender address exists, so it stays null on the
   * warning page.
   */
  private WcmPathLabel pathLabel;
  public void initialize() throws Exception
  {
    // Grab the controller to obtain the current request parameters
    this.controller = getController();    

    // Grab server's configuration parameters
    this.config = (WcmWorkplaceConfig)getConfiguration();
    this.sitePrefs = this.config.getSitePrefs();
    this.userPrefs = this.config.getUserPrefs();
    // The authoring data provider is looked up by its class name and supplies version lookups,
    // content checks and the multi-element list.
    this.adp = (WcmAuthoringDataProvider)this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
    this.state = WcmAuthoringState.getInstance(this.adp, this.controller);
    this.accessRoles = AccessRoles.getInstance(getDataStore());

    this.SMTPHost = this.sitePrefs.getMailHost();
    
    // Grab the request parameter
    String currType = this.controller.getPageParameter("objectType");
    this.folderId = this.controller.getPageParameter("folderId");
    // A folderId equal to the literal FOLDER_ID, in any case, counts as no folder. The document
    // link then carries both vsId and id.
    if(this.folderId != null && this.folderId.equalsIgnoreCase("FOLDER_ID"))
    		this.folderId = null;
    
    this.objectType = WcmParameter.getObjectTypeInt(currType);
    // The decoded store name serves the repository lookups here; onSendMail decodes the raw
    // parameter again for its own lookups.
    this.objectStore = WcmEncodingUtil.decodeLabel(this.controller.getPageParameter("objectStoreName"));
    String id = controller.getPageParameter("id");
    this.fromAddr = this.userPrefs.getEmailAddress();
    boolean renderAttachNamePage = false;
    // The mode property survives between requests, so after onSendAttach stores ATTACH the
    // redirected page lands in the attachment-name layout.
    this.mode = (String)getModuleProperty("mode");
    if (this.mode != null && this.mode.equalsIgnoreCase(ATTACH))
    	renderAttachNamePage = true;
    // check to see if we need to send this document as multiple attachments
    this.multiContent = HasMultiContent(id,this.objectType,this.objectStore);
    // also make sure that the sender's address is available
    if (this.fromAddr == null || this.fromAddr.length() == 0)
    {
    	// Without a sender address the page holds just the warning and the button bar; the exit
    	// button is still appended after the branches.
    	addModule(this.warningModule,"warningModule");
    	addModule(this.buttons, "favoriteButtons");
    }
    else
    {
    	if (renderAttachNamePage)
    	{
    		this.pathLabel = new WcmPathLabel(5);
    	    this.pathLabel.setXSLParameter("addItemLinkUrl", false);
    	    // A version label is added only for documents with a non-zero version status. The
    	    // status is a 1-based index into the lookups, e.g. major 2, minor 1 and status 1 give
    	    // "(Version 2.1, " + lookups[0] + ")".
    	    if ((this.state.objectType == BaseObject.TYPE_DOCUMENT)
    	        && (this.state.versionStatus != 0))
    	    {
    	      String[] versionStatus = this.adp.getVersionStatusLookups(this.state.objectStoreName);

    	      WcmString wsLabelInfo = new WcmString(this.locale, "server.PropertyPrintViewModule.TitleInfo", "(Version {0}.{1}, {2})", new Object[] { 
    	        String.valueOf(this.state.majorVersion), String.valueOf(this.state.minorVersion), versionStatus[(this.state.versionStatus - 1)] });
    	      this.pathLabel.setLabelInfo(wsLabelInfo);
    	    }
    	    this.pathLabel.setPathTitle(wsTitle.toString(this.locale));
    	    addModule(this.pathLabel,"pathLabel");
			// Accept posts to SendMail with op=2. Because the mode property is ATTACH, onSendMail
			// then takes the addresses and selection from the stored properties and only
			// attachname from the request.
			String submitFormAttachURL = getFormSubmitUrl("actionForm","SendMail", "op=" + ATTACH);
    	    this.buttons.addItem(this.wsAccept.toString(this.locale), submitFormAttachURL );
    	    // Add the beginning of the form element
    	    addModule(new UiBeginForm(FORM_NAME), "beginofform");

    	    // Add the attachment name module
    	    addModule(this.renderNameModule, "renderNameModule");

    	    // Add the end of the form element
    	    addModule(new UiEndForm(), "endofform");

    	    // Add the favoriteButton for the module
    	    addModule(this.buttons, "favoriteButtons");
    	}
    	else
    	{
		    // Send the submit button to the EventSink (SendMail)
		    String submitFormLinkURL = getFormSubmitUrl("actionForm","SendMail", "op=" + LINK);
		    // For a multi-element document the attach button goes to SendAttach, which validates
		    // the ticked elements before anything is mailed.
		    String submitFormAttachMultiURL = getFormSubmitUrl("actionForm","SendAttach", "op=" + ATTACH);
		    String submitFormAttachURL = getFormSubmitUrl("actionForm","SendMail", "op=" + ATTACH);
		    // Folders and custom objects get only the link button; other types can also get an
		    // attach button.
		    if(this.objectType == BaseObject.TYPE_FOLDER)
		    {
		    	this.pathLabel = new WcmPathLabel(6);
		      	this.buttons.addItem(this.wsSendMailLink.toString(this.locale), submitFormLinkURL);
		    }
		    else if(this.objectType == BaseObject.TYPE_CUSTOMOBJECT)
		    {
		      this.pathLabel = new WcmPathLabel(7);
		      this.buttons.addItem(this.wsSendMailLink.toString(this.locale), submitFormLinkURL);
		    }
		    else
		    {
		    	this.buttons.addItem(this.wsSendMailLink.toString(this.locale), submitFormLinkURL);
				 // check if current user can download the content or not, based on that, add attach button to buttons bar
		        if (HasAccess(id,BaseObject.TYPE_DOCUMENT,this.objectStore))
				{
				  if (this.multiContent)
				   {
					   this.buttons.addItem(this.wsSendMailAttach.toString(this.locale), submitFormAttachMultiURL );
				   }
				   else	    
					   this.buttons.addItem(this.wsSendMailAttach.toString(this.locale), submitFormAttachURL );
				}

		      this.pathLabel = new WcmPathLabel(5);
		      this.pathLabel.setXSLParameter("addItemLinkUrl", false);
		      if ((this.state.objectType == BaseObject.TYPE_DOCUMENT)
		        && (this.state.versionStatus != 0))
		      {
		        String[] versionStatus = this.adp.getVersionStatusLookups(this.state.objectStoreName);
		        WcmString wsLabelInfo = new WcmString(this.locale, "server.PropertyPrintViewModule.TitleInfo", "(Version {0}.{1}, {2})", new Object[] { 
		          String.valueOf(this.state.majorVersion), String.valueOf(this.state.minorVersion), versionStatus[(this.state.versionStatus - 1)] });
		        this.pathLabel.setLabelInfo(wsLabelInfo);
		      }
		    }
		    // Every branch that reaches here has created pathLabel, so the title can be set
		    // without a null check.
		    this.pathLabel.setPathTitle(this.wsTitle.toString(this.locale));
		    addModule(this.pathLabel, "pathLavel");

		    addModule(new UiBeginForm("actionForm"), "beginofform");
		    addModule(this.renderModule,"renderModule");

		    // The list module and its helper exist only for multi-element documents; onStartPage
		    // fills the list only when both are non-null.
		    if (this.multiContent)
			{
		    	this.mteUtil = new MultiTransferElementUtil(this.adp, this.locale);
		    	this.listView = new MultiTransferItemsListView();
		    	// Add the content element list
		    	addModule(this.listView, "MultiTransferItemsListView");		
			}

		    addModule(new UiEndForm(), "endofform");
		    addModule(this.buttons, "favoriteButtons");
    	}
    }
    // The exit button is appended last in every layout. In a popup it closes the window; otherwise
    // it fires CancelAdd, which redirects to returnUrl.
    boolean popup = this.controller.isPopup();
    String url = popup ? "javascript:window.close()" : getEventUrl("CancelAdd");  
    WcmString wsExitButton = popup ? this.wsCloseText : this.wsExitText;
    this.buttons.addItem(wsExitButton.toString(this.locale), url);
    // Mode and title are set before super.initialize so the base layout is built with them.
    setMode(OPERATION_MODE);
    setOperationTitle(this.wsTitle.toString(locale));
    super.initialize();
  }
// Holds the file names already placed in the zip file and the counter that is
// inserted into the name of a duplicate file (compared ignoring case) to make it unique.
//***********************************************************************************************************
	private class FilenamesList
	{
	  List filenames; // The file name list
	  /**
	   * The counter is shared by all names in one zip and is not reset per name, e.g. a.txt,
	   * a.txt, b.txt, b.txt become a.txt, a(1).txt, b.txt, b(2).txt.
	   */
	  int filenameNumber; // The number that will be used to create a unique file name for a new file
	}
//***********************************************************************************************************
	private String normalizeFilename(String filename, FilenamesList filenamesList)
	{
		// check to ensure unique filename
		int pos = filename.lastIndexOf('.');
		StringBuffer internalFilename = new StringBuffer(filename);
		for(int index = 0; index < filenamesList.filenames.size(); index++)
		{
			String filenameFromList = (String)filenamesList.filenames.get(index);
			// Names are compared ignoring case, so A.TXT collides with an earlier a.txt.
			if(filenameFromList.compareToIgnoreCase(internalFilename.toString()) == 0)
			{
			  String snumber = new StringBuffer().append("(").append(filenamesList.filenameNumber).append(")").toString();
			  // The candidate is rebuilt from the original name each time, so the number replaces
			  // the previous attempt, giving a(2).txt rather than a(1)(2).txt.
			  internalFilename = new StringBuffer(filename);
			  internalFilename.insert(pos < 0 ? internalFilename.length() : pos, snumber);
			  filenamesList.filenameNumber++;
			  // Setting index to -1 restarts the scan from the first entry after the loop
			  // increment, because the new candidate may collide with an entry already passed.
			  index = -1;
			}
		}
		// The chosen name is recorded so later duplicates in the same zip see it.
		filenamesList.filenames.add(internalFilename.toString());
		return internalFilename.toString();
	}
//***********************************************************************************************************
	public class UiBeginForm extends WcmUiModule
	{
	String formName;

	/**
	 * Keeps the name passed in so getFormName can return it.
	 */
	public UiBeginForm(String formName)
	{
	    this.formName = formName;
	}

	  public void render(Writer w)
			throws Exception
	  {
	    // Writes the opening form tag, which posts to this module's SendMail event URL. The
	    // address, subject, comment, attachname and list fields rendered between this and
	    // UiEndForm are sent with it.
	    w.write(new StringBuffer().append("<form name='").append("actionForm").append("' ").append(
	        "method='POST' action='").append(SendMailOperation.this.getEventUrl("SendMail")).append("'>").toString());
	  }

	  public String getFormName()  {
	    return this.formName;
	  }
	}

	public class UiEndForm extends WcmUiModule  {
	  public UiEndForm()  {
	  }

	  public void render(Writer w)
			throws Exception
	  {
		  // Closes the form opened by UiBeginForm; it must be added after the modules whose inputs
		  // belong to the form.
		  w.write("</form>");
	  }
	}
//************************************************************************************************************

  public class WcmRenderModule extends WcmUiModule
  {
    public WcmRenderModule()
    {
    }

    public void render(Writer w)
        throws Exception
    {
		// The send handlers store these properties before validating, so when a warning page
		// returns here the form reopens with what the user typed. Missing values become empty
		// strings.
		String toAddress = (String)getParent().getModuleProperty("toAddress");
		String ccAddress = (String)getParent().getModuleProperty("ccAddress");
		String comment = (String)getParent().getModuleProperty("comment");
		String subject = (String)getParent().getModuleProperty("subject");

		if(toAddress == null)
		{
		  toAddress = "";
		}
		if(ccAddress == null)
		{
		  ccAddress = "";
		}
		if(comment == null)
		{
		  comment = "";
		}
		if(subject == null)
		{
		  subject = "";
		}

    	w.write("<table border='0' cellspacing='0' cellpadding='2' width='100%'>\n");
    	w.write("<tr>\n");
    	w.write(new StringBuffer().append("<td width='15%' class='wcmFormText' nowrap>").append(wsTo.toString(locale)).append("</td>\n").toString());
    	w.write("<td width='85%'>");
    	// Values are HTML-encoded before going into the textarea, so quotes or angle brackets in
    	// an address stay literal text. The field names match the request parameters read by
    	// onSendMail and onSendAttach.
    	w.write(new StringBuffer().append("<textarea rows='1' scrolling='auto' cols='58' style='width: 100%;' name='toAddress' value=''>").append(WcmEncodingUtil.encodeHTML(toAddress)).append("</textarea>").toString());
    	w.write("</td>\n");
    	w.write("</tr>\n");
    	w.write("<tr>\n");
    	w.write(new StringBuffer().append("<td width='15%' class='wcmFormText' nowrap>").append(wsCC.toString(locale)).append("</td>\n").toString());
    	w.write("<td width='85%'>");
    	w.write(new StringBuffer().append("<textarea rows='1' scrolling='auto' cols='58' style='width: 100%;' name='ccAddress' value=''>").append(WcmEncodingUtil.encodeHTML(ccAddress)).append("</textarea>").toString());
    	w.write("</td>\n");
    	w.write("</tr>\n");
    	w.write("<tr>\n");
    	w.write(new StringBuffer().append("<td width='15%' class='wcmFormText' nowrap>").append(wsSubject.toString(locale)).append("</td>\n").toString());
    	w.write("<td width='85%'>");
    	// Subject input; newlines typed here are turned into spaces by formatStringStripEOL before
    	// the subject header is set.
    	w.write(new StringBuffer().append("<textarea rows='1' scrolling='no' cols='58' style='width: 100%;' name='subject' value=''>").append(WcmEncodingUtil.encodeHTML(subject)).append("</textarea>").toString());
    	w.write("</td>\n");
    	w.write("</tr>\n");
    	w.write("<tr>\n");
    	w.write("<td colspan='2' width='99%'>");
    	// Free-text comment. It becomes the HTML body in link mode and a plain-text body part in
    	// attachment mode.
    	w.write(new StringBuffer().append("<textarea rows='6' scrolling='auto' cols='58' style='width: 100%;' name='comment' value=''>").append(WcmEncodingUtil.encodeHTML(comment)).append("</textarea>").toString());
    	w.write("</td>\n");
    	w.write("</tr>\n");
    	w.write("</table>\n");

    }
  }
//******************************************************************************************************
  public class WcmRenderAttachNameModule extends WcmUiModule
  {
    public WcmRenderAttachNameModule()
    {
    }

    public void render(Writer w)
        throws Exception
    {
    	// The mail-zip site preference decides whether this page offers a zip-name field or only a
    	// note that the elements will go as separate attachments.
    	if (sitePrefs.getMailZipFiles())
    	{
        	w.write("<table border='0' cellspacing='0' cellpadding='2' width='100%'>\n");
        	w.write("<td class='wcmFormText' colspan='2' width='99%'>"+ wsAttachString.toString(locale) + "</td>\n");
        	w.write("</tr>\n");
        	w.write("<tr>\n");
        	w.write("<td colspan='2' height='20' %width='99%'>");
        	w.write("</td>\n");
        	w.write("</tr>\n");
        	// Proposed name stored by onSendAttach. String.valueOf turns a missing property into
        	// the text null in the input field.
        	String zipfilename = (String)getParent().getModuleProperty("zipfilename");
        	w.write("<tr>\n");
        	w.write("<td width='15%' class='wcmFormText' nowrap>" + wsAttach.toString(locale) + "</td>\n");
        	w.write("<td width='85%'>");
        	// The attachname input is read by onSendMail as the zip attachment name, which gets
        	// .zip appended when it does not already end in .zip or .ZIP.
        	w.write("<input size='58' class='wcmSearchFormInput' type='text' style='width: 100%;' name='attachname' value=\"" + WcmEncodingUtil.encodeHTML(String.valueOf(zipfilename)) + "\"></textarea>");
        	w.write("</td>\n");
        	w.write("</tr>\n");
        	w.write("<tr>\n");
        	w.write("<td colspan='2' height='20' %width='99%'>");
        	w.write("</td>\n");
        	w.write("</tr>\n");
    	}
    	else
    	{
        	// Without zipping there is no name input, so attachname is absent and onSendMail
        	// attaches each element under its own file name.
        	w.write("<table border='0' cellspacing='0' cellpadding='2' width='100%'>\n");
        	w.write("<td class='wcmFormText' colspan='2' width='99%'>"+ wsAttachmentsString.toString(locale) + "</td>\n");
        	w.write("</tr>\n");
        	w.write("<tr>\n");
        	w.write("<td colspan='2' height='20' %width='99%'>");
        	w.write("</td>\n");
        	w.write("</tr>\n");
        	w.write("<tr>\n");
        	w.write("<td colspan='2' height='20' %width='99%'>");
        	w.write("</td>\n");
        	w.write("</tr>\n");
    		
    	}
        w.write("</table>\n");
    }
  }
//******************************************************************************************************
  /**
   * This is called before render
   *
   */
  public void onStartPage(HttpServletRequest request, HttpServletResponse response)
      throws Exception
  {
    super.onStartPage(request, response);

    // The warning module is configured on every request, although it appears only in the layout
    // built without a sender address.
    this.warningModule.setTitle(this.wsTitle);
    WcmAnchor pathAnchor = new WcmAnchor((String)null, this.wsInvalid, this.locale);
    pathAnchor.setDisabled(true);
    this.warningModule.addAnchor(pathAnchor);
    this.warningModule.setMessage(wsWarningEmail);

    // The element list is filled only when initialize built the multi-element layout, which is the
    // only layout that creates listView and mteUtil.
    if (this.listView != null && this.mteUtil !=null)
    {
    	String id = controller.getPageParameter("id");
    	this.listView.setXSLParameter("listViewLabel", this.wsListViewLabel.toString(this.locale));

      // The data provider lists the document's content elements, and mteUtil turns them into the
      // XML that the list view transforms.
      List transportInputStreamList = this.adp.getMultiTransferElementList(this.objectStore, id);
      String xml = this.mteUtil.getXML(transportInputStreamList, this.objectStore, id);

      this.listView.setXML(WcmXMLUtil.getDocumentFromString(xml));
      // The checkbox column is enabled; onSendAttach reads the ticked elements from the
      // selectCheckBox request values.
      this.listView.setXSLParameter("showCheckboxColumn", true);
      this.listView.setXSLParameter("showInfoLink", false);
    }
  }
//******************************************************************************************************
  /**
   * Get the icon for mime type
   *
   */
  private String getMimeIconURL()
      throws Exception
  {
    // The switch uses the type held in the authoring state, not the objectType page parameter
    // parsed in initialize.
    switch (this.state.objectType)
    {
    case BaseObject.TYPE_DOCUMENT:
    case BaseObject.TYPE_STORED_SEARCH:
      // Documents and stored searches take their icon from the mimeType page parameter.
      String sMimeType = this.controller.getPageParameterString("mimeType");
      return WcmIcons.getSmallIcon(sMimeType);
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
    case BaseObject.TYPE_PUBLISH_TEMPLATE:
      return "images/type/PublishTemplate16.gif";
    }

    // Other types have no icon, and the link mail then shows only the text link.
    return null;
  }
//******************************************************************************************************
  private String formatStringEOL(String path)
  {
      StringBuffer out = new StringBuffer();

      // Turns each newline into a br tag, e.g. "a\nb" becomes "a<br/>b"; carriage returns pass
      // through unchanged. Callers HTML-encode first so these tags are not escaped.
      for (int i = 0; i < path.length(); i++)
      {
          if (path.charAt(i) == '\n')
          {
        	  out.append("<br/>");
          }
          else
          {
        	  out.append(path.charAt(i));
          }
      }
      return out.toString();
  }
//******************************************************************************************************
  private String formatStringStripEOL(String path)
  {
      StringBuffer out = new StringBuffer();

      for (int i = 0; i < path.length(); i++)
      {
          // Replaces each newline with a space so a multi-line subject fits one header line, e.g.
          // "Hi\nall" becomes "Hi all".
          if (path.charAt(i) == '\n')
          {
        	  out.append(" ");
          }
          else
          {
        	  out.append(path.charAt(i));
          }
      }
      return out.toString();
  }
//******************************************************************************************************
  /**
   * Handles the Exit button.
   *
   */
  public void onCancelAdd(HttpServletRequest request, HttpServletResponse response)
      throws Exception
  {
    // Returns to the calling page without touching the stored module properties.
    this.controller.sendRedirect(this.controller.getPageParameter("returnUrl"));
  }
//******************************************************************************************************
  /**
   * Handles the OK button.
   *
   */
  public void onSendMail(HttpServletRequest request, HttpServletResponse response)
      throws Exception
  {
	 WcmDataStore dataStore = getDataStore();

  	 // A fresh name list per send restarts duplicate numbering at 1 for each zip.
  	 FilenamesList filenamesList = new FilenamesList();
	 filenamesList.filenames = new Vector(); 
	 filenamesList.filenameNumber = 1;

	 String attachFilename = null;
	 String[] selected = null;
     request.getParameterValues("selectCheckBox");
	 // ATTACH mode means this post comes from the attachment-name page. Addresses, comment,
	 // subject and selection then come from the properties stored by onSendAttach, and only
	 // attachname comes from the request.
	 this.mode = (String)getModuleProperty("mode");
	 String command = request.getParameter("op");
	 String toAddress;
	 String ccAddress;
	 String comment;
	 String subject;
     if (this.mode != null && this.mode.equalsIgnoreCase(ATTACH))
	 {
	     toAddress = (String)getModuleProperty("toAddress");
	     ccAddress = (String)getModuleProperty("ccAddress");
		 comment = (String)getModuleProperty("comment");
		 subject = (String)getModuleProperty("subject");
		 selected = (String[])getModuleProperty("selected");
		 attachFilename = request.getParameter("attachname");
	 }
     else
     {
	     // On the first form post the values come from the request. They are stored as properties
	     // before validation so a warning redirect can refill the form.
	     toAddress = request.getParameter("toAddress");
	     ccAddress = request.getParameter("ccAddress");
		 comment = request.getParameter("comment");
		 subject = request.getParameter("subject");

		 this.setModuleProperty("toAddress", toAddress);
		 this.setModuleProperty("ccAddress", ccAddress);
		 this.setModuleProperty("comment", comment);
		 this.setModuleProperty("subject", subject);
     }
     
     // An empty To field sends a warning redirect and returns. The stored properties stay in
     // place, so the form keeps its values.
     if(toAddress == null || toAddress.length() == 0)
     {
    	 sendWarningMsg(SendMailOperation.wsToWarning);
    	 return;
     }

     String currType = this.controller.getPageParameter("objectType");
     String label = WcmEncodingUtil.decodeLabel(this.controller.getPageParameter("label"));
     String id = controller.getPageParameter("id");
     String vsid = this.controller.getPageParameter("vsId");
     String encodedObjectStoreName = this.controller.getPageParameter("objectStoreName");
	 String baseURL = (String) dataStore.getValue("global.baseUrl");
	 
     // Folder and custom-object links use id. Document links use vsId, plus id only when there is
     // no folderId, e.g. baseURL/getContent?objectStoreName=S&objectType=T&vsId=V&id=I. Values are
     // inserted as received, so objectStoreName stays in its encoded form.
     String getContentLink = null;
     if (this.objectType == BaseObject.TYPE_FOLDER)
    	 getContentLink =  baseURL + "/getContent?id=" + id + "&objectStoreName=" + encodedObjectStoreName + "&objectType=" + currType;
     else if (this.objectType == BaseObject.TYPE_CUSTOMOBJECT)
    	 getContentLink =  baseURL + "/getContent?id=" + id + "&objectStoreName=" + encodedObjectStoreName + "&objectType=" + currType;
     else
	 {
       if(this.folderId != null && this.folderId.length() > 0)
         getContentLink =  baseURL + "/getContent?objectStoreName=" + encodedObjectStoreName + "&objectType=" + currType + "&vsId=" + vsid;
       else
         getContentLink =  baseURL + "/getContent?objectStoreName=" + encodedObjectStoreName + "&objectType=" + currType + "&vsId=" + vsid
           + "&id=" + id;
	 }

	 // The bare link wrapped in angle brackets and spaces, used in the body only when no label is
	 // available.
	 String download = new StringBuffer().append(" <").append(getContentLink).append("> ").toString();
	 Properties props = new Properties();
	 // The default JavaMail session is created on its first request and shared afterwards; the
	 // host is also given to connect below, and the user and password come from the site
	 // preferences.
	 props.put("mail.smtp.host", this.SMTPHost);
	 String mailUser = this.sitePrefs.getMailUser();
	 String mailPassword = this.sitePrefs.getMailPassword();

     // Create a Session for this application
     Session mailSession = Session.getDefaultInstance(props, null);

     // Construct a MimeMessage for this Session
     MimeMessage message = new MimeMessage(mailSession);

     // Set the 'From', 'To', 'CC', 'Subject', and
     // 'Content' fields of the message
     message.setFrom(new InternetAddress(this.fromAddr,dataStore.getServerCredentials().getUserDisplayName()));
     StringTokenizer st = new StringTokenizer(toAddress, ";");
     while (st.hasMoreTokens()) 
     {
    	 String s = st.nextToken();
         InternetAddress address = new InternetAddress(s);
         message.addRecipient(Message.RecipientType.TO, address);
     }

     // CC addresses are split the same way; an empty CC field adds no recipients.
     st = new StringTokenizer(ccAddress, ";");
     while (st.hasMoreTokens()) 
     {
    	 String s = st.nextToken();
         InternetAddress address = new InternetAddress(s);
         message.addRecipient(Message.RecipientType.CC, address);
     }
     
     // The subject is set only when non-empty, encoded as UTF-8 so non-ASCII characters survive in
     // the header.
     if (subject != null && subject.length() > 0)
    	 message.setSubject(formatStringStripEOL(subject),"UTF-8");

     // op=1 sends an HTML body with a link to the content; any other op value attaches content.
     if (command.equalsIgnoreCase(LINK))
     {
    	 // When the label page parameter is empty, the document's content file name is used as the
    	 // link text.
    	 if (label ==  null || label.length() == 0)
    	 {
    		 com.fentanix.wcm.api.ObjectStore objectStore = ObjectFactory.getObjectStore(WcmEncodingUtil.decodeLabel(encodedObjectStoreName), getSession());
    		 Document doc = (Document)objectStore.getObject(BaseObject.TYPE_DOCUMENT,id);
        	 TransportInputStream inStream = doc.getContent();
    		 label = inStream.getFilename();
    	 }

    	 // The comment is HTML-encoded first and its newlines then become br tags, so user markup
    	 // shows as text while line breaks are kept.
    	 String msgContent = formatStringEOL(WcmEncodingUtil.encodeHTML(comment));

    	 // With no label the body ends with the bare link. Otherwise it ends with an optional icon
    	 // anchor and an anchor whose text is the encoded label, both pointing at the same
    	 // getContent URL.
    	 if (label ==  null || label.length() == 0)
    		 msgContent = new StringBuffer().append(msgContent).append("<br/><br/>&nbsp;&nbsp;").append(download).toString();
    	 else
    	 {
	    	 // set up img tag in navigation pane for folder, customObject and document
			 String hotlinkimage = "";
    	     String mimeimage = getMimeIconURL();
    	     if (mimeimage != null)
					hotlinkimage = new StringBuffer().append("<a href=\"").append(getContentLink).append("\">").append("<img  src='").append(baseURL).append("/").append(mimeimage).append("' border='0' height='16' width='16'></a>").toString();
    	     
    	    String hotlink = new StringBuffer().append("<a href=\"").append(getContentLink).append("\">").append(WcmEncodingUtil.encodeHTML(label)).append("</a>").toString();
    		msgContent = new StringBuffer().append(msgContent).append("<br/><br/>&nbsp;&nbsp;").append(hotlinkimage).append("&nbsp;&nbsp;").append(hotlink).toString();
    	 }
         message.setSentDate(new Date());
         // Set the content
         message.setContent(msgContent, "text/html; charset=UTF-8");

     }
     else
	{
         // Attachment mode: the object identified by the id page parameter is fetched as a
         // document from the decoded object store.
         message.setHeader("Java Mailer 1.2", "FILENET");
         message.setSentDate(new Date());
         TransportInputStream inStream;
         com.fentanix.wcm.api.ObjectStore objectStore = ObjectFactory.getObjectStore(WcmEncodingUtil.decodeLabel(encodedObjectStoreName), getSession());
         Document doc = (Document)objectStore.getObject(BaseObject.TYPE_DOCUMENT,id);
    		
    	// For multi-element documents only the ticked elements are mailed. The selection exists
    	// only in ATTACH mode, where it was stored by onSendAttach.
    	if (this.multiContent)
    	{
    		// An empty selection sends a warning redirect and returns before any cache file is
    		// written.
    		if (selected == null || selected.length == 0)
    		{
    			sendWarningMsg(SendMailOperation.wsNoElementWarning);
    			return;
    		}
   	        message.setHeader("Java Mailer 1.2", "FILENET");
   	        message.setSentDate(new Date());

   	        // Register the MIME types used for the attachments
   	        MimetypesFileTypeMap mftm = new MimetypesFileTypeMap();
   	        // Registers content types for doc, rtf, log/txt, jpg and zip extensions.
   	        // FileDataSource looks the attachment's type up from the cache file's name through
   	        // this map.
   	        mftm.addMimeTypes("application/msword doc DOC\napplication/rtf rtf RTF\ntext/plain log LOG txt TXT\nimage/jpeg jpg JPG\napplication/zip ZIP zip");

   	        // Create a Multipart
   	        Multipart multipart = new MimeMultipart();

   	        // create the message part 
   	        MimeBodyPart messageBodyPart = new MimeBodyPart();
   	        // A separate body part carries the comment as plain UTF-8 text when a comment is
   	        // given.
   	        MimeBodyPart messageBodyPart1 = new MimeBodyPart();

   	        // The mail-zip site preference packs all selected elements into one zip attachment.
   	        if (this.sitePrefs.getMailZipFiles())
   	        		{
    	        File casheFile = null;
    	        String firstFilename = null;
   	        	// The cache file comes from the download utility for this controller and receives
   	        	// the zip stream.
   	        	casheFile = UploadDownloadFileUtil.initDownloadCacheFile(controller);
   	        	ZipOutputStream casheOutputStream = new ZipOutputStream(new FileOutputStream(casheFile));
    	        // Create a MultiSelectState object
    	        MultiSelectState mss = MultiSelectState.getInstance(dataStore);
   	        	try
   	        	{

     	        // Each selected value is either "prefix:n" or "n" and gives a content-element
     	        // index, e.g. "x:2" and "2" both give 2. A non-numeric value throws
     	        // NumberFormatException and abandons the send.
     	        for (int i=0; i < selected.length; i++)
    	        {
    	        	String selectedItem = selected[i];
    	        	int sel = selectedItem.indexOf(":");
    	        	int index = 0;
    	        	if (sel >= 0)
    	        		index = Integer.parseInt(selectedItem.substring(sel + 1));
    	        	else
    	        		index = Integer.parseInt(selectedItem);
    	        	inStream = doc.getContentElement(index);
    	        	try
    	        	{
    	        	String filename = inStream.getFilename();
    	        	// The first element's file name is kept to derive the download file name after
    	        	// the zip is written.
    	        	if (i == 0)
    	        		firstFilename = filename;
    	        	// Each entry gets a unique name from normalizeFilename, since a zip cannot
    	        	// usefully hold two entries with the same name.
    	        	ZipEntry myEntry = new ZipEntry(normalizeFilename(filename,filenamesList));
    	        	casheOutputStream.putNextEntry(myEntry);

   	                // nBytesRead starts at 0, so the first pass writes nothing and then reads.
   	                // When read returns -1 the loop ends before that value is used as a length.
   	                byte[] nextBytes = new byte[8192];
   	                int   nBytesRead = 0;

   	                while ( nBytesRead != -1 )
   	                {
   	                	casheOutputStream.write( nextBytes, 0, nBytesRead );
   	                    nBytesRead = inStream.read( nextBytes );
   	                }
   	                casheOutputStream.closeEntry();
    	        	}
    	        	finally
    	        	{
   	                // The element stream is closed even when writing the entry fails, before the
   	                // next element is opened.
   	                inStream.close();
    	        	}
    	        }
   	        	}
   	        	finally
   	        	{
  	            // Closing the zip stream in the outer finally writes the zip's trailing directory,
  	            // so the file is complete before it is attached.
  	            casheOutputStream.close();
   	        	}
  	            FileInputStream casheInputStream = new FileInputStream( casheFile );	
   		        // set file name of the downloaded file
   		        if (mss.downloadFileName == null)
   		        {
   		        	// The download name is set only when unset: the first file name without its
   		        	// last extension, e.g. report.pdf gives report and README stays README.
   		        	int pos = firstFilename.lastIndexOf('.');
   		        	if (pos < 0)
   		        		mss.downloadFileName = firstFilename;
   		        	else
   		        		mss.downloadFileName = firstFilename.substring(0, pos);
   		        }

  	            casheInputStream.close();
  	            
   		        // set the content for the message part with comment
   		        if (comment != null && comment.length() > 0)
   		        {
   		        	// In the zip case the comment part is added before the attachment, so it comes
   		        	// first in the multipart.
   		        	messageBodyPart1.setContent(comment,"text/plain; charset=UTF-8");
   		        	multipart.addBodyPart(messageBodyPart1);
   		        }

   		        // set the content for the attachment part
   		        File attachments = casheFile;
   		        // The attachment reads from the finished cache file; its content type comes from
   		        // the map registered above.
   		        FileDataSource fileDataSource = new FileDataSource(attachments);
   		        fileDataSource.setFileTypeMap(mftm);
   		        messageBodyPart.setDataHandler(new DataHandler(fileDataSource));
   	            messageBodyPart.setDisposition("ATTACHMENT");
   	            // MimeUtility.getEncoding inspects the data and picks 7bit, quoted-printable or
   	            // base64 as the transfer encoding.
   	            messageBodyPart.setHeader("Content-Transfer-Encoding",MimeUtility.getEncoding(fileDataSource));
  			    java.util.Date mytime = new java.util.Date();
   			    
   			    // A user-given name keeps a .zip or .ZIP ending and otherwise gets .zip appended,
   			    // e.g. docs becomes docs.zip, while docs.Zip becomes docs.Zip.zip. With no name,
   			    // the default text, the current date and .zip are used.
   			    if (attachFilename != null && attachFilename.length() > 0)
   			    {
   			    	if (attachFilename.endsWith(".zip") || attachFilename.endsWith(".ZIP"))
   	   	            messageBodyPart.setFileName(attachFilename);
   			    	else
   		   	            messageBodyPart.setFileName(new StringBuffer().append(attachFilename).append(".zip").toString());
   			    }
   			    else
   	            messageBodyPart.setFileName(new StringBuffer().append(wsFileName).append(mytime.toString()).append(".zip").toString());

   	            // add the Multipart to the message
   	            multipart.addBodyPart(messageBodyPart);
   	            // set the Multipart as the message's content
   	            message.setContent(multipart);

       			} //end of zip files
   	        	else//send multiple attachments without zipping
   	        	{
   	        		MultiSelectState.getInstance(dataStore);
    					// Without zipping, each selected element is copied to its own cache file
    					// and added as its own attachment.
    					for (int i=0; i < selected.length; i++)
   	    	        {
    	        			String selectedItem = selected[i];
    		        		int sel = selectedItem.indexOf(":");
    		        		int index = 0;
    		        		if (sel >= 0)
    		        			index = Integer.parseInt(selectedItem.substring(sel + 1));
    		        		else
    		        			index = Integer.parseInt(selectedItem);
    		        		inStream = doc.getContentElement(index);
    		        		inStream.getFilename();

    		        		// create the message part 
   		   	        		messageBodyPart = new MimeBodyPart();
   		   	    	        File casheFile = null;
   		   	        	    casheFile = UploadDownloadFileUtil.initDownloadCacheFile(controller);
   		   	        	    FileOutputStream casheOutputStream = new FileOutputStream(casheFile);

    		   	                byte[] nextBytes = new byte[8192];
    		   	                int   nBytesRead = 0;
    		   	                try
    		   	                {
    		   	                	while ( nBytesRead != -1 )
    		   	                	{
    		   	                		casheOutputStream.write( nextBytes, 0, nBytesRead );
    		   	                		nBytesRead = inStream.read( nextBytes );
    		   	                	}
    		   	                }
    		   	                finally
    		   	                {
    		   	                	// Both the element stream and the cache file are closed before
    		   	                	// the file is wrapped as an attachment, so all bytes are on
    		   	                	// disk.
    		   	                	inStream.close();
    		   	                	casheOutputStream.close();
    		   	                }

  		   		        // set the content for the attachment part
  		   		         File attachments = casheFile;
  		   		         FileDataSource fileDataSource = new FileDataSource(attachments);
  		   		         fileDataSource.setFileTypeMap(mftm);
  		   		         messageBodyPart.setDataHandler(new DataHandler(fileDataSource));
  		   	             messageBodyPart.setDisposition("ATTACHMENT");
  		   	             messageBodyPart.setHeader("Content-Transfer-Encoding",MimeUtility.getEncoding(fileDataSource));
  	   		             // Each attachment carries the element's own file name, so duplicate names
  	   		             // are not renamed in this branch.
  	   		             messageBodyPart.setFileName(inStream.getFilename());
  	   		             // add the Multipart to the message
  	   		             multipart.addBodyPart(messageBodyPart);

  		   	        }//end of for loop

  		   	      		// Here the comment part is added after all attachments, so it comes last
  		   	      		// in the multipart.
  		   	      		if (comment != null && comment.length() > 0)
  		   	      		{
  		   	      			messageBodyPart1.setContent(comment,"text/plain; charset=UTF-8");
  		   	      			multipart.addBodyPart(messageBodyPart1);
  		   	      		}

  	   	 		      // set the Multipart as the message's content
  	   	 		      message.setContent(multipart);
    		}//end of send multiple attachments without zipping

    	}// end of case multicontent
    	else
    	{
	        // set inputstream from parent document.
	        inStream = doc.getContent();
	        // A single-content document has its whole content copied to one cache file and mailed
	        // as one attachment.
	        File casheFile = null;
	        casheFile = UploadDownloadFileUtil.initDownloadCacheFile(controller);
	        FileOutputStream casheOutputStream = new FileOutputStream(casheFile);

	        byte[] nextBytes = new byte[8192];
	        int   nBytesRead = 0;
	        try
	        {
	          while ( nBytesRead != -1 )
	          {
	            casheOutputStream.write( nextBytes, 0, nBytesRead );
	            nBytesRead = inStream.read( nextBytes );
	          }
	        }
	        finally
	        {
	        	inStream.close();
	        	casheOutputStream.close();
	        }

	        // Register the MIME types used for the attachment
	        MimetypesFileTypeMap mftm = new MimetypesFileTypeMap();
	        mftm.addMimeTypes("application/msword doc DOC\napplication/rtf rtf RTF\ntext/plain log LOG txt TXT\nimage/jpeg jpg JPG\napplication/zip ZIP zip");

	        //Create a Multipart
	        Multipart multipart = new MimeMultipart();

	        // create the message part 
	        MimeBodyPart messageBodyPart = new MimeBodyPart();
	        MimeBodyPart messageBodyPart1 = new MimeBodyPart();
	        // The comment part is added first, when present, followed by the attachment.
	        if (comment != null && comment.length() > 0)
	        {
	        	messageBodyPart1.setContent(comment,"text/plain; charset=UTF-8");
	        	multipart.addBodyPart(messageBodyPart1);
	        }

	        // set the content for the attachment part
	        File attachments = casheFile;
	        FileDataSource fileDataSource = new FileDataSource(attachments);
	        fileDataSource.setFileTypeMap(mftm);
	        messageBodyPart.setDataHandler(new DataHandler(fileDataSource));
            messageBodyPart.setDisposition("ATTACHMENT");
            messageBodyPart.setHeader("Content-Transfer-Encoding",MimeUtility.getEncoding(fileDataSource));

            // The attachment is named after the content's own file name.
            messageBodyPart.setFileName(inStream.getFilename());

            // add the Multipart to the message
            multipart.addBodyPart(messageBodyPart);
            // set the Multipart as the message's content
            message.setContent(multipart);
    	}
     }


     // Send the message
     
     Transport tr = mailSession.getTransport("smtp");
     // Connects with the site's mail user and password, then saveChanges updates the message
     // headers before sendMessage delivers to every To and CC address. The transport is closed
     // even when sending fails.
     try
     {
     tr.connect(this.SMTPHost, mailUser, mailPassword);
     message.saveChanges();
     tr.sendMessage(message, message.getAllRecipients());
     }
     finally
     {
     tr.close();
     }
	
     // Reached only after a successful send, since exceptions propagate. Clearing the properties
     // makes the next opening start with an empty form outside ATTACH mode.
     this.setModuleProperty("zipfilename", null);
	 this.setModuleProperty("toAddress", null);
	 this.setModuleProperty("ccAddress", null);
	 this.setModuleProperty("comment", null);
	 this.setModuleProperty("subject", null);
     this.setModuleProperty("command", null);
     this.setModuleProperty("selected", null);
     this.setModuleProperty("mode", null);

     // The return page comes from the returnUrl page parameter.
     String returnURL = this.controller.getPageParameter("returnUrl");
	 this.controller.sendRedirect(returnURL);
  }
//******************************************************************************************************
 public ByteArrayOutputStream encode(String plaintext) throws Exception {

     // Base64-encodes the string's bytes in the platform default charset and returns the encoded
     // bytes in a buffer.
     ByteArrayOutputStream out=new ByteArrayOutputStream();
     byte[] in = plaintext.getBytes();

     // The bytes are copied into a second buffer so writeTo can stream them through the encoder.
     ByteArrayOutputStream inStream= new ByteArrayOutputStream();
     inStream.write(in,0,in.length);

     OutputStream encoder = MimeUtility.encode(out,"base64");
     inStream.writeTo(encoder);
     // Closing the encoder flushes the final partial group with its padding into out.
     encoder.close();
     return out;
 }

 public String encodeAsString(String plaintext) throws Exception {
     // The encoded buffer is turned into text with the platform default charset; base64 output is
     // ASCII, so the charset does not change it.
     return encode(plaintext).toString();
 }

//******************************************************************************************************
  /**
   * Handles the send attach action.
   *
   */
  
  public void onSendAttach(HttpServletRequest request, HttpServletResponse response)
      throws Exception
  {
  	 WcmDataStore dataStore = getDataStore();

	 // The form values are stored as properties before validation, so a warning redirect, or the
	 // attachment-name page, can reuse them.
	 String toAddress = request.getParameter("toAddress");
	 String ccAddress = request.getParameter("ccAddress");
	 String comment = request.getParameter("comment");
	 String subject = request.getParameter("subject");
	 String command = request.getParameter("op");

	 this.setModuleProperty("toAddress", toAddress);
	 this.setModuleProperty("ccAddress", ccAddress);
	 this.setModuleProperty("comment", comment);
	 this.setModuleProperty("subject", subject);

	 String[] selected = null;
	 // The ticked elements arrive as selectCheckBox values from the list column enabled in
	 // onStartPage.
	 selected = MultiTransferElementUtil.getParameterValues(request, "selectCheckBox");

	 if(toAddress == null || toAddress.length() == 0)
	 {
		sendWarningMsg(SendMailOperation.wsToWarning);
		return;
	 }

	 // With no element ticked the user gets a warning and no mail is built.
	 if(selected == null || selected.length == 0)
	 {
		sendWarningMsg(SendMailOperation.wsNoElementWarning);
		return;
	 }

     // A single selection is mailed at once as one attachment without zipping, so the
     // attachment-name page is skipped.
     if (selected.length == 1)
     {
         // The session, recipient and subject handling here follows onSendMail.
         Properties props = new Properties();
         props.put("mail.smtp.host", this.SMTPHost);
     	 String mailUser = this.sitePrefs.getMailUser();
     	 String mailPassword = this.sitePrefs.getMailPassword();

         // Create a Session for this application
         Session mailSession = Session.getDefaultInstance(props, null);

         // Construct a MimeMessage for this Session
         MimeMessage message = new MimeMessage(mailSession);

         // Set the 'From', 'To', 'CC', 'Subject', and
         // 'Content' fields of the message
         message.setFrom(new InternetAddress(this.fromAddr,dataStore.getServerCredentials().getUserDisplayName()));
         StringTokenizer st = new StringTokenizer(toAddress, ";");
         while (st.hasMoreTokens()) 
         {
        	 String s = st.nextToken();
             InternetAddress address = new InternetAddress(s);
             message.addRecipient(Message.RecipientType.TO, address);
         }

         st = new StringTokenizer(ccAddress, ";");
         while (st.hasMoreTokens()) 
         {
        	 String s = st.nextToken();
             InternetAddress address = new InternetAddress(s);
             message.addRecipient(Message.RecipientType.CC, address);
         }

         if (subject != null && subject.length() > 0)
        	 message.setSubject(formatStringStripEOL(subject),"UTF-8");

         message.setHeader("Java Mailer 1.2", "FILENET");
         message.setSentDate(new Date());
         
         TransportInputStream inStream;
         String id = this.controller.getPageParameter("id");
         String encodedObjectStoreName = this.controller.getPageParameter("objectStoreName");

         com.fentanix.wcm.api.ObjectStore objectStore = ObjectFactory.getObjectStore(WcmEncodingUtil.decodeLabel(encodedObjectStoreName), getSession());
         Document doc = (Document)objectStore.getObject(BaseObject.TYPE_DOCUMENT,id);
    		
         // The index is parsed after the colon; with no colon, indexOf gives -1 and the +1 makes
         // the whole value parsed, so "3" and "x:3" both give 3.
         int index = Integer.parseInt(selected[0].substring(selected[0].indexOf(":") + 1));
		 inStream = doc.getContentElement(index);
       
    	 File casheFile = null;
    	 casheFile = UploadDownloadFileUtil.initDownloadCacheFile(controller);

    	 FileOutputStream casheOutputStream = new FileOutputStream(casheFile);
    	 
    	 byte[] nextBytes = new byte[8192];
    	 int   nBytesRead = 0;

    	 try
    	 {
    	 	while ( nBytesRead != -1 )
    	 	{
    	 		casheOutputStream.write( nextBytes, 0, nBytesRead );
    	 		nBytesRead = inStream.read( nextBytes );
    	 	}
    	 }
    	 finally
    	 {
    	 	inStream.close();
    	 	casheOutputStream.close();
    	 }

         // Register the MIME types used for the attachment
         MimetypesFileTypeMap mftm = new MimetypesFileTypeMap();
         mftm.addMimeTypes("application/msword doc DOC\napplication/rtf rtf RTF\ntext/plain log LOG txt TXT\nimage/jpeg jpg JPG\napplication/zip ZIP zip");

         //Create a Multipart
         Multipart multipart = new MimeMultipart();

         // create the message part 
         MimeBodyPart messageBodyPart = new MimeBodyPart();
         MimeBodyPart messageBodyPart1 = new MimeBodyPart();
         if (comment != null && comment.length() > 0)
         {
         	messageBodyPart1.setContent(comment,"text/plain; charset=UTF-8");
         	multipart.addBodyPart(messageBodyPart1);
         }

         // set the content for the attachment part
         File attachments = casheFile;
         FileDataSource fileDataSource = new FileDataSource(attachments);
         fileDataSource.setFileTypeMap(mftm);
         messageBodyPart.setDataHandler(new DataHandler(fileDataSource));
         messageBodyPart.setDisposition("ATTACHMENT");
         messageBodyPart.setHeader("Content-Transfer-Encoding",MimeUtility.getEncoding(fileDataSource));

         // The attachment is named after the selected element's file name.
         messageBodyPart.setFileName(inStream.getFilename());

         // add the Multipart to the message
         multipart.addBodyPart(messageBodyPart);
         // set the Multipart as the message's content
         message.setContent(multipart);

         Transport tr = mailSession.getTransport("smtp");
         try
         {
         tr.connect(this.SMTPHost, mailUser, mailPassword);
         message.saveChanges();
         tr.sendMessage(message, message.getAllRecipients());
         }
         finally
         {
         tr.close();
         }

         // After a direct send the stored properties are cleared as in onSendMail, so the form
         // starts empty next time.
         this.setModuleProperty("zipfilename", null);
         this.setModuleProperty("toAddress", null);
         this.setModuleProperty("ccAddress", null);
         this.setModuleProperty("comment", null);
         this.setModuleProperty("subject", null);
         this.setModuleProperty("command", null);
         this.setModuleProperty("selected", null);
         this.setModuleProperty("mode", null);

         String returnURL = this.controller.getPageParameter("returnUrl");
         this.controller.sendRedirect(returnURL);
     }
	 else
	 {
		 // Several selected elements lead to the attachment-name page; the first selection
		 // supplies the proposed zip name.
		 String id = this.controller.getPageParameter("id");
          String encodedObjectStoreName = this.controller.getPageParameter("objectStoreName");

	     com.fentanix.wcm.api.ObjectStore objectStore = ObjectFactory.getObjectStore(WcmEncodingUtil.decodeLabel(encodedObjectStoreName), getSession());
	     Document doc = (Document)objectStore.getObject(BaseObject.TYPE_DOCUMENT,id);

     	 String selectedItem = selected[0];
   	     int sel = selectedItem.indexOf(":");
    	 int index = 0;
    	 if (sel >= 0)
    	 	index = Integer.parseInt(selectedItem.substring(sel + 1));
    	 else
    	 	index = Integer.parseInt(selectedItem);
    	 TransportInputStream inStream = doc.getContentElement(index);
    	 String filename = inStream.getFilename();
    	 String zipfilename = null;

         // The extension is replaced by .zip only when the dot is past the first character:
         // report.pdf gives report.zip, .profile gives .profile.zip and notes gives notes.zip. An
         // empty name uses the fallback text.
         if (filename != null && filename.length() > 0)
         {
        	 int pos = filename.lastIndexOf('.');
        	 if (pos > 0)
        		 zipfilename = new StringBuffer().append("").append(filename.substring(0,pos)).append(".zip").toString();
        	 else
        		 zipfilename = new StringBuffer().append("").append(filename).append(".zip").toString();
         }
         else
        	 zipfilename = new StringBuffer().append("").append(wsNoFileName.toString(this.locale)).append(".zip").toString();

         // These properties drive the next request: mode ATTACH makes initialize build the name
         // page, and onSendMail later reads the selection and addresses from them.
         this.setModuleProperty("zipfilename", zipfilename);
         this.setModuleProperty("command", command);
         this.setModuleProperty("selected", selected);
         this.setModuleProperty("mode", ATTACH);
		 //refresh the current page
         String redirectUrl = getPageUrl();
		 // Redirecting to this page's own URL reruns initialize, now in ATTACH mode.
		 this.controller.sendRedirect(redirectUrl);          
	 }
  }
//******************************************************************************************************
  private static void transferContent(InputStream inStream,OutputStream outStream)
  {
    // Copies in 8192-byte blocks with the same zero-length first write as the other loops. On
    // normal completion both streams are left open for the caller.
    try
    {
      byte[] nextBytes = new byte[8192];
      int   nBytesRead = 0;

      while ( nBytesRead != -1 )
      {
        outStream.write( nextBytes, 0, nBytesRead );
        nBytesRead = inStream.read( nextBytes );
      }

    }
    catch (IOException e)
    {
      // On an I/O error the exception is printed and both streams are closed, with errors from
      // closing ignored.
      System.out.println(e);
      try
      {
        outStream.close();
        inStream.close();
      }
      catch (IOException ex) { } // We ignore any exception
    }
  }
//******************************************************************************************************
  /**
   * This method is used to send warning message to client.
   *
   */

  protected void sendWarningMsg(WcmString wsWarning)
  throws Exception
  {
	 // Setup the return URL
    WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), new StringBuffer().append(getBasePath()).append("/operations/WcmWarningPrompt.jsp").toString()));
	// Both the title and the path label of the prompt use the operation title; pathValue is the
	// label selected in the authoring state.
	url.addParameter("title", this.wsTitle.toString(this.locale), true);
	url.addParameter("path", this.wsTitle.toString(this.locale), true);
	url.addParameter("pathValue", this.state.selectedLabel, true);
	url.addParameter("warning", wsWarning.toString(this.locale), true);
	// returnUrl and selectUrl both point at the base URL tagged with the current window id.
	// selectEventTarget and selectEventName name this module and an Update event as the prompt's
	// continue target.
	url.addParameter("returnUrl", WcmUi.encodeWindowId(getController().getWindowId(), ( getBaseUrl())));
	WcmURLBuilder continueUrl =  new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), (getBaseUrl())));
	url.addParameter("selectEventTarget", getName());
	url.addParameter("selectEventName", "Update");
	url.addParameter("selectUrl", continueUrl.toString());

	// Send a redirect request to the browser
	getController().sendRedirect(url.toString());
  }
//******************************************************************************************************
  private boolean HasMultiContent(String id, int objectType, String objectStoreName) throws Exception
  {
	  // Only documents can be multi-element; for every other type the method returns false.
	  boolean multi = false;
      if (objectType == BaseObject.TYPE_DOCUMENT)
      {
	      // now check to make sure that it has content.
	      Set msRoles = sitePrefs.getMultiDownloadAccessRoles();
	      // The check stops early unless the user holds one of the multi-download roles and the
	      // document has content.
	      if (!this.accessRoles.checkRoleAccess(msRoles) || !this.adp.documentHasContent(objectStoreName, id))
	      	return false;
		
	      // The document is fetched through the session held in the data store's server
	      // credentials.
	      ObjectStore os = ObjectFactory.getObjectStore(objectStoreName, getDataStore().getServerCredentials().getSession());    
	      Document doc = (Document)os.getObject(objectType,id);
	      int[] types = doc.getContentElementObjectTypes();
	      if (types ==  null)
	    	  return false;
	      boolean hascontent = false;
	      // multi turns true at the second element whose type code is 1038, e.g. [1038, 5, 1038]
	      // gives true, while a single match leaves it false.
	      for (int i=0;i<types.length;i++)
	      {
	    	  if (types[i] == 1038)
	    	  {
	    		  if (hascontent)
	    			  multi = true;
	    		  hascontent = true;
	    	  }
	      }
      }
	  return multi;
  }
//******************************************************************************************************
  private com.fentanix.wcm.api.Session getSession() throws Exception
  {
	  // Returns the repository session of the current server credentials, used for the
	  // object-store lookups in the send handlers.
	  WcmServerCredentials cred = getDataStore().getServerCredentials();
	  com.fentanix.wcm.api.Session session = cred.getSession();
	  
	  return session;
  }
//******************************************************************************************************
  protected boolean showMultiSelectOperations(String id, int objectType, String objectStoreName) throws Exception
  {
      // True only for documents that have content when the user holds one of the multi-save roles;
      // all other types give false.
      if (objectType == BaseObject.TYPE_DOCUMENT)
      {
	      // now check to make sure that it has content.
	      Set msRoles = sitePrefs.getMultiSaveAccessRoles();
	      if (this.accessRoles.checkRoleAccess(msRoles) && this.adp.documentHasContent(objectStoreName, id)) return true;
      }
	  return false;
  }

//******************************************************************************************************
   private boolean HasAccess(String id, int objectType, String objectStoreName) throws Exception
  {
	   // Non-document types are always reported as accessible.
	   boolean access = true;
       if (objectType == BaseObject.TYPE_DOCUMENT)
       {
    	   ObjectStore os = ObjectFactory.getObjectStore(objectStoreName, getDataStore().getServerCredentials().getSession());    
           Document doc = (Document)os.getObject(objectType,id);
           try
           {
        	   // Access is tested by opening the content and closing it at once. Any exception,
        	   // such as a denied or missing content, counts as no access and hides the attach
        	   // button.
        	   doc.getContent().close();
           }
           catch (Exception e)
           {
        	   access = false;
           }
       }
	   return access;
  }

}
