package com.fentanix.wcm.apps.server.util.integration;

import com.fentanix.wcm.toolkit.server.util.FrameworkException;
import com.fentanix.wcm.toolkit.server.util.WindowID;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmString;

/**
 * Framework exception for web-based integration whose dialog offers a Cancel link and a return
 * link.
 */
public class WebBasedIntegrationException extends FrameworkException
{

    public static final WcmString wsCancelCommand = new WcmString(
            "server.WebBasedIntegrationException.cancel", "Cancel");

    /**
     * Constructor
     * 
     * @param command Command
     * @param cause Cause
     * @param baseURL Base URL
     * @param pageName Page name
     * @param wid Window ID
     * @param windowSignedIn Window signed in
     */
    public WebBasedIntegrationException(final CommandCall command,
            final Throwable cause, final String baseURL,
            final String pageName, final WindowID wid,
            final boolean windowSignedIn)
    {
        super(cause, baseURL, false, true, null);

        // The Cancel link reports the cause's message through the web-based response URL with code
        // 1040. The cause is read only after the superclass constructor has stored it.
        String responseUrl = IntegrationUtil.getWebBasedResponseURL(
                command,
                1040,
                getCauseException().getMessage());
        anchorLinks.add(new WcmAnchor(responseUrl, wsCancelCommand));

        // Configure the return link of the dialog
        configureReturnURL(baseURL, pageName, weReturnURL, wid);
    }
}
