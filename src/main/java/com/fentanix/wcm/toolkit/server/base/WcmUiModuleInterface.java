/*
 * Declares the contract for UI modules: markup written to a Writer, an optional form name, a
 * page-start hook, an active flag and a JSP path.
 */
package com.fentanix.wcm.toolkit.server.base;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface WcmUiModuleInterface extends WcmModuleInterface
{

  void render( Writer w ) throws Exception;

  /*
   * The name of the module's form, if any.
   */
  String getFormName();

  void onStartPage( HttpServletRequest request, HttpServletResponse response ) throws Exception;

  boolean getActive();

  /**
   * WcmUiModule returns the flag's previous value.
   */
  boolean setActive( boolean value );

  void setJSP( String path );

  void renderJSP( Writer w ) throws Exception;



}
