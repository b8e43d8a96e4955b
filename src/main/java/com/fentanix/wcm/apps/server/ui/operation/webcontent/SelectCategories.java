/*
 * Builds a category-selection page inside a workplace layout. initialize gets the authoring,
 * navigation and search data providers and restores two category XML documents from module
 * properties, or creates them: the incoming selection and a working copy. It also adds the
 * form-begin, tabbed classification view, separator, form-end and links-bar modules. On each
 * request onStartPage fills a navigation tree with Frequently Used, Browse and Search entries
 * whose links fire SelectTab, and the inner ClassificationUiModule renders only the page for the
 * stored tab. Accept returns the working copy plus folder navigation state to a client window
 * through IntegrationUtil, while Close sends a cancelled response.
 */
package com.fentanix.wcm.apps.server.ui.operation.webcontent;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.bar.WcmLayoutTitleBar;
import com.fentanix.wcm.apps.server.ui.info.webcontent.BrowseInfoPage;
import com.fentanix.wcm.apps.server.ui.info.webcontent.FavoritesInfoPage;
import com.fentanix.wcm.apps.server.ui.info.webcontent.SearchInfoPage;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.list.SelectedClassificationListView;
import com.fentanix.wcm.apps.server.util.CategoryUtil;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class SelectCategories extends WcmWorkplaceLayoutModule
{
    public static final String  MODE_ADD_NEW         = "Add";
    public static final String  MODE_MODIFY_EXISTING = "Modify";
    public static final String  MODE_SELECT          = "Select";
    
    /**
     * Tab ids are matched with equalsIgnoreCase in ClassificationUiModule.render, appended to tree
     * node IDs as "selectTab"+id and passed as the tab parameter of SelectTab links, so all three
     * uses must agree.
     */
    public static final String  TAB_FAVORITES        = "0";
    public static final String  TAB_BROWSE           = "1";
    public static final String  TAB_SEARCH           = "2";
    
    private static final WcmString wsAdd = new WcmString("server.SelectCategories.AddUsingTemplate", "Select Categories");
    
    private static final WcmString wsViews = new WcmString("server.SelectCategories.SelectFrom", "Select From");

    private static final WcmString wsFavorites = new WcmString("server.SelectCategories.Favorites", "Frequently Used");
    private static final WcmString  wsBrowse          = new WcmString("server.SelectCategories.Browse", "Browse");
    private static final WcmString  wsSearch          = new WcmString("server.SelectCategories.Search", "Search");
    
    private static final WcmString  wsAccept          = new WcmString(
            "server.SelectCategories.AcceptText", "To accept changes, click {0}Accept{1}");
    
    private static final WcmString wsClose = new WcmString("server.Categories.ClostText","To exit Categories Selection, click {0}Close{1}");
    private static final String FORM_NAME = "SelectCategoriesForm";
    /**
     * Module property key that keeps the chosen tab between requests; initialize reads it with
     * TAB_BROWSE as the default and onSelectTab writes it.
     */
    private static final String SELECTED_TAB_KEY = "_selectedTab";
    
    protected WcmController controller;
    protected WcmAuthoringDataProvider adp;
    protected WcmNavigationDataProvider ndp;
    protected WcmSearchDataProvider sdp;
    protected WcmNavigationState navState;
    protected WcmWorkplaceConfig config;
    
    
    protected WcmAnchorTree treeNavigation;
    protected WcmTextLinksBar linksBar;
    
    /**
     * The incoming selection, built once by getSelectedCategories and then cached under the module
     * property "domSelectedCategories" for later requests.
     */
    protected Document domSelectedCategories;
    /**
     * Working copy cached under "domTempSelectedCategories"; it is the document
     * putSelectedCategories serializes on Accept.
     */
    protected Document domTempSelectedCategories;
    
    protected ClassificationUiModule uiModule;
    protected SelectedClassificationListView itemsListView;
    
    protected UiSeperator seperator;
    
    protected String mode = MODE_ADD_NEW;
    protected String entryType;
    protected String selectedTab;
    protected String eventUrl;
    protected String objectStoreName = null;
    protected boolean bOnSelectObjectStoreWillHappen = false;
    protected boolean bHideMyShortcuts;
    protected boolean bHideSiteShortcuts;
    protected WcmTextLinksBar linkText = new WcmTextLinksBar();
    
    public SelectCategories(String mode)
    {
        this.mode = mode;
    }
    public SelectCategories()
    {
        this(MODE_ADD_NEW);
    }
    /**
     * Throws WcmException when any of the three data providers is missing, before any module is
     * added. The title bar cast and getAnchorTree are used only after super.initialize() has run.
     */
    public void initialize() throws Exception
    {
        controller=getController();
        // A null "path" parameter leaves the title bar's title path untouched.
        String titlePath = WcmEncodingUtil.decodeLabel(controller.getPageParameter("path"));
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        sdp = (WcmSearchDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider");
        if(ndp == null || adp == null || sdp == null)
        {
            throw new WcmException(locale, "server.SelectCategories.NoDataProvider", "No data provider");
        }
        config = WcmWorkplaceConfig.getInstance(controller);

        eventUrl = getEventUrl();        
        selectedTab = (String)getModuleProperty(SELECTED_TAB_KEY, TAB_BROWSE);
        
        addModule( new UiBeginForm(getFormName()), "beginofform");
        
        // Reading the property first means getSelectedCategories runs only when nothing is cached,
        // so request parameters are parsed just once per module lifetime.
        domSelectedCategories = (Document)getModuleProperty("domSelectedCategories");
        if(domSelectedCategories == null)
        {
            domSelectedCategories = getSelectedCategories();
            setModuleProperty("domSelectedCategories",domSelectedCategories);
        }
        
        domTempSelectedCategories = (Document) getModuleProperty("domTempSelectedCategories");        
        if(domTempSelectedCategories == null)
        {
            // Seeds an empty response with count 0, then CategoryUtil.copyClassifications fills it
            // from the incoming selection.
            domTempSelectedCategories = WcmXMLUtil.getDocumentFromString(
            "<?xml version='1.0'?>\n" +
            "<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n" +
            "<objectset><count>0</count></objectset>\n" +
            "</response>\n");            
            CategoryUtil.copyClassifications(domTempSelectedCategories,domSelectedCategories);
            setModuleProperty("domTempSelectedCategories",domTempSelectedCategories);
        }      
       
        uiModule = new ClassificationUiModule();
        addModule(uiModule, "ClassificationUiModule");
        seperator=new UiSeperator(2);
        addModule(seperator,"bottom");
        addModule( new UiEndForm(), "endofform");
        
        linksBar = new WcmTextLinksBar();
        addModule(linksBar, "LinksBar");
        
        // The navigation state is obtained from the navigation provider and forced to folder type.
        // Its path, selected ID and label come from the pathName, folderId and folderName page
        // parameters, label-decoded except the ID, and onAccept sends them back.
        navState = WcmNavigationState.getInstance(ndp); 
        objectStoreName = navState.objectStoreName;
        navState.objType = BaseObject.TYPE_FOLDER;
        
        navState.pathName = WcmEncodingUtil.decodeLabel( controller.getPageParameter("pathName") );
        navState.selectedID = controller.getPageParameter("folderId");
        navState.selectedLabel = WcmEncodingUtil.decodeLabel( controller.getPageParameter("folderName") );
        navState.getCurrentPath();
        
        setMode(OPERATION_MODE);        
        setOperationTitle(wsAdd);
        
        linksBar.addItem(wsAccept, getEventUrl("Accept"));
        linksBar.addItem(wsClose, getEventUrl("Close"));        
        
        super.initialize();       
        if(titlePath != null)
            ((WcmLayoutTitleBar)tabBarModule).setTitlePath(titlePath);        
        treeNavigation = getAnchorTree();
    }
    
    
    /**
     * The tree is filled before super.onStartPage so its nodes and selected node reflect the
     * current selectedTab.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {  
        initTreeModule();       
        super.onStartPage(request, response);
    }   
    
    /**
     * Decodes the "selectedCategories" new-page parameter. If it is absent, returns an empty
     * response document whose objectset count is 0; otherwise the decoded string is parsed as XML.
     * Subclasses override this to read the selection in another form.
     */
    protected Document getSelectedCategories() throws Exception
    {
        Document domSelectedCategories=null;
        String currentValue = WcmEncodingUtil.decodeLabel(controller.getNewPageParameter("selectedCategories"));
        if(currentValue == null)
        {
            domSelectedCategories = WcmXMLUtil.getDocumentFromString(
            "<?xml version='1.0'?>\n" +
            "<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n" +
            "<objectset><count>0</count></objectset>\n" +
            "</response>\n");
            
        }
        else
        {
            domSelectedCategories = WcmXMLUtil.getDocumentFromString(currentValue);
        }        
        return domSelectedCategories;        
    }    
    /**
     * Serializes the working copy and label-encodes it under "selectedCategories", the same key
     * and encoding that getSelectedCategories decodes, so a value handed back to this page
     * round-trips.
     */
    protected void putSelectedCategories(Map parameters) throws Exception
    {
    	parameters.put("selectedCategories", WcmEncodingUtil.encodeLabel(WcmXMLUtil.saveToString(domTempSelectedCategories)));
    }    
    /**
     * Does nothing when getAnchorTree returned null. Otherwise it adds a root with three children
     * whose IDs are "selectTab0", "selectTab1" and "selectTab2". For example, selectedTab "2"
     * marks the Search node as selected.
     */
    protected void initTreeModule() throws Exception
    {
        if(treeNavigation != null)
        {
            WcmTreeNode rootNode = treeNavigation.addRootNode(wsViews);
            WcmAnchor treeAnchor = new WcmAnchor(eventUrl+"&eventName=SelectTab&tab="+TAB_FAVORITES, wsFavorites);
            WcmTreeNode treeNode = new WcmTreeNode(treeAnchor);
            treeNode.setID("selectTab"+TAB_FAVORITES);
            rootNode.addChild(treeNode);

            
            treeAnchor = new WcmAnchor(eventUrl+"&eventName=SelectTab&tab="+TAB_BROWSE,wsBrowse);
            treeNode = new WcmTreeNode(treeAnchor);
            treeNode.setID("selectTab"+TAB_BROWSE);
            rootNode.addChild(treeNode);
            
            treeAnchor = new WcmAnchor(eventUrl+"&eventName=SelectTab&tab="+TAB_SEARCH,wsSearch);
            treeNode = new WcmTreeNode(treeAnchor);
            treeNode.setID("selectTab"+TAB_SEARCH);
            rootNode.addChild(treeNode);
            
            treeNavigation.setSelectedNode("selectTab"+selectedTab);
        }
    }     
    /**
     * Takes the tab straight from the request and stores it, so the next initialize and render use
     * it.
     */
    public void onSelectTab(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        selectedTab = request.getParameter("tab");
        setModuleProperty(SELECTED_TAB_KEY, selectedTab);
    }

 

    
   
    /**
     * Acts only when the page runs in an integration client window; otherwise the event does
     * nothing. The response carries objectStoreName, folderName, folderId and pathName from the
     * navigation state, plus whatever putSelectedCategories adds.
     */
    public void onAccept(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        if(IntegrationUtil.isClientWindow(controller) == true)
        {
            Map parameters = new HashMap();    
            parameters.put("objectStoreName", navState.objectStoreName);            
            parameters.put("folderName", navState.selectedLabel);
            parameters.put("folderId", navState.selectedID);
            parameters.put("pathName", navState.pathName);
            putSelectedCategories(parameters);
            ResponseCall responseCall = IntegrationUtil.createResponseCall(controller, parameters);
            IntegrationUtil.sendResponse(controller, responseCall); 
        }         
    }
    /**
     * Like onAccept, it responds only in a client window and sends a cancellation with no
     * selection data.
     */
    public void onClose(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        if(IntegrationUtil.isClientWindow(controller) == true)
        {            
            IntegrationUtil.sendCancelledResponse(controller);
        }        
    }
    
    public String getFormName()
    {
        return FORM_NAME;         
    }
    

    /**
     * Re-queries the authoring provider when adp was never set, because it is dereferenced next.
     * It clears the provider's returnUrl and mode properties and removes the
     * "domTempSelectedClassification" entry from the data store before the base cleanup.
     */
    public void cleanup() throws Exception {
        if(adp == null)
            adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        adp.setModuleProperty("returnUrl",null,false);
        adp.setModuleProperty("mode",null,false);
        getDataStore().remove("domTempSelectedClassification");
        super.cleanup();
    }
    /**
     * Holds the three info pages as children. After the base start-page handling it gives each
     * page FORM_NAME, so their fields belong to the form opened by UiBeginForm.
     */
    public class ClassificationUiModule extends WcmUiModule
    {
        FavoritesInfoPage favoritesInfo;
        BrowseInfoPage browseInfo;
        SearchInfoPage searchInfo;
        
        public void initialize() throws Exception 
        {
            browseInfo = new BrowseInfoPage();
            addChild(browseInfo,"CategoryBrowse");
            favoritesInfo = new FavoritesInfoPage();
            addChild(favoritesInfo,"CategoryFavorites");
            searchInfo = new SearchInfoPage();
            addChild(searchInfo,"CategorySearch");
        }
        public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception 
        {
            super.onStartPage(request, response);
            browseInfo.setFormName(SelectCategories.FORM_NAME);            
            favoritesInfo.setFormName(SelectCategories.FORM_NAME);            
            searchInfo.setFormName(SelectCategories.FORM_NAME);
        }
        
        /**
         * Renders only the page matching selectedTab; a value other than "0", "1" or "2" produces
         * no output.
         */
        public void render(Writer w) throws Exception 
        {
            if(selectedTab.equalsIgnoreCase(TAB_BROWSE))
                browseInfo.render(w);
            else if(selectedTab.equalsIgnoreCase(TAB_FAVORITES))
                favoritesInfo.render(w);
            else if(selectedTab.equalsIgnoreCase(TAB_SEARCH))
                searchInfo.render(w);
        }    
    }
    
    /**
     * Writes breakLines line breaks; initialize creates it with 2, giving "<br /><br />".
     */
    public class UiSeperator extends WcmUiModule
    {
        int breakLines;
        
        public UiSeperator(int breakLines)
        {
            this.breakLines = breakLines;
        }
        public void render(Writer w) throws Exception 
        {
            for(int i=0;i<breakLines;i++)
                w.write("<br />");
        }   
    }
    /**
     * Writes the event form tag and its form fields. getFormName returns the name given to the
     * constructor, which initialize sets to FORM_NAME.
     */
    public class UiBeginForm extends WcmUiModule
    {
        String formName;
        public UiBeginForm(String formName)
        {
            this.formName = formName;
        }
        public void render(Writer w) throws Exception 
        {
            w.write(getEventFormTag(null));
            w.write(getEventFormFields());
        }
        public String getFormName()
        {
            return formName;
        }
    }
    /**
     * Writes only the closing tag and is paired with UiBeginForm, which writes the opening tag.
     */
    public class UiEndForm extends WcmUiModule
    {
        public void render(Writer w) throws Exception 
        {
            w.write("</form>");
        }   
    }    
    
}
