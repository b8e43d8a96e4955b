package com.fentanix.wcm.apps.server.ui.info.form;

import com.fentanix.wcm.toolkit.server.ui.WcmMultiPanelViewModule;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmEventURL;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmPanel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is a specialized version of the WcmMultiPanelViewModule
 * for form-based views, including support for action buttons.
 *
 * @see com.fentanix.wcm.apps.server.ui.info.form.FormInfoPage
 * @see com.fentanix.wcm.toolkit.server.ui.WcmMultiPanelViewModule
 */

public class FormInfoModule extends WcmMultiPanelViewModule {

    private static final WcmString wsViews = new WcmString("server.FormInfoModule.Views", "Views");

    protected boolean displayDefaultButtons = false;
    protected boolean renderTreeView = false;

    protected WcmTreeNode viewsNode;
    protected List actionButtons = new ArrayList();
    protected FormLayout layout = new FormLayout();

    /**
     * @exception Exception 
     */
    public void initialize() throws Exception {
        super.initialize();

        // This is the root of the views tree. addPanelSelectionAnchor adds to it, so that method
        // needs initialize to have run first.
        WcmAnchor viewsAnchor = new WcmAnchor((String) null, wsViews);
        viewsNode = new WcmTreeNode(viewsAnchor, "views");
    }

    /**
     * @param request 
     * @param response 
     * @exception Exception 
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {

        super.onStartPage(request, response);
    }

    /**
     * This writes a page whose only action on load is to call closeWindow on the top frame that
     * holds the form (the region layout defines it), or, when the form is itself the top window,
     * to close that window.
     */
    protected void closeFormWindow(Writer out)
        throws Exception
    {
        out.write("<html><head>");
        out.write("<script language='javascript'>");
        out.write("function closeWindow()");
        out.write("{ if (top != self) top.closeWindow(); else self.close(); }");
        out.write("</script>");
        out.write("</head><body onLoad='closeWindow()'></body></html>");
    }

    /**
     * Writes a page that opens the url in a new window and closes this one.
     *
     * @param request
     * @param out 
     * @param url 
     * @param windowName 
     * @param width
     * @param height 
     * @exception Exception 
     */
    public void changeFormWindowLocation(HttpServletRequest request,
                                         Writer out, 
                                         String url, 
                                         String windowName,
                                         int width,
                                         int height)
        throws Exception
    {

        out.write("<html><head>");
        out.write("<script language='javascript'>");
        out.write("function locateWindow()");
        out.write("{\n");
        // With no opener, the new window is opened from the top frame itself.
        out.write("var myopener = top.opener;\n");
        out.write("if (myopener == null)\n");
        out.write("   myopener = top;\n");

        out.write("var width = " + Integer.toString(width) + ";\n");
        out.write("var height = " + Integer.toString(height) + ";\n");
        out.write("var decoration = 30;\n");
        // The window is centred on screen, allowing 30 pixels for decoration. For a 1024x768
        // screen and 600x300 sizes, x = (1024-600)/2 = 212 and y = (768-30-300)/2 = 219.
        out.write("var x = (screen.width - width) / 2;\n");
        out.write("var y = (screen.height - decoration - height) / 2;\n");

        out.write("var popupFeatures = \"dependent=no,toolbar=no,directories=no,location=no,menubar=no,resizable=yes,scrollbars=yes,status=yes,width=\" + width + \",height=\" + height + \",top=\" + y + \",left=\" + x;\n");
        // Both values are escaped because they are placed inside single-quoted script literals.
        out.write("var w = myopener.open('" + escapeJsString(url) + "', '" + escapeJsString(windowName) + "', popupFeatures);\n");

        out.write("w.focus();\n");
        out.write("if (top != self) top.closeWindow(); else self.close();\n");
        out.write("}\n");

        out.write("</script>");
        out.write("</head><body onLoad='locateWindow()'></body></html>");
    }

    // Escapes a value for use inside a single-quoted JavaScript string in a script block.
    private static String escapeJsString(String value) {
        // A null value writes the word null, so inside the quotes the script receives the string
        // "null".
        if (value == null) {
            return "null";
        }
        StringBuffer buf = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': buf.append("\\\\"); break;
                case '\'': buf.append("\\'"); break;
                // Writing '<' as \x3c keeps a value containing "</script>" from ending the script
                // block early.
                case '<': buf.append("\\x3c"); break;
                case '\n': buf.append("\\n"); break;
                case '\r': buf.append("\\r"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * @param out 
     * @exception Exception 
     */
    public void render(Writer out) throws Exception {
        super.render(out);

        // The base render runs first. Then the current module is placed in the "page" region and
        // the form layout is written.
        layout.addModule("page", currentModule);
        layout.render(out);

        // The action property is cleared after rendering, so a later render sees no action unless
        // one is set again.
        currentModule.setModuleProperty("action", null);
    }

    /**
     * Sets whether the views tree is rendered.
     *
     * @param v
     */
    public void setRenderTreeView(boolean v) {
        renderTreeView = v;
    }

    /**
     *
     * @param button 
     */
    public void addActionButton(WcmAnchor button) {
        actionButtons.add(button);
    }

    /**
     *
     * @param label 
     * @param image 
     * @param handler 
     * @param arg 
     * @exception Exception 
     */
    public void addActionButton(WcmString label, String image, String handler, String arg)
        throws Exception
    {

        // The button URL raises the named handler event on this module with the given argument.
        WcmEventURL eurl = new WcmEventURL(this, handler, arg);
        addActionButton(new WcmIconAnchor(eurl.toString(), label, image));
    }

    /**
     *
     * @param panelNum 
     * @exception Exception 
     */
    protected void setCurrentPanelSelection(int panelNum)
        throws Exception
    {
    }

    /**
     * @param panelNum 
     * @exception Exception 
     */
    protected void addPanelSelectionAnchor(int panelNum)
        throws Exception
    {

        // Get the panel child
        //
        WcmPanel panel = (WcmPanel)panelList.get(panelNum);

        // Build the anchor
        //
        String formAction = getFormSubmitUrl(getFormName(), "SelectPanel", "page=" + panelNum);

        WcmAnchor anchor;
        // Modified panels are marked with the modified-state icon. Others get a plain text anchor.
        if (isPanelModified(panelNum)) {
            anchor = new WcmIconAnchor(formAction,
                                       panel.title.toString(locale), 
                                       "images/state/Modified16.gif");
        }
        else {
            anchor = new WcmAnchor(formAction,
                                   panel.title.toString(locale));
        }

        // Add the anchor to the viewsNode
        //
        WcmTreeNode panelNode = new WcmTreeNode(anchor, getPanelID(panelNum));
        viewsNode.addChild(panelNode);
    }

    /**
     *
     * @param panelNum
     */
    private String getPanelID(int panelNum) {
        // For example, panel 3 becomes "panel_3".
        return ("panel_" + panelNum);
    }

}
