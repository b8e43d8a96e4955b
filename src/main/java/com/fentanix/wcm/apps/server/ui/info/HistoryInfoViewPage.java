/*
 * Renders the history criteria stylesheet in print view mode: initialize sets
 * HistoryInfoCriteria.xsl with the parent's base URL and printViewMode, then prepares the date and
 * date/time controls for the client locale.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmUi;

import java.io.File;
import java.util.Locale;

/**
 * History information criteria view, shown in print view mode.
 *
 */

public class HistoryInfoViewPage extends WcmXSLModule 
{
  private static final String FORM_NAME = "HistoryInfoViewPage";
  private WcmController controller;
  private String sFormBaseURL;

  public void initialize() throws Exception
  {
    //getinitial base url from parent
    sFormBaseURL = getBaseUrl();
    setXSL("info" + File.separator + "HistoryInfoCriteria.xsl");
    setXSLParameter("baseUrl", sFormBaseURL);
    setXSLParameter("printViewMode", true);
    controller = getController();
    Locale oLocale = controller.getClientLocale();
    String sLocale = WcmUi.encodeLocale(oLocale);
    
    //Setup the Date Control and Date/Time Control 
     DateControlUtil.setXSLParameters(controller,this,null);
     DateTimeControl.includeHeaders(controller, oLocale);
  }

  /**
   * FORM_NAME is returned only here; unlike HistoryInfoUpdatePage, this page passes no formName
   * parameter to its stylesheet.
   */
  public String getFormName()
  {
    return FORM_NAME;
  }
}
