package com.fentanix.wcm.apps.server.ui;

import com.fentanix.util.logging.ApplicationLogger;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.WorkplaceException;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This page displays to the user the exceptions stored in the DataStore under
 * the key given by the exceptionKey parameter. The page has a "Close" link
 * which removes the exceptions and returns to returnUrl, or closes the window
 * if there is none. You can pass in a query parameter title which will display
 * a specific title. If no title is specified, a default title of "Warning"
 * will be displayed. You can also pass in the query parameters selectText and
 * selectWord, which add a select link. You can pass in an optional parameter
 * indent. If this parameter is specified and equal to 1, the messages of
 * WorkplaceException objects will be prepended by a hard coded indentation.
 *  
 */
public class ExceptionPage extends WcmWorkplaceLayoutModule {
    private class ExceptionModule extends WcmUiModule {

        ArrayList exceptions;

        private WcmString wsNoExceptions = new WcmString(locale,"server.ExceptionModule.NoExceptions","There are no exceptions to display.");

        public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
            WcmController controller = getController();
            WcmDataStore dataStore = controller.getDataStore();

            exceptions = (ArrayList) dataStore.getValue(key);

            super.onStartPage(request, response);
        }


        public void render(java.io.Writer w) throws Exception {
            // Display exceptions.
            w.write("<br/>");
            w.write("<table align='center' border='0' cellpadding='0' cellspacing='0' width='100%'>\n");
            if ((exceptions != null) && (exceptions.size() > 0)) {
                for (int i = 0; i < exceptions.size(); i++) {
                    // Always display in the default locale of the application inside the log.
                    // For the UI display, we use it with the current locale of the user to get the translated message. 
                    Exception exception = (Exception) exceptions.get(i);
                    String logMessage;
                    String message;
                    // If exception is WPException, display using current FilenetLocale
                    if (exception instanceof WorkplaceException) {
                        WorkplaceException wpException = (WorkplaceException) exception;
                        logMessage = "[" + wsPropertyName.toString(java.util.Locale.getDefault()) + wpException.getPropertyName() + "] " + wpException.toString(java.util.Locale.getDefault());
                        if (indentWcmExceptions)
                            message = "&nbsp;&nbsp;&nbsp;&nbsp;[" + wsPropertyName.toString(locale) + wpException.getPropertyName() + "] " + wpException.toString(locale);
                        else 
                            message = "[" + wsPropertyName.toString(locale) + wpException.getPropertyName() + "] " + wpException.toString(locale);
                    }
                    else if (exception instanceof WcmException) { // If exception is WcmException, display using current FilenetLocale
                        WcmException WcmException = (WcmException) exception;
                        logMessage = WcmException.toString(java.util.Locale.getDefault());
                        message = WcmException.toString(locale);
                    } else { // If exception is other Java exception, just display the message
                        logMessage = exception.getLocalizedMessage();
                        message = logMessage;
                    }
                    loggerImpl.warningException(logMessage, exception);
                    w.write("<tr>");
                    w.write("<td class='wcmFormText'>");
                    if (message != null)
                        w.write(message);
                    else
                        w.write(wsUnknownException.toString(locale));
                    w.write("</td>");
                    w.write("</tr>\n");
                }
            } else {
                w.write("<tr>");
                w.write("<td class='wcmFormText'>");
                w.write(wsNoExceptions.toString());
                w.write("</td>");
                w.write("</tr>\n");
            }
            w.write("</table>\n");
            w.write("<br/>");

        }
    }

    /**
	 * For logging
	 */
	private static final ApplicationLogger loggerImpl = new ApplicationLogger(ExceptionPage.class);       
    
	private static final WcmString wsCloseText = new WcmString("server.ExceptionPage.CloseText",
			"To exit, click {0}Close{1}");

	private static final WcmString wsDefaultTitle = new WcmString(
			"server.ExceptionPage.DefaultTitle", "Warning");

	private static final WcmString wsUnknownException = new WcmString(
			"server.ExceptionPage.UnknownException", "Unknown exception");

	private static final WcmString wsPropertyName = new WcmString(
			"server.ExceptionPage.PropertyName", "Property Name:");

    private ExceptionModule exceptionModule = new ExceptionModule();
    
	private WcmTextLinksBar linksBar = new WcmTextLinksBar();

    private WcmController controller;

	private String key;
    
	private String returnUrl;
	
	private boolean indentWcmExceptions;
    
	private boolean isPopupWithReturnUrl;

    public void initialize() throws Exception {

		controller = getController();

		subscribeGlobalEvent("BannerClose");

		String title = WcmEncodingUtil.decodeLabel(controller.getPageParameter("title"));
		String selectText = WcmEncodingUtil
                .decodeLabel(controller.getPageParameter("selectText"));
		String selectWord = WcmEncodingUtil
                .decodeLabel(controller.getPageParameter("selectWord"));
		indentWcmExceptions = ((controller.getPageParameter("indent") != null) && (controller
                .getPageParameter("indent").equals("1")));
        isPopupWithReturnUrl = ((controller.getPageParameter("popupWithRetUrl") != null) && (controller
                .getPageParameter("popupWithRetUrl").equals("1")));
		returnUrl = controller.getPageParameter("returnUrl");

		// key to the exceptions
		key = WcmEncodingUtil.decodeLabel(controller.getPageParameter("exceptionKey"));

        if ((selectText != null) && (selectWord != null)) {

			WcmString textLinksItem = new WcmString(locale,
					"server.ExceptionPage.SelectItem", "{0}", selectText
							.trim()
							+ " {0}" + selectWord + "{1}");

            linksBar.addItem(textLinksItem, getEventUrl("Submit"));
        }

        addModule(exceptionModule, "exceptionModule");


		String exitURL = getEventUrl("Exit");

		// Layout stuff
		linksBar.addItem(wsCloseText.toString(locale), exitURL);

		addModule(linksBar, "linksBar");

		if (title != null) {
			setOperationTitle(new WcmString(locale,
					"server.ExceptionPage.Title", "{0}", title));
        } else {
			setOperationTitle(wsDefaultTitle);
        }

		setMode(OPERATION_MODE);

        super.initialize();
    }

    // without a page to return to, hide the return links and banner image
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        super.onStartPage(request, response);
		if (returnUrl != null
				&& returnUrl.length() > 0 && !isPopupWithReturnUrl) {
			return;
		}
        footerLinksBarModule.setHideLeftAnchors(true);
        bannerModule.setRenderImage(false);
        bannerModule.setVisibleLinks(true, false, false, false, true);
    }

    /**
     * Handles exiting the window
     * 
     * @param request
     *            the HTTP request that initiated the event.
     * @param response
     *            the process of generated response.
     * @exception java.lang.Exception
     *                general exception during the transaction
     */
    public void onExit(HttpServletRequest request, HttpServletResponse response) throws Exception {
        WcmDataStore dataStore = controller.getDataStore();
		dataStore.remove(key);
		String target = returnUrl != null && !controller.isLocalTarget(returnUrl) ? null : returnUrl;
		redirectTo(WcmUi.encodeWindowId(request, target));

    }

	public void onBannerClose(GlobalEvent e) throws Exception {
		onExit( e.request, e.response );
        setActive( false );
	}

    private void redirectTo(String destUrl) throws Exception {
		if (destUrl != null && destUrl.length() > 0) {
            getController().sendRedirect(destUrl);
        } else {
            // no destination: close the window
            getController().closeWindow();
        }
    }  
}
