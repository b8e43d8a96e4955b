package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.nav.BrowseNavigation;
import com.fentanix.wcm.apps.server.ui.select.WcmEditPage;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <code>WcmEntryDesignerFolderWizardPage</code> provides the capability to let
 * users select folder with its sub-folders for the entry designer.
 * 
 * 
 * <p>
 * <b>Location:</b><br>
 * <code>com.fentanix.wcm.apps.server.ui.wizard.WcmEntryDesignerFolderWizardPage</code>
 * </p>
 * <p>
 * <b>Functional Description:</b><br>
 * Extends WcmFolderSelectionWizardPage class to add a setting to hide
 * or show the folder selection step.
 * </p>
 * <p>
 * <b>Defaults and SuperClass:</b><br>
 * The super class of the folder selection WcmFolderSelectionWizardPage.
 * </p>
 */

public class WcmEntryDesignerFolderWizardPage extends WcmFolderSelectionWizardPage
{
	protected WcmString wsDisplay =new WcmString("server.WcmEntryDesignerFolderWizardPage.display", "Select Folder step display setting");
	protected WcmString wsHideMsg=new WcmString("server.WcmEntryDesignerFolderWizardPage.hide", "Hide Select Folder step");
	protected WcmString wsShowMsg=new WcmString("server.WcmEntryDesignerFolderWizardPage.show", "Show Select Folder step");
	protected WcmString wsBrowseMsg=new WcmString("server.WcmEntryDesignerFolderWizardPage.browse", "Constrain to folder selected or its sub-folders.");
	
	private WcmAuthoringDataProvider adp = null;
	private WcmNavigationDataProvider ndp = null;
	private WcmNavigationState navState = null;
	private static final String sName = "WcmEntryDesignerFolderWizardPage";
	private static final String sFormName = "WcmEntryDesignerFolderForm";
	private WcmEditPage editPage=null;	
	protected int type;
	protected String sMode;//keep the mode
	
	// "on" or "off": whether browsing is constrained to the selected folder and its sub-folders
	protected String subFolderBrowsing;

	/**
	 * Constructor
	 * 	 
	 * This constructor calls on the super to set the type and create 
	 * the objects that it will render
	 * 
	 * @param mode 
	 * @exception Exception
	 */
	public WcmEntryDesignerFolderWizardPage(int mode) throws Exception
	{
		super(mode);
		setName(sName);
		editPage=new WcmEditPage(sName, wsDisplay, wsShowMsg, wsHideMsg);
		type = mode;
	}

	/**
	 * Constructor
	 * 	 
	 * This constructor uses the default mode (6).
	 * 
	 * @exception Exception
	 */
	public WcmEntryDesignerFolderWizardPage() throws Exception
	{
		this(6);
	}
	
	/**
	 * initialize
	 * 
	 * This method will be called by the framework after a UiModule has been
	 * constructed and attached to its parent and before any rendering occurs.
	 * All things required for initialization need to be done after 
	 * the initialize method of the super is called
	 * 
	 * @exception Exception
	 */
	public void initialize() throws Exception
	{
		// Set first so the exception below uses the client locale.
		locale = getController().getClientLocale();
		
		// The entry designer needs to obtain the template type from the authoring page
		// we also need the static keys for the authoring page and navigation page
		WcmAuthoringState.setKey("_entryTemplateAuthorPageState", this);
	    WcmNavigationState.setKey("_entryTemplateNavigationPageState", this);

		adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
		
		// check the data providers
		if (adp == null || ndp == null)
		{
			throw new WcmException(locale, "server.WcmEntryDesignerFolderWizardPage.DataProviderUndefined", "DataProviderUndefined undefined: {0}", getName());
		}

		// add the editPage to the parent
		editPage.addDataProvider(adp);
		editPage.setParent(this);
		
		navState = WcmNavigationState.getInstance(ndp);
		super.initialize();
		// The folder view is adjusted only after super.initialize() has run.
		BrowseNavigation folderView = getFolderNavigation();
		folderView.setShowAddBookmarkLink(false);
		folderView.setShowAddShortCutLink(false);
		folderView.setShowCustomObjects(false);
		folderView.setShowAddDocumentLink(false);
		folderView.setRenderTreeModule(false);		
		
	}

	/**
	 * onStartPage
	 * 
	 *This method will be called by the framework.
	 * All things required for rendering and obtaining state information  
	 * work need to be done after the onStarPage method of the super 
	 * is called.
	 * 
	 * @param request The current servlet request.
	 * @param response The current servlet response.
	 * 
	 * @exception Exception
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		super.onStartPage(request,response);
		editPage.setEventModuleName(getName());
	}

	/**
	 * render
	 * 
	 * This method renders the HTML content that will be displayed
	 * under the control of the server.
	 * 
	 * @param w Writer object used to render this object.
	 *  
	 * @exception Exception
	 */
	public void render(Writer w) throws Exception
	{
		super.render(w);
		String formName = getFormName();
		// The form opens before editPage renders so its fields and the checkbox submit with it.
		// The form is closed at the end of render.
		w.write(getEventFormTag(null)); // it must include form tag.
        w.write(getEventFormFields());    // it must do in the form.
        w.write("<br/>");

		editPage.setFormName(formName);
		editPage.render(w);
		// The sub-folder option appears only once a folder or store selection exists.
		if ((navState.selectedID != null) && (navState.selectedID.length() > 0) )
		{
			w.write("<br />");
			w.write("<table align='center' border='0' cellPadding='3' cellSpacing='1' width='100%'>");
			w.write("<tr>");
			w.write("<td width='2%'><img alt='' height='1' width='24' src='images/web/common/Spacer.gif'></td>");
			w.write("<td class='wcmFormText'>");
			w.write("<input type='checkbox' ");
			String value = "";
			// The checkbox toggles: a stored "on" renders checked and a click submits "off".
			// Anything else, including null, renders unchecked and submits "on".
			subFolderBrowsing = (String)adp.getWindowProperty("subfolderbrowsing");
			if((subFolderBrowsing!=null) && (subFolderBrowsing.equalsIgnoreCase("on")))
			{
				w.write(" checked ");
				value = "off";
			}
			else
			{
				value = "on";
			}
			w.write(new StringBuffer().append("name='SubFolderBrowsing' onClick=\"").append(getFormSubmitUrl(formName,getName(), "Pick", new StringBuffer().append("subfolderbrowsing=").append(value).toString())).append("\">").toString());
			w.write(wsBrowseMsg.toString(locale));
			w.write("</input>");
			w.write("</td>");
			w.write("</tr>");
			w.write("</table>");			
		}

		//it must have form close tag.
		w.write("</form>\n");
	}
	
	/**
	 * onPick
	 * 
	 * This method updates the browse and sub-folders browse definition status.
	 * 
	 * @param request The current servlet request.
	 * @param response The current servlet response.
	 * 
	 * @exception Exception
	 */
    public void onPick(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	// Stored as sent, possibly null, which render and panelValidate both treat as "off".
    	subFolderBrowsing = request.getParameter("subfolderbrowsing");
		adp.setWindowProperty("subfolderbrowsing", subFolderBrowsing, false);
    }	

	/**
	 * onSelect
	 * 
	 * This method is to selected the folder and set 
	 * hide folder options to proper status. 
	 * 
	 * @param request The current servlet request.
	 * @param response The current servlet response.
	 * 
	 * @exception Exception
	 */
	public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		editPage.onSelect(request, response);
	}

	// nothing to prepare on this page
	public void panelInit() throws Exception
	{
	}

	/**
	 * panelSave
	 * 
	 * Saves the folder selection when the mode is ADD. 
	 * 
	 * @param request The current servlet request.
	 * @param response The current servlet response.
	 * 
	 * @exception Exception
	 */
	public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// setMode must be called before this. Only "ADD" (in any case) passes the save to the
		// folder selection page.
		if (sMode.equalsIgnoreCase("ADD"))
			super.panelSave(request, response);
	}

	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Same rule as panelSave: only "ADD" mode finishes through the folder selection page.
		if (sMode.equalsIgnoreCase("ADD"))
			super.panelFinish(request, response);
	}

	/**
	 * panelValidate
	 * 
	 * Stores the selected object store, folder and the folder step
	 * instructions in the <code>WcmEntryTemplate</code> kept in the window
	 * properties.
	 * 
	 * @return boolean  Always true when no exception is thrown.
	 * 
	 * @exception Exception
	 */
	public boolean panelValidate() throws Exception
	{
		WcmEntryTemplate entryTemplate = (WcmEntryTemplate)adp.getWindowProperty("_entryTemplate");
		// "_entryTemplate" must already be in the window properties. Rejects the case where
		// selection is required, the object is of type 4, getHideShow() is "0", and the template
		// type is not "folder".
		if(requireFolderSelection && navState.objType == BaseObject.TYPE_OBJECT_STORE && editPage.getHideShow().equals("0") &&
		   !entryTemplate.getTypeName().equals("folder"))
		{
			throw new WcmException(locale,
					       "server.WcmEntryDesignerFolderWizardPage.NoFolderSelected",
					       "Invalid operation - Can not select the {0} and choose to hide the select folder page.",
					       LabelConfiguration.getConfiguredLabelResource("ObjectStore", locale));
		}

		// The object store name is passed for both arguments.
		entryTemplate.setObjectStore(navState.objectStoreName, navState.objectStoreName);
		entryTemplate.setFolder(navState.selectedID);
		entryTemplate.setInstruction("selectfolder", getEditPage().getHideShow());
		subFolderBrowsing = (String)adp.getWindowProperty("subfolderbrowsing");
		// "constrainfolder" is "1" only when the stored value is exactly "on". Any other value,
		// including null, gives "0".
		if(subFolderBrowsing!=null && subFolderBrowsing.equals("on"))
		{
			entryTemplate.setInstruction("constrainfolder", "1");
		}
		else
		{
			entryTemplate.setInstruction("constrainfolder", "0");
		}

		return true;
	}
	
	public String getFormName()
	{
		return sFormName;
	}
	
	/**
	 * isFinished
	 * 
	 * Checks whether the current selection completes this step.
	 * 
	 * @return boolean  Returns true only when a valid selection has been made.
	 * 
	 * @exception Exception
	 */
	public boolean isFinished() throws Exception
	{
		// With getHideShow() "1", types 4 and 2 complete the step. Otherwise the step completes
		// when selection is not required, for type 2, or for type 4 with a "folder" template.
		if (editPage.getHideShow().equals("1"))
		{
			if ((navState.objType == BaseObject.TYPE_OBJECT_STORE) || (navState.objType == BaseObject.TYPE_FOLDER))
			{
				return true;
			}
		}
		else
		{
			if(!requireFolderSelection)
			{
				return true;
			}
			WcmEntryTemplate entryTemplate = (WcmEntryTemplate)adp.getWindowProperty("_entryTemplate");
			if (navState.objType == BaseObject.TYPE_FOLDER)
			{
				return true;
			}
			else if (navState.objType == BaseObject.TYPE_OBJECT_STORE && entryTemplate.getTypeName().equals("folder"))
			{
				return true;
			}
		}
		return false;
	}

	public WcmEditPage getEditPage() throws Exception
	{
		return editPage;
	}
	
	public void setMode(String mode)
	{	 
		sMode=mode;
	}
	
	public void cleanup() throws Exception
	{
		if (editPage != null)
			editPage.setHideShow(null);
		// Clears the hide/show choice and the sub-folder setting before the parent cleans up.
		adp.setWindowProperty("subfolderbrowsing", null, false);
		super.cleanup();
	}
}
