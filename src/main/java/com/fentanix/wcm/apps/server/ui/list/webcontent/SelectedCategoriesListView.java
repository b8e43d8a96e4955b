package com.fentanix.wcm.apps.server.ui.list.webcontent;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * A ListView used to display categories.
 * There are 2 possible display modes that are set when the object is created :
 * MODE_SELECTION : the default XSL template of the list view is used.
 * MODE_SELECTED : the classification XSL template is used.
 */
public class SelectedCategoriesListView extends WcmItemsListView
{
	/** mode when the folders are/can be selectable to be added to the list*/
	public static final int MODE_SELECTION = 1;
	/** mode when we just process the selected objects and display them */
	public static final int MODE_SELECTED = 2;
	
	//for internationalization
	protected static final WcmString wsNoItemsToDisplay = 
								new WcmString(	"server.SelectedCategoriesListView.noItemToDisplay", 
												"There are no selected category(ies) to display");
	protected static final WcmString wsMessage =
								new WcmString("server.SelectedCategoriesListView.exit", "The category path is {0}.");
	protected static final WcmString wsPath = 
								new WcmString("server.SelectedCategoriesListView.path", "{0}");
	/**
	 * Built with File.separator, for example "list/ClassificationListView.xsl" on Unix.
	 */
	protected static final String XSL_TEMPLATE = "list" + File.separator + "ClassificationListView.xsl";
	protected static final String MODULE_NAME = "CurrentSelectedCategoriesView";
	/**the XML content of the selected categories*/
	protected Document domSelectedClassification;
	
	/**a copy reference of the prefs (avoid several call to getInstance)*/
	protected WcmWorkplaceConfig config;
	
	/**the display mode: either selection or selected*/
	protected int mode;
	/**the name of the checkbox if used*/
	protected String checkboxName;
	protected String formName;
	
	protected boolean displayReadonly = false;

	/**
	 * only constructor
	 * @param mode : the display mode, either selection or selected mode
	 * @param checkboxName : if set, passed to the XSL as the checkbox name,
	 * null if none
	 */
	public SelectedCategoriesListView(int mode, String checkboxName) throws Exception
	{
		super();
		this.mode = mode;
		this.checkboxName = checkboxName;
		this.setName(MODULE_NAME);	// So we can tie events to this view
	}

	/**
	 * our initialize method
	 */
	public void initialize() throws Exception
	{
		super.initialize();
		// The prefs are cached once here. onStartPage reads config, so initialize must run first
		// or onStartPage fails on a null reference.
		config = WcmWorkplaceConfig.getInstance(getController());
	}
	
	/**
	 * Before we do any actual rendering, we need to set some properties on our view.
	 * @param request The current ServerRequest.
	 * @param response The current ServerResponse
	 * @throws Exception If the super.onStartPage throws an exception, or
	 * if any prefs or view method throws an exception.
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// The base class runs first, so every setting below overrides what it chose.
		super.onStartPage(request, response);
		// set a list view
		setDetailedView(false);	

		setPageSize(config.getCommonPrefs().getMagazinePageSize());
		
		// We define our label as being the path
		String sCol1Label = LabelConfiguration.getConfiguredLabelResource(
										"Path",
										this.locale);
		// The "Path" label comes from the label configuration and is then passed through wsPath.
		// Its "{0}" format returns the label unchanged unless a localised resource overrides it.
		setColumnLabels(new String[]{wsPath.toString(locale, sCol1Label)});
		setDisplayedProperties(new String[]{"PathName"});
		setMagazineViewFormatString(SelectedCategoriesListView.wsMessage.toString(locale));
		setSelectedObjects("folder");	
		// don't show the number of items found
		setShowItemsFound(false);
		setInfoLinkMode(true);
		// the name of the property to be used for the title of the info page displayed when clicking the 'i' anchor
		setFolderNameProperty("FolderName");
		// Besides setInfoLinkMode(true), the XSL also receives infoLinkMode as the string
		// "readonly".
		setXSLParameter("infoLinkMode", "readonly");
		setHideButtonsInInfo(true);
		setShowSelectReleasedVersionLink(false);
		// formName is null unless setFormName was called before the page starts. It is passed to
		// the XSL as it is.
		setXSLParameter("formName",getFormName());
		// no items text
		setNoItemsText(SelectedCategoriesListView.wsNoItemsToDisplay);
		// there is a checkbox to add the selected folder
		if((null!=checkboxName)&&(checkboxName.length()>0)){
			setXSLParameter("checkBoxName", checkboxName);
		}
	}
	
	/**
	 * @param formName The formName to set.
	 */
	public void setFormName(String formName) {
		this.formName = formName;
	}
	
	/**
	 * @return Returns the formName.
	 */
	public String getFormName() {
		return this.formName;
	}
	
	public void setDisplayReadonly(boolean setting)
	{
		this.displayReadonly = setting;
	}
	/**
	 * @return the XSL template to use depending on the mode		
	 */
	protected String getXSLTemplate()
	{
		// Any mode other than MODE_SELECTION, including values that match neither constant, uses
		// the classification template.
		if(mode==MODE_SELECTION){
			return super.getXSLTemplate();
		}else{
			return XSL_TEMPLATE;
		}
	}
	/**
	 * Sets the label and URL of the remove link.
	 * @param removeLabel the link label
	 * @param removeUrl the link URL
	 */
	public void setRemoveUrl(String removeLabel,String removeUrl) {
		// The label and the URL are always set together as one pair of XSL parameters.
		setXSLParameter("removeLabel", removeLabel);
		setXSLParameter("removeLinkURL", removeUrl);
	}
	/**
	 * Sets the label and URL of the add to shortcuts link.
	 * @param addToShortcutsLabel the link label
	 * @param addToShortcutsUrl the link URL
	 */
	public void setAddToShortcutsUrl(String addToShortcutsLabel,String addToShortcutsUrl) {
		setXSLParameter("addToShortcutsLabel", addToShortcutsLabel);
		setXSLParameter("addToShortcutsURL", addToShortcutsUrl);
	}	
}
