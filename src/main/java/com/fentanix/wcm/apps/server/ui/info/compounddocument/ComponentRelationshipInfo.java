package com.fentanix.wcm.apps.server.ui.info.compounddocument;

import com.fentanix.wcm.apps.server.ui.WcmInfoModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentConstants;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentState;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentUtil;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ComponentRelationshipInfo extends WcmInfoModule 
{
  private static final WcmString wsInformation = new WcmString("server.ComponentRelationshipInfo.Information", "Information");

  private WcmController controller;
  private ComponentRelationshipPropertiesInfoPage propertyPage;

  public void initialize()
    throws Exception
  {
    controller = getController();
    
    // get the compoundDocument data provider and state
    CompoundDocumentDataProvider cddp = (CompoundDocumentDataProvider) queryDataProvider(CompoundDocumentDataProvider.class.getName());
    // The state key comes from the compoundDocumentStateKey page parameter, so this page shares
    // the state of the page that launched it.
    CompoundDocumentState cdState = CompoundDocumentState.getInstance(cddp, controller.getPageParameter("compoundDocumentStateKey") );

    // get the authoring data provider and state
    WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider) queryDataProvider(WcmAuthoringDataProvider.class.getName());
    WcmAuthoringState    authState = WcmAuthoringState.getInstance(adp);

    // if new page parameters; reset the authoring state
    if (controller.peekNewPageParameters())
    {
      // get the selected object store name
      authState.objectStoreName = CompoundDocumentUtil.getObjectStoreName( cddp, cdState.objectStoreName );
      authState.selectedID = controller.getPageParameterString( "id" );
      // object type of a component relationship
      authState.objectType = CompoundDocumentConstants.TYPE_COMPONENT_RELATIONSHIP;
    }

    // create the properties page.
    propertyPage = new ComponentRelationshipPropertiesInfoPage( 30 );
    addPanel(propertyPage, WcmCommandString.PROPERTIES, WcmCommandString.PROPERTIES);

    // call super.initialize after you create your panel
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
//------------------------------------------------
  public void onStartPage(HttpServletRequest request, HttpServletResponse response) 
    throws Exception
  {
    super.onStartPage(request, response);

    // The select-class link is hidden after super.onStartPage has run.
    propertyPage.showSelectClassLink( false );

    // in a client window, client sub-window or popup, do not show the topTabBar
    if( IntegrationUtil.isClientWindow( controller ) || 
        IntegrationUtil.isClientSubWindow( controller) || 
        controller.isPopup() )
    {
      setRenderTopTabBarModule( false );  
      setMultiPanelModuleTitle( wsInformation, true );
    }
    else
    {
      setRenderTopTabBarModule( true );
      setTopTabBarLinks( null, null );
    }  
  }
  
  /**
   * <pre>
   * Handle workplace toolbar exit.
   * </pre>
   *
   * @param request servlet request.
   * @param response servlet response.
   *
   * @exception Exception
   */
  //--------------------------------------------------------
  public void onExit( HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    // get the fully-qualified return URL.
    String returnUrl = controller.getPageParameterString( "returnUrl");

    // A null returnUrl skips this check. Any other URL must pass isSameServerUrl, or no redirect
    // happens.
    if( returnUrl != null && !isSameServerUrl( returnUrl, request ) )
    {
      throw new IllegalArgumentException( "returnUrl" );
    }

    // redirect to the return URL
    controller.sendRedirect(returnUrl);
  }

  /**
   * Returns true for relative URLs and for absolute http/https URLs whose host equals the
   * request's server name, ignoring case. The port is not compared.
   */
  private static boolean isSameServerUrl( String url, HttpServletRequest request )
  {
    // Leading and trailing whitespace is removed before the checks.
    String value = url.trim();
    // URLs starting with "//" or a backslash name another host without a scheme, so they are
    // rejected.
    if( value.startsWith( "//" ) || value.startsWith( "\\" ) || value.startsWith( "/\\" ) )
      return false;

    int colon = value.indexOf( ':' );
    int end = value.length();
    for( int i = 0; i < value.length(); i++ )
    {
      char c = value.charAt( i );
      // end is the first '/', '?', '#' or '\' in the URL.
      if( c == '/' || c == '?' || c == '#' || c == '\\' ) { end = i; break; }
    }
    // A colon that is missing or comes after end belongs to the path or query, so the URL is
    // relative. Example: in "page.jsp?t=a:b" the colon is at 10 and end is 8.
    if( colon < 0 || colon > end )
      return true;

    String scheme = value.substring( 0, colon );
    // Any other scheme, such as "javascript", is rejected.
    if( !"http".equalsIgnoreCase( scheme ) && !"https".equalsIgnoreCase( scheme ) )
      return false;
    try
    {
      String host = new URI( value ).getHost();
      return host != null && host.equalsIgnoreCase( request.getServerName() );
    }
    catch( URISyntaxException e )
    {
      // A URL that cannot be parsed is rejected.
      return false;
    }
  }

  public ComponentRelationshipPropertiesInfoPage getPropertiesInfoPage() {  return propertyPage;  }

}
