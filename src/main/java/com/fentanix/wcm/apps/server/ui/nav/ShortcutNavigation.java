package com.fentanix.wcm.apps.server.ui.nav;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmNavigationListView;
import com.fentanix.wcm.apps.server.util.ObjectStoreAccessUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmShortcut;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs.Category;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This page lists a user's shortcuts for one or more categories
 *
 */
public class ShortcutNavigation extends WcmNavigationListView
{
    public static final String CURRENT_CATEGORY_KEY = "_category";

    public static final WcmString wsAllShortcuts = new WcmString("server.ShortcutNavigation.allShortcuts", "All Shortcuts");
    private static final WcmString wsShortcutsLabel = new WcmString("server.ShortcutNavigation.shortcuts", "Shortcuts:");

    protected WcmUserPrefs userPrefs;
    protected WcmSitePrefs sitePrefs;
    protected PathView path;
    protected WcmController controller;
    protected Category category;
    protected ObjectStoreAccessUtil osAccessUtil;

    public void setCategory(Category newCategory) throws Exception
    {
        this.category = newCategory;
        // Also stored as a window property so initialize can restore it on a later page. Null
        // means the all-categories view.
        controller.setWindowProperty(CURRENT_CATEGORY_KEY, newCategory);
    }

    
    public void initialize() throws Exception
    {
        super.initialize();
        contextMenuHelper.setShortcutsPage(true);

        controller = this.getController();
        osAccessUtil = new ObjectStoreAccessUtil(controller, null);
        subscribeGlobalEvent("SelectBucket");
        subscribeGlobalEvent("SelectShortcutsRoot");
        subscribeGlobalEvent("Reset");
        setSelectedObjects( "folder storedsearch select" );
        userPrefs = config.getUserPrefs();
        sitePrefs = config.getSitePrefs();
        // Restores the category chosen earlier in this window. It is null when none was set, which
        // shows all categories.
        category = (Category) controller.getWindowProperty(CURRENT_CATEGORY_KEY);
        
        //Path configuration
        path = new PathView();
        addChild(path, "path");
    }  

    public void onReset(GlobalEvent evt) throws Exception  
    {
        setCategory(null);
    }

    public void onSelectShortcutsRoot(GlobalEvent e) throws Exception  
    {
        setCategory(null);
    }

    public void onSelectBucket(GlobalEvent e) throws Exception  
    {
        String categoryId = e.request.getParameter("bucket");
        Category selected = userPrefs.getCategory(categoryId);
        setCategory(selected);
    }

    public void render( Writer w ) throws Exception  
    {
        // Render the path string before we render our super class
        renderPath(w);
        setTitle(wsShortcutsLabel);
        // The XML is rebuilt from the current preferences on every render.
        String xml = generateXML();
        setXML( xml );
        super.render( w );
    }

    protected String generateXML() throws Exception
    {
        StringBuffer sb = new StringBuffer(1024);
        sb.append("<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n");
        sb.append("<objectset>\n");

        if (category==null)
        {
            // If we don't have a category, we're going to display a page
            // containing a list of bucket links.  To fill out the page, we also
            // add entries for each of the Browse and Search shortcuts if they
            // are set to "always display".
            List categories = userPrefs.getCategories(sitePrefs.getIsEformsInstalled());
            writeCategoriesXML(sb, categories);

            // NOTE: Since a category is either displayed or not,
            // and we don't want to display anything twice, if a
            // mode is set to display only in its category, we don't
            // do anything.
            if (userPrefs.getBrowseShortcutsMode() == 2)
            {
                Map m = userPrefs.getShortcutMap("browse");
                writeShortcutsXML(m.values(), "browse", sb);
            }
            if (userPrefs.getSearchShortcutsMode() == 2)
            {
                Map m = userPrefs.getShortcutMap("search");
                writeShortcutsXML(m.values(), "search", sb);
            }
        }
        else if ("browse".equals(category.getId()))
        {
            Map m = userPrefs.getShortcutMap("browse");
            writeShortcutsXML(m.values(), "browse", sb);
        }
        else if ("search".equals(category.getId()))
        {
            Map m = userPrefs.getShortcutMap("search");
            writeShortcutsXML(m.values(), "search", sb);
        }

        // A category other than browse or search, such as et or forms, leaves the object set empty
        // here.
        sb.append("</objectset>\n");
        sb.append("</response>\n");

        String xml = sb.toString();
        return xml;
    }

    private void renderPath(Writer w) throws Exception {
        
        // All Shortcuts is always the first link require for path.
        String event = getGlobalEventUrl("SelectShortcutsRoot");
        path.addAnchor(event, wsAllShortcuts.toString(locale));
        
        // Add the next link to our path (only
        // when we are not displaying all categories, which 
        // is the case when the category property is null)
        if (category != null) {

            // If we are displaying a link for either shortcut
            // category in all-category mode, we don't need to
            // put the anchor in the path (because it's
            // already there as an anchor to the left).
            if (category.getId().equals("browse")
                    && userPrefs.getBrowseShortcutsMode() == 0) {
                addSelectCategoryLink(category);
            }

            if (category.getId().equals("search")
                    && userPrefs.getSearchShortcutsMode() == 0) {
                addSelectCategoryLink(category);
            }
            // Always add et and forms.
            if (category.getId().equals("et")
                    || category.getId().equals("forms")) {
                addSelectCategoryLink(category);
            }
        }

        path.render(w);
    }

    private void addSelectCategoryLink(Category category) throws Exception {
        String eventURL = getGlobalEventUrl("SelectBucket", "bucket=" + category.getId());
        WcmAnchor a = new WcmAnchor(eventURL, category.getLabel(locale));
        path.addAnchor(a);
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        super.onStartPage(request, response);
    }

    /**
     * Traverse a collection of shortcuts.  If they point at an object store
     * that the user can access, create XML to represent them.
     * 
     * @param shortcuts collection of shortcuts
     * @param currentCategory category of these shortcuts
     * @param sb XML buffer to be filled in
     * @throws Exception
     */
    protected void writeShortcutsXML(Collection shortcuts, String currentCategory, StringBuffer sb) throws Exception
    {
        // Copied into a list so sorting leaves the map's values alone. Collections.sort needs the
        // shortcuts to be mutually Comparable, or it throws ClassCastException.
        List sortedList = new ArrayList(shortcuts);
        Collections.sort(sortedList);
        Iterator iter = sortedList.iterator();
        while (iter.hasNext())
        {
            String eventURL = getGlobalEventUrl("SelectShortcut", "bucket=" + currentCategory);
            WcmShortcut s = (WcmShortcut) iter.next();
            // Shortcuts to object stores the user cannot access are left out without notice, so
            // the output can hold fewer items than the map.
            if (osAccessUtil.canAccessObjectStore(s.getObjectStoreName()))
                writeItemXML(s, sb, eventURL, currentCategory);
        }
    }

    /**
     * Render the available Categories.
     * 
     * @param sb XML buffer to be filled in
     * @param categories a list of WcmUserPrefs.Category objects
     * @throws Exception
     */
    protected void writeCategoriesXML(StringBuffer sb, List categories) throws Exception
    {
        // The URL ends with "&bucket=" and each category ID is appended to it. The whole URL is
        // XML-encoded because a raw '&' is not allowed in XML text.
        String eventURL = getGlobalEventUrl("SelectBucket") + "&bucket=";
        for ( int i = 0, size = categories.size(); i < size; i++ )
        {
            Category category = (Category) categories.get(i);
            sb.append( "<select>\n" );
            sb.append( "<alias>" + WcmXMLUtil.encodeForXML(category.getLabel(locale)) + "</alias>\n" );
            sb.append( "<url>" + WcmXMLUtil.encodeForXML(eventURL+category.getId()) + "</url>\n" );
            sb.append( "</select>\n" );
        }
    }

    /**
     * Add an XML element that describes the given Shortcut.
     * 
     * @param s shortcut
     * @param sb XML buffer to be filled in
     * @param eventURL the URL of a controller event
     * @param currentCategory category of the shortcut
     * @throws Exception
     */
    public void writeItemXML(WcmShortcut s, StringBuffer sb, String eventURL, String currentCategory) throws Exception
    {
        int objectType = s.getObjectType();
        String objectTypeTag = WcmParameter.getObjectTypeString(objectType);
        String mimeType = s.getMimeType();
        String key = s.getKey();
        String id = s.getId();
        String vsId = s.getVsId();
        String objectStoreName = s.getObjectStoreName();
        // The element name is the object type string, so the opening and closing tags both use
        // objectTypeTag.
        sb.append( '<' ).append( objectTypeTag ).append( ">\n" );
        // The ID, version series ID and mime type elements are left out when null rather than
        // written empty.
        if (id != null)
            sb.append( "<id>" ).append( id ).append( "</id>\n" );
        if (vsId != null)
            sb.append( "<verserid>" ).append( vsId ).append( "</verserid>\n" );
        sb.append( "<objectstore><name>" ).append( WcmXMLUtil.encodeForXML(objectStoreName) ).append( "</name></objectstore>\n" );
        sb.append( "<alias>" ).append( WcmXMLUtil.encodeForXML(s.getAlias()) ).append( "</alias>\n" );
        String url = getGlobalEventUrl("SelectShortcut") + "&key=" + key + "&bucket=" +  currentCategory;
        // The URL is XML-encoded as a whole because it contains '&' separators.
        sb.append( "<url>" ).append( WcmXMLUtil.encodeForXML(url) ).append( "</url>\n" );
        if (mimeType != null)
            sb.append( "<mimetype>" ).append( mimeType ).append( "</mimetype>\n" );
        sb.append( "</" ).append( objectTypeTag ).append( ">\n" );
    }

}
