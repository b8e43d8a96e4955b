/*
 * Supplies the toolkit's web content preview servlet with a Workplace controller that has
 * time-zone querying turned off. All request handling stays in the parent.
 */
package com.fentanix.wcm.apps.server.servlet;

import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.servlet.WebContentPreviewServlet;

/**
 * Preview servlet that uses the Workplace controller.
 */
 public class WorkplaceGetPreviewServlet extends WebContentPreviewServlet {

    /**
     * Each call returns a newly built controller.
     */
    protected WcmController getController() {
        WcmWorkplaceController wpc = new WcmWorkplaceController();
        wpc.setQueryTimeZone(false);
        return wpc;
    }
}
