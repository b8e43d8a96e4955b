/*
 * Runs a records-management page where the user picks classifications from one of three tabs
 * (shortcuts, browse and search), then accepts or closes. initialize reads page parameters and,
 * when one is absent, falls back to values saved on the authoring data provider; it also registers
 * the form, tab-content, separator and links-bar modules. onStartPage keeps two XML documents in
 * the data store: a committed selection and a working copy made on first display. onAccept makes
 * the working copy the committed one, and both Accept and Close redirect to the return URL. The
 * chosen tab is saved as a module property and decides both the highlighted tree node and which
 * info page ClassificationUiModule renders.
 */
package com.fentanix.wcm.apps.server.ui.operation.records;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.bar.WcmLayoutTitleBar;
import com.fentanix.wcm.apps.server.ui.info.records.RMBrowseInfoPage;
import com.fentanix.wcm.apps.server.ui.info.records.RMFavoritesInfoPage;
import com.fentanix.wcm.apps.server.ui.info.records.RMSearchInfoPage;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.list.SelectedClassificationListView;
import com.fentanix.wcm.apps.server.util.WPRMUtil;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class RMSelectClassificationOperation extends WcmWorkplaceLayoutModule
{
   /**
    * Mode values. The one given to the constructor does not last: initialize replaces it with the
    * mode page parameter or the saved mode property.
    */
   static public final String MODE_ADD_NEW = "Add";
   static public final String MODE_MODIFY_EXISTING = "Modify";
   static public final String MODE_SELECT = "Select";
   
   /**
    * Tab identifiers. They are used as the tab value in the SelectTab links, as the suffix of tree
    * node IDs such as selectTab1, and as the values ClassificationUiModule.render compares
    * against.
    */
   public static final String TAB_FAVORITES = "0";
   public static final String TAB_BROWSE = "1";
   public static final String TAB_SEARCH = "2";
   

   // translation strings
   private static final WcmString wsAdd = new WcmString(
   "server.SelectClassificationOperationn.AddUsingTemplate", "Declare Records - Select {0}"); //$NON-NLS-1$
   private static final WcmString wsViews = new WcmString(
   "server.SelectClassificationOperationn.SelectFrom", "Select From"); //$NON-NLS-1$
   private static final WcmString wsFavorites = new WcmString(
   "server.SelectClassificationOperationn.Favorites", "Shortcuts"); //$NON-NLS-1$
   private static final WcmString wsBrowse = new WcmString(
   "server.SelectClassificationOperationn.Browse", "Browse"); //$NON-NLS-1$
   private static final WcmString wsSearch = new WcmString(
   "server.SelectClassificationOperationn.Search", "Search"); //$NON-NLS-1$
   private static final WcmString wsAccept = new WcmString(
   "server.SelectClassificationOperationn.AcceptText", "To accept changes, click {0}Accept{1}"); //$NON-NLS-1$
   private static final WcmString wsClose = new WcmString(
   "server.SelectClassificationOperationn.exit", "To exit, click {0}Close{1}"); //$NON-NLS-1$
   
   // Form name
   private static final String FORM_NAME = "SelectClassificationForm"; //$NON-NLS-1$
  
   /**
    * Module property key that keeps the last chosen tab across requests. initialize falls back to
    * TAB_BROWSE when it is unset.
    */
   private static final String SELECTED_TAB_KEY = "_selectedTab"; //$NON-NLS-1$
   

   
   private WcmController controller;

   protected WcmAuthoringDataProvider adp;
   protected WcmNavigationDataProvider ndp;
   protected WcmSearchDataProvider sdp;
   protected RecordsManageDataProvider rdp;

   protected WcmNavigationState navState;

   protected WcmWorkplaceConfig config;

   protected WcmAnchorTree treeNavigation;

   protected WcmTextLinksBar linksBar;
   
   /**
    * Committed selection and working copy. Both are kept in the data store under their field names
    * so they outlive a single request, and onStartPage and onAccept reload the fields from the
    * store.
    */
   protected Document domSelectedClassification;
   protected Document domTempSelectedClassification;

   protected ClassificationUiModule uiModule;
   
   protected SelectedClassificationListView itemsListView;
   
    
   protected UiSeperator seperator;

   /**
    * Starts as the constructor's argument, but initialize overwrites it from the request or from
    * the authoring data provider.
    */
   protected String mode = MODE_ADD_NEW;
   protected String entryType;
   protected String selectedTab;
   
   // eventUrl
   protected String eventUrl;

   protected String returnUrl;

   protected String selectUrl;
   protected String selectUrlParams;

   // name of objectStore
   protected String objectStoreName = null;

   protected boolean bOnSelectObjectStoreWillHappen = false;

   protected boolean bHideMyShortcuts;

   protected boolean bHideSiteShortcuts;

   protected PrefsLabel classificationsLabel;

   protected String startingFolderId;
   /**
    * True only when both folderId and accessLevel were given and accessLevel equals "true"
    * ignoring case. It is passed to the browse page together with startingFolderId.
    */
   protected boolean constrainSubFolder = false;

   protected WcmTextLinksBar linkText = new WcmTextLinksBar();

   public RMSelectClassificationOperation(final String mode)
   {
      this.mode = mode;
   }

   public RMSelectClassificationOperation()
   {
      this(MODE_ADD_NEW);
   }

   /**
    * Configures the operation for one request: resolves the data providers and parameters, adds
    * the child modules, sets the mode, title and URLs, and only then calls super.initialize().
    * tabBarModule and getAnchorTree are used only after that call returns.
    */
   public void initialize() throws Exception
   {
      this.controller = this.getController();

      // tab bar
      final String titlePath = WcmEncodingUtil.decodeLabel(this.controller.getPageParameter("path")); //$NON-NLS-1$
 
      this.adp = (WcmAuthoringDataProvider) queryDataProvider(WcmAuthoringDataProvider.class
         .getName());
      this.ndp = (WcmNavigationDataProvider) queryDataProvider(WcmNavigationDataProvider.class
         .getName());
      this.sdp = (WcmSearchDataProvider) queryDataProvider(WcmSearchDataProvider.class
              .getName());
      
      this.rdp = (RecordsManageDataProvider)queryDataProvider (RecordsManageDataProvider.class
              .getName());

      // If any of the four providers is missing, initialization stops with WcmException before any
      // module is added.
      if ((this.ndp == null) || (this.adp == null) || (this.sdp == null)|| (this.rdp == null))
      {
         throw new WcmException(locale,
            "server.RMSelectClassificationOperation.NoDataProvider", //$NON-NLS-1$
            "No data provider"); //$NON-NLS-1$
      }

      this.config = WcmWorkplaceConfig.getInstance(this.controller);
      this.eventUrl = getEventUrl();

      this.classificationsLabel = LabelConfiguration
         .getConfiguredLabel("Classifications"); //$NON-NLS-1$

      // see if we have a _selectedTab in our persistent store
      selectedTab = (String)getModuleProperty(SELECTED_TAB_KEY, TAB_BROWSE);
            
      // The begin-form and end-form modules are added around the classification module and the
      // separator. UiBeginForm receives FORM_NAME through getFormName.
      addModule(new UiBeginForm(getFormName()), "beginofform"); //$NON-NLS-1$
      
      uiModule = new ClassificationUiModule();
      addModule(uiModule, "ClassificationUiModule"); //$NON-NLS-1$
      
      seperator = new UiSeperator(2);
      addModule(seperator, "bottom"); //$NON-NLS-1$
      addModule(new UiEndForm(), "endofform"); //$NON-NLS-1$
     
      // get the return url as a parameter
      this.returnUrl = this.controller.getPageParameter("returnUrl"); //$NON-NLS-1$
      // A non-empty returnUrl parameter is saved on the authoring data provider, and a later
      // request without it reads that saved value back. An empty string counts as absent. cleanup
      // clears the saved value.
      if ((this.returnUrl != null) && (this.returnUrl.length() > 0))
      {
         this.adp.setModuleProperty("returnUrl", this.returnUrl, false); //$NON-NLS-1$
      }
      else
      {
         this.returnUrl = (String) this.adp.getModuleProperty("returnUrl"); //$NON-NLS-1$
      }

      this.linksBar = new WcmTextLinksBar();
      addModule(this.linksBar, "LinksBar"); //$NON-NLS-1$

      this.navState = WcmNavigationState.getInstance(this.ndp);
      this.objectStoreName = this.navState.objectStoreName;

      setMode(OPERATION_MODE);
      
      // set the mode
      this.mode = this.controller.getPageParameter("mode"); //$NON-NLS-1$
      // Same fallback as returnUrl: a non-empty mode parameter is saved; otherwise the previously
      // saved mode is read back.
      if ((this.mode != null) && (this.mode.length() > 0))
      {
         this.adp.setModuleProperty("mode", this.mode, false); //$NON-NLS-1$
      }
      else
      {
         this.mode = (String) this.adp.getModuleProperty("mode"); //$NON-NLS-1$
      }
      
      // get the object type as a parameter
      this.entryType = this.controller.getPageParameter("objectType"); //$NON-NLS-1$
      // In Modify mode the objectType parameter is saved even when it is missing or empty, so it
      // replaces the saved value instead of being read from it. In other modes the saved value is
      // used when the parameter is absent.
      if (((this.entryType != null) && (this.entryType.length() > 0))
         || MODE_MODIFY_EXISTING.equals(this.mode))
      {
         this.adp.setModuleProperty("objectType", this.entryType, false); //$NON-NLS-1$
      }
      else
      {
         this.entryType = (String) this.adp.getModuleProperty("objectType"); //$NON-NLS-1$
      }

    //============================================================================
    //  Need to support only choosing classifications under a given parent folder
    //============================================================================
      this.startingFolderId = this.controller.getPageParameter("folderId"); //$NON-NLS-1$
      String temp = this.controller.getPageParameter("accessLevel"); //$NON-NLS-1$
      // Example: folderId=F1&accessLevel=TRUE makes constrainSubFolder true. accessLevel=yes, or
      // no folderId at all, leaves it false.
      if(startingFolderId != null && temp != null) 
      {
          if(temp.equalsIgnoreCase("true")) //$NON-NLS-1$
          {
              constrainSubFolder = true;
          }
      }
    //============================================================================      
      
      
      // intial setup
      setOperationTitle(wsAdd.toString(this.locale, this.classificationsLabel.getResource(this.locale)));

      this.selectUrl = getBaseUrl();

      // The return URL is encoded with WcmEncodingUtil.encodeURL before it is appended after
      // op=StartWizard&returnUrl=, so its own query characters stay inside that one parameter
      // value.
      this.selectUrlParams = "op=StartWizard&returnUrl=" + WcmEncodingUtil.encodeURL(this.returnUrl); //$NON-NLS-1$
 
      super.initialize();

      // titlePath is the decoded path parameter. The title bar is cast and updated only when that
      // parameter was given.
      if (titlePath != null)
      {
         ((WcmLayoutTitleBar) this.tabBarModule).setTitlePath(titlePath);
      }
      
      // Read after super.initialize(). initTreeModule skips building the tree when this is null.
      this.treeNavigation = this.getAnchorTree();
   }

   /**
    * Called on StartPage
    */
   public void onStartPage(final HttpServletRequest request, final HttpServletResponse response) throws Exception
   {
       // Reload the committed selection. On first display an empty document from the records
       // provider is created and stored, so later requests and onAccept find it.
       this.domSelectedClassification = (Document) getDataStore().getValue("domSelectedClassification"); //$NON-NLS-1$
       
       if (this.domSelectedClassification == null)
       {
          this.domSelectedClassification = rdp.getEmptyXMLDoc();
          getDataStore().setValue("domSelectedClassification", this.domSelectedClassification); //$NON-NLS-1$          
       }

       this.domTempSelectedClassification = (Document)getDataStore().getValue("domTempSelectedClassification"); //$NON-NLS-1$
       
       // The working copy is created only when the store has none: on first display, and again
       // after cleanup removes it. The new empty document and the committed one are passed to
       // WPRMUtil.copyClassifications before the working copy is stored.
       if (this.domTempSelectedClassification == null) // first time
       {
          this.domTempSelectedClassification = this.rdp.getEmptyXMLDoc();
          
          WPRMUtil.copyClassifications(this.domTempSelectedClassification,
                  this.domSelectedClassification);
          
          getDataStore().setValue("domTempSelectedClassification", this.domTempSelectedClassification); //$NON-NLS-1$
       }
       
       // start anchor tree 
       initTreeModule(); 
       
       // Both links are event URLs named Accept and Close, matching onAccept and onClose.
       this.linksBar.addItem(wsAccept, getEventUrl("Accept")); //$NON-NLS-1$
       this.linksBar.addItem(wsClose, getEventUrl("Close")); //$NON-NLS-1$
       
       // Superclass start-page handling runs last, after the stored documents, the tree and the
       // links are in place.
       super.onStartPage(request, response); 
   }
   
   /**
    * Builds a Select From root with one node per tab. Each node links back to this operation's
    * event URL with eventName=SelectTab and its tab value. The node whose ID matches selectedTab
    * is then highlighted; for example, the default selectedTab 1 selects node selectTab1, which is
    * Browse.
    */
   protected void initTreeModule() throws Exception
   {
      if (this.treeNavigation != null)
      {
         final WcmTreeNode rootNode = this.treeNavigation.addRootNode(wsViews);

         WcmTreeNode treeNode;
         WcmAnchor treeAnchor;
         
         treeAnchor = new WcmAnchor(
                 this.eventUrl + "&eventName=SelectTab&tab=" + RMSelectClassificationOperation.TAB_FAVORITES, //$NON-NLS-1$
                 wsFavorites.toString(this.locale));
         treeNode = new WcmTreeNode(treeAnchor);
         treeNode.setID("selectTab" + RMSelectClassificationOperation.TAB_FAVORITES); //$NON-NLS-1$
         rootNode.addChild(treeNode);

         treeAnchor = new WcmAnchor(
                 this.eventUrl + "&eventName=SelectTab&tab=" + RMSelectClassificationOperation.TAB_BROWSE, //$NON-NLS-1$
                 wsBrowse.toString(this.locale));
         treeNode = new WcmTreeNode(treeAnchor);
         treeNode.setID("selectTab" + RMSelectClassificationOperation.TAB_BROWSE); //$NON-NLS-1$
         rootNode.addChild(treeNode);
         
         treeAnchor = new WcmAnchor(
                 this.eventUrl + "&eventName=SelectTab&tab=" + RMSelectClassificationOperation.TAB_SEARCH, //$NON-NLS-1$
                 wsSearch.toString(this.locale));
         treeNode = new WcmTreeNode(treeAnchor);
         treeNode.setID("selectTab" + RMSelectClassificationOperation.TAB_SEARCH); //$NON-NLS-1$
         rootNode.addChild(treeNode);         
         
         this.treeNavigation.setSelectedNode("selectTab" + this.selectedTab); //$NON-NLS-1$
      }
   }
  
   /*
    * Called when the user selects one of the tabs.
    */
    public void onSelectTab(final HttpServletRequest request,
    		final HttpServletResponse response) throws Exception
    {
       // The tab value is stored exactly as sent and saved under SELECTED_TAB_KEY, so initialize
       // restores it on the next request. A value other than 0, 1 or 2 matches no tree node and
       // makes render write nothing.
       this.selectedTab = request.getParameter("tab"); //$NON-NLS-1$
       setModuleProperty(SELECTED_TAB_KEY, this.selectedTab);
    }  
   
   /*
    * Called when the user choose to accept current selection.
    */   
    public void onAccept(final HttpServletRequest request,
    		final HttpServletResponse response) throws Exception
    {
    	// Reads the working copy from the store rather than from the field, then stores that same
    	// document under the committed key. Both keys then point to one document until cleanup
    	// removes the working key.
    	this.domTempSelectedClassification = (Document)getDataStore().getValue("domTempSelectedClassification"); //$NON-NLS-1$
    	
    	getDataStore().setValue("domSelectedClassification", this.domTempSelectedClassification); //$NON-NLS-1$

    	// Accept ends with the same redirect as Close.
    	onClose(request,response);  	
    }
    
    // Called when user clicks on the exit button
    public void onClose(final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
       // get return URL     
       getController().sendRedirect(this.returnUrl);
    }

   public String getFormName()
   {
      return FORM_NAME;
   }

   
   /**
    * Clears the saved returnUrl and mode and drops the working copy, so the next opening builds a
    * new working copy; the committed document stays in the data store. adp is queried again when
    * it is null.
    */
   public void cleanup() throws Exception
   {
      if (this.adp == null)
      {
         this.adp = (WcmAuthoringDataProvider) queryDataProvider(WcmAuthoringDataProvider.class
            .getName());
      }

      this.adp.setModuleProperty("returnUrl", null, false); //$NON-NLS-1$   
      this.adp.setModuleProperty("mode", null, false);  //$NON-NLS-1$
      
      getDataStore().remove("domTempSelectedClassification"); //$NON-NLS-1$
      
      super.cleanup();
   }

  /**
   * Renders the info page of the currently selected tab.
   */
  public class ClassificationUiModule extends WcmUiModule
  {
	    /**
	     * The three info pages are children of this module, and only one of them renders per
	     * request.
	     */
	    RMFavoritesInfoPage favoritesInfo;
        RMBrowseInfoPage browseInfo;
        RMSearchInfoPage searchInfo;
      
      public void initialize() throws Exception
      {
          browseInfo = new RMBrowseInfoPage();
          addChild(browseInfo, "ClassificationBrowse"); //$NON-NLS-1$

    	  favoritesInfo = new RMFavoritesInfoPage();
          addChild(favoritesInfo, "ClassificationFavorites"); //$NON-NLS-1$

          searchInfo = new RMSearchInfoPage();
          addChild(searchInfo, "ClassificationSearch"); //$NON-NLS-1$
      }
      
      public void onStartPage(final HttpServletRequest request, final HttpServletResponse response) throws Exception
      {
          super.onStartPage(request, response);

          //============================================================================
          //  Need to support only choosing classifications under a given parent folder
          //============================================================================
          if(startingFolderId != null) {
              // The starting folder and the constraint flag reach the browse page only when
              // folderId was given. All three pages then get FORM_NAME, the same name UiBeginForm
              // is created with.
              browseInfo.setStaringFolder(startingFolderId, constrainSubFolder);
          }
          //============================================================================ 
          
          browseInfo.setFormName(FORM_NAME);
          favoritesInfo.setFormName(FORM_NAME);
          searchInfo.setFormName(FORM_NAME);
      }

      public void render(final Writer w) throws Exception
      {
          // Chooses the page by comparing selectedTab with the tab constants, ignoring case. An
          // unrecognized value writes nothing.
          if(selectedTab.equalsIgnoreCase(RMSelectClassificationOperation.TAB_BROWSE))
          {
              browseInfo.render(w);
          }
          else if(selectedTab.equalsIgnoreCase(RMSelectClassificationOperation.TAB_FAVORITES))
          {
              favoritesInfo.render(w);
          }
          else if(selectedTab.equalsIgnoreCase(RMSelectClassificationOperation.TAB_SEARCH))
          {
              searchInfo.render(w);
          }
      }
  }
 
  /**
   * Writes breakLines line-break tags. A count of 2 gives <br /><br />; zero or a negative count
   * writes nothing.
   */
  public class UiSeperator extends WcmUiModule
  {
     int breakLines;

     public UiSeperator(final int breakLines)
     {
        this.breakLines = breakLines;
     }

     public void render(final Writer w) throws Exception
     {
        for (int i = 0; i < this.breakLines; i++)
        {
           w.write("<br />"); //$NON-NLS-1$
        }
     }
  }
  
  /**
   * Renders the opening form tag and the event form fields.
   */
  public class UiBeginForm extends WcmUiModule
  {
     String formName;

     public UiBeginForm(final String formName)
     {
        this.formName = formName;
     }

     /**
      * Writes the event form tag followed by the event form fields. UiEndForm writes the matching
      * closing tag.
      */
     public void render(final Writer w) throws Exception
     {
        w.write(getEventFormTag(null));
        w.write(getEventFormFields());
     }
     
     public String getFormName()
     {
       return this.formName;
     }
   }
  
  /**
   * Renders the closing form tag.
   */
  public class UiEndForm extends WcmUiModule
  {
     public void render(final Writer w) throws Exception
     {
        w.write("</form>"); //$NON-NLS-1$
     }
  }   
}
