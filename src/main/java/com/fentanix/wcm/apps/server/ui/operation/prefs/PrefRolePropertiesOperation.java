/*
 * Renders a popup form for entering an access role's name and description and hands the values
 * back to the page that opened it. initialize adds the rendering module and a two-link button bar,
 * and chooses the add or rename title by whether a renameMode parameter is present. At render
 * time, the previous label and description, the opener's form name and the select URL are all read
 * from page parameters. Accept runs a generated doRedirect script: it checks the description
 * length, copies both values into the opener's newName and newDescription fields, points the
 * opener's form at selectUrl, submits it and closes the popup. No server-side event handler in
 * this class receives the entered values.
 */
package com.fentanix.wcm.apps.server.ui.operation.prefs;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

public class PrefRolePropertiesOperation  extends WcmWorkplaceLayoutModule
{
    // String constants
    private static final WcmString wsAddNewTitle = new WcmString(
            "server.PrefRolePropertiesOperation.addRole",
            "Add Access Role" );
    
    private static final WcmString wsRenameTitle = new WcmString(
            "server.PrefRolePropertiesOperation.renameRole",
            "Rename Access Role" );
    
    private static final WcmString wsAccept = new WcmString(
            "server.PrefRolePropertiesOperation.accept", 
            "{0}Accept{1}" );
 
    private static final WcmString wsClose = new WcmString(
            "server.PrefRolePropertiesOperation.close", 
            "{0}Close{1}" );

    private static final WcmString wsRoleName = new WcmString(
            "server.PrefRolePropertiesOperation.roleName", 
            "Access role name" );

    private static final WcmString wsRoleDescription = new WcmString(
            "server.PrefRolePropertiesOperation.roleDescription", 
            "Access role description" );

    private static final WcmString wsRoleDescriptionError = new WcmString(
            "server.PrefRolePropertiesOperation.errorMessenger", 
            "Access role description must be less then 256 characters" );
    
    // Members
    private WcmTextLinksBar buttons = new WcmTextLinksBar();
    /**
     * RenderingModule is an inner class and reads the outer controller field. That field is set in
     * initialize, so render relies on initialize having run first.
     */
    private RenderingModule renderingModule = new RenderingModule();
    private WcmController controller;
    
    /**
     * Set up this module.
     * 
     * @throws Exception
     */
    public void initialize() throws Exception
    {
        controller = getController();
        //
        // Add the submodules
        //
        addModule( renderingModule, "renderingModule");
        addModule( buttons, "buttons" );
        registerAddedModules();

        // Set up the behavior of the operation's accept and close buttons
        buttons.addItem( wsAccept, "javascript: doRedirect();");
        buttons.addItem( wsClose, "javascript: window.close();");

        setMode( OPERATION_MODE );
        
        // determine whether this is a rename request or add new
        String renameMode = controller.getPageParameter("renameMode");
        // Only the presence of renameMode is tested. Any value, even an empty one, selects the
        // rename title.
        if (renameMode != null)
        {
            setOperationTitle( wsRenameTitle );
        }
        else
        {
            setOperationTitle( wsAddNewTitle );
        }
        super.initialize();
    }

    /**
     * Escapes a value for use inside a quoted javascript string literal.
     */
    private static String escapeScriptString(String value)
    {
        // Null is returned unchanged. Because callers concatenate the result into script text, a
        // missing parameter appears there as the word null.
        if (value == null)
        {
            return null;
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>'
                    || c == '&' || c == 0x2028 || c == 0x2029)
            {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++)
                {
                    sb.append('0');
                }
                sb.append(hex);
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }
        
    /**
     * Renders the role name and description fields together with the
     * javascript that passes the entered values back to the opener's form.
     */
    public class RenderingModule extends WcmUiModule
    {
        /**
         * write this particular control
         * 
         * @param w
         * @throws Exception
         */
        public void render( Writer w ) throws Exception
        {
            // get parameters
            String oldName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("label"));
            String oldDescription = WcmEncodingUtil.decodeLabel(controller.getPageParameter("description"));
            String nameValue = oldName == null ? "" : oldName;
            String descriptionValue = oldDescription == null ? "" : oldDescription;
            String formName = controller.getPageParameter("formName");
            String selectURL = controller.getPageParameter("selectUrl"); 
            String errorMessage = wsRoleDescriptionError.toString(locale);
            
            // Javascript
            w.write("<script>\n");
            w.write("function doRedirect()\n");
            w.write("{\n");
            w.write("    var newDescription = document.getElementById('roleDescription').value;\n");
            // This browser-side check is the only limit on the description. More than 255
            // characters shows the localized error and returns, leaving the popup open and the
            // opener untouched, in line with the "less than 256" message.
            w.write("    if (newDescription.length > 255)\n");
            w.write("    {    alert(\""+ WcmEncodingUtil.encodeHTML(errorMessage) +"\"); return; }");
            w.write("    var parent = window.opener.document;\n");
            // formName and selectUrl pass through escapeScriptString because they are placed
            // inside single-quoted script strings.
            w.write("    var parentForm = parent.getElementById('"+ escapeScriptString(formName) +"');");
            // The opener page must contain elements with the ids newName and newDescription, plus
            // the form named by formName; otherwise these lookups find nothing and the hand-back
            // fails in the browser.
            w.write("    var nameField = parent.getElementById('newName');");
            w.write("    var newName = document.getElementById('roleName').value;");
            w.write("    nameField.value = newName;");
            w.write("    var descriptionField = parent.getElementById('newDescription');");
            w.write("    descriptionField.value = newDescription;");
            w.write("    parentForm.action = '" + escapeScriptString(selectURL) +"'; parentForm.submit();");
            w.write("    window.close();");
            w.write("}");
            w.write( "</script>");
        
            // table
            w.write("<table border='0' cellpadding='0' cellspacing='0' width='100%'>\n");
            
            // role name
            w.write("<tr>\n");
            w.write("<td width='1%'  nowrap class='wcmFormText' align='right' valign='top'>");
            w.write("<img height='16' width='16' src='images/state/Required16.gif' border='0' alt=''>");
            w.write(wsRoleName.toString(locale) + "&nbsp;&nbsp;</td>\n");
            // Both values are HTML-encoded because they are placed in a quoted value attribute and
            // in a textarea body.
            String encodedRoleName =  WcmEncodingUtil.encodeHTML( nameValue );
            String encodedRoleDescription =  WcmEncodingUtil.encodeHTML( descriptionValue );
            // The maxlength of 64 limits the role name only in the browser. The description field
            // has no such attribute and relies on the script check.
            w.write("<td width='99%' class='wcmFormText'><input maxlength='64' style='width: 100%;' name='roleName' id='roleName' value=\"" + encodedRoleName + "\" /></td>\n");
            w.write("</tr>\n");
            
            // description
            w.write("<tr>\n");
            w.write("<td width='1%'  nowrap class='wcmFormText' align='right' valign='top'>" + wsRoleDescription.toString(locale) + "&nbsp;&nbsp;</td>\n");
            w.write("<td width='99%' class='wcmFormText'><textarea style='width: 100%;' rows='3' name='roleDescription' id='roleDescription'>" + encodedRoleDescription + "</textarea></td>\n");
            w.write("</tr>\n");
            w.write("</table>\n");
            
            // set focus
            w.write("<script>\n");
            // This script is written after the table so the roleName element already exists when
            // it runs.
            w.write("var nameField = document.getElementById('roleName'); nameField.focus();\n");            
            w.write("</script>\n");
        }
    }

}
