/*
 * Renders either through a layout object built by the subclass or, once setJSP has been called,
 * through a JSP.
 */
package com.fentanix.wcm.toolkit.server.ui;

import com.fentanix.wcm.toolkit.server.util.ui.WcmLayout;

import java.io.Writer;

public abstract class WcmLayoutModule extends WcmJSPModule {
    protected WcmLayout layout;
    protected boolean jspMode;
    protected abstract WcmLayout createLayout();
    
    public WcmLayoutModule() {
        // createLayout runs inside this constructor, before the subclass's own field initializers,
        // so it must not rely on them.
        layout = createLayout();
        jspMode = false;
    }
    
    public void setJSP(String jspModule) {
        super.setJSP(jspModule);
        jspMode = true;
    }
    
    public WcmLayout getLayout() {
        return layout;
    }
    
    protected abstract void renderLayout(Writer w) throws Exception;
    
    public void render(Writer w) throws Exception {
        if (jspMode)
            super.render(w);
        else
            renderLayout(w);
    } 
}
