package com.fentanix.wcm.toolkit.server.base;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The methods represented by this interface must be public to allow the
 * WcmStack to manipulate it.
 */
public interface WcmPanelInterface
{
    public void panelSave(HttpServletRequest request,
                          HttpServletResponse response)
        throws Exception;

    public void panelFinish(HttpServletRequest request,
                            HttpServletResponse response)
        throws Exception;
}
