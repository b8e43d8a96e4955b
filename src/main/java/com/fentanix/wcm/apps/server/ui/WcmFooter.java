package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.presentation.ui.Footer;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.toolkit.util.WcmBuildStamp;

import java.io.Writer;

/**
 * Footer that the current command call can hide. The call is looked up on the window first, then
 * in the data store.
 */
public class WcmFooter extends Footer
{
  protected String removeFooter = null;

 public void initialize() throws Exception
  {
     
    super.initialize();

     CommandCall cc;
     cc = (CommandCall) getController().getWindowProperty("_COMMAND");
     if (cc == null)
	cc = (CommandCall) getController().getDataStore().getValue("_COMMAND");

     removeFooter = null;

     if (cc != null) 
	removeFooter = cc.getRemoveFooter(); 

  }

  public String getCopyrightText()
  {
   String returnValue;

   if (wsCopyright != null)
     returnValue = wsCopyright.toString(locale);
   else
     returnValue = WcmBuildStamp.companyCopyrightString.toString(locale);

   return returnValue;
  }
  
  public void render(Writer w) throws Exception
  {
	  // Only "true", ignoring case, hides the footer. Null or any other value renders it.
	  if (removeFooter == null || removeFooter.compareToIgnoreCase("true") != 0)
	 	super.render(w);
  }
  
}
