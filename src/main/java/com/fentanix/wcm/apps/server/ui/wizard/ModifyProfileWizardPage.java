/*
 * Renders a wizard form that shows how an email will be added under a selected profile and lets
 * the user adjust the options the profile leaves editable: save as .msg, save as .txt,
 * attachments, links, local copy deletion, single-record declaration and email class use.
 * initialize loads the profile, stored filenames, error text and page parameters from the shared
 * authoring state and controller. render writes the form, hiding or locking each row according to
 * the profile's hidden, editable and read-only flags. On finish, getValidationInfo reads the
 * posted choices into fields, panelValidate checks them, and readForm builds an addprofile XML
 * string that is stored in the authoring state under "result".
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.ThickClientIntegrationException;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.OutlookProfile;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Acts as both a sequence panel and a validating panel, but only initialize, render, panelFinish,
 * panelValidate, getSummary and onReset hold logic; panelInit, panelCancel and panelSave are
 * empty, and isFinished always reports true.
 */
public class ModifyProfileWizardPage extends WcmUiModule implements WcmSequencePanelInterface, WcmPanelValidationInterface {

    /**
     * The default pattern is just the placeholder, so the heading shows whatever text the
     * configured profile label resolves to for the locale.
     */
    private static WcmString ws             = new WcmString("server.ModifyProfileWizardPage.Profile"        , "{0}"         );
    private static WcmString wsEmailMsg     = new WcmString("server.ModifyProfileWizardPage.emailMsg"     , "Add email as .msg file");
    private static WcmString wsEmailTxt     = new WcmString("server.ModifyProfileWizardPage.emailTxt"     , "Add email as .txt file");
    private static WcmString wsEmailMsgOpt  = new WcmString("server.ModifyProfileWizardPage.emailMsgOption"     , "Add As Message Options");
    private static WcmString wsEmailTextOpt = new WcmString("server.ModifyProfileWizardPage.emailTextOption"     , "Add As Text Options");
    private static WcmString wsEmailGenOpt   = new WcmString("server.ModifyProfileWizardPage.emailGenOption"     , "General Options");
    private static WcmString wsAttachmentsOpt   = new WcmString("server.ModifyProfileWizardPage.attachmentsOption"     , "Attachment(s) Options");
    private static WcmString wsValue = new WcmString("server.ModifyProfileWizardPage.Value", "Value");
    private static WcmString wsMsg = new WcmString("server.ModifyProfileWizardPage.msg", ".msg");

    private static WcmString wsTxt = new WcmString("server.ModifyProfileWizardPage.txt", ".txt");
    private static WcmString wsEntryTemplate = new WcmString("server.ModifyProfileWizardPage.EntryTemplate", "Entry Template");
    /**
     * Shown in the Entry Template column whenever the profile has no entry template for that
     * component.
     */
    private static WcmString wsNone = new WcmString("server.ModifyProfileWizardPage.None", "Not specified.  Use Add Document Wizard.");
    private static WcmString wsCreateLinks = new WcmString("server.ModifyProfileWizardPage.CreateLinks", "Create links");
    private static WcmString wsDeleteLC = new WcmString("server.ModifyProfileWizardPage.KeepLC", "Delete local copy");
    private static WcmString wsDeclareSngl = new WcmString("server.ModifyProfileWizardPage.DeclareSR", "Declare as single record");
    private static WcmString wsYes = new WcmString("server.ModifyProfileWizardPage.Yes", "Yes");
    private static WcmString wsNo = new WcmString("server.ModifyProfileWizardPage.No", "No");
    /**
     * Has its own resource key apart from wsYes, and is used only for the link rows, so its text
     * can be translated separately.
     */
    private static WcmString wsYes1 = new WcmString("server.ModifyProfileWizardPage.1Yes", "Yes");
    private static WcmString wsYesCascade = new WcmString("server.ModifyProfileWizardPage.YesCascade", "Yes, Cascade Delete");
    
    private static WcmString wsAttach = new WcmString("server.ModifyProfileWizardPage.Attach", "Attachments");
    private static WcmString wsError = new WcmString("server.ModifyProfileWizardPage.Error", "Error: ");
    private static WcmString wsFilename = new WcmString("server.ModifyProfileWizardPage.Filename", "Filename");
    /**
     * The placeholder is filled with the configured class label in render, so the row reads "Use
     * Email" followed by that label.
     */
    private static WcmString wsUseEmailClass = new WcmString("server.ModifyProfileWizardPage.UseEmailClass", "Use Email {0}");

    protected WcmController controller;
    /**
     * Read from the authoring state under "profile" in initialize; render, readForm,
     * getValidationInfo and getSummary's second branch all dereference it, so it must be set
     * before they run.
     */
    private OutlookProfile selectedOP = null;
    private WcmAuthoringState authoringState;

    private String subject = "";
    /**
     * Each character of this string is forbidden in the message and text filenames; panelValidate
     * walks it one character at a time.
     */
    private String badchars = "";
    private String textFilename = "";
    private String msgFilename = "";
    /**
     * These three flags are set only by getValidationInfo and read only by panelValidate, which
     * rejects the panel when all three are false.
     */
    private boolean useMessage = false;
    private boolean useText = false;
    private boolean useAttach = false;
    /**
     * Loaded from the authoring state under "error"; when non-null, render shows it in a read-only
     * text area above the options.
     */
    private String  errorMsg = "";

    /**
     * Starts true and is set false in panelFinish only after panelValidate returns true.
     */
    public boolean error = true;
    
    protected PrefsLabel profileLabel;
    protected PrefsLabel classLabel;
	
	public void initialize()
    		throws Exception
	{
		// The authoring data provider is fetched only to obtain the authoring state, which is the
		// store shared by the wizard's pages.
		WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		
		profileLabel = LabelConfiguration.getConfiguredLabel("Profile");
		
		classLabel = LabelConfiguration.getConfiguredLabel("Class");

		// Values passed between wizard pages go through this state object, such as "profile",
		// "error", "textFilename", "msgFilename", "attachments" and "result".
		authoringState = WcmAuthoringState.getInstance(adp);
		
        controller = getController();
		
		selectedOP = (OutlookProfile)authoringState.getValue("profile");
		
		// Must hold a non-null string before panelValidate runs with useMessage or useText set,
		// because that method reads its length.
		badchars = controller.getPageParameter("invalidcharacters");
		
		errorMsg = (String)authoringState.getValue("error");
		
		// setup the files as the subject names
 		try {
			// The subject becomes the default name for both files whenever no filename was stored
			// earlier in the authoring state.
			subject = controller.getPageParameter("subject");
			
			textFilename = (String)authoringState.getValue("textFilename");
			msgFilename = (String)authoringState.getValue("msgFilename");
			
			if (textFilename==null) textFilename = subject;
			if (msgFilename==null) msgFilename = subject;
		}
		catch (Exception e) {
			subject = "";
		}

		// Repeats the fallback outside the try block, so a filename that was still null when an
		// exception reset the subject ends up as the empty subject.
		if (textFilename==null) textFilename = subject;
		if (msgFilename==null) msgFilename = subject;
	}

	/**
	 * Checks run in a fixed order: message filename, then text filename, then that at least one
	 * element is chosen. Each failure throws a ThickClientIntegrationException that wraps a
	 * localized WcmException and the window's "_COMMAND" call instead of returning false.
	 * getValidationInfo must run first so that the flags and filenames reflect the posted form.
	 */
	public boolean panelValidate()
    		throws Exception
    {    
    	// validate the messages
		if (useMessage) {
			// we require a filename
			if (msgFilename == null || msgFilename.length()==0) {
			    WcmException exc = new WcmException(locale,"server.ModifyProfileWizardPage.NoMsgFilename","No filename for message.");
		        CommandCall cc = (CommandCall)getController().getWindowProperty("_COMMAND");
				
			    throw new ThickClientIntegrationException(exc, controller, cc);
			}
    		
    		// Reports only the first forbidden character found. Example: with badchars "/:" and
    		// msgFilename "a:b/c", the check for '/' runs first and finds it, so the error names
    		// '/'.
    		for (int i=0 ; i<badchars.length() ; i++) {
    			if (msgFilename.indexOf(badchars.charAt(i)) != -1) {
    			    WcmException exc = new WcmException(locale,"server.ModifyProfileWizardPage.BadMsgFilename","Filename for message contains invalid character: {0}", Character.toString(badchars.charAt(i)));
    		        CommandCall cc = (CommandCall)getController().getWindowProperty("_COMMAND");
    				
    			    throw new ThickClientIntegrationException(exc, controller, cc);
    			}
    		}
		}
		
		if (useText) {
			// we require a filename
			if (textFilename == null || textFilename.length()==0) {
			    WcmException exc = new WcmException(locale,"server.ModifyProfileWizardPage.NoTxtFilename","No filename for text.");
		        CommandCall cc = (CommandCall)getController().getWindowProperty("_COMMAND");
				
			    throw new ThickClientIntegrationException(exc, controller, cc);
			}
    		
    		for (int i=0 ; i<badchars.length() ; i++) {
    			if (textFilename.indexOf(badchars.charAt(i)) != -1) {
    			    WcmException exc = new WcmException(locale,"server.ModifyProfileWizardPage.BadTxtFilename","Filename for text contains invalid character: {0}", Character.toString(badchars.charAt(i)));
    		        CommandCall cc = (CommandCall)getController().getWindowProperty("_COMMAND");
    				
    			    throw new ThickClientIntegrationException(exc, controller, cc);
    			}
    		}
		}

		// need to add something
		if (!useText && !useAttach && !useMessage) {
		    WcmException exc = new WcmException(locale,"server.ModifyProfileWizardPage.DoNothing","At least one element must be added.");
	        CommandCall cc = (CommandCall)getController().getWindowProperty("_COMMAND");
			
		    throw new ThickClientIntegrationException(exc, controller, cc);
		}
		
    	return true;
    }
	
	/**
	 * Errors from this panel surface as exceptions thrown by panelValidate, not through this
	 * iterator.
	 */
	public Iterator getValidationErrors()
	{
		return(null);
	}
	
	public void panelInit()
	        throws Exception
	{
	}
	
    public void panelCancel(HttpServletRequest request, HttpServletResponse response)
    		throws Exception
    {
    }

    public boolean isFinished()
    		throws Exception
    {
        return true;
    }

    public void panelSave(HttpServletRequest request, HttpServletResponse response)
    		throws Exception
    {
    }           
    
    /**
     * Order matters here. getValidationInfo copies the posted choices into the fields before
     * panelValidate checks them. Only then is the XML from readForm stored under "result". If
     * panelValidate throws, the method exits before "result" is written.
     */
    public void panelFinish(HttpServletRequest request, HttpServletResponse response)
    		throws Exception
    {
       	getValidationInfo(request);

    	readForm(request);
    	
		if (! panelValidate())
		{
			error = true;
			return;
		}
		error = false;

    	authoringState.setValue("result",readForm(request));
    }

    /**
     * Returns "" when the label or its resource for the locale is null; otherwise it returns the
     * HTML-encoded resource text.
     */
    private String getEncodedString(PrefsLabel prefsLabel) {
        String encodedStr = "";
        if ( prefsLabel != null ) {
            String label = prefsLabel.getResource(locale);
            if ( label != null ) {
                encodedStr = WcmEncodingUtil.encodeHTML(label);
            }
        }
        return encodedStr;
	}
    
    /**
     * Form field names written here are the ones getValidationInfo and readForm read back:
     * saveMsg, filenameMsg, saveTxt, filenameTxt, establishLinks, deleteItem, declareSingle,
     * useEmailClass and attach followed by an index. Renaming one on either side breaks the round
     * trip. profileLabel, classLabel and selectedOP must be non-null here.
     */
    public void render(Writer w)
    		throws Exception
    {
        // Opens the form that is closed by the final write at the end of this method.
        w.write(getEventFormTag(null));

		// use a table to make things look nice
        w.write("<table width=\"100%\" cellspacing=\"0\" cellpadding=\"3\" border=\"0\">\n");
    	w.write("<tr><td>\n");  
        
    	w.write("<table width=\"100%\" cellspacing=\"0\" cellpadding=\"3\" border=\"0\">\n");
    	
        w.write("<tr>");

        w.write("<td class=\"wcmPathLabel\">" + ws.toString(locale, profileLabel.getResource(locale)) + ": \n" );
        w.write("<span class=\"wcmPathLinkEnd\">" + getEncodedString(selectedOP.getLabel()) + "</span></td>");

        w.write("</tr></table></td>\n");
        
		w.write("</tr><tr>\n");
		
		// The error text is HTML-encoded so its markup cannot break out of the textarea.
		if (errorMsg != null) {
			w.write("<textarea class='wcmInstructionText' readonly width='100%' wrap='soft' cols='60' rows='4' style='width: 100%;'>"+
					wsError.toString(locale) + WcmEncodingUtil.encodeHTML(errorMsg)+"</textarea></tr><tr>\n"); 
		}
		w.write("<table width=\"100%\" cellspacing=\"0\" cellpadding=\"3\" border=\"0\">\n"); 

		// When the message section is hidden, no saveMsg or filenameMsg field is posted, and
		// readForm falls back to the profile defaults and the stored msgFilename.
		if( selectedOP.getMessageHidden() == false )
		{
	        w.write("<tr height=\"26px\"><td class=\"wcmListViewHeader\"></td><td class=\"wcmListViewHeader\">" + 
	        		wsEmailMsgOpt.toString(locale)+"</td>" +
	        		"<td class=\"wcmListViewHeader\">" + wsValue.toString(locale)+"</td>\n" );
			w.write("</tr>");
			w.write("<tr>\n");
			w.write("<td></td>");
			w.write("<td id=\"emailMsg\" name=\"emailMsg\" class=\"wcmListViewRowEven\">" + wsEmailMsg.toString(locale) + "</td>\n");

			// the user can edit this, so we need to add a menu
			if (selectedOP.getMessageEditable())
			{
				// find out what we have to do, Default Save message
	        	w.write("<td class=\"wcmListViewRowEven\">");
	        	w.write("<select size='1' class='wcmFormMenu' name='saveMsg'>");
	
	            w.write("<option value='save'" + (selectedOP.getDefaultSaveMessage() ? " selected" :"") + ">" +
	                    wsYes.toString(locale) + "</option>\n");
	            w.write("<option value='skip'" + (selectedOP.getDefaultSaveMessage() ? "" :" selected") + ">" +
	                    wsNo.toString(locale) + "</option>\n");
	        	w.write("</select>");
	        	w.write("</td>");
			}
			else {
				// need to output the value
				if (selectedOP.getDefaultSaveMessage())
			        w.write("<td class=\"wcmListViewRowEven\">" + wsYes.toString(locale) + "</td>");
				else
			        w.write("<td class=\"wcmListViewRowEven\">" + wsNo.toString(locale) + "</td>");
			}
			w.write("</tr>");
			w.write("<tr>");
			w.write("<td class=\"wcmListViewRowOdd\"></td>\n");
			w.write("<td class=\"wcmListViewRowOdd\">" + wsFilename.toString(locale) + "</td>\n");
			w.write("<td class=\"wcmListViewRowOdd\">\n");

			// When the message is fixed to not be saved, the filename box is disabled and empty;
			// browsers do not submit disabled controls, so filenameMsg is then missing from the
			// request.
			if (!selectedOP.getMessageEditable() && selectedOP.getDefaultSaveMessage()==false)
				w.write("<input disabled type='text' id=\"filenameMsg\" name=\"filenameMsg\" value=''>\n" + wsMsg.toString(locale));
			else
				w.write("<input type='text' id=\"filenameMsg\" name=\"filenameMsg\" value=\"" +
						(msgFilename == null ? null : WcmEncodingUtil.encodeHTML(msgFilename)) + "\">\n" + wsMsg.toString(locale));
			w.write("</td>\n</tr>");

			w.write("<tr height=\"26px\">\n");
			w.write("<td class=\"wcmListViewRowEven\"></td><td class=\"wcmListViewRowEven\">" + 
					wsEntryTemplate.toString(locale) + "</td>");
			// Resolving the template name calls getEntryTemplateName, which fetches the template
			// document from the object store each time the page renders.
			if (selectedOP.getMessageEntryTemplate() != null &&
					selectedOP.getMessageEntryTemplate().length() != 0) {
				w.write("<td class=\"wcmListViewRowEven\">" + WcmEncodingUtil.encodeHTML(getEntryTemplateName(selectedOP.getMessageEntryTemplate())) + "</td>");
			}
			else {
				w.write("<td class=\"wcmListViewRowEven\">" + wsNone.toString(locale) + "</td>");
			}
			w.write("</tr>");						
		}

		// The text section mirrors the message section with the field names saveTxt and
		// filenameTxt and the .txt suffix.
		if( selectedOP.getTextHidden() == false )
		{
			w.write("<tr height=\"26px\"><td class=\"wcmListViewHeader\"></td><td class=\"wcmListViewHeader\">" + 
	        		wsEmailTextOpt.toString(locale) + "</td>" +
					"<td class=\"wcmListViewHeader\"></td>\n" );
			w.write("</tr>");
			w.write("<tr>\n");
			w.write("<td></td>");
			w.write("<td id=\"saveTxt\" name=\"saveTxt\" class=\"wcmListViewRowEven\">" + wsEmailTxt.toString(locale) + "</td>\n");
			
			// the user can edit this, so we need to add a menu
			if (selectedOP.getTextEditable())
			{
				// find out what we have to do, Default Save text
	        	w.write("<td class=\"wcmListViewRowEven\">");
	        	w.write("<select size='1' class='wcmFormMenu' name='saveTxt'>");
	
	            w.write("<option value='save'" + (selectedOP.getDefaultSaveText() ? " selected" :"") + ">" +
	                    wsYes.toString(locale) + "</option>\n");
	            w.write("<option value='skip'" + (selectedOP.getDefaultSaveText() ? "" :" selected") + ">" +
	                    wsNo.toString(locale) + "</option>\n");
	        	w.write("</select>");
	        	w.write("</td>");
			}
			else {
				// need to output the value
				if (selectedOP.getDefaultSaveText())
			        w.write("<td class=\"wcmListViewRowEven\">" + wsYes.toString(locale) + "</td>");
				else
			        w.write("<td class=\"wcmListViewRowEven\">" + wsNo.toString(locale) + "</td>");
			}
			w.write("</tr>");
			w.write("<tr>");
			w.write("<td class=\"wcmListViewRowOdd\"></td>\n");
			w.write("<td class=\"wcmListViewRowOdd\">" + wsFilename.toString(locale) + "</td>\n");
			w.write("<td class=\"wcmListViewRowOdd\">\n");
			if (!selectedOP.getTextEditable() && selectedOP.getDefaultSaveText()==false)
				w.write("<input disabled type='text' id=\"filenameTxt\" name=\"filenameTxt\" value=''>\n" + wsTxt.toString(locale));
			else
				w.write("<input type='text' id=\"filenameTxt\" name=\"filenameTxt\" value=\"" +
						(textFilename == null ? null : WcmEncodingUtil.encodeHTML(textFilename)) + "\">\n" + wsTxt.toString(locale));
			w.write("</td>\n</tr>");

			w.write("<tr height=\"26px\">\n");
			w.write("<td class=\"wcmListViewRowEven\"></td><td class=\"wcmListViewRowEven\">" + 
					wsEntryTemplate.toString(locale) + "</td>");
			if (selectedOP.getTextEntryTemplate() != null &&
					selectedOP.getTextEntryTemplate().length() != 0) {
				w.write("<td class=\"wcmListViewRowEven\">" + WcmEncodingUtil.encodeHTML(getEntryTemplateName(selectedOP.getTextEntryTemplate())) + "</td>");
			}
			else {
				w.write("<td class=\"wcmListViewRowEven\">" + wsNone.toString(locale) + "</td>");
			}
			w.write("</tr>");						
		}
		
		// The General Options header appears when at least one of its three rows is visible.
		if( selectedOP.getLinksHidden() == false || selectedOP.getKlcHidden() == false
				|| selectedOP.getDeclareAsSingleHidden() == false)
		{
			w.write("<tr height=\"26px\"><td class=\"wcmListViewHeader\"></td><td class=\"wcmListViewHeader\">" + 
	        		wsEmailGenOpt.toString(locale)+"</td>" +
					"<td class=\"wcmListViewHeader\"></td>\n" );
			w.write("</tr>");
			
			if( selectedOP.getLinksHidden() == false)
			{
				w.write("<tr\n>");
				w.write("<td class=\"wcmListViewRowEven\"></td>\n");
				w.write("<td class=\"wcmListViewRowEven\">" + wsCreateLinks.toString(locale) +
						"</td>\n");
	
	            // Read-only links show one of three texts. With no links the text is No. With
	            // links and cascade delete it is "Yes, Cascade Delete". With links but no cascade
	            // it is the wsYes1 text.
	            if( selectedOP.getLinksReadOnly())
		        {
		        	String option = "";
		        	
		        	if(selectedOP.getEstablishLinks())
		        	{
		        		if(selectedOP.getCascadeDelete())
		        			option = wsYesCascade.toString(locale);
		        		else
		        			option = wsYes1.toString(locale);
		        	}
		        	else
		        		option = wsNo.toString(locale);
	
	            	w.write("<td class=\"wcmListViewRowEven\">" + option + "</td>");

		        }
		        else
		        {
		            // The three option values map in readForm as follows: "create" gives links
		            // true and cascade false, "cascade" gives both true, and any other value gives
		            // both false.
		            w.write("<td class=\"wcmListViewRowEven\"><select size='1' class='wcmFormMenu' name='establishLinks'>\n");
		            w.write("<option value='create'" + (selectedOP.getEstablishLinks() && (selectedOP.getCascadeDelete()==false) ? " selected" :"") + ">" +
		                    wsYes1.toString(locale) + "</option>\n");
		            w.write("<option value='nolinks'" + (selectedOP.getEstablishLinks() ? "" :" selected") + ">" +
		                    wsNo.toString(locale) + "</option>\n");
		            w.write("<option value='cascade'" + ((selectedOP.getEstablishLinks() && selectedOP.getCascadeDelete()) ? " selected" :"") + ">" +
		                    wsYesCascade.toString(locale) + "</option>\n</select>\n");
		            w.write("</td>");
		        }
		        w.write("</tr>");
			}
			
			if( selectedOP.getKlcHidden() == false){
				w.write("<tr\n>");
	            w.write("<td class=\"wcmListViewRowOdd\"></td>\n");
	            w.write("<td class=\"wcmListViewRowOdd\">" + wsDeleteLC.toString(locale) +
	            		"</td>\n");
	            // The row asks about deleting, so it shows the inverse of keepLocalCopy. A profile
	            // that keeps the local copy displays No, and the select's "true" option means
	            // delete.
	            if( selectedOP.getKlcReadOnly()) {
	                w.write("<td class=\"wcmListViewRowOdd\">" +
	                		(selectedOP.getKeepLocalCopy()?wsNo.toString(locale):wsYes.toString(locale)) + "</td>");
	            }
	            else {
		            w.write("<td class=\"wcmListViewRowOdd\"><select size='1' class='wcmFormMenu' name='deleteItem'>\n");
		
		            w.write("<option value='true'" + (selectedOP.getKeepLocalCopy() ? "" :" selected ") + ">" +
		                    wsYes.toString(locale) + "</option>\n");
		            w.write("<option value='false'" + (selectedOP.getKeepLocalCopy() ? " selected " :"") + ">" +
		                    wsNo.toString(locale) + "</option>\n");
		            w.write("</td>");
	            }
				w.write("</tr>");				
			}
			
			if( selectedOP.getDeclareAsSingleHidden() == false){
				w.write("<tr\n>");
	            w.write("<td class=\"wcmListViewRowEven\"></td>\n");
	            w.write("<td class=\"wcmListViewRowEven\">" + wsDeclareSngl + "</td>\n");

	            // The declareSingle values "true" and "false" are copied verbatim into the XML by
	            // readForm.
	            if( selectedOP.getDeclareAsSingleEditable()) {
	                w.write("<td class=\"wcmListViewRowEven\"><select size='1' class='wcmFormMenu' name='declareSingle'>\n");
	                w.write("<option value='true'" + (selectedOP.getDeclareAsSingleRecord() ? " selected " :"") + ">" +
	                        wsYes.toString(locale) + "</option>\n");
	                w.write("<option value='false'" + (selectedOP.getDeclareAsSingleRecord() ? "" :" selected ") + ">" +
	                        wsNo.toString(locale) + "</option>\n");
	                w.write("</td>");
	            } else {
	                w.write("<td class=\"wcmListViewRowEven\">" +
	                        (selectedOP.getDeclareAsSingleRecord() ? wsYes.toString(locale) : wsNo.toString(locale)) + "</td>");
	            }
				w.write("</tr>");				
			}
		}
		// This list drives only the rendered rows and their indices; readForm and
		// getValidationInfo read the names from the controller's "attach" page parameters, so both
		// must list the same names in the same order.
		String[] attach = (String[]) authoringState.getValue("attachments");

		// need to add any attachments with the current folder/entry template
		if (attach!=null && attach.length!=0 && selectedOP.getAttachmentsHidden() == false) {
			w.write("<tr height=\"26px\"><td class=\"wcmListViewHeader\"></td><td class=\"wcmListViewHeader\">" + 
	        		wsAttachmentsOpt.toString(locale)+"</td>" +
					"<td class=\"wcmListViewHeader\"></td>\n" );			w.write("</tr>");
			if( selectedOP.getUseEmailClassHidden() == false ){
				w.write("<tr\n>");
	            w.write("<td class=\"wcmListViewRowEven\"></td>\n");
	            w.write("<td class=\"wcmListViewRowEven\">" + wsUseEmailClass.toString(locale, classLabel.getResource(locale)) +
	            		"</td>\n");
	            if( selectedOP.getUseEmailClassEditable()) {
		            w.write("<td class=\"wcmListViewRowEven\"><select size='1' class='wcmFormMenu' name='useEmailClass'" + 
		            		(selectedOP.getUseEmailClassEditable() ? "" : " disabled") + ">\n");
		
		            w.write("<option value='true'" + (selectedOP.getUseEmailClass() ? " selected " :"") + ">" +
		                    wsYes.toString(locale) + "</option>\n");
		            w.write("<option value='false'" + (selectedOP.getUseEmailClass() ? "" :" selected ") + ">" +
		                    wsNo.toString(locale) + "</option>\n");
		            w.write("</td>");
	            } else {
		            w.write("<td class=\"wcmListViewRowEven\">" + 
		            	(selectedOP.getUseEmailClass() ? wsYes.toString(locale) : wsNo.toString(locale)) + "</td>");
	            }
				w.write("</tr>");				
			}			
	        
			w.write("<tr>\n");
			w.write("<td class=\"wcmListViewHeader\">\n");
			
		    // master checkbox toggles all attachment checkboxes
			if (selectedOP.getAttachmentsEditable())
				w.write("<input type='checkbox' name='master' onClick='javascript: doCheckTheBox();'" +
						(selectedOP.getDefaultSaveAttachments() ? " checked" :"") + ">\n" );
			w.write("</td>");	
			w.write("<td class=\"wcmListViewHeader\">" +
					wsAttach.toString(locale) + "</td>\n");
			w.write("<td class=\"wcmListViewHeader\">" +
					wsEntryTemplate.toString(locale) + "</td>\n");
			boolean useTemplate = false;
			if (selectedOP.getAttachmentsEntryTemplate() != null &&
					selectedOP.getAttachmentsEntryTemplate().length() != 0)
				useTemplate = true;
			String tempName = null;
			if (useTemplate) {
				tempName = WcmEncodingUtil.encodeHTML(getEntryTemplateName(selectedOP.getAttachmentsEntryTemplate()));
			}

			w.write("</tr>");
			// Every row checkbox starts from the profile default. Non-editable rows are disabled
			// and therefore not submitted, which is why the non-editable path in readForm uses the
			// default instead of the request.
			boolean checked = selectedOP.getDefaultSaveAttachments();
			boolean disabled = !selectedOP.getAttachmentsEditable();
			for (int i=0 ; i<attach.length ; i++) {
				String cls = null;
				w.write("<tr>\n");
				
				// Row styles alternate by index: row 0 is even, row 1 is odd, row 2 is even again.
				if (i%2 == 0) cls = "\"wcmListViewRowEven\"";
				else cls = "\"wcmListViewRowOdd\"";
				
				// Checkbox names are "attach" plus the row index. A checked box without a value
				// attribute posts "on", which is the value readForm and getValidationInfo test
				// for.
				w.write("<td class="+cls+"><input type='checkbox' name='attach" + i + "' " + 
						(checked ? " checked" :"") + 
						(disabled ? " disabled" :"") + "></td>\n");

				w.write("<td class="+cls+">" + (attach[i] == null ? null : WcmEncodingUtil.encodeHTML(attach[i])) + "</td>\n");
				
				if (!useTemplate)
					w.write("<td class="+cls+">" + wsNone.toString(locale) + "</td>\n");
				else
					w.write("<td class="+cls+">" + tempName + "</td>\n");
				w.write("</tr>");
			}
	        w.write("<td style='padding: 0px' class='wcmFormMainHeader' colspan='3'><img height='3' width='1'src='images/web/common/Spacer.gif' alt=''>");
	        w.write("</td>");

			// The script writes one assignment per attachment index and reaches the fields through
			// the name returned by getFormName, so it sets every row's checkbox to the master
			// box's state.
			if (attach != null) {
				w.write("<script>\n");
				w.write("function doCheckTheBox()\n");
				w.write("{\n");
				w.write("    var b = document." + getFormName() + ".master.checked;\n");
			for (int ix=0 ; ix<attach.length ; ix++)
					w.write("    document." + getFormName() + ".attach" + ix + ".checked = b;\n");
				w.write("}\n");
				w.write("</script>\n");
			}
			
		}
				
		w.write("</table>");

       	w.write("</form>");	
    }

    /**
     * Returns "none" before a profile is chosen; otherwise it returns the profile label's text for
     * the locale.
     */
    public String getSummary()
    {
		if (selectedOP == null)
			return("none");

        return(selectedOP.getLabel().getResource(locale));
    }
	
	public String getFormName()
	{
		return("modProfile");
	}
	
	/**
	 * Takes the text of the objectstoreid and label elements, decodes each with decodeLabel, and
	 * substitutes the decoded text for the encoded text throughout the fragment. The result is
	 * inserted unescaped into the entrytemplate element by readForm.
	 */
	private String getDecodedEntryTemplateXml(String strET) throws Exception {
		
		String objStoreName = getValue(strET, "objectstoreid");
		String entryTemplateLabel = getValue(strET, "label");
		
		String decodedObjStoreName = WcmEncodingUtil.decodeLabel(objStoreName);
		String decodedLabel = WcmEncodingUtil.decodeLabel(entryTemplateLabel);
		
		String et = WcmStringEditor.replace(strET, objStoreName, decodedObjStoreName, true);
		et = WcmStringEditor.replace(et, entryTemplateLabel, decodedLabel, true);
		
		return(et);
	}

	/**
	 * Decodes the object store id and the document id from the fragment, then loads that document
	 * through the data store's credential session and returns its name.
	 */
	private String getEntryTemplateName(String strET) throws Exception {

		String libID = "";
		String id = "";

		libID = WcmEncodingUtil.decodeLabel(getValue(strET, "objectstoreid"));
		
		id = WcmEncodingUtil.decodeLabel(getValue(strET, "id"));

		WcmServerCredentials cred = getDataStore().getServerCredentials();
	    Session session = cred.getSession();

		// object type 1: document
		Document et = (Document)ObjectFactory.getObjectStore(libID, session).getObject(BaseObject.TYPE_DOCUMENT, id);

		return(et.getName());
	}

	/**
	 * Uses the first opening tag and the first closing tag found. Example: for strIn
	 * "<a><id>42</id></a>" and strSub "id", the opening tag is found at 3 and the closing tag at
	 * 9; iStart moves to 7, and the method returns "42". A self-closing tag yields "", and a
	 * missing tag yields the literal "error".
	 */
	private String getValue(String strIn, String strSub) {
		
		String sBegin = "<"+strSub+">";
		String sEnd = "</"+strSub+">";
		
		int iStart = strIn.indexOf(sBegin);
		int iEnd = strIn.indexOf(sEnd);
		
		if ((iEnd!=-1) && (iStart!=-1)) {
			iStart += sBegin.length();
			return strIn.substring(iStart, iEnd);
		}
		
		// check for the escaped empty return
		sBegin = "<"+strSub+"/>";
		iStart = strIn.indexOf(sBegin);
		if (iStart!=-1)
			return("");
		else {
			return("error");
		}
	}

	/**
	 * Builds the addprofile XML in a fixed element order: id, name, an optional description,
	 * components (message, text, attachments), establishlinks, keeplocalcopy,
	 * declareassinglerecord and useemailclass. Plain text values pass through encodeAmpCode, while
	 * entry template fragments are inserted as XML.
	 */
	private String readForm(HttpServletRequest request)
    		throws Exception
    {
		String result = "<addprofile>\n";
		
		result += "  <id>"+encodeAmpCode(selectedOP.getId())+"</id>\n";
		result += "  <name>"+encodeAmpCode(selectedOP.getLabel().getResource(locale))+"</name>\n";

		if (selectedOP.getDescription()!=null)
			result += "  <description>"+encodeAmpCode(selectedOP.getDescription().getResource(locale))+"</description>\n";

		result += "  <components>\n";

		String filename;
		String res;
		String et;

		// we only need to check for the message if it was addable
		if (selectedOP.getMessageEditable() == false) {
			// user can't add or not add this, they will always get it
			if (selectedOP.getDefaultSaveMessage()) {
				if( selectedOP.getMessageHidden() == true )
					filename = msgFilename;
				else
					filename = request.getParameter("filenameMsg");
				et = selectedOP.getMessageEntryTemplate();
					
				result += "    <component>\n"+
                    	  "      <name>message</name>\n";
				// The ".msg" suffix is appended after escaping, so the user never types it.
				// Example: filename "Q&A" becomes "Q&amp;A.msg".
				result += "      <filename>"+encodeAmpCode(filename)+".msg</filename>\n";

				if (et != null && et.length()!=0)
					result += "      <entrytemplate>"+getDecodedEntryTemplateXml(et)+"</entrytemplate>\n";
				else
					result += "      <entrytemplate/>\n";
				result += "    </component>\n";
			}
			else {
				// if we don't save the message, we don't add the component
			}
		}
		else {
			// check the value
			res = request.getParameter("saveMsg");
			// A missing saveMsg falls back to the profile default, so the message choice survives
			// a form that omitted the menu.
			if (res==null) res = selectedOP.getDefaultSaveMessage() ? "save" : "skip";
			if (res.compareToIgnoreCase("save") == 0) {
				// we want to save this
				filename = selectedOP.getMessageHidden() ? msgFilename : request.getParameter("filenameMsg");

				et = selectedOP.getMessageEntryTemplate();
					
				result += "    <component>\n"+
						  "      <name>message</name>\n";
				result += "      <filename>"+encodeAmpCode(filename)+".msg</filename>\n";

				if (et != null && et.length()!=0)
                    result += "      <entrytemplate>"+getDecodedEntryTemplateXml(et)+"</entrytemplate>\n";
				else
					result += "      <entrytemplate/>\n";
				result += "    </component>\n";
			}
			else {
				// we don't want to save it
			}
		}
		
		// we only need to check for the text if it was addable
		if (selectedOP.getTextEditable() == false) {
			// user can't add or not add this, they will always get it
			if (selectedOP.getDefaultSaveText()) {
				if( selectedOP.getTextHidden() == true )
					filename = textFilename;
				else
					filename = request.getParameter("filenameTxt");
				et = selectedOP.getTextEntryTemplate();
					
				result += "    <component>\n"+
                    	  "      <name>text</name>\n";
				result += "      <filename>"+encodeAmpCode(filename)+".txt</filename>\n";

				if (et != null && et.length()!=0)
					result += "      <entrytemplate>"+getDecodedEntryTemplateXml(et)+"</entrytemplate>\n";
				else
					result += "      <entrytemplate/>\n";
				result += "    </component>\n";
			}
			else {
				// if we don't save the text, we don't add the component
			}
		}
		else {
			// check the value
			res = request.getParameter("saveTxt");
			// Unlike the message, a missing saveTxt is treated as "skip" rather than falling back
			// to the profile default.
			if (res==null) res = "skip";
			if (res.compareToIgnoreCase("save") == 0) {
				// we want to save this
				filename = request.getParameter("filenameTxt");

				et = selectedOP.getTextEntryTemplate();
					
				result += "    <component>\n"+
                          "      <name>text</name>\n";
				result += "      <filename>"+encodeAmpCode(filename)+".txt</filename>\n";

				if (et != null && et.length()!=0)
                    result += "      <entrytemplate>"+getDecodedEntryTemplateXml(et)+"</entrytemplate>\n";
				else
					result += "      <entrytemplate/>\n";
				result += "    </component>\n";
			}
			else {
				// we don't want to save
			}
		}
		
		// we don't use the message value for the attachments
		boolean bAttDef = selectedOP.getDefaultSaveAttachments();

		// The attachments component is always written, even when no attachment is selected; its
		// entrytemplate element appears only when the "attach" page parameter exists.
		result += "    <component>\n";
		result += "      <name>attachments</name>\n";
		
		String[] attach = controller.getPageParameters("attach");
		
		if (attach !=null) {
			// Editable attachments are included only when their checkbox "attach" plus index was
			// posted as "on". Non-editable ones are all included when the profile saves
			// attachments by default, and none are included otherwise.
			if (selectedOP.getAttachmentsEditable()) {
				for (int i=0 ; i<attach.length ; i++) {
					res = request.getParameter("attach"+i);
					if (res!=null && res.compareToIgnoreCase("on") == 0)
						result += "      <attachment>"+encodeAmpCode(attach[i])+"</attachment>\n";
				}
			}
			else if (bAttDef)
				for (int i=0 ; i<attach.length ; i++)
					result += "      <attachment>"+encodeAmpCode(attach[i])+"</attachment>\n";
			et = selectedOP.getAttachmentsEntryTemplate();

			if (et != null && et.length()!=0)
                result += "      <entrytemplate>"+getDecodedEntryTemplateXml(et)+"</entrytemplate>\n";
			else
				result += "      <entrytemplate/>\n";
		}
		
		result += "    </component>\n";
		
		result += "  </components>\n";
		result += "  <establishlinks>\n";
		
        // A read-only or hidden link setting takes the profile's own values. Otherwise the
        // establishLinks select value decides, and an unmatched value writes false for both.
        if( selectedOP.getLinksReadOnly() || selectedOP.getLinksHidden() == true)
        {
        	result += "    <value>" + selectedOP.getEstablishLinks() + "</value>\n";
            result += "    <cascadedelete>" + selectedOP.getCascadeDelete() + "</cascadedelete>\n";
        }
        else
        {
        	// did we ask for the links
			res = request.getParameter("establishLinks");
			if (res.compareToIgnoreCase("create") == 0) {
				result += "    <value>true</value>\n";
				result += "    <cascadedelete>false</cascadedelete>\n";
			}
			else if (res.compareToIgnoreCase("cascade") == 0) {
				result += "    <value>true</value>\n";
				result += "    <cascadedelete>true</cascadedelete>\n";
			}
			else {
				result += "    <value>false</value>\n";
				result += "    <cascadedelete>false</cascadedelete>\n";
			}       	
        }
        
        result += "  </establishlinks>\n";

        if( selectedOP.getKlcReadOnly() || selectedOP.getKlcHidden() == true)
        {
        	result += "  <keeplocalcopy>" + selectedOP.getKeepLocalCopy() + "</keeplocalcopy>\n";
        }
        else
        {
	        // The select asks about deletion, so choosing No posts "false" and the XML records
	        // keeplocalcopy as true.
	        res = request.getParameter("deleteItem");
	        boolean klc = (res.compareToIgnoreCase("false") == 0);
	        result += "  <keeplocalcopy>" + klc + "</keeplocalcopy>\n";
        }
        
        // The posted declareSingle value is used only when the row is editable and the field was
        // actually submitted; otherwise the profile value is written.
        if( selectedOP.getDeclareAsSingleEditable() && request.getParameter("declareSingle") != null)
        {
        		result += "  <declareassinglerecord>" + request.getParameter("declareSingle") + "</declareassinglerecord>\n";
        }
        else
        {
        	result += "  <declareassinglerecord>" + selectedOP.getDeclareAsSingleRecord() + "</declareassinglerecord>\n";
        }
        
        if(selectedOP.getUseEmailClassEditable() && request.getParameter("useEmailClass") != null)
        {
        	result += "  <useemailclass>" + request.getParameter("useEmailClass") + "</useemailclass>";
        }
        else
        {
        	result += "  <useemailclass>" + selectedOP.getUseEmailClass() + "</useemailclass>";
        }
	        
		result += "</addprofile>";

        // round-trip the XML through UTF-8
        byte[] xmlBytes = result.getBytes("UTF-8");
        String unicodeXml = new String(xmlBytes,"UTF-8");
        result = unicodeXml;
		return(result);
	}

	/**
	 * Sets useMessage, useText and useAttach from the posted form for panelValidate. When the
	 * matching input was visible, it also overwrites msgFilename and textFilename with the typed
	 * names; hidden sections keep the names set in initialize.
	 */
	private void getValidationInfo(HttpServletRequest request) {

		String res = request.getParameter("saveMsg");
		// A null saveMsg means no menu was posted, so the profile default decides; an explicit
		// value other than "save" turns the message off.
		if (res==null) {
			// no menu was shown, fall back to the profile default
			if (selectedOP.getDefaultSaveMessage()) {
				useMessage = true;
				if( selectedOP.getMessageHidden() == false )
					msgFilename = request.getParameter("filenameMsg");
			}
			else {
				useMessage = false;
			}
		}
		else if (res.compareToIgnoreCase("save") == 0) {
			// we want to save this
			useMessage = true;
			if( selectedOP.getMessageHidden() == false )
				msgFilename = request.getParameter("filenameMsg");
		}		
		else {
			// we don't want to save this
			useMessage = false;
		}

		res = request.getParameter("saveTxt");
		if (res==null) {
			// no menu was shown, fall back to the profile default
			if (selectedOP.getDefaultSaveText()) {
				useText = true;
				if( selectedOP.getTextHidden() == false )
					textFilename = request.getParameter("filenameTxt");
			}
			else {
				useText = false;
			}
		}
		else if (res.compareToIgnoreCase("save") == 0) {
			// we want to save this
			useText = true;
			if( selectedOP.getTextHidden() == false )
				textFilename = request.getParameter("filenameTxt");
		}		
		else {
			// we don't want to save this
			useText = false;
		}

		// useAttach is cleared on every call, so a previous submission's choice never carries
		// over. It becomes true if any attachment checkbox posted "on", or, for a non-editable
		// profile, if the default saves attachments.
		useAttach = false;
		// we don't use the message value for the attachments
		boolean bAttDef = selectedOP.getDefaultSaveAttachments();

		if (selectedOP.getAttachmentsEditable()) {
			String[] attach = controller.getPageParameters("attach");
			if (attach !=null) {
				for (int i=0 ; i<attach.length ; i++) {
					res = request.getParameter("attach"+i);
					if (res!=null && res.compareToIgnoreCase("on") == 0)
						useAttach = true;
				}
			}
		}
		else {
			if (bAttDef) useAttach = true;
		}
	}

	public void ssetErrorString(WcmString error) throws Exception {}
	
	/**
	 * Clearing "profile" means the next initialize reads a null profile, and the redirect sends
	 * the browser to the wizard's SelectPanel event.
	 */
	public void onReset(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// need to reset everything. go back to the first panel
		authoringState.setValue("profile", null);
		String str = getEventUrl("SelectPanel", "eventParam1=1&eventParam2=0");
		response.sendRedirect(str);
	}
    /**
     * Replaces the five XML-special characters with their entities and copies every other
     * character unchanged. Example: "Tom's <1>" becomes "Tom&apos;s &lt;1&gt;". The buffer starts
     * at the input length and grows as entities are appended.
     */
    private static String encodeAmpCode(String strIn) {

        int len = strIn.length();
        StringBuffer sb = new StringBuffer(len);
        
        for (int i=0 ; i<len ; i++) {
        	
    		char ch = strIn.charAt(i);
    		switch(ch) {
            case '"': // quot
            	sb.append("&quot;");
            	break;
            case '&': // amp
            	sb.append("&amp;");
            	break;
            case '\'': // apos
            	sb.append("&apos;");
            	break;
            case '<': // lt
            	sb.append("&lt;");
            	break;
            case '>': // gt
            	sb.append("&gt;");
            	break;
            default:
            	sb.append(ch);
            	break;
    		}
        }
        return(sb.toString());
    }

}
