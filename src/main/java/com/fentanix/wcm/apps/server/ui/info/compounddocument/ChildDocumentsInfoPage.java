package com.fentanix.wcm.apps.server.ui.info.compounddocument;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.presentation.util.ActionConfiguration;
import com.fentanix.wcm.apps.server.presentation.util.ActionDefinition;
import com.fentanix.wcm.apps.server.ui.MultiSelectMenu;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.WcmPathNavigation;
import com.fentanix.wcm.apps.server.ui.list.compounddocument.ChildDocumentsListView;
import com.fentanix.wcm.apps.server.ui.tree.ClientSideCompoundDocumentTree;
import com.fentanix.wcm.apps.server.ui.tree.ClientSideTree;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WorkplaceActionConfiguration;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentState;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Launching Info Page for Child Documents.
 * This page shows the children of the pager document.
 * It has its own list view capable of launching the Add Child Action
 */
public class ChildDocumentsInfoPage extends WcmUiModule 
                                  implements WcmViewPanelInterface, WcmPanelValidationInterface
{
  /**
   * The {0} placeholder takes the configured child label.
   */
  protected static final WcmString wsAddChild = new WcmString("server.WcmCommandString.AddChild", "Add {0}");
  private static final WcmString wsSelectChild = new WcmString("server.WcmCommandString.SelectChild", "Select {0}");
  private static final WcmString wsUndefinedName = new WcmString("global.nameUndefined", "undefined name");  
  private static final WcmString wsChildrenFor = new WcmString("server.ChildDocumentModule.ChildrenFor", "{0} for");
  private static final String sName = "ChildDocumentsInfoPage";

  private WcmController         controller;
  private WcmAuthoringState     aState;
  private CompoundDocumentState cdState;
  
  private WcmPathNavigation          pathNavigation;
  private ChildDocumentsListView childDocumentListview;

  
  protected String              childrenLabel; 
  protected String              childLabel;
  private CompoundDocumentTreeModule clientSideTree;
  
   /**
    * The breadcrumb anchors for the current path. They are shared with cdState through
    * setPathItems, and onSelect and onTreeSelect change this Vector in place without calling
    * setPathItems again.
    */
   private Vector pathItems = null;

  public ChildDocumentsInfoPage() 
    throws Exception
  {
    setName(sName);
  }

  /**
   * Get the pathNavigation object.
   * @return The WcmPathNavigation object for this module.
   */
//------------------------------------------------
  public WcmPathNavigation getPathNavigation() { return pathNavigation; }
//------------------------------------------------
    
/**
   * Get the WcmItemsListView list view object.
   * @return The WcmItemsListView list view object.
   */
//------------------------------------------------
   public WcmItemsListView getLinkListView() { return childDocumentListview;}
//------------------------------------------------
  

  public void initialize()
    throws Exception
  {
    controller = getController();
    
    // get the authoring data provider and state
    WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider) queryDataProvider(WcmAuthoringDataProvider.class.getName());
    aState = WcmAuthoringState.getInstance(adp);
    
    // get the compound document data provider and state
    CompoundDocumentDataProvider cddp = (CompoundDocumentDataProvider) queryDataProvider(CompoundDocumentDataProvider.class.getName());
    // The state is keyed by the selected document's ID, so each launching document keeps its own
    // navigation state across requests.
    cdState = CompoundDocumentState.getInstance(cddp, aState.selectedID );
    
    // A null objectID marks a fresh state. It is seeded from the authoring selection, and an
    // existing state keeps the document last navigated to.
    if( cdState.objectID == null ) 
    {
      cdState.objectStoreName = aState.objectStoreName;
      cdState.objectID        = aState.selectedID;
      cdState.objectLabel     = aState.selectedLabel;     
      cdState.verSerID        = aState.verSerID;     
      cdState.majorVersion    = aState.majorVersion;
      cdState.minorVersion    = aState.minorVersion;
      cdState.versionStatus   = aState.versionStatus;
      cdState.classID         = aState.classID;
      cdState.isCompoundDocument = true;
    }
  
    // With no stored path, the path starts as one anchor for the launching document.
    pathItems = cdState.getPathItems();
    if ( pathItems == null )
    {
      String docTitle = cdState.objectLabel;
      if ( docTitle == null || docTitle.length() == 0 )
      {
        docTitle = wsUndefinedName.toString( locale );
      }
      // The encoded title is used both as the label parameter of the URL and as the anchor text.
      String encodeTitle = WcmEncodingUtil.encodeHTML( docTitle );
      
      // For the root anchor, the link id and the source document id are both the object ID.
      WcmAnchor anchor = new WcmAnchor(
        getPathUrl( cdState.objectStoreName, cdState.objectID, encodeTitle, cdState.objectID, cdState.majorVersion,
                    cdState.minorVersion, cdState.versionStatus, cdState.isCompoundDocument ),
                    encodeTitle );
      anchor.setId( cdState.objectID );
      // The anchor can only be disabled when there was no selected ID to copy in.
      anchor.setDisabled( cdState.objectID == null );

      pathItems = new Vector(1);
      pathItems.add( anchor );
      cdState.setPathItems( pathItems );
   }
    
    // The tree is set up before the path navigation and list view are added as children.
    configureClientSideTree();
    
    // create the path navigation sub-module
    pathNavigation = new WcmPathNavigation();
    // The path view and command bar of this sub-module are still filled in and rendered. Only its
    // own navigation links are turned off.
    pathNavigation.addDataProvider( adp );
    addChild(pathNavigation, "PathNavigation");
    // do not render the pathNavigation, it is not used in this component on this tab
    // This class has its own local definitions of path and select
    pathNavigation.setRenderNavigation(false);

    // create the child document list view sub-module
    childDocumentListview = new ChildDocumentsListView();
    addChild( childDocumentListview, "childDocumentListview" );

    // save these labels for latter use
    childrenLabel = LabelConfiguration.getConfiguredLabelResource( "Children", locale );
    childLabel = LabelConfiguration.getConfiguredLabelResource( "Child", locale );

    super.initialize();
  }
  
  
  /**
   * This event is called when the page is first rendered. 
   * 
   * @param
   * request - HttpServletRequest object.
   * @param
   * response - HttpServletResponse object.
   * @exception
   * Exception
   */
  public void onStartPage(HttpServletRequest request, HttpServletResponse response)
      throws Exception
  {
    // The path view and toolbar are filled in before super.onStartPage runs.
    configurePathView();
    configureToolbar();

    super.onStartPage(request, response);
    
    // This runs after super.onStartPage, so the list follows the state's current read-only flag on
    // every page start.
    if( cdState.getIsReadOnly() ) childDocumentListview.setMode( "readonly" );
  }
  
  /**
   * Configure the document tree display on this panel.
   */
  //------------------------------------------------
  protected void configureClientSideTree() 
    throws Exception
  {
    // It must be added as a child before it initializes, because its initialize casts getParent()
    // to WcmUiModule.
    clientSideTree = new CompoundDocumentTreeModule();
    addChild(clientSideTree, "pathTreeModule");

    // initialize the tree with the document data
    clientSideTree.setDocumentData(aState.objectStoreName, aState.selectedID);
  }

  /**
   * Configure the title and anchors of the path view.
   *
   * @exception
   * Exception
   */
  //------------------------------------------------
  protected void configurePathView()
    throws Exception
  {
    PathView pathView = pathNavigation.getPathView();
    // Example: with the children label "Children", the title reads "Children for".
    pathView.setTitle( wsChildrenFor.toString( locale, childrenLabel) );

    // The anchors are added again on each page start, in path order from root to current.
    int size = pathItems.size();
    for ( int i=0; i<size; i++)
    {
      WcmAnchor anchor = (WcmAnchor) pathItems.get( i );
      pathView.addAnchor( anchor );
    }
  }

  //------------------------------------------------
  protected void configureToolbar()
    throws Exception
  { 
    // always show a select child action in the child document info page
    WcmIconAnchor selectAnchor = new WcmIconAnchor(null, wsSelectChild.toString( locale, childLabel), "images/action/SelectChild16.gif");
    // showTreeModule is a client-side function that opens the tree popup. The same handler appears
    // in CompoundDocumentTreeModule.PATH_HANDLER.
    selectAnchor.setOnClick("return showTreeModule(event);");
    selectAnchor.setId( "pathAnchorName" );

    pathNavigation.getCommandBar().addAnchor(selectAnchor);
    
    // we only want to show the action if this is a compound document
    if( cdState.isCompoundDocument )
    {
      addAddChildAction();
      addRowChildAction( "insertChild" );
      addRowChildAction( "modifyChild" );
    }
   }

  /**
   * Offer a child action on each row of the list, as the child category validates and names it:
   * the list adds the row's relationship id and its place on the page (element).
   */
  //------------------------------------------------
  protected void addRowChildAction( String actionId )
    throws Exception
  {
    ActionDefinition ad = ActionConfiguration.getActionDefinition( actionId );
    WorkplaceActionConfiguration actionConfig
      = new WorkplaceActionConfiguration( WcmWorkplaceConfig.getInstance(controller), controller.getDataStore(), getController());
    if( ad == null || !actionConfig.validateAction(ad, "document", aState.mimeType, aState.classID, 1, false,
                                                   aState.objectStoreName, aState.selectedID, null, "CompoundDocument") )
      return;

    WcmURLBuilder u = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/").append(ad.getURL()).toString());
    u.addParameter("objectStoreName", aState.objectStoreName, true);
    u.addParameter("objectType", "componentrelationship");
    u.addParameter( "compoundDocumentStateKey", aState.selectedID );
    u.addParameter("returnUrl", WcmEncodingUtil.encodeURL(getEventUrl("RefreshPage")));
    childDocumentListview.setXSLParameter( actionId + "URL", u.toString() );
    childDocumentListview.setXSLParameter( actionId + "Title", ad.getTitle(locale) );
  }

  /**
   * Create the add child action display
   *
   * @exception
   * Exception
   */
  //------------------------------------------------
  protected void addAddChildAction()
    throws Exception
  {
    ActionDefinition ad = CompoundDocumentUtil.getAddChildAction( AccessRoles.getInstance(getDataStore()) );
    // No action definition means no add-child anchor is shown.
    if( ad == null ) return;
    
    String          title  = ad.getTitle(locale);
    WcmIconAnchor iconAnchor;
    
    // the add Child action is named with the master preference;
    // if its title does not contain the configured child label, validate the action
    if( title.indexOf( childLabel ) < 0 )
    {
      WorkplaceActionConfiguration actionConfig 
        = new WorkplaceActionConfiguration( WcmWorkplaceConfig.getInstance(controller), 
                                                     controller.getDataStore(),
                                                     getController());
      actionConfig.validateAction(ad, 
                                "document", 
                                aState.mimeType,
                                aState.classID, 
                                1, false, 
                                aState.objectStoreName, 
                                aState.selectedID, null, "CompoundDocument");
    }

    // Example: base path "/wp" with action URL "addChild.jsp" gives "/wp/addChild.jsp".
    WcmURLBuilder u = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/").append(ad.getURL()).toString());
    u.addParameter("objectStoreName", aState.objectStoreName, true);
    u.addParameter("objectType", "componentrelationship");
    
    if( aState.selectedID != null )
    {
      // This passes the key this page's CompoundDocumentState was created with in initialize, so
      // the launched page can look up the same state.
      u.addParameter( "compoundDocumentStateKey", aState.selectedID );
    }

    if (ad.isPopup())
    {
      // must have a close window page
      // do a refresh on close
      WcmURLBuilder returnUrl = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/WcmCloseWindow.jsp").toString());
      // The refresh URL is encoded once here and the whole return URL is encoded again below,
      // because it is nested as a parameter inside another URL.
      returnUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(getEventUrl("RefreshPage")) );

      u.addParameter("returnUrl", WcmEncodingUtil.encodeURL(returnUrl.toString()));
      u.addParameter("windowIdMode", "CREATE_POPUP");

      iconAnchor = new WcmIconAnchor(null, ad.getTitle(locale), ad.getIconURL());
      // The popup size comes from the action definition. The handler returns false so the anchor's
      // own navigation does not happen.
      String onclick = new StringBuffer().append("createNewWindow('").append(u.toString()).append("', '_blank', 'no', 'no', 'yes', 'yes',")
                  .append(ad.getPopupWidth()).append(",").append(ad.getPopupHeight())
                  .append(", 'center', 'middle', 'yes');  return false;").toString();
      iconAnchor.setOnClick(onclick);
    }
    else
    {
      // Without a popup, the action returns straight to this page's RefreshPage event.
      u.addParameter("returnUrl", WcmEncodingUtil.encodeURL(getEventUrl("RefreshPage")));
      iconAnchor = new WcmIconAnchor(u.toString(), ad.getTitle(locale), ad.getIconURL());
    }
    
    pathNavigation.getCommandBar().addAnchor(iconAnchor);
  }

  /**
   * Called when the user clicks on a path item. It simply pops the stack
   * above the selected item.
   *
   * @param request servlet request.
   * @param response servlet response.
   *
   * @exception Exception
   */
//------------------------------------------------
  public void onSelect(HttpServletRequest request, HttpServletResponse response) 
    throws Exception
  {
    // The label and objectStoreId were written with getPathUrl's encoding flag, so they are
    // decoded here. The other parameters are read raw.
    String objectStoreId = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreId"));
    String id            = request.getParameter("id");
    String label         = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
    
    // sourceId is the document to show, while id is the anchor/link id used to trim the path
    // below.
    String docId         = request.getParameter("sourceId");
    String majorVersion  = request.getParameter("majorVersion");
    String minorVersion  = request.getParameter("minorVersion");
    String versionStatus = request.getParameter("versionStatus");
    String isCompoundDocument = request.getParameter( "isCompoundDocument");
  
    // set the selected item as the current compound document
    cdState.objectStoreName = objectStoreId;
    cdState.objectID        = docId;
    cdState.objectLabel     = label;
    // The version values come from getPathUrl as ints. A missing or non-numeric value throws
    // NumberFormatException.
    cdState.majorVersion    = Integer.parseInt( majorVersion );
    cdState.minorVersion    = Integer.parseInt( minorVersion );
    cdState.versionStatus   = Integer.parseInt( versionStatus );
    // Only "true", ignoring case, gives true. Any other value, or a missing one, gives false.
    cdState.isCompoundDocument   = Boolean.valueOf(isCompoundDocument);
      
    // remove the stack above the item selected
    for (int i=0; i<pathItems.size(); i++)
    {
      WcmAnchor anchor = (WcmAnchor) pathItems.get(i);
      // Anchors after the matching one are dropped, and the clicked anchor becomes the last one.
      // If no anchor matches, the path stays as it is.
      if (anchor.getId().equals(id))
      {
        pathItems.setSize( i+1 );
        break;
      }
    }
  }
  
  /**
   * Called when the user selects an item in the tree path.
   *
   * @param request servlet request.
   * @param response servlet response.
   *
   * @exception Exception
   */
//------------------------------------------------
  public void onTreeSelect (HttpServletRequest request, HttpServletResponse response) 
    throws Exception
  {
    String path = request.getParameter("path");
    List pathList = clientSideTree.getRoot().getItemPath(path);
    // A path holding only the tree root has no item to show, so the path and state stay as they are.
    if ( pathList.size() < 2 ) return;

    // The path is rebuilt completely from the tree selection.
    pathItems.clear();

    ClientSideCompoundDocumentTree.ComponentRelationshipItem item = null;
    int size = pathList.size();
    // Index 0 is the tree root and is left out of the path bar. After the loop, item holds the
    // last entry, which becomes the current document.
    for (int i=1; i<size; i++)
    {
      item = (ClientSideCompoundDocumentTree.ComponentRelationshipItem) pathList.get(i);
      String encodedTitle = WcmEncodingUtil.encodeHTML( item.label );
      
      WcmAnchor anchor = new WcmAnchor(
        getPathUrl( item.objectStoreIdentifier, item.id, encodedTitle, item.docId, item.majorVersion,
                    item.minorVersion, item.versionStatus, item.isCompoundDocument ),
                    encodedTitle );
      // Tree anchors use the relationship id as the link id and docId as the source, unlike the
      // root anchor in initialize.
      anchor.setId( item.id );
      pathItems.add( anchor );
    }

      // set the last item of the path as the current compound document
    cdState.objectStoreName = item.objectStoreIdentifier;
    cdState.objectID        = item.docId;
    cdState.objectLabel     = item.label;
    cdState.majorVersion    = item.majorVersion;
    cdState.minorVersion    = item.minorVersion;
    cdState.versionStatus   = item.versionStatus;
    cdState.isCompoundDocument   = item.isCompoundDocument;
  }

  //------------------------------------------------
  private String getPathUrl( 
      String objectStoreName, String linkId, String objectLabel, String docId,
      int majorVersion, int minorVersion, int versionStatus, boolean isCompoundDocument )
    throws Exception
  {
    // These parameters are the ones onSelect reads back, and their names must match.
    WcmURLBuilder u = new WcmURLBuilder(getEventUrl("Select"));
    u.addParameter("id", linkId);
    u.addParameter("label", objectLabel, true);   
    u.addParameter("objectStoreId", objectStoreName, true);
    u.addParameter("sourceId", docId);
    u.addParameter("majorVersion", majorVersion);
    u.addParameter("minorVersion", minorVersion);
    u.addParameter("versionStatus", versionStatus);
    // This is written as literal "true"/"false" so that Boolean.valueOf in onSelect reads it back.
    if( isCompoundDocument )
      u.addParameter("isCompoundDocument", "true");
    else
      u.addParameter("isCompoundDocument", "false");

    
    return u.toString();
  }
  
  /**
   * Render the path navigation, the child document list and the tree of this subModule.
   *
   * @param w Current Writer.
   *
   * @exception Exception
   */
  //------------------------------------------------
  public void render( Writer w )
    throws Exception
  {
    pathNavigation.render( w );
    
    // The list view is rendered inside the multi-select form.
    MultiSelectMenu.startMultiSelectForm( w, childDocumentListview, null );
    childDocumentListview.setMultiSelectLinkHTML( MultiSelectMenu.geMultiSelectLinkHTML(locale) );
    childDocumentListview.render( w );

    // The tree is rendered last, as a hidden popup div that showTreeModule opens.
    if( clientSideTree != null )
      clientSideTree.render(w);
  }
  
  /**
   * Whether the tree module is rendered.
   * 
   * @return
   * boolean - always Return true.
   */
//------------------------------------------------
  protected boolean getRenderTreeModule()
  {
      return true;
  } 
  
  //  
  //  Panel Interface Methods
  //
  public String getFormName() { return childDocumentListview.getFormName(); }
  /**
   * This panel has nothing to save or validate.
   */
  public void panelSave(HttpServletRequest request , HttpServletResponse response)
    throws Exception {}

  public boolean panelValidate() throws Exception
  {
    return true;
  }
  
  /**
   * panelValidate always returns true, so null is returned here instead of an error list.
   */
  public Iterator getValidationErrors()
  {
      return null;
  }

  public void panelFinish(HttpServletRequest request, HttpServletResponse response)
    throws Exception { }

  public void cleanup() throws Exception { }
  public boolean isModified() throws Exception { return false; }
  public boolean isApplyButtonRequired() throws Exception { return false; }


  /** a TreeModule for a compound document */
   public static class CompoundDocumentTreeModule extends ClientSideCompoundDocumentTree
   {
     public static final String PATH_HANDLER = " id='pathHandler' onclick='return showTreeModule(event);'";

     public void initialize()
       throws Exception
     {
       // The root attributes are set after super.initialize has run.
       super.initialize();
     
       // set the tree redirect URL.
       WcmUiModule parent = (WcmUiModule) getParent();
       // Choosing a tree item redirects to the parent's TreeSelect event, which is handled by
       // onTreeSelect.
       String redirectURL = parent.getEventUrl("TreeSelect");
   
       Map rootAttributes = getRootAttributes();
       rootAttributes.put("redirectURL", redirectURL);
     }

     protected void writeItemOnClickEvent(ClientSideTree.Item item, Writer w) throws IOException
     {
        // Every item uses the same client handler, and the chosen path reaches the server through
        // redirectURL.
        w.write("navigate(this);");
     }
     
    /** Render the compound document tree.
     * @param w Current Writer.
     * @exception Exception
     */
    public void render(java.io.Writer w)  throws Exception
   {
      // start the tree module object div
      w.write("<div id='treeModuleObject' class='treeModule' onclick='event.cancelBubble=true' onmouseout='startimeout(this)' onmouseover='cleartimeout(this)'>");
      // The tree is wrapped so clicks inside it do not bubble up to handlers that would close it.
      // The mouse handlers start and cancel a client-side timer.
      super.render( w );
      // write the close div.
      w.write("</div>");

    }
   }
}
