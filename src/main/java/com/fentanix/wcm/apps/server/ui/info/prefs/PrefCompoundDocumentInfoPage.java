package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.prefs.CompoundDocumentPrefs;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The web module that represents the general panel of the compound document admin
 * options.
 */
public class PrefCompoundDocumentInfoPage
	extends
		WcmUiModule 
	implements
		WcmViewPanelInterface 
	{

    private static final String STATE_KEY = "_pageState";
    
	private static final WcmString wsGeneralSettings = 
		new WcmString(
			"server.PrefCompoundDocumentInfoPage.GeneralSettings", 
			"General Settings");
	
	private static final WcmString wsDefaultSettings = 
		new WcmString(
			"server.PrefCompoundDocumentInfoPage.DefaultSettings", 
			"Default Settings");
	
	private static final WcmString wsCDLinkOption = 
		new WcmString(
			"server.PrefCompoundDocumentInfoPage.CDLinkOption", 
			"Compound Document Link Option");
	
	private static final WcmString wsLinkToType = 
        new WcmString(
            "server.PrefCompoundDocumentInfoPage.DefaultLinkToType", 
            "Default {0} Type");
    
    
    /**
	 * Current site settings for the compound document.
	 */
	private CompoundDocumentPrefs cdPrefs;

	/**
	 * Current state of the compound document preferences.  This is set when
	 * the panel is visited to the current contents of the cd preference.
	 * When the user saves or applies the changes, the contents of this object
	 * will become the settings for the compound document.
	 */
	private CompoundDocumentPrefs state;
	
	/**
	 * Preference setting helper object to help properly format the render of
	 * the options for user interaction.
	 */
	private WcmPreferenceSetting prefSetting;
	
	/**
	 * If there has been any change to the preference settings during this visit
	 * to the application, this flag will be set to true.
	 */
	private boolean isModified;
	
    /** Version label to present on the user interface. */
    private String versionLabel;
    
    /** Released version label to present on the user interface. */
    private String releasedLabel;
    
    /** Current version label to present on the user interface. */
    private String currentLabel;
    
	public void initialize() 
	throws Exception {
		WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(
			getController());
		WcmSitePrefs sitePrefs = config.getSitePrefs();
		cdPrefs = sitePrefs.getCompoundDocumentPrefs();
		
		// now let's see if the user of the page has active changes that are not
		// committed, in which case they are remaining in this state variable
		state = (CompoundDocumentPrefs)
			getModuleProperty(STATE_KEY);
		// The state is missing on the first visit, or after panelFinish or cleanup cleared it.
		// Editing a clone keeps cdPrefs unchanged until panelFinish, and the stale modified flag
		// is reset with it.
		if (state == null) {
			state = (CompoundDocumentPrefs) cdPrefs.clone();
			setModuleProperty(STATE_KEY, state);
			setModuleProperty("isModified", null);
		}
		
		prefSetting = new WcmPreferenceSetting();
		prefSetting.setParent(this);
		prefSetting.setActive(false);
		
		// The flag is restored from the module property and defaults to false when it is absent.
		isModified = (Boolean) getModuleProperty(
			"isModified", Boolean.FALSE, false);
		
        versionLabel = LabelConfiguration.getConfiguredLabelResource("Version",
            locale);
        releasedLabel = LabelConfiguration.getConfiguredLabelResource(
            "ReleasedVersion", locale);
        currentLabel = LabelConfiguration.getConfiguredLabelResource(
            "CurrentVersion", locale);
		
		super.initialize();
	}
	
	public void render(Writer writer) 
	throws Exception {
		
		writer.write(getEventFormTag(null));
		
		// this header is specific to the panel, and not specific to the tab
		// so we put the header above the form we are going to create
		prefSetting.renderMainHeader(writer, wsGeneralSettings);
		prefSetting.renderStartTable(writer);
		prefSetting.renderSubHeader(
			writer, wsCDLinkOption, wsDefaultSettings);
		
        prefSetting.setDescriptionColumnText(wsLinkToType.toString(
            locale,LabelConfiguration.getConfiguredLabelResource(
            "LinkTo", locale)));
        
        WcmString wsReleasedVersion = new WcmString(
            "server.PrefCompoundDocumentInfoPage.ReleasedVersion", 
            "{0}", releasedLabel);
        // The list values are 1 for released, 2 for current and 0 for version. The stored
        // linkToType is one of these numbers, and the matching entry is shown as selected.
        prefSetting.addListBoxItem(wsReleasedVersion, 1);
        prefSetting.addListBoxItem(new WcmString(
            "server.PrefCompoundDocumentInfoPage.CurrentVersion", "{0}",
            currentLabel), 2);
        prefSetting.addListBoxItem(new WcmString(
            "server.PrefCompoundDocumentInfoPage.Version", "{0}",
            versionLabel), 0);
		prefSetting.setSelectedListBoxItem(state.getLinkToType());
        prefSetting.setInputFieldName("linkToType");
        
        // The released version label is shown as the default, which matches list value 1.
        prefSetting.setDefaultColumnText(wsReleasedVersion);
		prefSetting.render(writer);
		prefSetting.renderEndTable(writer);
		writer.write("</form>\n");
	}
	
	private void setIsModified(boolean isModified)
	throws Exception {
		this.isModified = isModified;
		setModuleProperty("isModified", isModified);
	}
	
	public String getFormName() {
		return "cdPrefsForm";
	}

	public void panelSave(HttpServletRequest request, 
					HttpServletResponse response) throws Exception {
		// record the submitted link type and, if it differs from the site
		// preference, mark the module as modified
		String linkTo = request.getParameter("linkToType");
		if (linkTo != null) {
			// A non-numeric value makes Integer.parseInt throw NumberFormatException.
			state.setLinkToType(Integer.parseInt(linkTo));
			// The comparison with the site value happens only while nothing is marked modified.
			// Once the flag is true, it stays true even if the user picks the original value
			// again.
			if (!isModified) {
				isModified = state.getLinkToType() != cdPrefs.getLinkToType();
				setModuleProperty("isModified", isModified);
			}
		}
	}
	
	public boolean isModified() {
		return isModified;
	}

	public void panelFinish(HttpServletRequest request, 
				HttpServletResponse response) 
	throws Exception {
		// The last submitted form is saved first, so an edit made just before finishing is still
		// applied.
		panelSave(request, response);
		if (isModified) {
			// set the value into the site preferences
			cdPrefs.setLinkToType(state.getLinkToType());
		}
		setIsModified(false);
		// Dropping the state makes the next initialize clone it again from the now updated site
		// preferences.
		setModuleProperty(STATE_KEY, null);
	}

	public boolean isApplyButtonRequired() throws Exception {
		return true;
	}

    /**
     * Clearing both properties discards uncommitted edits, so the next visit starts from the site
     * preferences.
     */
    public void cleanup() throws Exception {
        // clear the compound document state variable.
        setModuleProperty(STATE_KEY, null);
        setModuleProperty("isModified", null);
    }

}
