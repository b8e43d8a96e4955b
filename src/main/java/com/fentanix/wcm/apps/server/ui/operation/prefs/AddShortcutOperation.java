/*
 * Creates a user shortcut to an object store item. initialize() reads the object's details from
 * page parameters, works out a shortcut category and builds the Accept (or Continue) and Close
 * links. If a shortcut with the same key already exists, it throws, which stops the operation. The
 * alias form posts to CatchEnter, which stores the typed alias as a module property. onStartPage()
 * then uses that property, or the object label, to prefill the field, and cleanup() clears it.
 * onAddTo() builds the shortcut, adds it to the user preferences, saves them only when the save
 * flag allows, and redirects to a return URL on this server. The navigation view lists the
 * existing shortcuts of the same category.
 */
package com.fentanix.wcm.apps.server.ui.operation.prefs;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmNavigationListView;
import com.fentanix.wcm.apps.server.ui.layout.StretchedLayoutModule;
import com.fentanix.wcm.apps.server.util.ObjectStoreAccessUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmShortcut;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AddShortcutOperation extends StretchedLayoutModule
{
    // ===================================================================================================
    // strings
    // ===================================================================================================

    private static final WcmString wsOperationTitle = new WcmString(
      "server.AddShortcutOperation.operationTitle",
      "Create Shortcut");
    
    private static final WcmString wsTitle = new WcmString(
        "server.AddShortcutOperation.title",
        "Create shortcut for");
    
    private static final WcmString wsAlias = new WcmString(
        "server.AddShortcutOperation.alias",
        "Alias: ");

    private static final WcmString wsContinueText = new WcmString(
        "server.AddShortcutOperation.continueText",
        "To proceed with changes, click {0}Continue{1}");

    private static final WcmString wsExitText = new WcmString(
        "server.AddShortcutOperation.close",
        "To exit Create Shortcut, click {0}Close{1}");

    private static final WcmString wsApplyText = new WcmString(
        "server.AddShortcutOperation.accept",
        "To save your changes, click {0}Accept{1}");

    private static final WcmString wsCurrentShortcuts = new WcmString(
        "server.AddShortcutOperation.currentShortcuts",
        "Current Shortcuts:");
    
    private static final String FORM_NAME = "addShortcutForm";
    
    // ===================================================================================================
    // instance variables
    // ===================================================================================================

    private WcmRenderShortcut renderShortcut = new WcmRenderShortcut();

    /**
     * Shows the user's existing shortcuts in this category, built from preferences on each page
     * start.
     */
    private ShortcutNavigationView shortcutsView = new ShortcutNavigationView();

    private WcmController controller;
    private WcmWorkplaceConfig config;
    private WcmUserPrefs userPrefs;
    
    private String classId;
    private String mimeType;
    private String id;
    private String vsId;
    private String objectStoreName;
    /**
     * Value prefilled into the alias input. It is set in onStartPage() and read by the render
     * module.
     */
    private String sefaultAlias;
    private String objectLabel;
    private int objectTypeInt;
    private String category;
    /**
     * False only when the "save" page parameter is exactly "false".
     */
    private boolean savePrefs;

    // ===================================================================================================
    // initialize
    // ===================================================================================================

    public void initialize() throws Exception
    {
        super.initialize();
        controller = getController();
        config = WcmWorkplaceConfig.getInstance(controller);
        userPrefs = config.getUserPrefs();

        addModule(renderShortcut, "renderShortcut");
        addModule(shortcutsView, "shortView");

        registerAddedModules();

        // read url's parameters
        objectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("objectStoreName"));
        mimeType = controller.getPageParameter("mimeType");
        String objectType = controller.getPageParameter("objectType");
        // The category is derived from both the object type and the mime type. It is reused for
        // the duplicate key, for the new shortcut, and to filter the list of current shortcuts.
        category = WcmUserPrefs.getShortcutCategory(objectType, mimeType);
        objectTypeInt = WcmParameter.getObjectTypeInt(objectType);
        id = controller.getPageParameter("id");
        vsId = controller.getPageParameter("vsId");
        objectLabel = WcmEncodingUtil.decodeLabel(controller.getPageParameter("label"));
        classId = controller.getPageParameter("classId");
        
        // read flag whether should be saved to preferences
        String sSave = controller.getPageParameter("save");
        // The comparison is case-sensitive, so "FALSE", null or a missing parameter all leave
        // saving on.
        if (sSave != null && sSave.equals("false")) savePrefs = false;
        else savePrefs = true;

        // compute buttons
        String submitFormURL = getFormSubmitUrl(FORM_NAME, "AddTo", null);
        // Both links submit the alias form to the AddTo event; only the wording differs with
        // savePrefs.
        if (savePrefs)
            linksBar.addItem(wsApplyText, submitFormURL);
        else // save to session
            linksBar.addItem(wsContinueText, submitFormURL);

        // The same URL serves as the Close link and as the return URL on the duplicate-shortcut
        // exception.
        String url = controller.isPopup() ? "javascript:window.close()" : getEventUrl("CancelAdd");
        linksBar.addItem(wsExitText, url);

        setOperationTitle(wsOperationTitle);

        // check shortcuts
        String objectId = id;
        // For stored searches and documents the id is left out of the key, so the lookup relies on
        // the object store, vsId and category. For other types the id is part of the key.
        if ((objectTypeInt == BaseObject.TYPE_STORED_SEARCH)
                || (objectTypeInt == BaseObject.TYPE_DOCUMENT))
            objectId = null;

        String key = WcmShortcut.getKey(objectStoreName, objectId, vsId, category);
        WcmShortcut test = userPrefs.getShortcut(key);
        // A shortcut that already exists aborts initialization with a localized exception naming
        // it. The exception's return URL is set to the exit URL.
        if (test != null)
        {
           WcmException e = new WcmException(locale,
                "server.AddShortcutOperation.shortcutExists",
                "Shortcut {0} already exists",
                test.getOriginalName());
           e.setReturnUrl(url);
           throw e;
        }

    }
    
    // ===================================================================================================
    // cleanup
    // ===================================================================================================


    public void cleanup() throws Exception
    {
        // Clears the stored alias so that a later onStartPage() falls back to the object label.
        setModuleProperty("alias", null);
    }

    // ===================================================================================================
    // onAddTo
    // ===================================================================================================
    public void onAddTo(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // The alias is taken from the request as is; it may be null or empty.
        String alias = request.getParameter("alias");

        WcmShortcut shortcut = new WcmShortcut();
        shortcut.setAlias(alias);
        shortcut.setObjectStoreName(objectStoreName);
        shortcut.setId(id);
        shortcut.setOriginalName(objectLabel);
        shortcut.setObjectType(objectTypeInt);
        shortcut.setClassId(classId);
        shortcut.setMimeType(mimeType);
        shortcut.setCategory(category);

        // A stored search is keyed by version series rather than id, and its mime type is replaced
        // with one of two fixed values chosen by category.
        if (objectTypeInt == BaseObject.TYPE_STORED_SEARCH)
        {
            shortcut.setVsId(vsId);
            shortcut.setId(null);
            if (category.equals("search"))
                shortcut.setMimeType("application/x-filenet-searchtemplate");
            else 
                shortcut.setMimeType("application/x-filenet-search");
        }
        // This check runs after the stored-search branch. For the "et" and "forms" categories,
        // even a stored search ends up with vsId only and its original mime type restored.
        if (category.equals("et")
                || category.equals("forms"))
        {
            shortcut.setId(null);
            shortcut.setVsId(vsId);
            shortcut.setMimeType(mimeType);
        }         
        
        // The shortcut is added to the in-memory preferences. It is written out only when
        // savePrefs is true; otherwise it lasts only for the session.
        userPrefs.addShortcut(shortcut);

        // check setting
        if (savePrefs)
        {
            config.saveUserPreferences();
        }
        String returnURL = getLocalReturnUrl(request, controller.getPageParameter("returnUrl"));
        controller.sendRedirect(returnURL);
    }

    // ===================================================================================================
    // onCatchEnter
    // ===================================================================================================
    public void onCatchEnter(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String alias = request.getParameter("alias");
        setModuleProperty("alias", alias);
    }


    // ===================================================================================================
    // onCancelAdd
    // ===================================================================================================
    public void onCancelAdd(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String sReturnURL = getLocalReturnUrl(request, controller.getPageParameter("returnUrl"));
        controller.sendRedirect(sReturnURL);
    }

    // ===================================================================================================
    // getLocalReturnUrl
    // ===================================================================================================
    private String getLocalReturnUrl(HttpServletRequest request, String url)
    {
        // Any return URL that is null or local is kept. Any other URL is replaced with the
        // application root. For example, with context path "/wcm" a non-local URL becomes "/wcm/".
        if (url == null || controller.isLocalTarget(url))
            return url;
        return request.getContextPath() + "/";
    }

    // ===================================================================================================
    // onStartPage
    // ===================================================================================================
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // A typed alias kept by onCatchEnter() wins. A null or empty one falls back to the object
        // label.
        sefaultAlias = (String) getModuleProperty("alias");
        if (sefaultAlias == null || sefaultAlias.length() == 0)
            sefaultAlias = objectLabel;        
    }

    // ===================================================================================================
    // inner classes
    // ===================================================================================================

    public class WcmRenderShortcut extends WcmUiModule
    {
        PathView path = new PathView();
        
        public void initialize() throws Exception
        {
            addChild(path, "path");
            path.setTitle(wsTitle);
        }

        public void render(Writer w) throws Exception
        {
            
            // The path shows the object label as a disabled anchor after the title.
            WcmAnchor a = new WcmAnchor("", objectLabel);
            a.setDisabled(true);
            path.addAnchor(a);
            path.render(w);

            w.write("<div class='wcmToolBarDiv'>");
            w.write("<br>");
            w.write("<table border='0' cellspacing='1' cellpadding='3' width='100%'>\n");
            // The hidden eventName makes a plain submit, such as pressing Enter, go to
            // onCatchEnter() rather than adding the shortcut.
            w.write("<form name='"+ FORM_NAME + "' method='POST' action='" + getEventUrl() + "'>");
            w.write("<input type='hidden' name='eventTarget' value=''>");
            w.write("<input type='hidden' name='eventName' value='CatchEnter'>");
            w.write("<tr>\n");
            w.write("<td width='1%' class='wcmFormText' nowrap>"+wsAlias.toString(locale)+"</td>\n");
            w.write("<td width='99%'>");
            // The prefilled alias is HTML-encoded, because it is placed inside a double-quoted
            // attribute.
            w.write("<input type='text' size='60' name='alias' value=\""+
                WcmEncodingUtil.encodeHTML(sefaultAlias)+"\">");
            w.write("</td>\n");
            w.write("</tr>\n");
            w.write("</form>\n");
            w.write("</table>\n");
            w.write("</div>");
        }
    }

    // ===================================================================================================
    // Shortcut NavigationView
    // ===================================================================================================

    private class ShortcutNavigationView extends WcmNavigationListView
    {
        protected ObjectStoreAccessUtil osAccessUtil;
        
        public void initialize() throws Exception
        {
            super.initialize();
            // Passed to WcmShortcut.getShortcutsXML() when the shortcut XML is built.
            osAccessUtil = new ObjectStoreAccessUtil(AddShortcutOperation.this.controller, null);    
        }
        
        public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());

            // initialize NavigationView
            setXSLParameter("renderTopSpacer", false);
            setXSLParameter("showLinks", false);
            setSelectedObjects("folder document storedsearch");   
            setTitle(wsCurrentShortcuts);

            // creating XML
            WcmUserPrefs prefs = config.getUserPrefs();
            // Only shortcuts of the category being created are listed. Their map values become the
            // view's XML.
            Map shortcutMap = prefs.getShortcutMap(AddShortcutOperation.this.category);
            String xml = WcmShortcut.getShortcutsXML(shortcutMap.values(), osAccessUtil);
            setXML(xml);
        }
    }
    
}
