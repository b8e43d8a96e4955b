package com.fentanix.wcm.toolkit.server.ui;

import com.fentanix.wcm.toolkit.server.base.WcmUiModule;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

/** A UI module that can be rendered using a JSP. **/
public class WcmJSPModule extends WcmUiModule {
    /** Returns the current module used in the jsp page. **/
    public static Object getCurrentModule(HttpServletRequest request) {
        // Returns null when the attribute was not set for this request.
        return request.getAttribute("currentModule");
    }

    /** Includes the main part of the jsp page. **/
    public void render(Writer w) throws Exception {
        // Output comes entirely from the configured JSP.
        serverSideInclude(w);
    }
}
