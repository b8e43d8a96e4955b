package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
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
 * PrefProcessDesignerInfoPage
 *
 * Administration page to configure the registered process designer palettes.
 */
public class PrefProcessDesignerInfoPage
	extends WcmItemsListView
	implements WcmViewPanelInterface
{

	private static final WcmString wsRegistredPalettes = new WcmString(
			"server.PrefProcessDesignerInfoPage.registredPalettes", "Registered Palettes");
	private static final WcmString wsAdd = new WcmString(
			"server.PrefProcessDesignerInfoPage.addNew", "{0}Add New{1}");
	private static final WcmString wsNoItems = new WcmString(
			"server.PrefProcessDesignerInfoPage.noItems", "There are no registered palettes defined");

	private static final String SITE_PREFS_STATE_KEY = "_state";
	private static final String ORIGINAL_STATE_KEY = "_original";

	private WcmWorkplaceConfig config;
	// Site prefs seed
	private WcmSitePrefs sitePrefs;
	// The state of the page, copy of the site prefs
	private WcmSitePrefs state;
	// Copy of the site prefs used to detect changes
	private WcmSitePrefs original;
	private WcmController controller;
	private WcmDataStore ds;
	private WcmTextLinksBar links;
	private WcmPreferenceSetting s;

	public void initialize() throws Exception
	{
		controller = getController();
		config = WcmWorkplaceConfig.getInstance(controller);
		sitePrefs = config.getSitePrefs();
		ds = getDataStore();

		// The working state and the baseline are each copied from the site prefs only when no
		// module property holds them yet.
		state = (WcmSitePrefs) getModuleProperty(SITE_PREFS_STATE_KEY);
		if (state == null)
		{
			state = new WcmSitePrefs();
			copySettings(sitePrefs, state);
			setModuleProperty(SITE_PREFS_STATE_KEY, state);
		}

		original = (WcmSitePrefs) getModuleProperty(ORIGINAL_STATE_KEY);
		if (original == null)
		{
			original = new WcmSitePrefs();
			copySettings(sitePrefs, original);
			setModuleProperty(ORIGINAL_STATE_KEY, original);
		}

		// Link bar
		links = new WcmTextLinksBar();
		addChild(links,"linksBar");
		links.setNoExit(true);
		links.setRenderSeparator(false);

		// Add new link
		String addURL = getEventUrl("New");
		links.addItem(wsAdd, addURL);

		// Preference setting
		s = new WcmPreferenceSetting();
		s.setParent(this);
		s.setActive(false);

		// Initialize parent
		super.initialize();

		// Set items list view parameter
		setXSLParameter("noItemsMessage", wsNoItems.toString(locale));

		// Set items list view XSL stylesheet
		setXSL( "list" + File.separator + "PrefObjectsListView.xsl" );
	}

	/**
	 * Dialog window closed. Read the object from data store and add to the list.
	 *
	 * @param request	http request
	 * @param responce	http response
	 */
	public void onDoneEditing(HttpServletRequest request, HttpServletResponse responce)
		throws Exception
	{
		String key = request.getParameter("key");
		// A null item means the key no longer resolves. In edit mode the item came from this list,
		// so the contains check keeps it from being appended again.
		WcmSitePrefs.Palette item = (WcmSitePrefs.Palette) ds.getValue(key);
		List list = state.getRegisteredPalettes();

		if ((item != null) && (!list.contains(item)))
		{
			list.add(item);
		}
		// Done
		ds.remove(key);
	}

	private static void copySettings(WcmSitePrefs source, WcmSitePrefs target) throws CloneNotSupportedException
	{
		// The target's list is cleared and refilled in place, so getRegisteredPalettes must return
		// the live, mutable list.
		List oldList = source.getRegisteredPalettes();
		List newList = target.getRegisteredPalettes();
		newList.clear();
		for (int i = 0; i < oldList.size(); i++)
		{
			WcmSitePrefs.Palette link = (WcmSitePrefs.Palette) oldList.get(i);
			WcmSitePrefs.Palette clone = (WcmSitePrefs.Palette) link.clone();
			newList.add(clone);
		}
	}

	public void onNew(HttpServletRequest request, HttpServletResponse responce)
		throws Exception
	{
		WcmSitePrefs.Palette item = new WcmSitePrefs.Palette();
		item.setFileName("");
		item.setFileVersion("");
		item.setFiles(new String [5]);
		openEditPopup(item, true);
	}

	/**
	 * Open a popup window to allow the user to edit the item in the list. The item being
	 * edited is kept in the data store.
	 *
	 * @param item	the item to edit
	 * @param add	true for create mode, false for edit mode
	 */
	private void openEditPopup(WcmSitePrefs.Palette item, boolean add)
		throws Exception
	{
		// The key links the popup's stored item to the DoneEditing event. onDoneEditing removes
		// the entry from the data store.
		String key = "a_" + System.currentTimeMillis();
		ds.setValue(key, item);
		String myEventURL = getEventUrl("DoneEditing", "key=" + key);
		// Flow: PaletteProperties.jsp returns to WcmCloseWindow.jsp, which refreshes with the
		// DoneEditing URL. Each URL is encoded because it is nested as a parameter value.
		WcmURLBuilder closeWindow = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");
		closeWindow.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(myEventURL));
		String returnURL = closeWindow.toString();
		WcmURLBuilder b = new WcmURLBuilder(getBasePath() + "/operations/PaletteProperties.jsp");
		b.addParameter("returnUrl", WcmEncodingUtil.encodeURL(returnURL));
		b.addParameter("key", key);
		b.addParameter("add", add);
		b.addParameter("windowIdMode", "CREATE_POPUP");
		String url = b.toString();
		controller.openPopup(url);
	}

	public void onRemove(HttpServletRequest request, HttpServletResponse responce)
		throws Exception
	{
		String position = request.getParameter("pos");
		// "pos" is 1-based, so "pos=1" removes index 0. A non-numeric value throws
		// NumberFormatException.
		int pos = Integer.parseInt(position) - 1;
		state.getRegisteredPalettes().remove(pos);
	}

	public void onModify(HttpServletRequest request, HttpServletResponse responce)
		throws Exception
	{
		// Edit the specified item and save changes into list, edit mode
		String position = request.getParameter("pos");
		int pos = Integer.parseInt(position) - 1;
		WcmSitePrefs.Palette item = (WcmSitePrefs.Palette) state.getRegisteredPalettes().get(pos);
		openEditPopup(item, false);
	}

	/**
	 * All edits arrive through the popup and the remove/modify events, so the form holds nothing
	 * to cache.
	 */
	public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Do nothing
	}

	public void render(Writer w) throws Exception
	{
		// Registered palettes
		List items = state.getRegisteredPalettes();

		// Prepare xml data
		StringBuffer sb = new StringBuffer();
		// Shape read by PrefObjectsListView.xsl: one object per palette, with line1 holding the
		// file name and line2 the version, both XML-encoded.
		sb.append("<objects>\n");
		int size = items.size();
		for (int i = 0; i < size; i++)
		{
			WcmSitePrefs.Palette item = (WcmSitePrefs.Palette)items.get(i);
			sb.append("<object " +
				"line1=\"" + WcmXMLUtil.encodeForXML(item.getFileName()) + "\" "+
				"line2=\"" + WcmXMLUtil.encodeForXML(item.getFileVersion()) + "\" " + "/>\n");
		}
		sb.append("</objects>\n");
		String xml = sb.toString();
		// The XML must be set before super.render draws the list.
		setXML(xml);

		s.setRenderDefaultsColumn(false);
		s.renderMainHeader(w,wsRegistredPalettes);

		// Render table
		w.write("<table width='100%' border='0' cellpadding='0' cellspacing='0'>\n");
		w.write("<tr>\n");
		// td start
		w.write("<td class='wcmPrefsBorder'>\n");

		// Render items list
		super.render(w);

		// td close
		w.write("</td>\n");
		w.write("</tr>\n");
		w.write("</table>\n");

		// Render  Add New Link
		links.render(w);
	}

	/****************************************************************
	 * This method tests the current "state" against the original
	 * If they are different return TRUE
	 *
	 * @return true if something changed on this page, false otherwise
	 */
	public boolean isModified()
	{
		return !state.equals(original);
	}

	/**
	 * the window system will call this method to perform finish
	 * operation. Use this method when the panel is not stand
	 * alone.
	 *
	 * @param request - http request
	 * @param response - http response
	 * @throws Exception - if save has failed
	 */
	public void panelFinish(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		// Copy the site config
		copySettings(state, sitePrefs);
		// Make a working copy and set as module property used to track unsaved changes (used by the JSP
		// to prompt the user to save before navigating away from the page)
		original = new WcmSitePrefs();
		copySettings(state, original);
		setModuleProperty(ORIGINAL_STATE_KEY, original);
		// And persist the site preferences
		config.saveSitePreferences();
	}

	/**
	 * Returns true if the calling container (the desktop or
	 * the window system) must render the apply button. By
	 * default this methods returns false.
	 *
	 * @return  true - if the calling container must render the apply button
	 */
	public boolean isApplyButtonRequired() throws Exception {
		return true;
	}
}
