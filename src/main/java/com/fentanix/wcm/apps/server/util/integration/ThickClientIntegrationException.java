package com.fentanix.wcm.apps.server.util.integration;

import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.ui.WcmErrorMessageBox;
import com.fentanix.wcm.toolkit.server.util.FrameworkException;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;

import java.io.IOException;
import java.io.Writer;

/**
 * ThickClientIntegrationException extends the FrameworkException to allow exceptions to be thrown in the integration
 * framework and either rendered as an error message box or sent back as a response code.
 * 
 */
public class ThickClientIntegrationException extends FrameworkException {
    /**
     * Constructor for an exception rendered as an error message box with a close link.
     */
    public ThickClientIntegrationException(Exception e, WcmController controller, CommandCall cc) {
        super(e, (String) controller.getDataStore().getValue("global.baseUrl"), controller.getPageName(), controller
                .getWindowIdObject(), controller.isPopupSignedIn(), controller.getClientLocale());

        // controller and cc must be set before the sign-out check below, because configureCloseURL
        // reads both of them.
        this.controller = controller;
        sendResponse = false;
        responseCode = 1301;
        this.cc = cc;
        // When the inherited link list already holds the sign-out link, that slot is replaced in
        // place with a close link to the command call's dismiss URL, so its position is kept.
        if (signOutAnchor != null && anchorLinks.contains(signOutAnchor))
            configureCloseURL(anchorLinks.indexOf(signOutAnchor));
    }

    /**
     * Constructor for a Thick Client Exception with the response code specified.
     */
    public ThickClientIntegrationException(Exception e, WcmController controller, int returnCode) {
        super(e, (String) controller.getDataStore().getValue("global.baseUrl"), controller.getPageName(), controller
                .getWindowIdObject(), controller.isPopupSignedIn(), controller.getClientLocale());

        // Only the response code is carried here. controller and cc stay null, and
        // renderErrorMessageBox reads both, so rendering needs the other constructor.
        sendResponse = true;
        responseCode = returnCode;
    }

    /**
     * Tells which constructor built this: true for the response-code form, false for the
     * message-box form.
     */
    public boolean sendAsResponse() {
        return sendResponse;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Create a Close URL anchor link for rendering the Error Message Box
     */
    private void configureCloseURL() {
        anchorLinks.add(new WcmAnchor(cc.getDismissUrl(), WcmErrorMessageBox.wsCloseWindow
                .toString(controller.getClientLocale())));
    }

    /**
     * Reset the Close URL anchor link for rendering the Error Message Box
     * 
     * @param index position of the anchor link to replace
     */
    private void configureCloseURL(int index) {
        anchorLinks.set(index, new WcmAnchor(cc.getDismissUrl(), WcmErrorMessageBox.wsCloseWindow
                .toString(controller.getClientLocale())));
    }

    /**
     * Render the error message box with help, close and return links.
     * 
     * @param w
     * @exception IOException
     */
    public void renderErrorMessageBox(Writer w) throws IOException {
        // The list is rebuilt on every render, so the links appear as help, close, return and a
        // second render does not add them twice.
        anchorLinks.clear();
        super.configureHelpURL((String) controller.getDataStore().getValue("global.baseUrl"));
        configureCloseURL();
        super.configureReturnURL((String) controller.getDataStore().getValue("global.baseUrl"), controller
                .getPageName(), null, controller.getWindowIdObject());
        WcmErrorMessageBox.render(w, cause, true, anchorLinks, controller.getClientLocale());

    }

    protected boolean sendResponse = true;

    protected int responseCode = 0;

    protected Exception e = null;

    protected CommandCall cc = null;

    protected WcmController controller = null;
}
