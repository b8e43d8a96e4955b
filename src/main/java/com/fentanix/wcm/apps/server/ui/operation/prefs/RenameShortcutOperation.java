/*
 * Lets the user change the alias of one saved shortcut and store it in the user preferences.
 * initialize finds the shortcut from the page parameters and fails if it is missing. It also sets
 * up the path-and-form renderer and the Accept/Close links. The inner renderer draws the original
 * name and an alias text field. Submitting the form, or pressing Enter in it, reaches onRename,
 * which saves the new alias and redirects to the return URL; Close either shuts the popup or
 * redirects without saving.
 */
package com.fentanix.wcm.apps.server.ui.operation.prefs;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.prefs.WcmShortcut;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Rename Shortcut operation. It allows the user to set the alias of a shortcut.
 */
public class RenameShortcutOperation extends WcmWorkplaceLayoutModule
{
  //strings
  private final static WcmString wsOperationTitle = new WcmString( "server.RenameShortcutOperation.operationTitle", "Rename Shortcut" );
  private final static WcmString wsTitle = new WcmString( "server.RenameShortcutOperation.renameShortcut", "Rename shortcut: " );
  private final static WcmString wsAlias = new WcmString( "server.RenameShortcutOperation.alias", "Alias: " );
  private final static WcmString wsExitText = new WcmString( "server.RenameShortcutOperation.close", "To exit Rename Shortcut, click {0}Close{1}" );
  private final static WcmString wsApplyText = new WcmString( "server.RenameShortcutOperation.accept", "To save your changes, click {0}Accept{1}" );

  /**
   * Must match the form name written in WcmRenderShortcut.render, because the Accept link submits
   * the form by this name.
   */
  private static final String FORM_NAME = "renameShortcutForm";

  private WcmTextLinksBar buttons = new WcmTextLinksBar();
  /**
   * Inner module that reads the shortcut field, so it can only render after initialize has found
   * the shortcut.
   */
  private WcmRenderShortcut renderShortcut = new WcmRenderShortcut();

  private WcmController controller;
  private WcmShortcut shortcut;
  private WcmWorkplaceConfig config;

  public RenameShortcutOperation()
  {
  }

  public void initialize() throws Exception
  {
    controller = getController();
    config = WcmWorkplaceConfig.getInstance( controller );
    WcmUserPrefs userPrefs = config.getUserPrefs();

    // Child modules are added and registered before the links are added to them and before
    // super.initialize runs.
    addModule( renderShortcut, "renderShortcut" );
    addModule( buttons, "favoriteButtons" );
    registerAddedModules();    

    String objectStoreName = WcmEncodingUtil.decodeLabel( controller.getPageParameter( "objectStoreName" ) );
    String mimeType = controller.getPageParameter( "mimeType" );
    String objectType = controller.getPageParameter( "objectType" );
    // The category comes from the object type and MIME type, and it is part of the lookup key
    // built below.
    String category = WcmUserPrefs.getShortcutCategory( objectType, mimeType );
    String id = controller.getPageParameter( "id" );
    String vsId = controller.getPageParameter( "vsId" );

    //buttons
    String submitFormURL = getFormSubmitUrl( FORM_NAME, "Rename", null );
    buttons.addItem( wsApplyText, submitFormURL );
    // A popup window is simply closed, so nothing is saved; otherwise the CancelAdd event
    // redirects back without saving.
    String url = controller.isPopup() ? "javascript:window.close()" : getEventUrl( "CancelAdd" );
    buttons.addItem( wsExitText, url );

    setMode( OPERATION_MODE );
    setOperationTitle( wsOperationTitle );
    
    // The key combines the object store, id, version series id and category, so all four must
    // match how the shortcut was stored.
    String key = WcmShortcut.getKey( objectStoreName, id, vsId, category );
    shortcut = userPrefs.getShortcut( key );
    // Failing here stops the page before render, which would otherwise dereference a null
    // shortcut.
    if( shortcut == null )
      throw new WcmException( "server.RenameShortcutOperation.shortcutNotFound", "Shortcut not found" );

    super.initialize();    
  } 

  public void onRename( HttpServletRequest request, HttpServletResponse response ) throws Exception
  {
    String alias = request.getParameter( "alias" );
    if( shortcut != null )
    {
      // An absent alias parameter sets the alias to null.
      shortcut.setAlias( alias );
    }

     // Write out all user preferences
    config.saveUserPreferences();
    // The preferences are saved before the return URL is checked, so the new alias is kept even
    // when the redirect is refused.
    String returnURL = controller.getPageParameter( "returnUrl" );
    if( returnURL != null && !controller.isLocalTarget( returnURL ) )
      throw new WcmException( "server.RenameShortcutOperation.invalidReturnUrl", "Invalid return URL" );
    controller.sendRedirect( returnURL );    
  }

  /**
   * Pressing Enter in the form posts the hidden eventName CatchEnter, which this handler maps to
   * the same save as Accept.
   */
  public void onCatchEnter( HttpServletRequest request, HttpServletResponse response ) throws Exception
  {
    onRename( request, response );
  }

  public void onCancelAdd( HttpServletRequest request, HttpServletResponse response ) throws Exception
  {
    // Leaves the shortcut unchanged and does not save the preferences.
    controller.sendRedirect( controller.getPageParameter( "returnUrl" ) );
  }


  public class WcmRenderShortcut extends WcmUiModule
  {
    PathView path = new PathView();

    public void initialize() throws Exception
    {
      addChild( path, "path" );
      path.setTitle( wsTitle );
    }

    public void render( Writer w ) throws Exception
    {
      // The disabled anchor shows the shortcut's original name as plain text at the end of the
      // path.
      WcmAnchor a = new WcmAnchor( "", shortcut.getOriginalName() );
      a.setDisabled( true );
      path.addAnchor( a );
      path.render( w );

      w.write( "<div class='wcmToolBarDiv'>" );
      w.write( "<br>" );
      w.write( "<table border='0' cellspacing='1' cellpadding='3' width='100%'>\n" );
      w.write( "<form name='renameShortcutForm' method='POST' action='" + getEventUrl() + "'>" );
      w.write( "<input type='hidden' name='eventTarget' value=''>" );
      // Gives Enter-key submissions an event name, so they reach onCatchEnter.
      w.write( "<input type='hidden' name='eventName' value='CatchEnter'>" );
      w.write( "<tr>\n" );
      w.write( "<td width='1%' class='wcmFormText' nowrap>" + wsAlias.toString( locale ) + "</td>\n" );
      w.write( "<td width='99%'>" );
      // The current alias is HTML-encoded so that quotes or angle brackets in it cannot break the
      // value attribute.
      w.write( "<input type='text' size='60' name='alias' " + "value=\"" + WcmEncodingUtil.encodeHTML( shortcut.getAlias() ) + "\">" );
      w.write( "</td>\n" );
      w.write( "</tr>\n" );
      w.write( "</form>\n" );
      w.write( "</table>\n" );
      w.write( "</div>" );
    }

  }
}
