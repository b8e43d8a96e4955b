/*
 * Runs a wizard that moves the object held in the authoring state from one folder to another.
 * initialize decides whether a move is possible. For a movable non-folder it adds a source-folder
 * page and then a destination page, and for a folder it adds only the destination page. Otherwise
 * it shows a single read-only path panel with a message. The source page copies its chosen folder
 * ID into the wizard's module properties when it is saved. The destination page's panelFinish
 * reads that ID together with its own navigation selection, calls the authoring data provider to
 * do the move, and then redirects.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmOperationPathViewModule;
import com.fentanix.wcm.apps.server.ui.WcmWizardModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WcmMoveWizard extends WcmWizardModule {
  /**
   * Each string pairs a resource key with default text and is turned into text for the client
   * locale with toString(locale).
   */
  private static final WcmString wsCannotMove = new WcmString("server.WcmMoveWizard.CannotMove", "This object cannot be moved.");
  private static final WcmString wsNotFiled = new WcmString("server.WcmMoveWizard.notFiled", "This object is not filed in any folder.  Therefore, it cannot be moved.");
  private static final WcmString wsMove = new WcmString("server.WcmMoveWizard.move", "Move");
  private static final WcmString wsMoveFromTitle = new WcmString("server.WcmMoveWizard.moveFromFolder", "Select From Folder");
  private static final WcmString wsMoveToTitle = new WcmString("server.WcmMoveWizard.moveToFolder", "Select To Folder");
  private static final WcmString wsMoveFromInstructions = new WcmString("server.WcmMoveWizard.moveFromInstructions", "Select a folder to move the document from, and then click Next.");
  private static final WcmString wsMoveToInstructions = new WcmString("server.WcmMoveWizard.moveToInstructions", "Select a folder to move the document to, and then click Next.");
  private static final WcmString wsMoveToFolderInstructions = new WcmString("server.WcmMoveWizard.moveToFolderInstructions", "Select a folder to move the Folder to, and then click Finish.");
  private static final WcmString wsDocumentLabel = new WcmString("server.WcmMoveWizard.documentLabel", "Document to move");
  private static final WcmString wsCustomObjectLabel = new WcmString("server.WcmMoveWizard.customObjectLabel", "Custom object to move");
  private static final WcmString wsFolderLabel = new WcmString("server.WcmMoveWizard.folderLabel", "Folder to move");
  private static final WcmString wsFromFolder = new WcmString("server.WcmMoveWizard.fromFolder", "From folder");
  private static final WcmString wsNotSelected = new WcmString("server.WcmMoveWizard.notSelected", "(Not Selected)");
  private static final WcmString wsToFolder = new WcmString("server.WcmMoveWizard.toFolder", "To folder");
  // 1st locale-specific parameter is <a>, 2nd is </a>
  private WcmString wsFinishText = new WcmString("server.WcmMoveWizard.FinishText",  "To move document, click {0}Finish{1}");

  /**
   * Written by WcmMoveFromPage.panelSave and read by WcmMoveToPage.panelFinish; both go through
   * moveWizard, so the ID passes between the two pages by way of the wizard's own properties.
   */
  private static final String CURRENT_FOLDER_ID_KEY = "currentFolderKey";
  private WcmAuthoringDataProvider adp;
  private WcmNavigationDataProvider ndp;
  private WcmAuthoringState authState;
  private WcmNavigationState navState;
  private WcmController controller;

  /**
   * Inner pages reach the wizard through this field, because an unqualified setModuleProperty or
   * getModuleProperty inside them would act on the page's own inherited properties.
   */
  private WcmMoveWizard moveWizard = this;
  private WcmMoveFromPage moveFromPage;
  private WcmMoveToPage moveToPage;
  private WcmOperationPathViewModule movePathview = new WcmOperationPathViewModule();
  private boolean bShowContents;
  /**
   * Set from the object type in initialize, and at most one of the three flags becomes true.
   */
  private boolean bMoveFolder = false;
  private boolean bMoveObject = false;
  private boolean bMoveStoredSearch= false;
  public WcmMoveWizard() throws Exception {}
  
  public WcmMoveFromPage getMoveFromPage() throws Exception { 
    return moveFromPage; 
  }

  public void initialize() throws Exception {
    controller = getController();
    locale = controller.getClientLocale();
    adp = (WcmAuthoringDataProvider) queryDataProvider(WcmAuthoringDataProvider.class.getName());
    ndp = (WcmNavigationDataProvider) queryDataProvider(WcmNavigationDataProvider.class.getName());
    authState = WcmAuthoringState.getInstance(adp, controller);
    navState = WcmNavigationState.getInstance(ndp);
    // clear the navigation state when new page parameters arrive
    if (controller.peekNewPageParameters())
    	navState.clearData();
    // Starts true, so a folder, which skips both the filing check and the version check, is always
    // movable.
    boolean canMove = true;
    
    WcmString wsMessage = wsCannotMove;
        
    if (authState.objectType == BaseObject.TYPE_FOLDER) { 
      bMoveFolder = true; 
    } else {
    	if( authState.objectType == BaseObject.TYPE_CUSTOMOBJECT){
    		bMoveObject = true;
    	} else if( authState.objectType == BaseObject.TYPE_STORED_SEARCH ){
    	    bMoveStoredSearch = true;
    	}
    	
    	// Every non-folder type must be filed somewhere; an unfiled object gets the wsNotFiled
    	// message.
    	canMove = adp.isFiled(authState.objectStoreName, authState.selectedID, authState.objectType);
    }
    
    // The version check is reached only for filed objects, and only for documents whose
    // versionStatus is not 1. If a current major version ID exists, the move is refused and
    // wsMessage stays wsCannotMove.
    if (!canMove) {
      wsMessage = wsNotFiled;
    } else
      //If it is a versionable document
      if(authState.objectType != BaseObject.TYPE_STORED_SEARCH &&
    		  !bMoveObject && !bMoveFolder &&
    		  authState.versionStatus != 1)
      {
    	  // Ensure that this action can be performed on this version
    	  String releasedId = adp.getCurrentMajorVersionDocID(authState.objectStoreName,
    			  authState.verSerID);

    	  if (releasedId != null)
    		  canMove = false;
      }

    if (canMove) 
    {
      // The destination page is built for every movable object, while the source page is skipped
      // for folders; moveFromPage therefore stays null for folder moves and for refused moves.
      moveToPage = new WcmMoveToPage();
      moveToPage.setName("moveToPage");
      if(!bMoveFolder)
      {
        moveFromPage = new WcmMoveFromPage();
        moveFromPage.setName("moveFromPage");
        // Panel 0 is the source page and panel 1 the destination page, and configureSummary relies
        // on that numbering.
        addPanel(moveFromPage, wsMoveFromTitle, wsMoveFromInstructions);
        addPanel(moveToPage, wsMoveToTitle, wsMoveToInstructions);
      }
      else
      {
        addPanel(moveToPage, wsMoveToTitle, wsMoveToFolderInstructions);
      }
      bShowContents = ((Boolean)getModuleProperty("showContents", Boolean.FALSE)).booleanValue();
    } else {
      // The refusal view is a path panel that shows the object label as a disabled anchor, a
      // version label and the reason.
      addPanel(movePathview, wsMove);
      movePathview.setTitle(wsDocumentLabel.toString(locale));

      WcmAnchor pathAnchor = new WcmAnchor((String) null, authState.selectedLabel);
      pathAnchor.setDisabled(true);
      movePathview.addAnchor(pathAnchor);
      // The lookup array is zero-based and versionStatus starts at 1, so versionStatus 2 reads
      // versionStatus[1].
      if(authState.objectType != BaseObject.TYPE_CUSTOMOBJECT 
    		  && authState.objectType != BaseObject.TYPE_FOLDER){
    		String[] versionStatus = adp.getVersionStatusLookups(authState.objectStoreName);
    		
          WcmString wsSelectedLabel =
            new WcmString(locale, "server.WcmMoveWizard.SelectedLabel", "(Version {0}.{1}, {2})",  new Object[] { String.valueOf(authState.majorVersion), String.valueOf(authState.minorVersion), versionStatus[authState.versionStatus - 1] });
          movePathview.setLabelInfo(wsSelectedLabel);
        }

      movePathview.setMessage(wsMessage);
      
      leftCSSClass = "wcmTreeView";
    }

      // WcmWizardPage settings:
    setMultiPanelModuleTitle(wsMove);    
    setFinishLinkText(wsFinishText);
        
    // The superclass runs only after every panel and the finish text are set up.
    super.initialize();
  }

  protected void configureSummary() throws Exception {
    // The summary is hidden whenever no source page exists, which covers both folder moves and
    // refused moves.
    if (moveFromPage != null) {

      String selectedObject = authState.selectedLabel;
      if(bMoveFolder)
        addSummaryItem(wsFolderLabel, (selectedObject == null) ? wsNotSelected.toString(locale) : selectedObject);
      else if(bMoveObject)
          addSummaryItem(wsCustomObjectLabel, (selectedObject == null) ? wsNotSelected.toString(locale) : selectedObject);
      else
          addSummaryItem(wsDocumentLabel, (selectedObject == null) ? wsNotSelected.toString(locale) : selectedObject);

      // The source folder name comes from the source page's own module properties.
      String sFromFolder = (String) moveFromPage.getModuleProperty("currentFolderName");
      addSummaryItem(wsFromFolder, (sFromFolder == null) ? wsNotSelected.toString(locale) : sFromFolder);

      // The destination line appears only on panel 1, and only when the navigation selection is a
      // folder; any other selection shows "(Not Selected)".
      if (currentPanelNumber == 1) {
        String sToFolder = null;
        if(navState.objType == BaseObject.TYPE_FOLDER)
        {
          sToFolder = navState.selectedLabel;
        }
        addSummaryItem(wsToFolder, (sToFolder == null) ? wsNotSelected.toString(locale) : sToFolder);
      }

    } else {
      getSummaryModule().setShowSummary(false);
    }
  }


  /**
   * With no source page the wizard has at most one panel, so Back and Next are turned off.
   */
  protected boolean isBackEnabled(int nId) {
    if (moveFromPage == null)
      return false;

    return super.isBackEnabled(nId);
  }

  protected boolean isNextEnabled(int panelNumber) throws Exception {
    if (moveFromPage == null)
      return false;

    return super.isNextEnabled(panelNumber);
  }

  /**
   * Finish stays enabled for a folder move, whose single panel is the destination page; it is
   * disabled only when the move was refused.
   */
  protected boolean isFinishEnabled(int nId) throws Exception  {
    if (moveFromPage == null && !bMoveFolder)
      return false;

    return super.isFinishEnabled(nId);
  }

  /**
   * Panel selection anchors and panel selection only apply when destination paging exists, that
   * is, when the move is allowed.
   */
  protected void addPanelSelectionAnchor(int panelNumber) throws Exception {
    if (moveToPage != null)
      super.addPanelSelectionAnchor(panelNumber);
  }

  protected void setCurrentPanelSelection(int panelNumber) {
    if (moveToPage != null)
      super.setCurrentPanelSelection(panelNumber);
  }

    
    /**
     * This page registers its own navigation data provider instance, so browsing for the source
     * folder is kept apart from the wizard's destination navigation state.
     */
    public class WcmMoveFromPage extends WcmUnfileWizardPage {

  	  WcmNavigationDataProvider navDP = new WcmNavigationDataProvider();
      public WcmMoveFromPage() {}
      
      public void initialize() throws Exception
      {
        addDataProvider(navDP);
        addChild(navDP, "moveFromNav");
        super.initialize();
      }
      
      /**
       * The superclass save runs first, and then currentFolderID is copied to the wizard under
       * CURRENT_FOLDER_ID_KEY for use at finish.
       */
      public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception 
      {
        super.panelSave(request, response);
        String sCurrentFolderId = (String) getModuleProperty("currentFolderID");

        moveWizard.setModuleProperty(WcmMoveWizard.CURRENT_FOLDER_ID_KEY, sCurrentFolderId);
      }

    }

    /**
     * The ndp and navState fields here hide the wizard's fields of the same names; this page uses
     * the provider it finds through queryDataProvider.
     */
    public class WcmMoveToPage extends WcmFileWizardPage {
      private WcmNavigationDataProvider ndp = null;
      private WcmNavigationState navState = null;
      
      public WcmMoveToPage() {}

      public void initialize() throws Exception {
        ndp = (WcmNavigationDataProvider) queryDataProvider(WcmNavigationDataProvider.class.getName());
        if (ndp != null) {
          navState = WcmNavigationState.getInstance(ndp);
        }
        super.initialize();
      }

      /**
       * Folder and stored-search moves count as finished with no destination selected; other
       * objects need a selection in the page state.
       */
      public boolean isFinished() throws Exception {
              //for folder move, no need to select a destination
        if(bMoveFolder || bMoveStoredSearch)
            return true;
        else
          return state.selectedID != null;
      }

      public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {
          String sNewFolderId;
          // The destination comes from this page's navigation state, not from the wizard's
          // navState.
          sNewFolderId = navState.selectedID;
          String sCurrentFolderId = (String) moveWizard.getModuleProperty(CURRENT_FOLDER_ID_KEY);

          if(bMoveFolder)
      	  {
      	    // Make sure that the exception that we throw is localizable
  		  try
  		  {
            adp.doMoveFolder(authState.objectStoreName, authState.selectedID, sNewFolderId);
  		  }
  		  catch (Exception e)
  		  {
            String message = e.getMessage();
            // Only messages containing one of these three access-denied texts become a localized
            // WcmException; a null message or any other text rethrows the original exception.
            if(message != null && (message.indexOf("E_ACCESS_DENIED") >= 0
                || message.indexOf("Access is denied") >= 0
                || message.indexOf("insufficient access rights") >= 0))
            {
  			  throw new WcmException(locale, "server.WcmMoveWizard.MoveFolderWithoultPermission1", "The requester has insufficient access rights to perform the requested operation.");
  		  }
  		  else
  		  {
  			  // If this is some other problem then just rethrow the exception
  			  throw e;
  		  }
         }
       }
          else if (!bMoveFolder && (sNewFolderId != null || bMoveStoredSearch) && sCurrentFolderId != null)
          {
            adp.doMoveObject(authState.objectStoreName, authState.selectedID,
                             authState.objectType,
                             sCurrentFolderId,
                             sNewFolderId);

          }

          String url = controller.getPageParameter("returnUrl");
          // A returnUrl is followed only when it is a local target; a non-local URL is replaced
          // with null, and a missing one passes on as null.
          controller.sendRedirect(url != null && !controller.isLocalTarget(url) ? null : url);
      }
    }

}
