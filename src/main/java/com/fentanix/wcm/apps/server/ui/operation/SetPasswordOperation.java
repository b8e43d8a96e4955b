package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SetPasswordOperation extends WcmWorkplaceLayoutModule
{
    // Work strings
    private static final WcmString wsTitle = new WcmString("server.SetPasswordOperation.title", "Set Password");
    private static final WcmString wsExitText = new WcmString("server.SetPasswordOperation.exitText", "{0}Exit{1}");
    private static final WcmString wsCloseText = new WcmString("server.SetPasswordOperation.closeText", "{0}Close{1}");
    private static final WcmString wsPassword = new WcmString("server.SetPasswordOperation.password", "Password");
    private static final WcmString wsConfirmPassword = new WcmString("server.SetPasswordOperation.confirmpassword", "Confirm Password");
    private static final WcmString wsAccept = new WcmString("server.SetPasswordOperation.acceptText", "{0}Accept{1}");

    // The servlet controller
    private WcmController controller;

    // Sub-modules
    private WcmRenderPasswordModule renderNameModule = new WcmRenderPasswordModule();
    private WcmTextLinksBar buttons = new WcmTextLinksBar();

    // Other member variables
    private String returnURL;

    //---------------------------------------------------------------------------------
    // Initialize this module
    //---------------------------------------------------------------------------------
    public void initialize() throws Exception
    {
        // Get the controller
        this.controller = getController();

        //Obtain return page URL
        this.returnURL = controller.getPageParameter("returnUrl");

        //Prepare button URLs
        String submitFormAttachURL = getFormSubmitUrl(FORM_NAME, "SetPassword", "");

        //Prepare buttons
        buttons.addItem(wsAccept.toString(locale), submitFormAttachURL);

        // Form definition and rendering of the password fields
        addModule(new UiBeginForm(FORM_NAME), "beginofform");
        addModule(renderNameModule, "renderNameModule");
        addModule(new UiEndForm(), "endofform");

        // Buttons
        addModule(buttons, "favoriteButtons");

        boolean popup = controller.isPopup();
        // capture common cancel logic in this "Close/Exit"
        String url = (popup) ?
                "javascript:window.close()" :
                getEventUrl("CancelAdd");

        WcmString wsExitButton = (popup) ? wsCloseText : wsExitText;

        // add the cancel button
        buttons.addItem(wsExitButton.toString(locale), url);

        // Set mode and title
        setMode(OPERATION_MODE);
        setOperationTitle(wsTitle.toString(locale));

        // Chain to base class
        super.initialize();
    }

    //---------------------------------------------------------------------------------
    // Validate the entered password and pass it back to the return page
    //---------------------------------------------------------------------------------
    public void onSetPassword(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Get the entered passwords
        String password = request.getParameter("password");
        String confirmpassword = request.getParameter("confirmpassword");

        //Validate passwords match
        if( ((password == null) && (confirmpassword == null)) ||
            (password != null && confirmpassword != null && (password.compareTo(confirmpassword) == 0)) )
        {
            // Without a return page of this application there is nothing to pass the password to
            if (returnURL == null || !controller.isLocalTarget(returnURL))
            {
                controller.closeWindow();
                return;
            }
            //Build the return URL with the password set
            WcmURLBuilder url = new WcmURLBuilder(returnURL);
            url.setParameter("password", password);

            //Redirect back to returning page
            String setPasswordURL = url.toString();

            // Close the window and refresh the returning page
            WcmURLBuilder closeURL = new WcmURLBuilder(WcmStringEditor.catPathParts(getBasePath(), "/WcmCloseWindow.jsp", "/"));
            closeURL.setParameter("refreshUrl", WcmEncodingUtil.encodeURL(setPasswordURL));

            // Redirect to the close window page
            controller.sendRedirect(closeURL.toString());
            return ;
        }

        throw new WcmException(locale, "server.setpasswordoperation.invalidPasswords", "Passwords do not match.  Please re-enter and try again.");
    }

    //---------------------------------------------------------------------------------
    // Close the popup, leaving the returning page as it was
    //---------------------------------------------------------------------------------
    public void onCancelAdd(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        controller.closeWindow();
    }

    //---------------------------------------------------------------------------------
    // HTML output of a form's beginning
    //---------------------------------------------------------------------------------
    public class UiBeginForm extends WcmUiModule
    {
        // Members
        String formName;

        public UiBeginForm(String formName)
        {
            this.formName = formName;
        }

        public void render(Writer w) throws Exception
        {
            String eventURL = SetPasswordOperation.this.getEventUrl("SetPassword");
            w.write("<form name='" + FORM_NAME + "' method='POST' action='" + eventURL + "'>");
        }

        public String getFormName()
        {
            return formName;
        }
    }

    //---------------------------------------------------------------------------------
    // HTML output of a form's ending
    //---------------------------------------------------------------------------------
    public class UiEndForm extends WcmUiModule
    {
        public void render(Writer w) throws Exception
        {
            w.write("</form>");
        }
    }

    //---------------------------------------------------------------------------------
    // Rendering of the password input fields
    //---------------------------------------------------------------------------------
    public class WcmRenderPasswordModule extends WcmUiModule
    {
        public void render(Writer w) throws Exception
        {
            w.write("<table border='0' cellspacing='0' cellpadding='2' width='100%'>\n");

            // Initial blank line above the fields
            w.write("</tr>\n");
            w.write("<tr>\n");
            w.write("<td colspan='2' height='20' %width='99%'>");
            w.write("</td>\n");
            w.write("</tr>\n");

            // Password field
            w.write("<tr>\n");
            w.write("<td width='15%' class='wcmFormText' nowrap>"+wsPassword.toString(locale)+"</td>\n");
            w.write("<td width='85%'>");
            w.write("<input size='58' class='wcmSearchFormInput' type='password' style='width: 100%;' name='password'></textarea>");
            w.write("</td>\n");
            w.write("</tr>\n");

            // Confirm Password field
            w.write("<tr>\n");
            w.write("<td width='15%' class='wcmFormText' nowrap>"+wsConfirmPassword.toString(locale)+"</td>\n");
            w.write("<td width='85%'>");
            w.write("<input size='58' class='wcmSearchFormInput' type='password' style='width: 100%;' name='confirmpassword'></textarea>");
            w.write("</td>\n");
            w.write("</tr>\n");

            // End blank line
            w.write("<tr>\n");
            w.write("<td colspan='2' height='20' %width='99%'>");
            w.write("</td>\n");
            w.write("</tr>\n");

            // End table
            w.write("</table>\n");
        }
    }

    // Constants
    private static final String FORM_NAME = "actionForm";
}
