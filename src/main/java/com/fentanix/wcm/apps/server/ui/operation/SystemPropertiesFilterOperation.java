package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.info.PropertiesFilterInfoPage;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.nav.WcmClassTypeNavigation;
import com.fentanix.wcm.apps.server.util.PropertiesFilterUtil;
import com.fentanix.wcm.apps.server.util.SystemPropertiesFilterUtil;
import com.fentanix.wcm.apps.server.util.WPRMUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs in operation mode inside the workplace layout, with the InfoModule as its body and a text
 * links bar offering Accept and Close.
 */
public class SystemPropertiesFilterOperation extends WcmWorkplaceLayoutModule

{
    private static final WcmString wsTitle = new WcmString("server.SystemPropertiesFilterOperation.title",
                                                           "System Properties View");
    
    /**
     * Text of the Accept link; onStartPage adds it only after a class has been chosen.
     */
    private static final WcmString wsAccept = new WcmString("server.SystemPropertiesFilterOperation.accept",
                                                            "To proceed with changes, click {0}Accept{1}");
    
    private static final WcmString wsClose = new WcmString("server.SystemPropertiesFilterOperation.close",
                                                           "To exit without changes, click {0}Close{1}");
    
    /**
     * Passed to getFormSubmitUrl for the Accept link. InfoModule.getFormName returns the same
     * literal and hands it to the properties page, so the two strings must stay equal for the link
     * to submit the rendered form.
     */
    private static final String FORM_NAME = "SystemPropertiesForm";
    
    private WcmController controller;
    
    protected WcmAuthoringDataProvider adp;
    
    protected WcmNavigationDataProvider ndp;
    
    /**
     * Stays null until setClassType runs in RM mode, which looks it up or creates and attaches
     * one.
     */
    protected RecordsManageDataProvider rdp;
    
    protected WcmNavigationState navState;

    protected WcmAuthoringState authState;
    
    protected WcmWorkplaceConfig config;
    
    protected PropertiesFilterUtil propertiesUtil;
    
    protected WcmTextLinksBar linksBar;
    
    protected InfoModule uiModule;
    
    /**
     * Decoded from the objectStoreName page parameter; an empty or missing value stops initialize
     * with an exception.
     */
    protected String objectStoreName;
    
    /**
     * Required page parameter; "RM" selects the file-backed filter and fixes the class to the
     * record class, and any other value uses the data-store path and the objectType parameter.
     */
    protected String mode;
    
    /**
     * Name of the section of the filtered XML being edited: the object store name, or "default"
     * when the default section is edited.
     */
    protected String opMode;
    
    /**
     * Set to 0 in RM mode and 1 otherwise by InfoModule.initialize, then passed to the
     * PropertiesFilterInfoPage constructor.
     */
    protected int type;
    
    /**
     * Taken from the returnUrl page parameter when present, otherwise from the module property
     * saved on an earlier request; cleanup clears that property.
     */
    protected String returnUrl;
    
    private PrefsLabel objectStoreLabel;
    
    protected WcmTextLinksBar linkText;
    
    /**
     * propertiesUtil is created here because InfoModule.initialize uses it to read the file and
     * build the default XML.
     */
    public SystemPropertiesFilterOperation() {
        linkText = new WcmTextLinksBar();
        propertiesUtil = new PropertiesFilterUtil();
    }
    
    /**
     * The order matters. The providers and state objects are fetched first, then the page
     * parameters are validated and saved, and only then are the child modules added and
     * super.initialize called.
     */
    public void initialize() throws Exception {
        this.controller = this.getController();
        this.adp = (WcmAuthoringDataProvider)this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        this.ndp = (WcmNavigationDataProvider) this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        
        // Both the authoring and navigation providers are required; the records provider is
        // optional and fetched later in setClassType.
        if (this.ndp == null || this.adp == null) 
        {
                throw new WcmException(this.locale, "server.SystemPropertiesFilterOperation.NoDataProvider", "No data provider");
        }

        this.config = WcmWorkplaceConfig.getInstance(this.controller);
        
        this.navState = WcmNavigationState.getInstance(this.ndp);
        
        this.authState = WcmAuthoringState.getInstance(this.adp);
        
        this.objectStoreLabel = LabelConfiguration.getConfiguredLabel("ObjectStore");
        
        // The configured object-store label is used only to fill the {0} in the error message when
        // the name is missing.
        this.objectStoreName = WcmEncodingUtil.decodeLabel(this.controller.getPageParameter("objectStoreName"));
        
        if (this.objectStoreName == null || this.objectStoreName.length() <= 0) {
            throw new WcmException("server.SystemPropertiesFilterOperation.NoObjectStoreName", "No {0} name",
                                   this.objectStoreLabel.getResource(this.locale));
        }

        // Saved so cleanup can clear it when the operation ends.
        this.setModuleProperty("ObjectStoresName", this.objectStoreName, false);
        
        // InfoModule.initialize and setClassType read the store name from navState, not from this
        // field.
        this.navState.objectStoreName = this.objectStoreName;

        this.mode = this.controller.getPageParameter("mode");
        
        if (this.mode == null || this.mode.length() <= 0) {
            throw new WcmException("server.SystemPropertiesFilterOperation.UnknowMode", "No working mode");
        }

        this.setModuleProperty("WorkingMode", this.mode, false);

        // A request without a returnUrl parameter falls back to the value remembered from the
        // first request, so later form posts still know where to go.
        this.returnUrl = this.controller.getPageParameter("returnUrl");
        
        if (this.returnUrl != null && this.returnUrl.length() > 0)
        {
            this.setModuleProperty("returnUrl", this.returnUrl, false);
        }

        else 
        {
            this.returnUrl = (String) this.getModuleProperty("returnUrl");
        }

        // The InfoModule is added before the links bar, which is registered under the name
        // "LinksBar" for the layout.
        this.uiModule = new InfoModule();
        this.addModule(this.uiModule);
        this.linksBar = new WcmTextLinksBar();
        this.addModule(this.linksBar, "LinksBar");
        this.setMode(OPERATION_MODE);
        this.setOperationTitle(wsTitle);
        super.initialize();
    }



    /**
     * Links are added on every page start. Accept depends on authState.classID, which setClassType
     * or ClassNavigation.onSelect set and onSelectObjectStore or onSelectRoot clear.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response)throws Exception 
    {
        super.onStartPage(request, response);
        
        if (this.authState.classID != null) {
            // Posts the form named by getFormName with the Accept event, so the edited property
            // choices arrive with the request.
            this.linksBar.addItem(wsAccept, this.getFormSubmitUrl(this.getFormName(), "Accept", null));
        }
        
        this.linksBar.addItem(wsClose, this.getEventUrl("Close"));
    }

    /**
     * The form values must be pushed into the properties page by onSubmit before the filtered XML
     * is read, or the user's edits would be missing from what is saved.
     */
    public void onAccept(HttpServletRequest request, HttpServletResponse response)throws Exception 
    {
        this.uiModule.onSubmit(request, response);
        // RM mode persists the whole filtered XML through the servlet context, with no
        // object-store or class filtering here.
        if (this.mode.equals("RM"))
            this.propertiesUtil.writeToFile(this.mode,
                                            this.uiModule.getFilteredPropertiesXML(), this.locale,request.getSession().getServletContext());
       else 
       {
            Document filteredPropsXml = null;
            // Other modes need the ordered symbolic-name list that the caller placed in the data
            // store. When that list is null, nothing is stored and the operation only closes.
            String[] props = 
                (String[])this.controller.getDataStore().getValue("organizeSymbolicNamesList");
            if (props != null) {
                Document xml = this.uiModule.getFilteredPropertiesXML();
                // Rebuilds the entry for this store and the objectType page parameter from the
                // ordered names, and stores the result under the key that InfoModule.initialize
                // later reads.
                filteredPropsXml = SystemPropertiesFilterUtil.replaceObject(this.authState.objectStoreName,
                                                                            this.controller.getPageParameter("objectType"),
                                                                            props, xml);
                
                this.controller.getDataStore().setValue("organizedPropertiesXml",filteredPropsXml);
            }
       }
       // Accept always ends with the same redirect as Close.
       this.onClose(request, response);

    }
    
    /**
     * An exception is thrown instead of redirecting when the return URL points to another host.
     */
    public void onClose(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        if (!isLocalUrl(this.returnUrl, request)) {
            throw new WcmException("server.SystemPropertiesFilterOperation.InvalidReturnUrl", "Invalid return URL");
        }
        this.controller.sendRedirect(this.returnUrl);
    }

    private static boolean isLocalUrl(String url, HttpServletRequest request) {
        if (url == null) {
            return true;
        }
        // Backslashes become slashes and tabs or line breaks are removed, so values written with
        // backslashes or with control characters between the slashes reduce to a "//host" form and
        // get the host check.
        String u = url.trim().replace('\\', '/').replaceAll("[\\t\\r\\n]", "");
        int end = u.length();
        for (int i = 0; i < u.length(); i++) {
            char c = u.charAt(i);
            // Only a colon before the first '/', '?' or '#' marks a scheme. For "page?a=b:c" the
            // colon at 8 lies after the '?' at 4, so the URL counts as relative.
            if (c == '/' || c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        int colon = u.indexOf(':');
        boolean hasScheme = colon >= 0 && colon < end;
        if (!hasScheme && !u.startsWith("//")) {
            return true;
        }
        try {
            // A scheme URL without a host, such as one using a scheme with no authority, gives a
            // null host and returns false, as does a string URI cannot parse.
            String host = new URI(u).getHost();
            return host != null && request != null && host.equalsIgnoreCase(request.getServerName());
        } catch (URISyntaxException e) {
            return false;
        }
    }
    public String getFormName() {
        return FORM_NAME;
    }
    
    /**
     * Clears the remembered return URL and store name so a later run of the operation does not
     * pick up values from this one.
     */
    public void cleanup() throws Exception {
        this.setModuleProperty("returnUrl", null, false);
        this.setModuleProperty("ObjectStoresName", null, false);
    }
    
    /**
     * The operation's body. It holds the filtered XML and the show mode in module properties
     * across requests and owns the path view, class navigation and properties page children.
     */
    public class InfoModule extends WcmUiModule 
    {
        private final WcmString wsObjectStoresAnchor = new WcmString("server.InfoModule.ObjectStores", 
                                                                     "Object Stores");
        
        private ClassNavigation classes;
        
        private PathView path;
        
        /**
         * Values of nShowContentsMode: 0 shows only the path, 1 also renders the properties form.
         * render compares with the literal 1.
         */
        private static final int SHOW_CLASS = 0;
        
        private static final int SHOW_PROPERTIES = 1;
        
        /**
         * Restored from the "ShowContentsMode" module property in onStartPage, because each
         * request rebuilds this module with the field reset to 0.
         */
        private int nShowContentsMode;
        
        private PropertiesFilterInfoPage propPage;
        
        /**
         * The same literal that setClassType assigns to classID in RM mode.
         */
        private static final String RECORDINFO_CLASS = "{85250B48-1D34-435C-908B-53048714A445}";
        
        public InfoModule() throws Exception {
            this.nShowContentsMode = 0;
            this.propPage = null;
            this.setName("InfoModule");
        }

        /**
         * New page parameters trigger a reload of the filtered XML; other requests reuse the
         * Document already kept in the module property.
         */
        public void initialize() throws Exception 
        {
            super.initialize();
            
            Document xml = null;
            if (SystemPropertiesFilterOperation.this.controller.peekNewPageParameters()) 
            {
                // Editing starts on the object store's own section.
                SystemPropertiesFilterOperation.this.opMode = SystemPropertiesFilterOperation.this.navState.objectStoreName;
                
                if (SystemPropertiesFilterOperation.this.mode.equals("RM")) 
                {
                    xml = SystemPropertiesFilterOperation.this.propertiesUtil.readFromFile(SystemPropertiesFilterOperation.this.mode,
                                                                                           this.locale, SystemPropertiesFilterOperation.this.controller.getServletContext());
                    
                    // When there is no file, or the file lacks a "default" section, a freshly
                    // created default XML is used and editing switches to "default".
                    if (xml == null || !SystemPropertiesFilterOperation.this.propertiesUtil.isObjectStoreExist("default", xml))
                    {
                        SystemPropertiesFilterOperation.this.opMode = "default";
                        
                        xml = SystemPropertiesFilterOperation.this.propertiesUtil.createDefaultXML();
                    }

                } else {
                    // Other modes take whatever onAccept last stored in the data store under
                    // "organizedPropertiesXml".
                    xml = (Document)this.getDataStore().getValue("organizedPropertiesXml");
                }
                
                this.setModuleProperty("filteredProperties", xml);
                this.setModuleProperty("opMode",SystemPropertiesFilterOperation.this.opMode);
            }
            // The class type is applied on every request. setClassType may replace the
            // "filteredProperties" Document, so the XML and opMode are read back only after it
            // runs.
            if (SystemPropertiesFilterOperation.this.mode.equalsIgnoreCase("RM")) 
            {
                SystemPropertiesFilterOperation.this.type = 0;
                this.setClassType("document");
            } else {
                SystemPropertiesFilterOperation.this.type = 1;
                String objType = SystemPropertiesFilterOperation.this.controller.getPageParameter("objectType");
                this.setClassType(objType);
            }
            
            xml = (Document) this.getModuleProperty("filteredProperties");
            
            SystemPropertiesFilterOperation.this.opMode = (String) getModuleProperty("opMode");
            
            // The child views are built anew on each initialize and get the current XML and type.
            this.path = new PathView();
            this.path.setParent(this);
            this.classes = new ClassNavigation();
            this.classes.setParent(this);
            this.classes.setShowHiddenClass(true);
            this.propPage = new PropertiesFilterInfoPage(SystemPropertiesFilterOperation.this.type);
            this.propPage.setParent(this);
            this.propPage.setFilteredPropertiesXML(xml);
        }
        
        /**
         * The breadcrumb is built from three disabled anchors: the Object Stores label, the store
         * name and the selected class label. opMode tells the properties page which section of the
         * XML to edit.
         */
        public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception 
        {
            WcmAnchor objectStores = new WcmAnchor("", this.wsObjectStoresAnchor);
            WcmAnchor objectStore = new WcmAnchor("",SystemPropertiesFilterOperation.this.authState.objectStoreName);
            WcmAnchor selectedClass = new WcmAnchor("",SystemPropertiesFilterOperation.this.authState.selectedLabel);
            objectStores.setDisabled(true);
            objectStore.setDisabled(true);
            selectedClass.setDisabled(true);
            this.path.addAnchor(objectStores);
            this.path.addAnchor(objectStore);
            this.path.addAnchor(selectedClass);
            this.propPage.setPrefObjectStoreName(SystemPropertiesFilterOperation.this.opMode);
            this.propPage.setFormName(this.getFormName());
            Integer showMode = (Integer)this.getModuleProperty("ShowContentsMode");
            if(showMode != null) 
                this.nShowContentsMode = showMode;

            super.onStartPage(request, response);
        }
        
        /**
         * Only in show mode 1 is the properties page wrapped in the event form and a full-width
         * table; otherwise just the path is written.
         */
        public void render(Writer w) throws Exception 
        {
            this.path.render(w);
            if(this.nShowContentsMode == 1)
            {
                w.write(getEventFormTag(null));
                w.write("<table align='center' border='0' cellPadding='3' cellSpacing='1' width='100%'>");
                this.propPage.render(w);
                w.write("</table>");
                w.write("</form>\n");
            }
        }
        
        public String getFormName()
        { 
            return "SystemPropertiesForm";
        }
        
       
        /**
         * Clears the class selection and hides the properties form. With classID null, the next
         * onStartPage also drops the Accept link.
         */
        public void onSelectObjectStore(HttpServletRequest request,HttpServletResponse response) throws Exception 
       {
            this.nShowContentsMode = 0;
            SystemPropertiesFilterOperation.this.authState.classID = null;
            SystemPropertiesFilterOperation.this.authState.selectedLabel = null;
            SystemPropertiesFilterOperation.this.authState.objectType = 0;
            this.setModuleProperty("ShowContentsMode", new Integer(this.nShowContentsMode));
        }
        
        public void onSelectRoot(HttpServletRequest request,HttpServletResponse response) throws Exception 
        {
            this.nShowContentsMode = 0;
            SystemPropertiesFilterOperation.this.authState.classID = null;
            SystemPropertiesFilterOperation.this.authState.selectedLabel = null;
            SystemPropertiesFilterOperation.this.authState.objectType = 0;
            this.setModuleProperty("ShowContentsMode", new Integer(this.nShowContentsMode));
        }
        
        /**
         * Also reached through reflection from ClassNavigation.onSelectClass, using the classType
         * request parameter.
         */
        public void onSelectType(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            String sClassType = request.getParameter("classType");
            this.setClassType(sClassType);
        }
       
        /**
         * Maps the type name to an object type, fixes the class ID, looks up its display name,
         * makes sure the XML has a section for this class, and persists opMode and show mode 1.
         * "componentrelationship" has no object type of its own, so it gets the -9999 value that
         * the switch below matches.
         */
        protected void setClassType(String classType) throws Exception
        {
            Document classXML = null;
            int type;
            
            if (classType.equals("componentrelationship"))
            {
                type = -9999;
            }
            
            else 
            {
                type = WcmParameter.getObjectTypeInt(classType);
            }
            
            this.nShowContentsMode = 1;
            // The store name is copied from navState so the authoring calls below and the
            // breadcrumb use the store from the page parameter.
            SystemPropertiesFilterOperation.this.authState.objectStoreName = SystemPropertiesFilterOperation.this.navState.objectStoreName;
            
            SystemPropertiesFilterOperation.this.authState.objectType = type;
            
            if (SystemPropertiesFilterOperation.this.mode.equalsIgnoreCase("RM")) 
            {
                // A records provider already registered is reused; otherwise a new one is created
                // and attached as a child before it is queried.
                SystemPropertiesFilterOperation.this.rdp = (RecordsManageDataProvider)this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider");
                
                if (SystemPropertiesFilterOperation.this.rdp == null) 
                {
                    SystemPropertiesFilterOperation.this.rdp = new RecordsManageDataProvider();
                    this.addChild(SystemPropertiesFilterOperation.this.rdp);
                }

                classXML = SystemPropertiesFilterOperation.this.rdp.getObjectStoreClasses(SystemPropertiesFilterOperation.this.authState.objectStoreName, 300, false);
                
                // RM mode always works on this one class, whatever class type was passed in.
                SystemPropertiesFilterOperation.this.authState.classID = "{85250B48-1D34-435C-908B-53048714A445}";
            }
            
            else 
            {
                // A type without a case here leaves classID at whatever value it already had, and
                // the class properties are fetched only when that value is non-null.
                switch (type) 
                {
                    case -9999:
                        SystemPropertiesFilterOperation.this.authState.classID = "{CD2256D8-FAD7-4CC8-BF69-DB204B5ABC39}";
                        break;
                    case BaseObject.TYPE_DOCUMENT:
                        SystemPropertiesFilterOperation.this.authState.classID = "{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}";
                        break;
                    case BaseObject.TYPE_FOLDER:
                        SystemPropertiesFilterOperation.this.authState.classID = "{01A3A8CA-7AEC-11D1-A31B-0020AF9FBB1C}";
                        break;
                    case BaseObject.TYPE_OBJECT_STORE:
                        SystemPropertiesFilterOperation.this.authState.classID = "{01A3A8A9-7AEC-11D1-A31B-0020AF9FBB1C}";
                        break;
                    case BaseObject.TYPE_CUSTOMOBJECT:
                        SystemPropertiesFilterOperation.this.authState.classID = "{D32E4F58-AFB2-11D2-8BD6-00E0290F729A}";
                        break;
                    case BaseObject.TYPE_LINK:
                        SystemPropertiesFilterOperation.this.authState.classID = "{21036306-574C-4917-B0F3-F181E215A536}";
                        break;
                    case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
                        SystemPropertiesFilterOperation.this.authState.classID = "{5763CE24-8D28-47F3-84AB-5F1FBC2BB24A}";
                        break;
                    case BaseObject.TYPE_SECURITY_POLICY:
                        SystemPropertiesFilterOperation.this.authState.classID = "{9C78F00D-E098-419A-AE10-5D854757EC79}";
                        break;
                }
                
                if (SystemPropertiesFilterOperation.this.authState.classID != null) 
                {
                    classXML = SystemPropertiesFilterOperation.this.adp.getClassProperties(SystemPropertiesFilterOperation.this.authState.objectStoreName, SystemPropertiesFilterOperation.this.authState.classID, false);
                }
            }
            
            // The class description whose wcm:id equals the chosen ID is found by XPath, and its
            // name child becomes the label shown in the breadcrumb and navigation.
            if (SystemPropertiesFilterOperation.this.authState.classID != null) 
            {
                WcmDocumentImpl xmlClassesImpl = WcmDocumentImpl.getDocumentImpl(classXML);
                
                Element classDesc = 
                    xmlClassesImpl.getElement((new StringBuffer()).append("//wcm:classdesc[wcm:id='").append(SystemPropertiesFilterOperation.this.authState.classID).append("']").toString());
                
                SystemPropertiesFilterOperation.this.authState.selectedLabel = WcmXMLUtil.getChildElementText(classDesc,"name");
            }
            
            Document xml = (Document) this.getModuleProperty("filteredProperties");

            if (SystemPropertiesFilterOperation.this.mode.equals("RM"))
            {
                // If the "default" section lacks this class, the defaults themselves are edited.
                // Otherwise the store's section is edited and filled from the defaults when it
                // lacks the class.
                if (!SystemPropertiesFilterOperation.this.propertiesUtil.isObjectExist("default", classType, xml)) 
                {
                    SystemPropertiesFilterOperation.this.opMode = "default";
                }

                else 
                {
                    SystemPropertiesFilterOperation.this.opMode = SystemPropertiesFilterOperation.this.authState.objectStoreName;
                    
                    if (!SystemPropertiesFilterOperation.this.propertiesUtil.isObjectExist(SystemPropertiesFilterOperation.this.authState.objectStoreName,classType, xml))
                    {
                        SystemPropertiesFilterOperation.this.propertiesUtil.copyFromDefault("default", SystemPropertiesFilterOperation.this.authState.objectStoreName, classType,xml);
                    }
                }
            }

            else {
                // Non-RM mode always edits the store's section. A missing class entry is copied
                // from the defaults, and the returned Document replaces the stored one.
                SystemPropertiesFilterOperation.this.opMode = SystemPropertiesFilterOperation.this.authState.objectStoreName;
                
                if (!SystemPropertiesFilterUtil.isObjectExist(SystemPropertiesFilterOperation.this.authState.objectStoreName, classType, xml))
                {
                    Document modXml = SystemPropertiesFilterUtil.copyFromDefault(SystemPropertiesFilterOperation.this.authState.objectStoreName, classType, xml);
                    this.setModuleProperty("filteredProperties",modXml);
                }
            }
            
            this.setModuleProperty("opMode",SystemPropertiesFilterOperation.this.opMode);
            
            this.setModuleProperty("ShowContentsMode",new Integer(this.nShowContentsMode));
        }
     
        public Document getFilteredPropertiesXML() throws Exception 
        {
            return (Document) this.getModuleProperty("filteredProperties");
        }
        
        /**
         * Request values are saved into the page before validation runs. If either call throws,
         * onAccept stops before anything is written or any redirect is sent.
         */
        public void onSubmit(HttpServletRequest request,HttpServletResponse response) throws Exception
        {
            this.propPage.panelSave(request, response);
            this.propPage.panelValidate();
        }
        
        /**
         * Class tree shown with hidden classes. Its selection events update authState and pass
         * through to InfoModule.onSelectType.
         */
        protected class ClassNavigation extends WcmClassTypeNavigation 
        {
           public ClassNavigation() throws Exception
           { 
               
           }
            /**
             * The tree is labeled with the store name and the selected class label. Once an object
             * type is set, an empty document link is also passed.
             */
            public void onStartPage(HttpServletRequest request,HttpServletResponse response) throws Exception 
            {
                this.setXSLParameter("objectStoreLabel", SystemPropertiesFilterOperation.this.navState.objectStoreName);
                this.setXSLParameter("viewMode", "FullPath");
                this.setXSLParameter("endObjectLabel",authState.selectedLabel);
                if (authState.objectType != 0) 
                {
                    this.setXSLParameter("documentLink", "");
                    this.setXSLParameter("endObjectLabel",authState.selectedLabel);
                }
              
            }

            /**
             * Returns without changes when there is no request or no classType parameter.
             * Otherwise it fetches the store's classes for the type, lets propertiesUtil pick the
             * class ID, and records the ID and its display name.
             */
            public void onSelect(HttpServletRequest request,HttpServletResponse response) throws Exception 
            {
                if (request == null) 
                {
                    return;
                }
                String sClassType = request.getParameter("classType");
                if (sClassType == null) 
                {
                    return;
                }
                int type = WcmParameter.getObjectTypeInt(sClassType);
                authState.objectType = type;
                Document classXML = adp.getObjectStoreClasses(authState.objectStoreName, authState.objectType, false);
                
                authState.classID = SystemPropertiesFilterOperation.this.propertiesUtil.getClassId(classXML,authState.objectType);
                
                // The new ID is kept in a module property and marked as selected in the tree. The
                // label lookup below is skipped when getClassId finds none.
                this.setModuleProperty("newClassID",authState.classID);
                
                this.setSelectedID(authState.classID);
                
                String newName = null;
                
                if (authState.classID != null) 
                {
                    WcmDocumentImpl xmlClassesImpl = WcmDocumentImpl.getDocumentImpl(classXML);
                    
                    Element classDesc = 
                        xmlClassesImpl.getElement((new StringBuffer()).append("//wcm:classdesc[wcm:id='").append(authState.classID).append("']").toString());
                    
                    newName = WcmXMLUtil.getChildElementText(classDesc,"name");
                    authState.selectedLabel = newName;
                }
            }

            /**
             * The base class handles the selection first. The parent here is InfoModule, whose
             * onSelectType calls setClassType, so choosing a class also refreshes the properties
             * section and the show mode.
             */
            public void onSelectClass(HttpServletRequest request,HttpServletResponse response) throws Exception 
            {
                super.onSelectClass(request, response);
                // Forward the selection to the parent's onSelectType handler, if it has one
                Method method = WPRMUtil.getMethod(this.getParent(), "onSelectType", 
                                                   new Class[] {HttpServletRequest.class, HttpServletResponse.class});
                // Exceptions thrown inside onSelectType arrive wrapped in an
                // InvocationTargetException from invoke.
                if (method != null) 
                {
                    method.invoke(this.getParent(), request, response);
                }
            }
            
        }
    }
}
