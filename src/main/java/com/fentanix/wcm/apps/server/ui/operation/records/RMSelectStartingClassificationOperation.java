/*
 * Runs a records-management page where the user browses a folder tree and picks one item as a
 * starting classification. The pick is sent back by appending its ID to the return URL. initialize
 * reads page parameters, keeps returnUrl on the authoring data provider across requests, can
 * replace the navigation state's object store, and adds a SelectableBrowseNavigation between the
 * form begin and end modules. onStartPage sets the browse root once per window, marked by a window
 * property that cleanup clears. Accept submits the form and redirects with the first checked ID;
 * Close redirects without it.
 */
package com.fentanix.wcm.apps.server.ui.operation.records;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.bar.WcmLayoutTitleBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.nav.SelectableBrowseNavigation;
import com.fentanix.wcm.apps.server.util.WPRMUtil;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RMSelectStartingClassificationOperation extends WcmWorkplaceLayoutModule
{
   static public final String MODE_ADD_NEW = "Add";
   static public final String MODE_MODIFY_EXISTING = "Modify";
   static public final String MODE_SELECT = "Select";
   
   public static final String TAB_FAVORITES = "0";
   public static final String TAB_BROWSE = "1";
   public static final String TAB_SEARCH = "2";
   

   // translation strings
   private static final WcmString wsAdd = new WcmString(
   "server.RMSelectStartingClassificationOperation.AddUsingTemplate", "Declare Records - Select {0}"); //$NON-NLS-1$
   private static final WcmString wsViews = new WcmString(
   "server.RMSelectStartingClassificationOperation.SelectFrom", "Select From"); //$NON-NLS-1$
   private static final WcmString wsFavorites = new WcmString(
   "server.RMSelectStartingClassificationOperation.Favorites", "Shortcuts"); //$NON-NLS-1$
   private static final WcmString wsBrowse = new WcmString(
   "server.RMSelectStartingClassificationOperation.Browse", "Browse"); //$NON-NLS-1$
   private static final WcmString wsSearch = new WcmString(
   "server.RMSelectStartingClassificationOperation.Search", "Search"); //$NON-NLS-1$
   private static final WcmString wsAccept = new WcmString(
   "server.RMSelectStartingClassificationOperation.AcceptText", "To accept changes, click {0}Accept{1}"); //$NON-NLS-1$
   private static final WcmString wsClose = new WcmString(
   "server.RMSelectStartingClassificationOperation.exit", "To exit, click {0}Close{1}"); //$NON-NLS-1$
   
   // Form name
   private static final String FORM_NAME = "SelectClassificationForm"; //$NON-NLS-1$
  
   private static final String SELECTED_TAB_KEY = "_selectedTab"; //$NON-NLS-1$
   

   
   private WcmController controller;

   protected WcmAuthoringDataProvider adp;
   protected WcmNavigationDataProvider ndp;
   protected RecordsManageDataProvider rdp;

   protected WcmNavigationState navState;

   protected WcmWorkplaceConfig config;

   protected WcmTextLinksBar linksBar;
   
   protected UiSeperator seperator;

   /**
    * Not read from the request in this class. Its initial value, Add, is what the objectType check
    * in initialize compares against.
    */
   protected String mode = MODE_ADD_NEW;
   protected String entryType;
   /**
    * Taken from the style page parameter. It is passed to the browse view as the rmEntityType XSL
    * parameter when non-empty.
    */
   protected String rmEntityType;
   protected String selectedTab;
   
   /**
    * Browse view whose checked row IDs arrive in the selectCheckBox request values that onAccept
    * reads.
    */
   protected SelectableBrowseNavigation browseNav;
   
   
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

   protected WcmTextLinksBar linkText = new WcmTextLinksBar();

   
   public void initialize() throws Exception
   {
      this.controller = this.getController();

      // tab bar
      final String titlePath = WcmEncodingUtil.decodeLabel(this.controller.getPageParameter("path")); //$NON-NLS-1$
 
      this.adp = (WcmAuthoringDataProvider) queryDataProvider(WcmAuthoringDataProvider.class
         .getName());
      this.ndp = (WcmNavigationDataProvider) queryDataProvider(WcmNavigationDataProvider.class
         .getName());
  
      this.rdp = (RecordsManageDataProvider)queryDataProvider (RecordsManageDataProvider.class
              .getName());

      // If any of the three providers is missing, initialization stops with WcmException before
      // any module is added.
      if ((this.ndp == null) || (this.adp == null)|| (this.rdp == null))
      {
         throw new WcmException(locale,
            "server.RMSelectStartingClassificationOperation.NoDataProvider", //$NON-NLS-1$
            "No data provider"); //$NON-NLS-1$
      }

      this.config = WcmWorkplaceConfig.getInstance(this.controller);
      this.eventUrl = getEventUrl();

      this.classificationsLabel = LabelConfiguration
         .getConfiguredLabel("Classifications"); //$NON-NLS-1$

      // see if we have a _selectedTab in our persistent store
      selectedTab = (String)getModuleProperty(SELECTED_TAB_KEY, TAB_BROWSE);
            
      addModule(new UiBeginForm(getFormName()), "beginofform"); //$NON-NLS-1$
      
      // The browse view gets the records provider first and the authoring provider second. It is
      // added between the begin-form and end-form modules.
      browseNav = new SelectableBrowseNavigation();
      browseNav.addDataProvider(this.rdp);
      browseNav.addDataProvider(this.adp);
      addModule(browseNav, "ClassificationBrowse"); //$NON-NLS-1$
      
      seperator = new UiSeperator(2);
      addModule(seperator, "bottom"); //$NON-NLS-1$
      addModule(new UiEndForm(), "endofform"); //$NON-NLS-1$
     
      // get the return url as a parameter
      this.returnUrl = this.controller.getPageParameter("returnUrl"); //$NON-NLS-1$
      // A non-empty returnUrl parameter is saved on the authoring provider and reused by later
      // requests that omit it. cleanup clears the saved value.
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
      
      // When objectStoreName is given, it is decoded and written into the shared navigation state,
      // replacing the store that state held. cleanup later clears that state's data.
      this.objectStoreName = WcmEncodingUtil.decodeLabel(this.controller.getPageParameter("objectStoreName")); //$NON-NLS-1$
      if(objectStoreName != null) {
          this.navState.objectStoreName = this.objectStoreName;
      }

      setMode(OPERATION_MODE);
      
      // get the object type as a parameter
      this.entryType = this.controller.getPageParameter("objectType"); //$NON-NLS-1$
      // mode is never taken from the request here. So the objectType parameter is saved when it is
      // non-empty or when mode equals Modify; otherwise the saved value is used.
      if (((this.entryType != null) && (this.entryType.length() > 0))
         || this.mode.equals(MODE_MODIFY_EXISTING))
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
      this.rmEntityType = this.controller.getPageParameter("style"); //$NON-NLS-1$
      
      
      // intial setup
      setOperationTitle(wsAdd.toString(this.locale, this.classificationsLabel.getResource(this.locale)));

      this.selectUrl = getBaseUrl();

      this.selectUrlParams = "op=StartWizard&returnUrl=" + WcmEncodingUtil.encodeURL(this.returnUrl); //$NON-NLS-1$
 
      // super.initialize() runs after the modules, title and URLs are set. The title path is
      // applied to tabBarModule afterwards, and only if a path parameter was given.
      super.initialize();

      if (titlePath != null){
         ((WcmLayoutTitleBar) this.tabBarModule).setTitlePath(titlePath);
      }

   }

   /**
    * Called on StartPage
    */
   public void onStartPage(final HttpServletRequest request, final HttpServletResponse response) throws Exception
   {
       // Accept is a form-submit URL for this form, so the checked row reaches onAccept in the
       // request. Close is a plain event URL that carries no form data.
       this.linksBar.addItem(wsAccept, getFormSubmitUrl(getFormName(), getName(), "Accept", null)); //$NON-NLS-1$
       this.linksBar.addItem(wsClose, getEventUrl("Close")); //$NON-NLS-1$
   
       this.browseNav.setFormName(getFormName());

       // RMEntityType here is a class property from the authoring provider. It is separate from
       // the style parameter, which is set as an XSL parameter below.
       browseNav.setRMEntityType((String)this.adp.getClassProperty("RMEntityType"));         
       
       // The window property getName()+"init" marks that the browse root was set. While it holds
       // "1", setRoot is skipped, so the root is set once per window until cleanup clears the
       // marker.
       String init = (String)getWindowProperty(getName()+"init"); //$NON-NLS-1$
       // With no object store name, no root is set and only the superclass start-page handling
       // runs.
       if(objectStoreName != null && objectStoreName.length() > 0) 
       {
       	if(init == null) 
       	{
           	String oid = null, path = null;
   			// Try and find a default oid and path to use with the browse navigation as a starting point
           	if(startingFolderId == null || startingFolderId.length() == 0) 
           	{
           		// Without a folderId, the root comes from the object store prefs when they exist
           		// and name a default file plan. Otherwise it comes from the site prefs' default
           		// file plan ID and name. Example: folderId=F7 instead makes F7 the root, with no
           		// path.
           		WcmObjectStorePrefs dstorePrefs = this.config.getObjectStorePrefs(this.objectStoreName);
			    if(dstorePrefs != null && dstorePrefs.getDefaultFilePlan() != null) 
			    {
				    oid = dstorePrefs.getDefaultFilePlanId();
				    path = dstorePrefs.getDefaultFilePlan();
			    }
			    else 
			    {
				    oid = this.config.getSitePrefs().getDefaultFilePlanId();
				    path = this.config.getSitePrefs().getDefaultFilePlanName();
			    }
           	}
           	else 
           	{
               oid = startingFolderId;
               path = null;
           	}
   			// The root is set as a folder in objectStoreName, using the chosen ID and path; the
   			// path is null for a folderId root.
   			this.browseNav.setRoot(objectStoreName, oid, BaseObject.TYPE_FOLDER, path, false);
               setWindowProperty(getName()+"init", "1", false); //$NON-NLS-1$ //$NON-NLS-2$
       	}

        super.onStartPage(request, response);
       }
       else 
       {
           super.onStartPage(request, response);
       }
       
       // Applied on every start page after the superclass handling. The radio column is always
       // requested; the entity type is added only when style was non-empty.
       browseNav.setXSLParameter("showRadioColumn", true); //$NON-NLS-1$
       if(rmEntityType != null && rmEntityType.length() > 0) 
       {
           browseNav.setXSLParameter("rmEntityType", rmEntityType);          
       }
  }
   
 /*
  * Called when the user choose to accept current selection.
  */   
   public void onAccept(final HttpServletRequest request,
   		final HttpServletResponse response) throws Exception
   {
	   // Only the first checked ID is used. Example: returnUrl /wp?op=x with checked ID A1 becomes
	   // /wp?op=x&id=A1, with the ID URL-encoded. When nothing is checked or there is no
	   // returnUrl, the field is left unchanged.
	   List idList = WPRMUtil.getCheckboxList(request, "selectCheckBox");
	   String selectedId = null;
	   if(idList != null && idList.size() > 0) 
	   {
		   selectedId = (String)idList.get(0);
	   }
	   if(selectedId != null && this.returnUrl != null) 
	   {
		   this.returnUrl = this.returnUrl + "&id=" + WcmEncodingUtil.encodeURL(selectedId);
	   }
	   // onClose passes null to sendRedirect when returnUrl is set but isLocalTarget rejects it.
	   // Otherwise it passes returnUrl unchanged, including a null value.
	   onClose(request,response);  	
   }
    
    // Called when user clicks on the exit button
    public void onClose(final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
       // get return URL     
       getController().sendRedirect(this.returnUrl != null && !getController().isLocalTarget(this.returnUrl) ? null : this.returnUrl);
    }

   public String getFormName()
   {
      return FORM_NAME;
   }

   /**
    * Clears the saved returnUrl and mode and removes the init marker, so the next opening sets the
    * browse root again. It also clears the navigation state's data when navState was set. adp is
    * queried again when it is null.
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
      
      setWindowProperty(getName()+"init", null, false); //$NON-NLS-1$
      if (this.navState != null)
      {
         this.navState.clearData();
      }
      
      super.cleanup();
   }
 
  /**
   * Writes breakLines line-break tags. The separator is created with 2; zero or a negative count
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
      * Writes the event form tag and then the event form fields. UiEndForm writes the closing form
      * tag.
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
