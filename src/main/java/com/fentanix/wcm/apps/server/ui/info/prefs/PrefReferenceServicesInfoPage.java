package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.prefs.WcmReferenceService;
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
 * A class to configure the external services.
 *
 */
public class PrefReferenceServicesInfoPage extends WcmItemsListView implements WcmViewPanelInterface
{
    // The title for the entire control
    private static final WcmString wsExternalServices = new WcmString(
        "server.PrefReferenceServicesInfoPage.externalServices",
        "External Services");
    // The title for the add link
    private static final WcmString wsAddNew = new WcmString(
        "server.PrefReferenceServicesInfoPage.add",
        "{0}Add New{1}");
    // The title for the no items message
    private static final WcmString wsNoItems = new WcmString(
        "server.PrefReferenceServicesInfoPage.noItems",
        "There are no external services defined");

    // The key used to store/retrieve the current settings instance from the
    // module properties.
    private static final String SITE_PREFS_STATE_KEY = "_state";
    // The key used to store/retrieve the original settings instance from the
    // module properties. This 'original' instance is used to determine if the
    // 'state' instance has been modified.
    private static final String ORIGINAL_STATE_KEY   = "_original";

    private WcmWorkplaceConfig config;
    private WcmSitePrefs sitePrefs;
    private WcmSitePrefs state;
    private WcmSitePrefs original;
    private WcmDataStore ds;
    private WcmController controller;
    private WcmTextLinksBar links;
    private WcmPreferenceSetting s;

    /**
     * Initialize the UI
     *
     */
    public void initialize() throws Exception
    {
        // The controller, data store, config and site prefs are fetched first because the state
        // copies and the links below depend on them.
        controller = getController();

        ds = getDataStore();

        config = WcmWorkplaceConfig.getInstance(controller);

        sitePrefs = config.getSitePrefs();

        links = new WcmTextLinksBar();
        addChild(links, "linksBar");
        links.setNoExit(true);
        links.setRenderSeparator(false);

        String addURL = getEventUrl("AddNew");
        links.addItem(wsAddNew, addURL);

        // The working copy lives in the module properties so edits survive across requests; it is
        // reused if present, so initializing again does not discard pending changes.
        state = (WcmSitePrefs)getModuleProperty(SITE_PREFS_STATE_KEY);
        if ( state == null )
        {
            // Setup the 'state' copy of the settings
            state = new WcmSitePrefs();
            // Entries are cloned, so editing the working copy leaves the site prefs untouched
            // until panelFinish.
            copySettings(sitePrefs, state);
            setModuleProperty(SITE_PREFS_STATE_KEY, state);

        }

        // Kept separately so isModified can compare it with the working copy; it is created once,
        // the same way as the state, and replaced only in panelFinish.
        original = (WcmSitePrefs)getModuleProperty(ORIGINAL_STATE_KEY);
        if ( original == null )
        {
            // Setup the 'original' copy of the settings.  This is what
            // is used to determine if the 'state' instance has been
            // modified.  I.e. if the instances are different then the data
            // has been modified.
            original = new WcmSitePrefs();
            copySettings(sitePrefs, original);
            setModuleProperty(ORIGINAL_STATE_KEY, original);
        }

        // list view setup
        s = new WcmPreferenceSetting();
        s.setParent(this);
        s.setActive(false);

        super.initialize();

        setXSLParameter("noItemsMessage", wsNoItems.toString(locale));

        setXSL( "list" + File.separator + "PrefObjectsListView.xsl");
    }

    /**
     * Utility method to copy the reference services from one site prefs
     * instance to another, cloning each entry
     */
    private static void copySettings(WcmSitePrefs source, WcmSitePrefs target) throws CloneNotSupportedException
    {
        // Clears the target first, so it ends up with exactly the cloned source entries; an empty
        // source gives an empty target. Each clone may throw CloneNotSupportedException.
        List /* <WcmReferenceService> */ oldList = source.getReferenceServices();
        List /* <WcmReferenceService> */ newList = target.getReferenceServices();
        newList.clear();
        for ( int i=0; i < oldList.size(); i++ )
        {
            WcmReferenceService obj = (WcmReferenceService)oldList.get(i);
            WcmReferenceService clone = (WcmReferenceService)obj.clone();
            newList.add(clone);
        }
    }

    // AddNew event handler
    public void onAddNew(HttpServletRequest request, HttpServletResponse responce)
        throws Exception
    {
        WcmReferenceService item = new WcmReferenceService();
        item.setName(new PrefsLabel());
        item.setVisible(true);
        item.setURI("");
        item.setLocation("");
        item.setURLFormatString("");
        item.setMimeType("");
        // Four empty labels and four empty hints, one per parameter slot of the edit popup.
        item.setParameterLabels( new PrefsLabel[] { new PrefsLabel(), new PrefsLabel(), new PrefsLabel(), new PrefsLabel() } );
        item.setParameterHints( new PrefsLabel[] { new PrefsLabel(), new PrefsLabel(), new PrefsLabel(), new PrefsLabel() } );
        item.setUseToken(false);
        // The new item is not yet in the list; onDoneEditing appends it only after the popup
        // closes.
        openEditPopup(item, true);
    }

    // DoneEditing event handler
    public void onDoneEditing(HttpServletRequest request, HttpServletResponse responce)
        throws Exception
    {
        String key = request.getParameter("key");
        // The item may be missing from the data store, in which case nothing is added.
        WcmReferenceService item = (WcmReferenceService)ds.getValue(key);

        List /* WcmReferenceService */ referenceServices = state.getReferenceServices();

        // An edited existing entry is the same object already in the list, so it is not appended
        // again; only a newly created item is added.
        if ( item != null && !referenceServices.contains(item) )
            referenceServices.add(item);

        ds.remove(key);
    }

    private void openEditPopup(WcmReferenceService item, boolean add) throws Exception
    {
        // The key ties the popup to the item parked in the data store until onDoneEditing removes
        // it.
        String key = "s_" + System.currentTimeMillis();
        ds.setValue(key, item);

        // Build the callback URL that will be invoked when
        // the popup is closing
        String myEventURL = getEventUrl("DoneEditing", "key="+key);

        WcmURLBuilder closeWindow = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");
        // The refresh URL is encoded here and the whole close-window URL is encoded again below,
        // so the inner query string survives being nested inside returnUrl.
        closeWindow.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(myEventURL));
        String returnURL = closeWindow.toString();

        WcmURLBuilder b = new WcmURLBuilder(
            getBasePath() + "/operations/ExternalServiceProperties.jsp");
        b.addParameter("returnUrl", WcmEncodingUtil.encodeURL(returnURL));
        b.addParameter("key", key);
        b.addParameter("add", add);
        b.addParameter("windowIdMode", "CREATE_POPUP");
        String url = b.toString();

        controller.openPopup(url);
    }

    // Remove event handler
    public void onRemove(HttpServletRequest request, HttpServletResponse responce)
        throws Exception
    {
        String position = request.getParameter("pos");
        // The list view reports 1-based positions, e.g. pos=1 removes index 0.
        int pos = Integer.parseInt(position) - 1;

        state.getReferenceServices().remove(pos);
    }

    // Modify event handler
    public void onModify(HttpServletRequest request, HttpServletResponse responce)
        throws Exception
    {
        String position = request.getParameter("pos");
        // 1-based position from the list view; pos=3 edits index 2.
        int pos = Integer.parseInt(position) - 1;

        WcmReferenceService item = (WcmReferenceService)state.getReferenceServices().get(pos);

        openEditPopup(item, false);
    }

    // Builds the XML to be passed to the XSL.
    public void render(Writer w) throws Exception
    {
        List /*<WcmReferenceService*/ items = state.getReferenceServices();

        StringBuffer sb = new StringBuffer();
        sb.append("<objects>\n");
        int size = items.size();
        for(int i=0; i<size; i++)
        {
            WcmReferenceService item = (WcmReferenceService)items.get(i);
            // Name and MIME type become XML attributes, so both are XML-encoded; the name is
            // resolved for the current locale.
            sb.append("<object" +
                " line1=\"" + WcmXMLUtil.encodeForXML(item.getName().getResource(locale)) + "\"" +
                " line2=\"" + WcmXMLUtil.encodeForXML(item.getMimeType()) + "\"" +
                " />\n");
        }
        sb.append("</objects>\n");

        String xml = sb.toString();

        // The XML must be set before super.render, which transforms it with the list XSL.
        setXML(xml);
        s.setRenderDefaultsColumn(false); // turn off defaults column
        s.renderMainHeader(w, wsExternalServices); // render main header
        w.write("<table width='100%' border='0' cellpadding='0' cellspacing='0'>\n");
        w.write("<tr>\n");
        w.write("<td class='wcmPrefsBorder'>\n");
        super.render(w);
        w.write("</td>\n");
        w.write("</tr>\n");
        w.write("</table>\n");
        links.render(w);
    }

    /**
     * Event handler to save the data
     */
    public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    }

    /**
     * @return boolean - True if there are unsaved modifications to the data in the panel
     */
    public boolean isModified()
    {
        // Modified whenever the working copy no longer equals the snapshot taken at start or at
        // the last finish.
        return !state.equals(original);
    }


    /**
     * Event handler to update all data on ui management module closing.
     * Copies the edited reference services into the site prefs and saves them.
     */
    public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // NOTE: No default configuration will be set here.

        sitePrefs.getReferenceServices().clear();
        // The site prefs take clones of the working copy's entries.
        PrefReferenceServicesInfoPage.copySettings(state, sitePrefs);

        // Update the 'original' instance to the current instance and save
        // off a reference to the update 'original' instance in the module
        // properties.
        original = new WcmSitePrefs();
        // A fresh cloned snapshot makes isModified false right after saving, while later edits to
        // the working copy still show as changes.
        PrefReferenceServicesInfoPage.copySettings(state, original);
        setModuleProperty(ORIGINAL_STATE_KEY, original);

        // Save the changes
        config.saveSitePreferences();
    }


    /**
     * @return boolean Does this panel show the apply button when it is active
     */
    public boolean isApplyButtonRequired() throws Exception
    {
        return true;
    }
}
