package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.prefs.WcmAuthorPageLink;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Panel for editing, removing and creating new Author Page items.
 */
public class PrefAuthorLinksInfoPage extends WcmItemsListView implements WcmViewPanelInterface {
	
	/*************************************************************************************
	 * Small string used as panel title
	 */
	private final static WcmString wsAuthorPageLinks = new WcmString("server.PrefAuthorLinksInfoPage.authorPageLinks", "Author Page Items");
	
	/*************************************************************************************
	 * Small string used as link text
	 */
	private final static WcmString wsAdd = new WcmString("server.PrefAuthorLinksInfoPage.addNew", "{0}Add New{1}");

	/*************************************************************************************
	 * Small string used as label "No items to display"
	 */
	private final static WcmString wsNoItems = new WcmString("server.PrefAuthorLinksInfoPage.noItems", "There are no author page items defined");

	/*************************************************************************************
	 * Page state key for the working copy of the settings
	 */
	private final static String SITE_PREFS_STATE_KEY = "_state";
	
	/*************************************************************************************
	 * Page state key for original, unchanged data 
	 */
	private final static String ORIGINAL_STATE_KEY = "_original";
	
	/*************************************************************************************
	 * Represent the original autor pge link setttings, allowing calulcation of modified data.
	 */
	private WcmSitePrefs original;
	
	/*************************************************************************************
	 * Load configuration, needed to get SitePrefs, needed to get author pages links.
	 */
	private WcmWorkplaceConfig config;

	/*************************************************************************************
	 * Retrieve Site Preferences settings from configuration.
	 */	
	private WcmSitePrefs sitePrefs;
	
	/*************************************************************************************
	 * The current state of the panel, captures data modifictions before they are saved.
	 */
	private WcmSitePrefs state;

	/*************************************************************************************
	 * Links below the panel. Option to add new item.
	 */
	private WcmTextLinksBar links;

	/*************************************************************************************
	 * Used to enable dialogs support.
	 */
	private WcmController controller;

	/*************************************************************************************
	 * Used to store dialogs modified data.
	 */
	private WcmDataStore ds;
	
	/*************************************************************************************
	 * Renderer of encoded options. 
	 */
	private WcmPreferenceSetting s;
	
	/*************************************************************************************
	 * Initialize all page.
	 */
	public void initialize() throws Exception {
	   
	   // controller is kept for openPopup() and ds for passing items to and from the edit popup.
	   this.controller = getController();
	   
	   this.config = WcmWorkplaceConfig.getInstance(this.getController());
	   this.sitePrefs = config.getSitePrefs();
	   this.ds = getDataStore();
	   
	   // state affects any modification made in the page
	   // populated from the sitePrefs
	   state = (WcmSitePrefs) this.getModuleProperty(SITE_PREFS_STATE_KEY);
	   
	   // The working copy is made only on the first round trip and then reused. It holds clones,
	   // so edits do not touch sitePrefs until panelFinish.
	   if(this.state == null) {
			this.state = new WcmSitePrefs();
			copySettings(this.sitePrefs, this.state);
			
			setModuleProperty(SITE_PREFS_STATE_KEY, this.state);
	   }

		// original saves the copy of the original data
		// allow proper dirty flag calculation
		this.original = (WcmSitePrefs) getModuleProperty(ORIGINAL_STATE_KEY);
	
		// A separate clone of the saved links; isModified() compares the working copy against it.
		if(original == null) {
			original = new WcmSitePrefs();
			copySettings(sitePrefs, original);
		
			setModuleProperty(ORIGINAL_STATE_KEY, original);
		}

		// create links here not to create them in render multiple times
		this.links = new WcmTextLinksBar();
		addChild(this.links, "linksBar");
		links.setNoExit(true);
		links.setRenderSeparator(false);
		
		String addURL = getEventUrl("AddNew");
		this.links.addItem(wsAdd, addURL);
		
		s = new WcmPreferenceSetting();
		s.setParent(this);
		s.setActive(false);
		
		super.initialize();
		// The XSL parameter and stylesheet are set after super.initialize().
		this.setXSLParameter("noItemsMessage", wsNoItems.toString(locale));

		this.setXSL("list" + File.separator + "PrefObjectsListView.xsl");
	}

	/**
	 * Creates copy of settings
	 *
	 * @param source settings to copy the author page items from
	 * @param target settings receiving clones of the author page items
	 */
	private static void copySettings(WcmSitePrefs source, WcmSitePrefs target) throws CloneNotSupportedException {
		// copy lists
		List oldList = source.getAuthorPageLinks();
		// Fills the target's own list in place, so getAuthorPageLinks() must return the live list.
		// It is cleared first, and every link is cloned so source and target never share an item.
		List newList = target.getAuthorPageLinks();
		
		// but making sure that target list is empty and change of state is completely independent
		newList.clear();
		
		for(int i = 0; i < oldList.size(); i++) {
			WcmAuthorPageLink link = (WcmAuthorPageLink) oldList.get(i);
			WcmAuthorPageLink clone = (WcmAuthorPageLink) link.clone();
			newList.add(clone);
		}
	}
	
	/*************************************************************************************
	 * Event handler for pop ups
	 */
	public void onDoneEditing(HttpServletRequest request, HttpServletResponse responce) throws Exception {
		
		// grab object and add to state if never been added
		String key = request.getParameter("key");
		// Only an item not already in the list is appended. An edited item that is already present
		// is therefore not added twice, while a new one from onAddNew is added here.
		WcmAuthorPageLink item = (WcmAuthorPageLink) ds.getValue(key);
		
		List list = state.getAuthorPageLinks();
		
		if(item != null && !list.contains(item)) {
			list.add(item);
		}
		// The key is removed even when no item was found.
		ds.remove(key);
	}

	/*************************************************************************************
	 * Event handler on AddNew button/link
	 */
	public void onAddNew(HttpServletRequest request, HttpServletResponse responce) throws Exception {
		// The empty item is not in the list yet; it is added only in onDoneEditing.
		WcmAuthorPageLink item = new WcmAuthorPageLink();
		
		// set label and description to empty
		item.setLabel(new PrefsLabel());
		item.setIcon("");
		item.setDescription(new PrefsLabel());

		// set URL
		item.setURL("");
		
		item.setView("general");
		item.setUseToken(false);
		item.setPopup(false);
		
		openEditPopup(item, true);
	}
	
	/*************************************************************************************
	 * Event handler on Remove link
	 */
	public void onRemove(HttpServletRequest request, HttpServletResponse responce) throws Exception {
		// item to remove
		// get parameters
		String position = request.getParameter("pos");
		// The XSL position is 1-based, so pos=1 removes index 0. A missing or non-numeric value
		// throws.
		int pos = Integer.parseInt(position) - 1; // xsl generated pos is by 1 greater as it is 1 based
		state.getAuthorPageLinks().remove(pos);
	}


	/*************************************************************************************
	 * Event handler on Modify link
	 */
	public void onModify(HttpServletRequest request, HttpServletResponse responce) throws Exception {
		String position = request.getParameter("pos");
		// The same 1-based to 0-based conversion as in onRemove. The item itself is handed to the
		// popup, not a copy.
		int pos = Integer.parseInt(position) - 1; // xsl generated pos is by 1 greater as it is 1 based
		
		WcmAuthorPageLink item = (WcmAuthorPageLink) state.getAuthorPageLinks().get(pos);
		
		openEditPopup(item, false);
	}
	
	/*************************************************************************************
	 * Helper method. Open modification dialog passing authority item. 
	 */
	private void openEditPopup(WcmAuthorPageLink item, boolean add) throws Exception {
		// The key links the data store entry to the DoneEditing callback for this popup.
		String key = "a_" + System.currentTimeMillis();
		this.ds.setValue(key, item);
		
		// URLs are nested: the popup returns to WcmCloseWindow.jsp, whose refreshUrl fires
		// DoneEditing. Each inner URL is encoded before it becomes a parameter of the outer one.
		String myEventURL = this.getEventUrl("DoneEditing", "key=" + key);
		
		WcmURLBuilder closeWindow = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");
		closeWindow.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(myEventURL));
		String returnURL = closeWindow.toString();

		WcmURLBuilder b = new WcmURLBuilder(getBasePath() + "/operations/AuthorPageLinkProperties.jsp");
		
		b.addParameter("returnUrl", WcmEncodingUtil.encodeURL(returnURL));
		
		// parms to pass
		b.addParameter("key", key);
		b.addParameter("add", add);
		
		b.addParameter("windowIdMode", "CREATE_POPUP");
		
		String url = b.toString();
		
		this.controller.openPopup(url);
	}
	
	/*************************************************************************************
	 * Event handler on Save
	 */
	public void onSave(HttpServletRequest request, HttpServletResponse responce) throws Exception {
	}

	/*************************************************************************************
	 *  Renders author page items list, panel title and links
	 */
	public void render(Writer w) throws Exception {
		
		// The list XML is rebuilt from the working copy on every render. The element order gives
		// the positions used by onRemove and onModify.
		List authorPageLinks = state.getAuthorPageLinks();
		
		StringBuffer sb = new StringBuffer();
		sb.append("<objects>\n");
		
		int size = authorPageLinks.size();
		for(int i = 0; i < size; i++) {
			WcmAuthorPageLink item = (WcmAuthorPageLink) authorPageLinks.get(i);
			
			// Labels and descriptions are XML-encoded because they go into attribute values.
			sb.append("<object line1=\"" + WcmXMLUtil.encodeForXML(item.getLabel().getResource(locale)) + "\" line2=\"" + WcmXMLUtil.encodeForXML(item.getDescription().getResource(locale)) + "\" />\n");
		}
		
		sb.append("</objects>\n");

		String xml = sb.toString();
		this.setXML(xml);
		
		s.setRenderDefaultsColumn(false);
		s.renderMainHeader(w, wsAuthorPageLinks);
		
		// render list inside a bordered table
		w.write("<table width='100%' border='0' cellpadding='0' cellspacing='0'>\n");
		
		w.write("<tr>\n");
		w.write("<td class='wcmPrefsBorder'>\n");
		super.render(w);
		w.write("</td>\n");
		w.write("</tr>\n");
		w.write("</table>\n");

		links.render(w);
	}
	
	/*************************************************************************************
	 * Required by WcmViewPanelInterface
	 */
	public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
	}
	
	/**
	 * Required by WcmViewPanelInterface
	 * Returns flag determining sate of woker. 
	 *
	 * @return true/false depending on the calculated state of changes.
	 */
	public boolean isModified() {
		// this flag is used to hightlight changes when common apply is clicked
		
		return !state.equals(original);
	}
	
	/**
	 * Required by WcmViewPanelInterface
	 * Apply button pressed, common for all panels. Saves changes and borings back original
	 * client settings, allowing to dirty state calculation.
	 *
	 * @param request is not used
	 * @param response is not used
	 */
	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The saved list is refilled in place with clones, so sitePrefs never shares link
		// objects with the working copy.
		copySettings(this.state, this.sitePrefs);
		
		// bring the original up to date
		original = new WcmSitePrefs();
		// The snapshot gets fresh clones of the applied state, so isModified() is false right
		// after apply and later edits count as changes again.
		copySettings(this.state, original);
		setModuleProperty(ORIGINAL_STATE_KEY, original);
		
		// sits prefs are updated already, now will save
		this.config.saveSitePreferences();
	}
	
	/**
	 * Required by WcmViewPanelInterface
	 * Allows this panel to use apply button.
	 *
	 * @return true, this panel uses the apply button
	 */
	public boolean isApplyButtonRequired() throws Exception {
		return true;
	}
}
