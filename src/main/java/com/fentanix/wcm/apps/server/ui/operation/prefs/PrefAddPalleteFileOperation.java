/*
 * Renders a popup where the user types a palette file name. initialize() adds the rendering module
 * and an Accept/Cancel link bar. Accept calls the page's doRedirect() script, which copies the
 * name into the opener's newFile field, sets the opener's form action to the selectUrl page
 * parameter, submits that form and closes the popup. encodeJavaScriptString() escapes that URL
 * before it is written into the script.
 */
package com.fentanix.wcm.apps.server.ui.operation.prefs;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

/**
 * Popup that asks for a new palette file name and submits it
 * to the opener's palette form.
 */
public class PrefAddPalleteFileOperation extends WcmWorkplaceLayoutModule
{
    // =====================================================================================================================    
    // Strings
    // =====================================================================================================================    
    
    private static final WcmString wsAddNewTitle = new WcmString(
            "server.PrefAddPalleteFileOperation.addFile", 
            "Add new palette file");
        
    private static final WcmString wsContinueText = new WcmString(
            "server.PrefAddPalleteFileOperation.accept",
            "{0}Accept{1}");
    
    private static final WcmString wsCancel = new WcmString(
            "server.PrefAddPalleteFileOperation.exitText",
            "{0}Cancel{1}");

    private static final WcmString wsFileName = new WcmString(
            "server.PrefAddPalleteFileOperation.roleName",
            "Palette file name");
 
    // =====================================================================================================================    
    // Vars
    // =====================================================================================================================
    
    private WcmTextLinksBar buttons = new WcmTextLinksBar(); 
    
    /**
     * Writes both the doRedirect() script and the input named fileName that the script reads.
     */
    private RenderingModule renderingModule = new RenderingModule();
   
    private WcmController controller;
    
    // =====================================================================================================================    
    // Initialize
    // =====================================================================================================================    
    public void initialize() throws Exception
    {
        controller = getController();
        
        addModule(renderingModule, "renderingModule");
        addModule(buttons, "buttons");
        registerAddedModules();

        // Relies on doRedirect(), which RenderingModule writes into the page.
        buttons.addItem(wsContinueText, "javascript: doRedirect();");
        buttons.addItem(wsCancel, "javascript: window.close();");
        
        // Mode and title are set before super.initialize() runs.
        setMode(OPERATION_MODE);

        setOperationTitle(wsAddNewTitle);
        
        super.initialize();
    }
    
    /**
     * Escapes a value so it can sit inside a single-quoted JavaScript string literal.
     */
    private static String encodeJavaScriptString(String value)
    {
        // A null value becomes the text "null".
        String s = String.valueOf(value);
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "/:.?=&-_%#,;~+".indexOf(c) >= 0)
                sb.append(c);
            else
                sb.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
        }
        return sb.toString();
    }
    
    public class RenderingModule extends WcmUiModule
    {
       public void render(Writer w) throws Exception
       {  
           // Prefills the field from the decoded "label" page parameter; when it is missing, the
           // field is empty.
           String oldName = WcmEncodingUtil.decodeLabel(PrefAddPalleteFileOperation.this.controller.getPageParameter("label"));
           
           String nameValue = (oldName == null) ? "" : oldName;
           String selectURL = PrefAddPalleteFileOperation.this.controller.getPageParameter("selectUrl");
           
           w.write("<script>");
           w.write("function doRedirect()");
           w.write("{");
           w.write("    var parent = window.opener.document;");
           w.write("    var parentForm = parent.getElementById('processDesignerPalletsForm');");
           w.write("    var nameField = parent.getElementById('newFile');");
           w.write("    var newName = document.getElementById('fileName').value;");
           w.write("    nameField.value = newName;");
           // The selectUrl is escaped for the single-quoted string that becomes the opener form's
           // action.
           w.write("    parentForm.action = '"+ encodeJavaScriptString(selectURL) +"'; ");
           w.write("    parentForm.submit();");
           w.write("    window.close();");
           w.write("}");
           w.write("</script>");
           
           w.write("<table border='0' cellpadding='0' cellspacing='0' width='100%'>\n");
           w.write("<tr>\n");
           w.write("<td width='1%'  nowrap class='wcmFormText' align='right'>"+wsFileName.toString(locale)+"&nbsp;&nbsp;</td>\n");
           // The id fileName is the one doRedirect() reads, and the value is HTML-encoded for the
           // double-quoted attribute.
           w.write("<td width='99%' class='wcmFormText'><input style='width: 100%;' name='fileName' id='fileName' value=\""+WcmEncodingUtil.encodeHTML(nameValue)+"\" /></td>\n");
           w.write("</tr>\n");
           w.write("</table>\n");
           
           w.write("<script>\n");
           // Puts the cursor in the name field when the popup loads.
           w.write("var nameField = document.getElementById('fileName'); nameField.focus();\n");
           w.write("</script>\n");
       }
    }
    
}
