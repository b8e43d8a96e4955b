/*
 * Gives the toolkit's launch servlet a newly built Workplace controller with
 * setQueryTimeZone(false) on each getController call. The parent does everything else.
 */
package com.fentanix.wcm.apps.server.servlet;

import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.servlet.LaunchServlet;

public class WorkplaceLaunchServlet extends LaunchServlet {
    protected WcmController getController() {
        WcmWorkplaceController wpc = new WcmWorkplaceController();
        wpc.setQueryTimeZone(false);
        return wpc;
    }
}
