package com.fentanix.portal.apps.server.controller;

import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;

/**
 * The controller of the home-page portal: an application controller that also keeps the address
 * the portlets' edit pages return to.
 */
public class WcmWorkplacePortalController extends WcmWorkplaceController
{
    private String portalEditReturnURL;

    /**
     * Sets the address the edit pages of the portlets on the page return to.
     */
    public void setPortalEditReturnURL(String url)
    {
        portalEditReturnURL = url;
    }
}
