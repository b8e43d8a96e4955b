/*
 * Builds the header for workplace pages. The window title and an optional custom stylesheet come
 * from a CommandCall stored under "_COMMAND", looked up first in the window properties and then in
 * the data store. initialize registers the base CSS and JS files and the build info. render can
 * add a helper script and then writes two script variables holding base URLs from the site
 * preferences. getTitle and getCustomCss swallow any lookup failure, so a missing command changes
 * the output but does not fail the page.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.presentation.ui.HeaderModule;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.util.WcmBuildStamp;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.HashMap;

public class WcmWorkplaceHeader extends HeaderModule
{
  protected WcmString heading = null;
  protected WcmString topic = null;
  protected boolean includeWindowHelper;
  
  /**
   * Maps a JS file name to the charset it was added with; the one-argument addJsFile removes any
   * earlier entry, so re-adding a file without a charset drops its old one.
   */
  protected HashMap jsCharsets = new HashMap();
  
  protected static final WcmString wsPrefix = new WcmString("server.WcmWorkplaceHeader.PrefixText", "Workplace: ");

  protected String getTimeZoneID() throws Exception
  {
    return DateControlUtil.getTimeZone(this.getController()).getID();
  }

  public void setIncludeWindowHelper(boolean value)
  {
    includeWindowHelper = value;
  }

  public void addJsFile(String jsFile)
  {
    super.addJsFile(jsFile);
    jsCharsets.remove(jsFile);
  }

  public void addJsFile(String jsFile, String charset)
  {
    super.addJsFile(jsFile);
    jsCharsets.put(jsFile, charset);
  }
  
  public void setHeading(WcmString headingValue,WcmString topicValue)
  {
  	heading = headingValue;
  	topic = topicValue;
  }
   
  public String getTitle()
  {
    WcmController controller = getController();
    
    StringBuffer title = new StringBuffer ();
   
    try {
	    CommandCall cc = (CommandCall)controller.getWindowProperty("_COMMAND");
	    if (cc == null){
	      cc = (CommandCall)controller.getDataStore().getValue("_COMMAND");
	    }
	      
	    title.append(cc.getWindowTitle(locale));
	  } catch (Exception e) {
      // When no CommandCall is found or its call fails, popups get the prefix text instead of a
      // command title, and other windows get nothing before the heading.
      if (getController().isPopup())
    	  title.append(wsPrefix.toString(locale));
	  }
    // Heading and topic are appended after the command title or prefix; with heading "Search" and
    // topic "Results" this adds "Search - Results", and with neither set the inherited title is
    // used.
    if (heading != null && topic != null)
	    title.append(heading.toString(locale)+" - "+topic.toString(locale));
    else if (topic != null)
	    title.append(topic.toString(locale));
    else if (heading != null)
      title.append(heading.toString(locale));
    else
    	title.append(super.getTitle());
    
    return title.toString();
  }

  public String getCustomCss()
  {
    String css = null;

    WcmController controller = getController();
    
    try {
      CommandCall cc = (CommandCall)controller.getWindowProperty("_COMMAND");
      if (cc == null){
        cc = (CommandCall)controller.getDataStore().getValue("_COMMAND");
      }
      // Any failure, including no command in either place, leaves css null, so initialize adds no
      // extra stylesheet.
      css = cc.getCustomCss();
    } 
    catch (Exception e) {}

    return css;
  }

  public void initialize() throws Exception
  {
    super.initialize();
    this.addCssFile("css/Wcm.css");
    String css = getCustomCss();
    if( css != null )
      this.addCssFile(css);

    this.addJsFile("js/Wcm.js");
  	
  	// set the build info in the header (this is a piece of static data that is
    // set upon initalize so it is not dependent on the application state at
  	// runtime
  	this.setBuildInfo("per450.268",
  	                  WcmBuildStamp.buildDate.toString(locale),
  	                  WcmBuildStamp.companyCopyrightString.toString(locale));
  } // initialize

  public void render(Writer w) throws Exception
  {
	// The helper script is added just before the superclass renders, so setIncludeWindowHelper
	// only takes effect if called before render.
	if (includeWindowHelper)
	    this.addJsFile("js/WcmWindowHelper.js");
	super.render(w);
	
	if (includeContextMenu){
	  WcmWorkplaceConfig config = (WcmWorkplaceConfig)this.getConfiguration();
	  
	  WcmSitePrefs sitePrefs = config.getSitePrefs(); 
	     
	  String rmURL = sitePrefs.getRMbaseURL();
	  // A null or empty RM URL falls back to the workplace base URL, and the WCM URL below does
	  // the same.
	  if (null == rmURL || rmURL.length() == 0) 
	     rmURL = sitePrefs.getWorkplaceBaseURL();
	     
	  String wcmURL = sitePrefs.getWCMBaseURL();
	  if (null == wcmURL || wcmURL.length() == 0)
	     wcmURL = sitePrefs.getWorkplaceBaseURL();
	     
        w.write("    <script>\n"+
      		  "    cmRMURL = '"+rmURL+"';\n");
      		  
        w.write("    cmWCMURL = '"+wcmURL+"';\n"+
      		  "    </script>\n");
	}
	
  } //render

}
