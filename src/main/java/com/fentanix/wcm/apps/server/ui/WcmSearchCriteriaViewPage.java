/*
 * Read-only search form whose initialize uses SearchForm.xsl, marks the view read-only, and adds
 * date-time control headers and date XSL parameters for the client locale.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;

import java.util.Locale;

public class WcmSearchCriteriaViewPage extends
          WcmXSLModule
{
     public void initialize()
        throws Exception
     {
         setXSL("SearchForm.xsl");
         WcmController controller = getController();
         Locale locale = controller.getClientLocale();
         setXSLParameter("readonlyView", true);
         DateTimeControl.includeHeaders(controller, locale);
         DateControlUtil.setXSLParameters(controller, this, null);     
    }
    
}
