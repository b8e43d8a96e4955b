package com.fentanix.wcm.apps.server.ui.info.compounddocument;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.list.compounddocument.ParentDocumentsListView;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentState;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Launching Info Page for Parent Documents.
 * This page shows the parents of the pager document.
 */
public class ParentDocumentsInfoPage extends WcmUiModule 
  implements WcmViewPanelInterface
{
  /**
   * This prefix keeps this page's state apart from the child page's state, which is keyed by the
   * bare selected ID.
   */
  public static final String CD_STATE_KEY = "parentDocumentState";

  private static final String sName = "ParentDocumentsInfoPage";

  private ParentDocumentsListView parentDocumentListview;
  private CompoundDocumentState cdState;
  
  public ParentDocumentsInfoPage() 
    throws Exception
  {
    setName(sName);
  }

/**
   * Get the WcmItemsListView list view object.
   * @return The WcmItemsListView list view object.
   */
//------------------------------------------------
   public WcmItemsListView getLinkListView() { return parentDocumentListview;}
//------------------------------------------------

  public void initialize()
    throws Exception
  {
    CompoundDocumentDataProvider cddp = (CompoundDocumentDataProvider) queryDataProvider(CompoundDocumentDataProvider.class.getName());
    WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider) queryDataProvider(WcmAuthoringDataProvider.class.getName());
    WcmAuthoringState aState = WcmAuthoringState.getInstance(adp);
    
    // Example: selected ID "X" gives the key "parentDocumentStateX", one state per launching
    // document.
    cdState = CompoundDocumentState.getInstance(cddp, new StringBuffer().append( CD_STATE_KEY).append(aState.selectedID).toString() );
    
    super.initialize();
    
    // create the parent document list view sub-module
    parentDocumentListview = new ParentDocumentsListView();
    // The list view looks up its state under the same prefix.
    parentDocumentListview.setStateKey( CD_STATE_KEY );
    addChild( parentDocumentListview, "parentDocumentListview" );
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
     super.onStartPage(request, response);
    
    // This runs after super.onStartPage, so the list follows the state's current read-only flag on
    // every page start.
    if( cdState.getIsReadOnly() ) parentDocumentListview.setMode( "readonly" );
  }

  /**
   * Render the parent document list of this subModule.
   *
   * @param w Current Writer.
   *
   * @exception Exception
   */
  //------------------------------------------------
  public void render( Writer w )
    throws Exception
  {
    parentDocumentListview.render( w );
  }

  //  
  //  Panel Interface Methods
  //
  public void panelSave(HttpServletRequest request , HttpServletResponse response)
    throws Exception {}

  public void panelFinish(HttpServletRequest request, HttpServletResponse response)
    throws Exception {}

  public void cleanup() throws Exception {}
    
  /**
   * Nothing here is editable, so the panel never reports changes and needs no Apply button.
   */
  public boolean isModified() throws Exception
  {
    return false;
  }
  public boolean isApplyButtonRequired() throws Exception
  {
      return false;
  }  
}
