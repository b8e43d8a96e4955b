/*
 * Shows and edits the site-wide application integration settings and the list of Outlook profiles
 * as one HTML preferences form. initialize loads the site preferences and builds three working
 * objects: state, a copy of the integration settings kept as a module property; original, a
 * snapshot of state used as the baseline; and clone, a copy of the profile list kept in the
 * controller data store. render draws the form from state and clone, and the event handlers change
 * only these copies. Most handlers first call panelSave to copy the posted fields into state.
 * panelFinish writes clone and state back to the site preferences, saves them and resets the
 * baseline; isModified compares the copies with the live profiles and the baseline.
 */
package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.AppIntPrefs;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.OutlookProfile;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Most handlers (onDeleteProfile, onCacheProfile, onSaveSettings) begin with panelSave, so typed
 * but unapplied edits survive the page reload that each link or button causes.
 */
public class PrefProfilesInfoPage extends WcmUiModule implements WcmViewPanelInterface {
	/**
	 * Each WcmString pairs a resource key with fallback text; a {0} placeholder is filled by
	 * toString(locale, arg), as render and renderProfile do with the profile labels.
	 */
	private static final WcmString wsProfiles = new WcmString("server.PrefProfileInfoPage.profiles", "Outlook {0}");
	private static final WcmString wsDeleteProfile = new WcmString("server.PrefProfileInfoPage.deleteProfile", "Delete {0}");
	private static final WcmString wsEditProfile = new WcmString("server.PrefProfileInfoPage.editProfile", "Edit {0}");
	private static final WcmString wsAdd = new WcmString("server.PrefProfileInfoPage.add", "Add");
	private static final WcmString wsAddNew = new WcmString("server.PrefProfileInfoPage.addNew", "Add New");
	private static final WcmString wsOfficeSettings = new WcmString("server.PrefProfileInfoPage.officeSettings", "Office Settings");
	private static final WcmString wsGeneralSettings = new WcmString("server.PrefProfileInfoPage.generalSettings", "General Settings");
	private static final WcmString wsAddOptions = new WcmString("server.PrefProfileInfoPage.addOptions", "Add Options");
	private static final WcmString wsShowSaveAs1 = new WcmString("server.PrefProfileInfoPage.showSaveAs", "Show Save As dialog box");
	private static final WcmString wsUseFilename_ = new WcmString("server.PrefProfileInfoPage.useFilename", "Use file name as title");
	private static final WcmString wsOpenOptions = new WcmString("server.PrefProfileInfoPage.openOptions", "Open Options");
	private static final WcmString wsDefDocDir = new WcmString("server.PrefProfileInfoPage.defDocDir", "Document directory");
	private static final WcmString wsQualifiedPath = new WcmString("server.PrefProfileInfoPage.qualifiedPath", "Qualified path");
	private static final WcmString wsDefaultSettings = new WcmString("server.PrefProfileInfoPage.defaultSettings", "Default Settings");
	private static final WcmString wsYes = new WcmString("server.PrefProfileInfoPage.Yes", "Yes");
	private static final WcmString wsNo = new WcmString("server.PrefProfileInfoPage.No", "No");
	private static final WcmString wsAppDefault = new WcmString("server.PrefProfileInfoPage.appDefault", "Application Defaults");
	private static final WcmString wsMyDocs = new WcmString("server.PrefProfileInfoPage.myDocs", "My Documents");
	private static final WcmString wsHomePath = new WcmString("server.PrefProfileInfoPage.home", "Home path");
	private static final WcmString wsExactPath =  new WcmString("server.PrefProfileInfoPage.current", "Exact Path");
	private static final WcmString wsOutlook = new WcmString("server.PrefProfileInfoPage.outlook", "Outlook Options");
	private static final WcmString wsExample = new WcmString("server.PrefProfileInfoPage.example", "(e.g. c:\\Documents and Settings\\FileNet\\$Username)");
	private static final WcmString wsNoProfiles = new WcmString("server.PrefProfileInfoPage.noProfiles", "There are no {0} defined.");
	private static final WcmString wsOutlookItemFT = new WcmString("server.PrefProfileInfoPage.OutlookFT", "Outlook file types");
	private static final WcmString wsRemove = new WcmString("server.PrefProfileInfoPage.remove", "remove");
	private static final WcmString wsInsertItem = new WcmString("server.PrefProfileInfoPage.insertItem", "Insert Item");
	private static final WcmString wsNoFileTypes = new WcmString("server.PrefProfileInfoPage.noFileTypes", "There are no file types defined.");
	private static final WcmString wsSaveOptions_ = new WcmString("server.PrefProfileInfoPage.saveOptions", "Add and Check In Options");
	private static final WcmString wsDeleteLocal = new WcmString("server.PrefProfileInfoPage.deleteLocal",  "Delete local copy");
	private static final WcmString wsFileTracking = new WcmString("server.PrefProfileInfoPage.fileTracking", "File Tracking");
	private static final WcmString wsUseWorkplace = new WcmString("server.PrefProfileInfoPage.useWorkplace", "Use Workplace Settings");
	private static final WcmString wsDeleteLocalOpt = new WcmString("server.PrefProfileInfoPage.deleteLocalOpt", "Delete Local File Options");
	private static final WcmString wsDeleteOnAdd = new WcmString("server.PrefProfileInfoPage.deleteOnAdd", "Delete On Add");
	private static final WcmString wsDeleteOnCheckin = new WcmString("server.PrefProfileInfoPage.deleteOnCheckin", "Delete On Checkin");
	private static final WcmString wsDeleteOnCC = new WcmString("server.PrefProfileInfoPage.deleteOnCancelCheckout", "Delete On Cancel Checkout");
	private static final WcmString wsDeleteOnSave = new WcmString("server.PrefProfileInfoPage.deleteOnSave", "Delete On Save");
	
	// options for File Tracking Document Directory selector
	public static final String DOCUMENT_DIRECTORY_VALUE_WORKPLACE = "WORKPLACE";
	/**
	 * These are the option values of the defaultDocDir list box; render compares the site default
	 * against them to pick the label shown in the default column.
	 */
	public static final String DOCUMENT_DIRECTORY_VALUE_APPDEF = "APPDEF";
	public static final String DOCUMENT_DIRECTORY_VALUE_HOMEPATH = "HOMEPATH";
	public static final String DOCUMENT_DIRECTORY_VALUE_MYDOCS = "MYDOCS";
	public static final String DOCUMENT_DIRECTORY_VALUE_EXACTPATH = "EXACTPATH";

	/**
	 * Module-property keys under which the baseline snapshot and the working copy of the settings
	 * are kept between requests.
	 */
	private static final String ORIGINAL_STATE_KEY = "_originalState";
	public static final String STATE_KEY = "_pageState";

	private WcmTextLinksBar links;

	/**
	 * profiles is the live list from the site preferences and is only read, by isModified; clone
	 * is the working copy that render shows and the events edit.
	 */
	private List profiles;
	private List clone;

	/**
	 * config is used to save in panelFinish, and sitePrefs supplies the site default document
	 * directory and the profile list that panelFinish replaces.
	 */
	private WcmWorkplaceConfig config;
	private WcmSitePrefs sitePrefs;
	private WcmAuthoringDataProvider adp;
	private WcmAuthoringState authState;

	/**
	 * state receives form edits, original is the baseline for statesEqual, and aiPrefs is the live
	 * site object, written only by panelFinish.
	 */
	private AppIntPrefs state = null;
	private AppIntPrefs original = null;
	private AppIntPrefs aiPrefs = null;

	private PrefsLabel profileLabel;
	private PrefsLabel profilesLabel;

	/**
	 * A single setting renderer serves every row; each row sets its description, list items,
	 * selection, field name and default text before calling s.render.
	 */
	private WcmPreferenceSetting s;

	/**
	 * Order matters here: state must exist before original is cloned from it, and clone is reused
	 * from the data store when present rather than rebuilt from the site list.
	 */
	public void initialize() throws Exception {
		WcmController controller = getController();
		adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		authState = WcmAuthoringState.getInstance(adp);
		
		profileLabel = LabelConfiguration.getConfiguredLabel("Profile");
		profilesLabel = LabelConfiguration.getConfiguredLabel("Profiles");

		// A list left in the data store by an earlier request is reused, so profile edits persist
		// until panelFinish; null means the list is built below.
		clone = (List) controller.getDataStore().getValue("global.ProfileCreate.ProfileListClone");

		WcmSitePrefs workplaceSitePrefs = WcmWorkplaceConfig.getInstance(controller).getSitePrefs();
		profiles = workplaceSitePrefs.getOutlookProfiles();
		aiPrefs = workplaceSitePrefs.getAppIntPrefs();

		// A null property marks the first use of this page, so the working copy is built from the
		// live site settings.
		state = (AppIntPrefs) getModuleProperty(STATE_KEY);

		// If state is null then this is the first time this page
		// is used.
		// Therefore we will clone the application site preferences.
		if (state == null) {
			state = new AppIntPrefs();
			// Only the fields that copySettings lists are carried over, so state starts equal to
			// the site settings field by field.
			copySettings(aiPrefs, state);
			setModuleProperty(STATE_KEY, state);
		}

		original = (AppIntPrefs) getModuleProperty(ORIGINAL_STATE_KEY);
		if (original == null) {
			// Built from state only when no baseline was stored, so on the first visit baseline
			// and working copy match and isModified reports only the settings fields that change
			// later.
			original = (AppIntPrefs) state.clone();
			setModuleProperty(ORIGINAL_STATE_KEY, original);
		}

		if (clone == null) {
			clone = new ArrayList();
			// cloneProfiles makes a new OutlookProfile per entry in the same order, so
			// isModified's index-by-index comparison finds no difference until something is
			// edited.
			cloneProfiles(profiles, clone);
			controller.getDataStore().setValue("global.ProfileCreate.ProfileListClone", clone);
		}

		controller = getController();

		// The configuration cast to WcmWorkplaceConfig is kept because panelFinish calls
		// saveSitePreferences on it.
		config = (WcmWorkplaceConfig) controller.getConfiguration();
		sitePrefs = config.getSitePrefs();

		links = new WcmTextLinksBar();
		addChild(links, "linksBar");
		links.setNoExit(false);
		links.setRenderSeparator(false);
		
		// Unlike the links bar, the renderer is not added as a child; it only gets this module as
		// parent and is used directly by render.
		s = new WcmPreferenceSetting();
		s.setParent(this);
		s.setActive(false);
		
		// Called after the child bar is added so the base initialization sees it.
		super.initialize();
	}

	public void render(Writer w) throws Exception {
		// Everything below is inside one event form, closed by the final write; its fields are the
		// names that panelSave reads.
		w.write(getEventFormTag(null));
		w.write("<table width='100%' border='0' cellspacing='0' cellpadding='10'>\n<tr>\n<td>\n");

		s.renderMainHeader(w, wsGeneralSettings);
		s.renderStartTable(w); {

			// Add Options
			s.renderSubHeader(w, wsAddOptions, wsDefaultSettings);
			
			s.setDescriptionColumnText(wsUseFilename_);
			// The option values are the literal strings "true" and "false" because
			// getRequestParameterBoolean treats only the exact text "true" as true.
			s.addListBoxItem(wsYes, "true");
			s.addListBoxItem(wsNo, "false");
			s.setSelectedListBoxItem(state.getUseFilenameAsTitle());
			// The field name must match the parameter read in panelSave, or the choice is lost on
			// the next submit.
			s.setInputFieldName("useFilename");
			s.setDefaultColumnText(wsNo);
			s.render(w);
			
		} s.renderEndTable(w);
		
		s.renderSpacer(w);
		s.renderMainHeader(w, wsOfficeSettings);
		s.renderStartTable(w); {

			// Open Options
			s.renderSubHeader(w, wsOpenOptions, wsDefaultSettings);
			
			s.setDescriptionColumnText(wsShowSaveAs1);
			s.addListBoxItem(wsYes, "true");
			s.addListBoxItem(wsNo, "false");
			s.setSelectedListBoxItem(state.getShowSaveAsDlg());
			s.setInputFieldName("showSaveAs");
			s.setDefaultColumnText(wsNo);
			s.render(w);
			
			// File Tracking
			s.renderSubHeader(w, wsFileTracking, wsDefaultSettings);
			
			s.setDescriptionColumnText(wsDefDocDir);
			s.addListBoxItem(wsUseWorkplace, "WORKPLACE");
			s.addListBoxItem(wsAppDefault, "APPDEF");
			s.addListBoxItem(wsHomePath, "HOMEPATH");
			s.addListBoxItem(wsMyDocs, "MYDOCS");
			s.addListBoxItem(wsExactPath, "EXACTPATH");
			s.setSelectedListBoxItem(state.getDefaultDocumentDirectory());
			s.setInputFieldName("defaultDocDir");

			// Default List Box Value
			String defaultDocumentDirectoryValue = sitePrefs.getDefaultDocumentDirectory();
			String defaultDocumentDirectoryLabel = wsUseWorkplace.toString();
			if (defaultDocumentDirectoryValue.compareTo(DOCUMENT_DIRECTORY_VALUE_HOMEPATH) == 0) {
				defaultDocumentDirectoryLabel = wsHomePath.toString(locale);
			} else if (defaultDocumentDirectoryValue.compareTo(DOCUMENT_DIRECTORY_VALUE_MYDOCS) == 0) {
				defaultDocumentDirectoryLabel = wsMyDocs.toString(locale);
			} else if (defaultDocumentDirectoryValue.compareTo(DOCUMENT_DIRECTORY_VALUE_EXACTPATH) == 0) {
				defaultDocumentDirectoryLabel = wsExactPath.toString(locale);
			} else if (defaultDocumentDirectoryValue.compareTo(DOCUMENT_DIRECTORY_VALUE_APPDEF) == 0) {
				defaultDocumentDirectoryLabel = wsAppDefault.toString(locale);
			}
			s.setDefaultColumnText(defaultDocumentDirectoryLabel);
			s.render(w);
			
			// Qualified Path and Example
			String appendedPath = state.getAppendedPath();
			// A missing path is shown as an empty text box; panelSave later stores whatever text
			// is posted back.
			if (appendedPath == null) appendedPath = "";

			s.setDescriptionColumnText(wsQualifiedPath);
			s.setTextBoxValue(appendedPath);
			s.setInputFieldName("appendedPath");
			s.render(w);
			
			w.write("<tr><td></td><td class='wcmPrefsRow'>" + wsExample.toString(locale) + "</td></tr>\n");
			
			// Delete Local File Options
			s.renderSpacer(w);
			// This sub header is called with only the title, without the default-settings column
			// text used by the headers above.
			s.renderSubHeader(w, wsDeleteLocalOpt);
			
			s.setDescriptionColumnText(wsDeleteOnAdd);
			s.addListBoxItem(wsYes, "true");
			s.addListBoxItem(wsNo, "false");
			s.setSelectedListBoxItem(state.getDeleteOnAdd());
			s.setInputFieldName("deleteOnAdd");
			s.setDefaultColumnText(wsNo);
			s.render(w);
			
			s.setDescriptionColumnText(wsDeleteOnCheckin);
			s.addListBoxItem(wsYes, "true");
			s.addListBoxItem(wsNo, "false");
			s.setSelectedListBoxItem(state.getDeleteOnCheckin());
			s.setInputFieldName("deleteOnCheckin");
			s.setDefaultColumnText(wsNo);
			s.render(w);
			
			s.setDescriptionColumnText(wsDeleteOnCC);
			s.addListBoxItem(wsYes, "true");
			s.addListBoxItem(wsNo, "false");
			s.setSelectedListBoxItem(state.getDeleteOnCancelCheckout());
			s.setInputFieldName("deleteOnCancelCheckout");
			s.setDefaultColumnText(wsNo);
			s.render(w);
			
			s.setDescriptionColumnText(wsDeleteOnSave);
			s.addListBoxItem(wsYes, "true");
			s.addListBoxItem(wsNo, "false");
			s.setSelectedListBoxItem(state.getDeleteOnSave());
			s.setInputFieldName("deleteOnSave");
			s.setDefaultColumnText(wsNo);
			s.render(w);
			
		 } s.renderEndTable(w);
		
		// Outlook Options
		s.renderSpacer(w);
		s.renderMainHeader(w, wsOutlook);
		s.renderStartTable(w); {

			// Outlook File Type
			s.renderSubHeader(w, wsInsertItem);
			
			// doFileType writes the whole file-type row, including its remove links and a hidden
			// field.
			doFileType(w);
			w.write("<tr><td></td></tr>\n");

		} s.renderEndTable(w);
		
		// Outlook Profiles
		w.write("<br>");
		// The plural profiles label is formatted into the {0} of the header text.
		s.renderMainHeader(w, wsProfiles.toString(locale, profilesLabel.getResource(locale)));
		s.renderStartTable(w);

			// The empty message is written when clone has no entries; the loop below then writes
			// nothing.
			if (clone.size() == 0) {
				w.write("<tr><td class='wcmPrefsRow'>" + wsNoProfiles.toString(locale, profilesLabel.getResource(locale)) + "</td></tr>" );
			}

			int size = clone.size();
			for (int i = 0; i < size; i++) {
				OutlookProfile profile = (OutlookProfile) clone.get(i);
				// Rows alternate styles by position: index 0, 2 and 4 are even, so the first
				// profile row always gets the even class.
				renderProfile(this, profile, w, s, i % 2 == 0);
			}
			
			// The add popup gets proId "new" and names this module and its Edit event, which
			// onEdit handles by re-sorting clone.
			WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/operations/CreateProfile.jsp");
			url.addParameter("selectEventTarget", getName());
			url.addParameter("selectEventName", "Edit");
			url.addParameter("selectUrl", WcmEncodingUtil.encodeURL(getBaseUrl()));
			String baseUrl = getBaseUrl();
			url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(baseUrl));
			url.addParameter("proId", "new");
			url.addParameter("windowIdMode", "CREATE_POPUP");

			String windowURL = url.toString();
			windowURL = WcmEncodingUtil.encodeURL(windowURL);
			// The unencoded URL text is what goes into the createNewWindow script call.
			String sEditWindowURL = url.toString();

			String sCacheURL = getFormSubmitUrl(getFormName(),"SaveSettings","");
			// The SaveSettings submit URL comes first and the popup call follows, so the current
			// form values reach state through onSaveSettings before the 890 by 465 window is
			// opened.
			String sEditProfileLink = sCacheURL + "createNewWindow('" + sEditWindowURL + "', 'add_profile', 'no', 'no', 'yes', 'yes', 890, 465, 'center', 'middle', 'yes')";

		s.renderEndTable(w);
		
		// The Add New button runs that combined link from its onClick handler.
		w.write("\n<tr><td align='right'><span align='right'><button align='right' name='" + wsAdd.toString(locale) + "' onClick=\"" + sEditProfileLink + "\">" + wsAddNew.toString(locale) + "</button></span></td></tr>\n");
		w.write("</form>\n");

	}

	/**
	 * Writes one table row for a profile with edit and delete links. The controller, form name and
	 * submit URLs come from the module argument, while base path, name, base URL and locale come
	 * from this page.
	 */
	public void renderProfile(WcmUiModule module, OutlookProfile op, java.io.Writer w, WcmPreferenceSetting s, boolean even) throws Exception {
	    String windowId = module.getController().getWindowId();
	    // Label and description are HTML-encoded, and a null label object yields an empty string.
	    String profLabel = getEncodedString(op.getLabel());
	    String profDesc = getEncodedString(op.getDescription());
	    
	    // item display
	    w.write("<tr id=\"itemRow\" name=\"itemRow\" height=\"60\"class=\"wcmListViewRow" + ((even) ? "Even" : "Odd") + "\">\n");
	    w.write("<td class=\"wcmListViewMessage\"><img src=\"images/web/common/OutlookAddProfile.gif\">&nbsp;<b>");
	    w.write (profLabel + "</b>\n<br>" + profDesc+ "<br>\n") ;
	    // edit link
	    WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/operations/CreateProfile.jsp");
	    url.addParameter("selectEventTarget", getName());
	    url.addParameter("selectEventName", "Edit");
	    url.addParameter("selectUrl", getBaseUrl());
	    url.addParameter("returnUrl", getBaseUrl());
	    url.addParameter("windowIdMode", "CREATE_POPUP");
	    url.addParameter("proId", op.getId());
	    // A window id is added to the edit URL only when the current window is not "mainWindow".
	    if (!windowId.equals("mainWindow"))
	    {
	    	url.addParameter("windowId", windowId);	
	    }
	    String windowURL = url.toString();
	    windowURL = WcmEncodingUtil.encodeURL(windowURL);
	    String sEditWindowURL = url.toString();
	    String sCacheURL = module.getFormSubmitUrl(module.getFormName(),"CacheProfile", "id=" + op.getId());
	    // The link first submits CacheProfile with the profile id, which saves the form and clears
	    // the cached profile, then opens the 850 by 465 edit popup.
	    String sEditProfileLink = sCacheURL + "createNewWindow('" + sEditWindowURL + "', 'edit_profile', 'no', 'no', 'yes', 'yes', 850, 465, 'center', 'middle', 'yes')";
	    w.write("<a class='wcmFormLink' href=\"" + sEditProfileLink + "\">" + wsEditProfile.toString(locale, profLabel) + "</a>");
	    // delete link
	    String deleteProfileURL = module.getFormSubmitUrl(module.getFormName(), "DeleteProfile", "id=" + op.getId());
	    w.write(" | <a href=\"" + deleteProfileURL + "\" class='wcmFormLink'>" + wsDeleteProfile.toString(locale, profLabel) + "</a><br>");
	    
	    w.write("</td>\n</tr>");
	}
	/**
	 * Reads the label's raw resource text with bundle formatting switched off, then restores the
	 * earlier flag so the shared label object is left as it was; a null label or a null resource
	 * gives "".
	 */
	private String getEncodedString(PrefsLabel prefsLabel)
	{
		String encodedStr ="";
		if (prefsLabel != null)
		{
			boolean format = prefsLabel.getFormatBundleResources();
			prefsLabel.setFormatBundleResources(false);
			String label = prefsLabel.getResource(locale);
			prefsLabel.setFormatBundleResources(format);
					
			if (label != null)
			{
				// escape the label for HTML output
				encodedStr = WcmEncodingUtil.encodeHTML(label);
			}
		}
		return encodedStr;
		
	}

	/**
	 * This name is passed to every getFormSubmitUrl call, so the links submit this form.
	 */
	public String getFormName() {
		return "profilesPrefsForm";
	}

	/**
	 * Copies the posted form fields into state. A boolean field is true only for the exact value
	 * "true", and a missing field reads as false, except deleteLocal, which is not rendered and
	 * keeps its value when absent. The Outlook file types are not posted; they
	 * change only through onSetType and onRemoveType.
	 */
	public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Read as posted, so a missing parameter stores null; statesEqual treats null and empty as
		// the same.
		state.setDefaultDocumentDirectory(request.getParameter("defaultDocDir"));
		state.setAppendedPath(request.getParameter("appendedPath"));
		state.setShowSaveAsDlg(getRequestParameterBoolean(request, "showSaveAs"));
		state.setUseFilenameAsTitle(getRequestParameterBoolean(request, "useFilename"));
		if (request.getParameter("deleteLocal") != null) {
			state.setDeleteLocalCopy(getRequestParameterBoolean(request, "deleteLocal"));
		}
		state.setDeleteOnAdd(getRequestParameterBoolean(request, "deleteOnAdd"));
		state.setDeleteOnCheckin(getRequestParameterBoolean(request, "deleteOnCheckin"));
		state.setDeleteOnCancelCheckout(getRequestParameterBoolean(request, "deleteOnCancelCheckout"));
		state.setDeleteOnSave(getRequestParameterBoolean(request, "deleteOnSave"));
	}

	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	/**
	 * Saves the posted fields, then removes the first profile whose id equals the posted id
	 * ignoring case, and clears the cached OutlookProfile value; when no id matches, clone is
	 * unchanged.
	 */
	public void onDeleteProfile(HttpServletRequest request, HttpServletResponse response) throws Exception {
		panelSave(request, response);
		
		String id = request.getParameter("id");

		for (int i = 0; i < clone.size(); i++) {
			OutlookProfile op = (OutlookProfile) clone.get(i);
			
			if (op.getId().compareToIgnoreCase(id) == 0) {
				authState.setValue("OutlookProfile",null);
				clone.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Reached from the edit link in renderProfile: saves the posted fields and sets the cached
	 * OutlookProfile value to null.
	 */
	public void onCacheProfile(HttpServletRequest request, HttpServletResponse response) throws Exception {
		panelSave(request, response);
		
		authState.setValue("OutlookProfile", null);

		String id = request.getParameter("id");

		if (id == null) {
			authState.setValue("OutlookProfile",null);
		} else {
			for (int i = 0; i < clone.size(); i++) {
				OutlookProfile op = (OutlookProfile) clone.get(i);
				
				if (op.getId().compareToIgnoreCase(id) == 0) {
					break;
				}
			}
		}
	}
	
	/**
	 * Target of the Add New button's submit, so form edits are kept in state before the add popup
	 * opens.
	 */
	public void onSaveSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		panelSave(request, response);
	}
	/**
	 * Applies the working copies: the site profile list is emptied and refilled with the clone
	 * entries, then state is copied into the live settings and saved. The new baseline is taken
	 * only after the copy, so statesEqual matches again right after applying.
	 */
	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {

		sitePrefs.getOutlookProfiles().clear();
		// Clearing and refilling keeps the same list object that sitePrefs holds; addAll adds the
		// clone's profile objects themselves rather than copies.
		sitePrefs.getOutlookProfiles().addAll(clone);
		
		copySettings(state, aiPrefs);
		config.saveSitePreferences();
		
		original = (AppIntPrefs) state.clone();
		setModuleProperty(ORIGINAL_STATE_KEY, original);
		
		WcmDataStore ds = getController().getDataStore();
		// Two cached lists are dropped from the data store once the settings are applied.
		ds.remove("groupPageList");
		ds.remove("groupPageListOLD");
	}

	public boolean isApplyButtonRequired() throws Exception {
		return true;
	}

	/**
	 * Reports a change when the sizes differ, then compares profiles pair by pair in list order. A
	 * reorder therefore counts as a change: profiles [A,B] against clone [B,A] after sortProfiles
	 * differ at index 0. If every pair matches, the settings fields decide through statesEqual.
	 */
	public boolean isModified() {

		if (clone.size() != profiles.size()) {
			return true;
		}

		for (int idx = 0; idx < profiles.size(); idx++) {
			OutlookProfile op = (OutlookProfile) profiles.get(idx);
			OutlookProfile op2 = (OutlookProfile) clone.get(idx);

			if (profilesEqual(op, op2) == false) {
				return true;
			}
		}

		return statesEqual() == false;
	}

	public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception {
	}
	
	/**
	 * The comparison is case-sensitive: "true" gives true, while "TRUE", "yes" or a missing
	 * parameter give false.
	 */
	public static boolean getRequestParameterBoolean(HttpServletRequest request, String key) throws Exception {
		String value = request.getParameter(key);
		return (value != null && value.equals("true"));
	}
	
	/**
	 * This function copies all of the applications internal settings from 'source' to the 'target'.
	 * @param source the settings to copy from
	 * @param target the settings to copy to
	 */
	private static void copySettings(AppIntPrefs source, AppIntPrefs target) {
		// The file-type array is passed to the setter as returned; onSetType and onRemoveType
		// always set a new array rather than editing one in place.
		target.setAppendedPath(source.getAppendedPath());
		target.setDefaultDocumentDirectory(source.getDefaultDocumentDirectory());
		target.setShowSaveAsDlg(source.getShowSaveAsDlg());
		target.setUseFilenameAsTitle(source.getUseFilenameAsTitle());
		target.setOutlookFileTypes(source.getOutlookFileTypes());
		
		target.setDeleteLocalCopy(source.getDeleteLocalCopy());
		target.setDeleteOnAdd(source.getDeleteOnAdd());
		target.setDeleteOnCheckin(source.getDeleteOnCheckin());
		target.setDeleteOnCancelCheckout(source.getDeleteOnCancelCheckout());
		target.setDeleteOnSave(source.getDeleteOnSave());
	}

	/**
	 * Appends to dest a new OutlookProfile for each source entry, in source order, copying each
	 * listed property through its setter; values such as the label and access roles are the
	 * objects the getters return.
	 */
	private void cloneProfiles(List source, List dest) {
		for (int i = 0; i < source.size(); i++) {
			OutlookProfile opSrc = (OutlookProfile) source.get(i);
			OutlookProfile opDst = new OutlookProfile();

			opDst.setAccessRoles(opSrc.getAccessRoles());
			
			opDst.setAttachmentsEditable(opSrc.getAttachmentsEditable()); 
			opDst.setAttachmentsHidden(opSrc.getAttachmentsHidden());
			opDst.setAttachmentsEntryTemplate(opSrc.getAttachmentsEntryTemplate());
			
			opDst.setCascadeDelete(opSrc.getCascadeDelete());
			
			opDst.setDefaultSaveAttachments(opSrc.getDefaultSaveAttachments());
			opDst.setDefaultSaveMessage(opSrc.getDefaultSaveMessage());
			opDst.setDefaultSaveText(opSrc.getDefaultSaveText());
			
			opDst.setDescription(opSrc.getDescription());
			opDst.setEstablishLinks(opSrc.getEstablishLinks());
			opDst.setLinksReadOnly(opSrc.getLinksReadOnly());
			opDst.setLinksHidden(opSrc.getLinksHidden());
			
			opDst.setId(opSrc.getId());
			opDst.setKeepLocalCopy(opSrc.getKeepLocalCopy());
			opDst.setKlcReadOnly(opSrc.getKlcReadOnly());
			opDst.setKlcHidden(opSrc.getKlcHidden());
			
			opDst.setLabel(opSrc.getLabel());
			
			opDst.setMessageEditable(opSrc.getMessageEditable());
			opDst.setMessageHidden(opSrc.getMessageHidden());
			opDst.setMessageEntryTemplate(opSrc.getMessageEntryTemplate());
			
			opDst.setTextEditable(opSrc.getTextEditable());
			opDst.setTextHidden(opSrc.getTextHidden());
			opDst.setTextEntryTemplate(opSrc.getTextEntryTemplate());
			
			opDst.setDeclareAsSingleRecord(opSrc.getDeclareAsSingleRecord());
			opDst.setDeclareAsSingleEditable(opSrc.getDeclareAsSingleEditable());
			opDst.setDeclareAsSingleHidden(opSrc.getDeclareAsSingleHidden());
			
			opDst.setUseEmailClass(opSrc.getUseEmailClass());
			opDst.setUseEmailClassEditable(opSrc.getUseEmailClassEditable());
			opDst.setUseEmailClassHidden(opSrc.getUseEmailClassHidden());

			dest.add(opDst);
		}
	}

	/**
	 * Two profiles are equal when their XML forms match as strings; an exception while serializing
	 * counts as a difference, so isModified then reports a change.
	 */
	private boolean profilesEqual(OutlookProfile op1, OutlookProfile op2) {
		try {
			String s1 = op1.toXML();
			String s2 = op2.toXML();
			return s1.equals(s2);
		} catch (Exception e) {
			return false;
		}
	}

	private void doFileType(Writer w) throws Exception {

		// The event URL for SetType is encoded because it travels as a parameter inside the popup
		// URL; onSetType receives the chosen type.
		String selectURL = getEventUrl("SetType");

		WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/operations/AddOutlookFileType.jsp");
		url.addParameter("selectUrl", WcmEncodingUtil.encodeURL(selectURL));
		url.addParameter("windowIdMode", "CREATE_POPUP");
		String windowURL = url.toString();

		String sURL = "createNewWindow('" + windowURL
				+ "', 'addFile', 'no', 'no', 'yes', 'yes', 500, 230, 'center', 'middle', 'yes')";

		w.write("<td class='wcmPrefsRow wcmPrefsDescription' valign='top' width='25%'>");
		w.write("<a class='wcmFormLink' onclick=\"" + sURL + ";return false;\" href='#'>"
				+ wsOutlookItemFT.toString(locale) + "</a>");
		w.write("</td>\n");

		w.write("<td colspan='2' class='wcmPrefsRow' width='50%'>");

		String[] types = state.getOutlookFileTypes();
		// A null or empty array shows the no-file-types message in place of the list.
		if (types == null || types.length == 0) {
			w.write(wsNoFileTypes.toString(locale));
		} else {
			for (int i = 0; i < types.length; i++) {
				String v = types[i];
				// Null entries are skipped but keep their index, so the n sent by each remove link
				// is always the entry's position in the full array.
				if (v != null) {
					// Example: for ["a", null, "c"] the links carry n=0 and n=2.
					String evt = getFormSubmitUrl(getFormName(), "RemoveType", "n=" + i);
					w.write(WcmEncodingUtil.encodeHTML(v));
					w.write(" <a href=\"" + evt + "\" class='wcmFormLink'>" + wsRemove.toString(locale) + "</a>");
					w.write("<br>\n ");
				}
			}
		}
		
		w.write("<input type='hidden' id='newFile' name='newFile'>");
		w.write("</td>\n");
		w.write("</tr>\n");
	}

	/**
	 * Removes the entry at index n by copying the entries before n and shifting the ones after it
	 * left: ["a","b","c"] with n=1 becomes ["a","c"]. Unlike the profile events, it does not call
	 * panelSave, so fields posted with this request are not copied into state.
	 */
	public void onRemoveType(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String sn = request.getParameter("n");
		Integer n = new Integer(sn);

		String[] types = state.getOutlookFileTypes();
		
		String[] temp = new String[types.length-1];
		
		for (int i = 0; i < n.intValue(); i++) {
			temp[i] = types[i];
		}
		for (int i = n.intValue(); i < types.length - 1; i++) {
			temp[i] = types[i + 1];
		}

		state.setOutlookFileTypes(temp);
	}

	/**
	 * Appends the posted mime value to a new array one longer: null types give [mime], and ["a"]
	 * gives ["a", mime]. A missing parameter appends null, which doFileType skips when listing.
	 */
	public void onSetType(HttpServletRequest request, HttpServletResponse response) {
		String mime = request.getParameter("mime");
		String[] types = state.getOutlookFileTypes();
		int iLen = (types == null ? 0 : types.length);		
		String[] temp = new String[iLen+1];
		
		for (int i = 0; i < iLen; i++) {
			temp[i] = types[i];
		}
		
		temp[iLen] = mime;
		
		state.setOutlookFileTypes(temp);
	}
	
	/**
	 * The Edit event named in the popup URLs only re-sorts clone.
	 */
	public void onEdit(HttpServletRequest request, HttpServletResponse response) throws Exception {
		sortProfiles();
	}
	
	/**
	 * Exchange sort of clone by label text in the page locale, ascending and ignoring case. Both
	 * entries are re-read on each inner pass, so after a swap the new entry at i is compared
	 * onward. For ["beta","Alpha"], i=0 and j=1 compare greater, so the result is
	 * ["Alpha","beta"]. A pair where either label resource is null is left in place, and a failed
	 * clone leaves the pair unswapped.
	 */
	private void sortProfiles() {
		for(int i=0;i<clone.size()-1;i++) {
			for(int j=i+1;j<clone.size();j++) {
				
				OutlookProfile opI = (OutlookProfile)clone.get(i);
				OutlookProfile opJ = (OutlookProfile)clone.get(j);
				
				if (opI.getLabel().getResource(locale) != null &&
					opJ.getLabel().getResource(locale) != null &&
					opI.getLabel().getResource(locale).compareToIgnoreCase(opJ.getLabel().getResource(locale)) > 0) {
					try {
						// Position j receives a clone of the earlier entry, while position i
						// receives the later entry itself.
						OutlookProfile temp = (OutlookProfile)opI.clone();
						clone.set(i,opJ);
						clone.set(j,temp);
					} catch(Exception e) {
						// fail silently
					}
				}
			}
		}
	}
	
	/**
	 * Compares the working copy with the baseline field by field. For the two strings, null and
	 * empty count as equal and case is ignored, so "" matches null and "MyDocs" matches "MYDOCS".
	 * The flags must match exactly, including deleteLocalCopy, which the form never shows.
	 */
	private boolean statesEqual()
	{
		if (state.getDefaultDocumentDirectory() == null || state.getDefaultDocumentDirectory().length() == 0) {
			if (original.getDefaultDocumentDirectory() != null &&
				original.getDefaultDocumentDirectory().length() != 0) return false;
		} else if (!state.getDefaultDocumentDirectory().equalsIgnoreCase(original.getDefaultDocumentDirectory())) return false;

		if (state.getAppendedPath() == null || state.getAppendedPath().length() == 0) {
			if (original.getAppendedPath() != null &&
				original.getAppendedPath().length() != 0) return false;
		} else if (!state.getAppendedPath().equalsIgnoreCase(original.getAppendedPath())) return false;

		if (state.getShowSaveAsDlg() != original.getShowSaveAsDlg()) return false;
		
		if (state.getUseFilenameAsTitle() != original.getUseFilenameAsTitle()) return false;
		
		if (state.getDeleteLocalCopy() != original.getDeleteLocalCopy()) return false;
		
		// Arrays.equals compares element by element and counts two nulls as equal, but null and an
		// empty array as different. So adding one type to a null list and then removing it leaves
		// an empty array, and the page still reports a change.
		if (Arrays.equals(state.getOutlookFileTypes(), original.getOutlookFileTypes()) == false) return false;

		if (state.getDeleteOnAdd() != original.getDeleteOnAdd()) { return false; }
		
		if (state.getDeleteOnCheckin() != original.getDeleteOnCheckin()) { return false; }
		
		if (state.getDeleteOnCancelCheckout() != original.getDeleteOnCancelCheckout()) { return false; }
		
		if (state.getDeleteOnSave() != original.getDeleteOnSave()) { return false; }
		
		return true;
	}
	
}
