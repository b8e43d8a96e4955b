/*
 * Shows a getContent hyperlink for a repository object as read-only text inside a form, under a
 * path label and, for documents and stored searches, a toolbar of form-submit actions. initialize
 * reads the page parameters and clears kept module properties on a new visit. It then builds the
 * path toolbar, the opening form tag, the text-area module and the closing form tag, in that
 * order. The link lives in the module property "currentLink": event handlers replace it, refresh
 * the shared WcmAuthoringState through getDocumntProperties, and redirect to the page URL.
 * WcmRenderModule then reads the link back from its parent. initializeLinks must run before the
 * toolbar is added, because PathToolbar.initialize adds the path label that setPathView installs.
 */
package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.ToolBar;
import com.fentanix.wcm.apps.server.ui.WcmPathLabel;
import com.fentanix.wcm.apps.server.ui.layout.StretchedLayoutModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowLinkOperation extends StretchedLayoutModule
{   
    /**
     * View message resources.
     */
    private static final WcmString wsTitle              = new WcmString("server.ShowLinkOperation.title", "Show Hyperlink");
    private static final WcmString wsHyperlink          = new WcmString("server.ShowLinkOperation.hyperlink", "Hyperlink: (URL)");
    private static final WcmString wsExitText           = new WcmString("server.ShowLinkOperation.exitText", "{0}Exit{1}");
    private static final WcmString wsCloseText          = new WcmString("server.ShowLinkOperation.closeText", "{0}Close{1}");
    private static final WcmString wsShowReleased       = new WcmString("server.ShowLinkOperation.showReleased", "Show Released");
    private static final WcmString wsShowCurrent        = new WcmString("server.ShowLinkOperation.showCurrent", "Show Current");
    private static final WcmString wsSelectFromVersions = new WcmString("server.ShowLinkOperation.selectFromVersions", "Select From Versions");
    private static final WcmString wsShowInfo           = new WcmString("server.ShowLinkOperation.showInfo", "Show Info");
    private static final WcmString wsDocument           = new WcmString("server.ShowLinkOperation.document", "Document");
    private static final WcmString wsFolder             = new WcmString("server.ShowLinkOperation.folder", "Folder");
    private static final WcmString wsCustomObject       = new WcmString("server.ShowLinkOperation.customobject", "Custom Object");
    private static final WcmString wsSearch             = new WcmString("server.ShowLinkOperation.search", "Search");
    private static final WcmString wsSearchTemplate     = new WcmString("server.ShowLinkOperation.searchtemplate", "Search Template");
    private static final WcmString wsUndefined          = new WcmString ("server.ShowLinkOperation.Undefinedname",  "undefined name");
    private static final WcmString wsNoReleased      = new WcmString("server.ShowLinkOperation.noreleased", "Released version does not exist.");

    private WcmController controller;
    private WcmAuthoringDataProvider adp;
    private WcmAuthoringState state;
    private ToolBar anchors;
    private PathToolbar pathtoolbar;
    /**
     * Created with the instance so initialize can add it as a child; it renders whatever
     * "currentLink" holds at render time, not at initialization.
     */
    private WcmRenderModule renderModule = new WcmRenderModule();
    /**
     * Integer object type from WcmParameter; it drives the page-mode switch in initializeLinks.
     */
    private int objectType;
    /**
     * Decoded object store name, used for data-provider lookups in the event handlers; links keep
     * the encoded form from the page parameter instead.
     */
    private String objectStore;
    private String folderId;
    /**
     * Read from the data store key "global.baseUrl" in initialize; it prefixes every getContent
     * link and the object-info URL.
     */
    private String baseURL;
    
    private static final String FORM_NAME = "showLinkForm";
    private WcmPathLabel topPathLabel;
    private WcmString errorString;
    /**
     * Defaults to 5, the versionable mode; initializeLinks sets 6 for folders and 7 for custom
     * objects, and onGetInfo branches on it.
     */
    private int pageMode = 5;
    
    public void initialize() throws Exception 
    {

        WcmDataStore dataStore = getDataStore();
        // Must be read before initializeLinks, since LinkBuilder's constructor appends baseURL to
        // every link it starts.
        baseURL = (String) dataStore.getValue("global.baseUrl");

        controller = getController();  
        adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        // Shared authoring state: the version numbers, status and IDs that it holds feed the label
        // info and the event handlers.
        state = WcmAuthoringState.getInstance(adp, controller);
        // A new visit (the page's link with its object) drops what an earlier visit in this window kept.
        if (controller.peekNewPageParameters())
        {
            setModuleProperty("currentLinkID", null);
            setModuleProperty("currentVSID", null);
            setModuleProperty("currentLink", null);
            setModuleProperty("errorString", null);
        }
        
        // The toolbar is created before initializeLinks, which hands it the path label and, for
        // documents, fills its command bar.
        pathtoolbar = new PathToolbar(); 
        initializeLinks();
        addModule(pathtoolbar, "topPathLabel");
        addModule( new UiBeginForm(FORM_NAME), "beginofform");
        addModule( renderModule, "renderModule");
        addModule( new UiEndForm(), "endofform");
        addExitButton();
        setOperationTitle(wsTitle);
        // Called last so the framework initializes the child modules added above, including
        // PathToolbar with its path label already set.
        super.initialize();
    }

    // Some values cannot be provided in the page parameters
    // Once they are set, they should be saved as module properties.
    protected String initializeValue(String modulePropertyKey, String pageParameterKey) throws Exception 
    {
        // The first non-null value read from the page is kept as a module property and wins on
        // the page's own later requests (its events); a new visit clears it in initialize. A null
        // page parameter is stored as null, so the next call reads the page again.
        String value = (String)getModuleProperty(modulePropertyKey); 
        if (value == null)
        {
            value =  controller.getPageParameter(pageParameterKey);
            setModuleProperty(modulePropertyKey, value);
        }
        return value;
    }
   
    protected void initializeLinks() throws Exception 
    {
        String pathLabel = null;
        String currType = controller.getPageParameter("objectType");
        String id = initializeValue("currentLinkID", "id");
        String encodedObjectStoreName = controller.getPageParameter("objectStoreName");
        String classId = controller.getPageParameter("classId");
        folderId = controller.getPageParameter("folderId");
        // The object type arrives both as a string (kept for links and the search-template check)
        // and as this integer for the switch below.
        objectType = WcmParameter.getObjectTypeInt(currType);
        objectStore = WcmEncodingUtil.decodeLabel(controller.getPageParameter("objectStoreName"));
        
        switch (objectType)
        {
            case BaseObject.TYPE_FOLDER:
            {
                pageMode = 6;
                pathLabel = wsFolder.toString(locale);
                break;
            }
            case BaseObject.TYPE_CUSTOMOBJECT:
            {
                pageMode = 7;
                pathLabel = wsCustomObject.toString(locale);
                break;
            }
            case BaseObject.TYPE_STORED_SEARCH:
            {
                pageMode = 5;
                // A stored search and a search template share one type code, so only the raw page
                // string tells them apart; "SearchTemplate" in any case picks the template label.
                pathLabel = currType.equalsIgnoreCase("searchtemplate")
                        ? wsSearchTemplate.toString(locale)
                        : wsSearch.toString(locale);
                break;
            }
            default:
            {
                pageMode = 5;
                pathLabel = wsDocument.toString(locale);
                break;
            }
        }
        topPathLabel = new WcmPathLabel(pageMode);
        topPathLabel.setPathTitle(pathLabel);
        pathtoolbar.setPathView(topPathLabel);
        // Only mode 5 gets the version toolbar and version-aware link; the vsId page parameter is
        // kept as "currentVSID" so ShowReleased and ShowCurrent can read it on later events.
        if (pageMode == 5)
        {
            topPathLabel.setXSLParameter("addItemLinkUrl",  false);
            initializeVersionable(id, initializeValue("currentVSID", "vsId"), encodedObjectStoreName, currType);
        }
        else
        {
            // Folders and custom objects pass classId, so their link carries it as an extra
            // parameter.
            initializeNonVersionable(id, encodedObjectStoreName, currType, classId);
        }
    }
    
    protected void initializeNonVersionable(String id, String encodedObjectStoreName, String currType) throws Exception
    {
        // The link is built once a visit. A link already stored by an event handler survives later
        // initialization.
        if (getModuleProperty("currentLink") == null)
        {
            // No classId and no vsId: the link carries only the id, store and type that are not
            // null.
            setModuleProperty("currentLink", getLink(id, null, encodedObjectStoreName, currType));
        } 
    }

    protected void initializeNonVersionable(String id, String encodedObjectStoreName, String currType, String classId) throws Exception
    {
        if (getModuleProperty("currentLink") == null)
        {
            setModuleProperty("currentLink", getLink(id, null, encodedObjectStoreName, currType, classId));
        } 
    }

    /**
     * Sets the label info from a kept error or the state's version, adds four form-submit anchors,
     * and builds the initial link if none is stored yet.
     */
    protected void initializeVersionable(String id, String vsid, String encodedObjectStoreName, String currType) throws Exception
    {
        // The error is set by onShowReleased when no released version exists; while present it
        // replaces the version info in the label.
        errorString = (WcmString)getModuleProperty("errorString");
        if (errorString != null) 
        {
            topPathLabel.setLabelInfo(errorString.toString(locale));
        } 
        else if (state.versionStatus != 0) 
        {
            // The lookup array is indexed by status minus one, so status 1 reads element 0; the
            // zero check above keeps the index from going negative.
            String [] versionStatus = adp.getVersionStatusLookups(state.objectStoreName);
            // With major 2, minor 0 and lookup "X", the label info reads "(Version 2.0, X)".
            WcmString wsLabelInfo = new  WcmString(locale, "server.PropertyPrintViewModule.TitleInfo", "(Version {0}.{1}, {2})", 
                    new Object [] {
                    String.valueOf(state.majorVersion), 
                    String.valueOf(state.minorVersion), 
                    versionStatus[state.versionStatus - 1] } );
            topPathLabel.setLabelInfo(wsLabelInfo);
        }
        
        anchors =  pathtoolbar.getCommandBar();
        // Each anchor submits the same form to a named event, which the framework routes to the
        // matching on<Event> handler below.
        addShowLinkAnchor(anchors, FORM_NAME, "ShowReleased", "images/action/UpdateReleasedTemp16.gif", wsShowReleased.toString(locale) );
        addShowLinkAnchor(anchors, FORM_NAME, "ShowCurrent", "images/action/UpdateCurrentTemp16.gif", wsShowCurrent.toString(locale) );
        addShowLinkAnchor(anchors, FORM_NAME, "SelectFromVersions", "images/action/SelectContainer16.gif", wsSelectFromVersions.toString(locale) );
        addShowLinkAnchor(anchors, FORM_NAME, "GetInfo",  "images/action/GetInfo16.gif", wsShowInfo.toString(locale) );
        if ((String)getModuleProperty("currentLink") == null)
        {
            // When a folderId is present the link drops the object id and identifies the document
            // only by its version series id.
            String objectId = (folderId != null && folderId.length() > 0) ? null : id;
            setModuleProperty("currentLink", getLink(objectId, vsid, encodedObjectStoreName, currType));
        }
    }
    
    /**
     * Adds the exit item to linksBar: a popup closes its own window, while a normal page fires
     * CancelAdd, which redirects to the returnUrl page parameter.
     */
    protected void addExitButton() throws Exception
    {
        if (controller.isPopup())
        {
            linksBar.addItem( wsCloseText.toString(locale), "javascript:window.close()");
        } 
        else
        {
            linksBar.addItem( wsExitText.toString(locale), getEventUrl("CancelAdd"));
        }
    }

    protected void addShowLinkAnchor(ToolBar anchors, String formName, String eventName, String icon, String label) throws Exception
    {
        String submitFormURL = getFormSubmitUrl(formName, eventName, null);
        anchors.addAnchor(new WcmIconAnchor(submitFormURL, label, icon ));     
    }

    /**
     * Returns the Integer found under the key, or the default when the key is missing or maps to
     * null.
     */
    protected int getIntProperty(Map props, String propertyName, int defaultValue)
    {
        Integer intProperty = (Integer)props.get(propertyName);
        return (intProperty != null) ? intProperty.intValue() : defaultValue;
    }

    /**
     * A null or empty string falls back to the default; for example, a blank document name becomes
     * the undefined-name text.
     */
    protected String getStringProperty(Map props, String propertyName, String defaultValue)
    {
        String stringProperty = (String)props.get(propertyName);
        return (stringProperty != null && stringProperty.length() > 0) ? stringProperty : defaultValue;
    }

    /**
     * Reads the name, version numbers and status of the given object, then writes them into the
     * authoring state. The state is fetched again after the property read and saved as
     * "authState". The lookup uses the store and object type of the state as it was before this
     * call.
     */
    private void getDocumntProperties(String id) throws Exception
    {
        // The document name property is configurable per object store, so it is looked up in the
        // store preferences rather than fixed.
        WcmObjectStorePrefs osp = WcmWorkplaceConfig.getInstance(getController()).getObjectStorePrefs(state.objectStoreName);
        String docNameProperty = osp.getDocumentNameProperty(); 
        
        String [] props = new String [] {docNameProperty, "MajorVersionNumber", "MinorVersionNumber", "VersionStatus"};
        Map propValueMap = adp.getPropertyValue(state.objectStoreName, id, state.objectType, props);

        state = WcmAuthoringState.getInstance(adp, controller);
        state.selectedID = id;
        
        state.selectedLabel = getStringProperty(propValueMap, docNameProperty, wsUndefined.toString());
             
        // Each version field is updated only if the provider returned that key, so a missing
        // property leaves the earlier value in place.
        if ( propValueMap.containsKey("MajorVersionNumber") )
        {
            state.majorVersion = getIntProperty(propValueMap, "MajorVersionNumber", 0);
        }
        if ( propValueMap.containsKey("MinorVersionNumber") )
        {
            state.minorVersion = getIntProperty(propValueMap, "MinorVersionNumber", 0);
        }
        if ( propValueMap.containsKey("VersionStatus") )
        {
            state.versionStatus = getIntProperty(propValueMap, "VersionStatus", 0);
        }
        setModuleProperty("authState", state);
       
    }
    
    /**
     * Builds a getContent link for the current version series, or returns null when "release" is
     * requested and no released link applies. Any other selector, such as "current", skips the
     * check and is placed in the id parameter.
     */
    private String getDownloadUrl(String selectedID) throws Exception
    {
        if (selectedID.equalsIgnoreCase("release"))
        {
            boolean addReleaseLink = false;
            // Status 1 always allows the link; status 2 or 4 allows it only when a current major
            // version ID exists for the series; any other status, including 0, returns null.
            switch (state.versionStatus)
            {
            case 1:
                // If released version then ok
                addReleaseLink = true;
                break;
            case 2:
            case 4: 
            {
                // Only link to a released version if a current major version exists
                String id = adp.getCurrentMajorVersionDocID(state.objectStoreName, state.verSerID);
                addReleaseLink = (id != null);
                break;
            }
            default:
                addReleaseLink = false;
                break;
            }
            if (!addReleaseLink)
            {
                return null;
            }
        }
        return getLink(selectedID, state.verSerID, 
                       WcmEncodingUtil.encodeLabel(state.objectStoreName), 
                       controller.getPageParameterString("objectType"));
    }

    /**
     * Appends only the non-null arguments, in the order id, vsId, objectStoreName, objectType;
     * with all null the result is just baseURL followed by "/getContent".
     */
    protected String getLink(String id, String vsId, String objectStoreName, String objectType)
    {
        LinkBuilder linkBuilder = new LinkBuilder();
        if (id != null)
        {
            linkBuilder.addGUIDParameter("id", id);
        }
        if (vsId != null)
        {
            linkBuilder.addGUIDParameter("vsId", vsId);
        }
        if (objectStoreName != null)
        {
            linkBuilder.addParameter("objectStoreName", objectStoreName);
        }
        if (objectType != null)
        {
            linkBuilder.addParameter("objectType", objectType);
        }
        return linkBuilder.toString();
    }
    
    /**
     * Same as the four-argument form, with classId appended last when it is not null.
     */
    protected String getLink(String id, String vsId, String objectStoreName, String objectType, String classId)
    {
        LinkBuilder linkBuilder = new LinkBuilder();
        if (id != null)
        {
            linkBuilder.addGUIDParameter("id", id);
        }
        if (vsId != null)
        {
            linkBuilder.addGUIDParameter("vsId", vsId);
        }
        if (objectStoreName != null)
        {
            linkBuilder.addParameter("objectStoreName", objectStoreName);
        }
        if (objectType != null)
        {
            linkBuilder.addParameter("objectType", objectType);
        }
        if (classId != null)
        {
            linkBuilder.addParameter("classId", classId);
        }
        return linkBuilder.toString();
    }

    // Escapes text for output inside HTML markup
    private static String escapeHtml(String text)
    {
        // Null stays null. "a&b<c" becomes "a&amp;b&lt;c". Each character is handled once, so an
        // existing "&amp;" becomes "&amp;amp;".
        if (text == null)
        {
            return null;
        }
        StringBuffer escaped = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
            case '&':
                escaped.append("&amp;");
                break;
            case '<':
                escaped.append("&lt;");
                break;
            case '>':
                escaped.append("&gt;");
                break;
            case '"':
                escaped.append("&quot;");
                break;
            case '\'':
                escaped.append("&#39;");
                break;
            default:
                escaped.append(c);
                break;
            }
        }
        return escaped.toString();
    }
    
    /*************************************************************
     * Event handlers....
     * ***********************************************************/
    public void onCancelAdd(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        controller.sendRedirect(controller.getPageParameter("returnUrl"));
    }

    /**
     * Opens an 800 by 540 popup on the version chooser, passing the current state and the
     * UpdateVersion event URL as selectUrl. onUpdateVersion then reads id, vsId and
     * objectStoreName from the request.
     */
    public void onSelectFromVersions(HttpServletRequest request, 
            HttpServletResponse response) throws Exception 
    {
        // The JSP path is tied to this window's ID so the popup belongs to the same window
        // context.
        WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getBasePath() + "/select/SelectVersion.jsp"));
        url.addParameter("objectStoreName", state.objectStoreName, true);
        url.addParameter("id", state.selectedID);
        url.addParameter("vsId", state.verSerID);
        url.addParameter("mimeType", state.mimeType);
        url.addParameter("label", state.selectedLabel, true);
        url.addParameter("selectUrl", WcmEncodingUtil.encodeURL(getEventUrl("UpdateVersion")));
        url.addParameter("pathTitle", wsSelectFromVersions.toString(locale), true);
        url.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(getPageUrl(null, null)));
        getController().openPopup(url.toString(), "Select Version", 800, 540, true);
    }
    
    /**
     * Rebuilds the link from the chosen version, clears any error, records the new object ID and
     * refreshes the state. It redirects last, so the next render shows the stored link, since
     * initialize keeps module properties unless new page parameters arrive.
     */
    public void onUpdateVersion(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        String currType = controller.getPageParameter("objectType");
        String encodedObjectStoreName = request.getParameter("objectStoreName");
        String verSerId = request.getParameter("vsId");
        String objectId = request.getParameter("id");
        setModuleProperty("currentLink", getLink(objectId, verSerId, encodedObjectStoreName, currType));
        setModuleProperty("errorString", null);
        setModuleProperty("currentLinkID", objectId);
        getDocumntProperties(objectId);
        controller.sendRedirect(getPageUrl());       
    }
    
    /**
     * Stores the released-version link, then checks the series for a current major version.
     * Without one, both the error and the link text are set to the no-released message, which
     * initializeVersionable shows as label info. With one, the ID and state are updated.
     */
    public void onShowReleased(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        String url = getDownloadUrl("release");
        String vsid = (String)getModuleProperty("currentVSID");
        setModuleProperty("currentLink", url);
        String id =  adp.getCurrentMajorVersionDocID(objectStore, vsid);
        if (id == null)
        {
            setModuleProperty("errorString", wsNoReleased);
            setModuleProperty("currentLink",wsNoReleased.toString(locale));
        } 
        else
        {
            setModuleProperty("currentLinkID", id);
            getDocumntProperties( id);
        }
        controller.sendRedirect(getPageUrl());
    }

    /**
     * Looks up the current version ID for the kept version series and makes it the shown object,
     * clearing any earlier no-released error.
     */
    public void onShowCurrent(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        String url = getDownloadUrl("current");
        String vsid = (String)getModuleProperty("currentVSID");
        String id =  adp.getCurrentVersionDocID(objectStore, vsid);
        setModuleProperty("currentLink", url);
        setModuleProperty("errorString", null);
        setModuleProperty("currentLinkID", id);
        getDocumntProperties( id);
        controller.sendRedirect(getPageUrl());
    }

    /**
     * Replaces the shown link with an object-info page URL. Versionable pages pass the series ID,
     * other pages the selected object ID. The URL returns to the configured home page.
     */
    public void onGetInfo(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        WcmURLBuilder urlBuilder = new WcmURLBuilder(baseURL + "/properties/ObjectInfo.jsp");
        if (pageMode == 5)
        {
            urlBuilder.addParameter("vsId", state.verSerID);
        }
        else
        {
            urlBuilder.addParameter("id", state.selectedID);
        }
        urlBuilder.addParameter("objectType", WcmParameter.getObjectTypeString(state.objectType));
        urlBuilder.addParameter("objectStoreName", WcmEncodingUtil.encodeLabel(state.objectStoreName));
        urlBuilder.addParameter("returnUrl", WcmEncodingUtil.encodeURL(baseURL + "/" + controller.getConfiguredHome()));
        setModuleProperty("currentLink", urlBuilder.toString());
        setModuleProperty("errorString", null);
        // The stored link ID comes from the state's object ID, while the properties are refreshed
        // for the selected ID.
        setModuleProperty("currentLinkID", state.objectID);
        getDocumntProperties(state.selectedID);
        controller.sendRedirect(getPageUrl());
    }
    
    //////////////////////////////////////////////////
    // this class builds getContent links
    ////////////////////////////////////////////////
    
    private class LinkBuilder
    {
        private String delimiter = "?";
        private StringBuffer buf = new StringBuffer();
        
        public LinkBuilder()
        {
            buf.append(baseURL);
            buf.append("/getContent");
        }
        
        /**
         * Appends the key and value as given, with no encoding; callers pass values that are
         * already encoded, such as the encoded store name.
         */
        public void addParameter(String key, String value)
        {
            buf.append(delimiter);
            buf.append(key);
            buf.append("=");
            buf.append(value);
            delimiter = "&";
        }

        /**
         * Braced IDs are URL-encoded before use, and other values pass through as they are. The
         * value must not be null, because startsWith would throw, which is why getLink checks for
         * null first.
         */
        public void addGUIDParameter(String key, String value)
        {
            if (value.startsWith("{"))
            {
                value = WcmEncodingUtil.encodeURL(value);
            }
            addParameter(key, value);
        }
        
        public String toString()
        {
            return buf.toString();
        }
    }
    /////////////////////////////////////////////////////
    // this class creates the opening <form> tag
    ////////////////////////////////////////////////////
    public class UiBeginForm extends WcmUiModule
    {
        String formName;
        
        public UiBeginForm(String formName)
        {
            this.formName = formName;
        }
        /**
         * Writes the class constant as the form name, matching the name that the toolbar anchors
         * submit; the form posts to the ShowLink event.
         */
        public void render(Writer w) throws Exception
        {
            w.write("<form name='" + ShowLinkOperation.FORM_NAME + "' method='POST' action='" +  ShowLinkOperation.this.getEventUrl("ShowLink") + "'>");
        }

        public String getFormName()
        {
            return formName;
        }
    }

    //////////////////////////////////////////////////////////////
    //  This class creates </form> tag
    /////////////////////////////////////////////////////////////
    public class UiEndForm extends WcmUiModule
    {
        public void render(Writer w)throws Exception
        {
            w.write("</form>");
        }
    }
    
    //////////////////////////////////////////////////////////////
    // this class renders the text area 
    //////////////////////////////////////////////////////////////
    public class WcmRenderModule extends WcmUiModule
    {
        /**
         * Reads "currentLink" from the parent at render time, so a value set by a handler before
         * its redirect is the one shown. The link is escaped so characters such as "&" and "<"
         * show as literal text inside the textarea.
         */
        public void render(Writer w) throws Exception
        {
            String link = (String)getParent().getModuleProperty("currentLink");
            w.write("<table border='0' cellspacing='2' cellpadding='0' width='100%'>\n");
            w.write("<tr>\n");
            w.write("<td valign='top' >");
            w.write("<div class='wcmPathLabel' >" + wsHyperlink.toString(locale) + "</div>");
            w.write("</td>\n");                              
            w.write("<td  width='99%'>");
            w.write("<textarea readonly rows='6' scrolling='auto' cols='58' style='width: 100%;' name='comment' value=''>" + escapeHtml(link) + "</textarea>");
            w.write("</td>\n");
            w.write("</tr>\n");
            w.write("</table>\n");
        }
    }
//////////////////////////////////////////////////////////
// this class renders a pathlabel module
//////////////////////////////////////////////////////////
public class PathToolbar extends WcmUiModule
{
    
    private WcmPathLabel pathModule;
    private ToolBar toolBar = new ToolBar();
    protected WcmNavigationDataProvider dp;
    protected WcmAuthoringDataProvider adp;

    public void initialize() throws Exception
    {
        addChild(pathModule, "pathView");
        addChild(toolBar, "toolBar");
        dp = (WcmNavigationDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
    }     

    public WcmPathLabel getPathView()
    {
        return pathModule;
    }
    
    /**
     * Installs the label with mime icons on and state icons off; a later call replaces the label
     * that render will draw.
     */
    public void setPathView(WcmPathLabel newPath)
    {
        pathModule = newPath;
        pathModule.setStateIcons(false);
        pathModule.setMimeIcons(true);
    }
    
    public ToolBar getCommandBar()
    {
        return toolBar;
    }
    
    
    /**
     * Writes the path label first and the toolbar after it, so the actions appear below the title.
     */
    public void render(Writer w) throws Exception
    {
        pathModule.render(w);
        toolBar.render(w);
    }    
}
}
