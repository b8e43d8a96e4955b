/*
 * Provides a popup page for entering an application ID and name. initialize reads the "mode" page
 * parameter: "1" selects the modify title and close text, and null or any other value selects the
 * add ones. It then adds the inner form module and adjusts the banner and footer after the parent
 * initialize. AddApplicationModule takes its two values from decoded page parameters when new ones
 * arrive, and otherwise from its own module properties. It renders them as a two-field form, and
 * on Accept it either opens a warning popup for an empty ID or redirects to returnUrl with both
 * values encoded.
 */
package com.fentanix.wcm.apps.server.ui.operation.compounddocument;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AddApplicationOperation extends WcmWorkplaceLayoutModule
{

    private static final WcmString wsAddTitle =
        new WcmString("server.AddApplicationOperation.AddOperationTitle",
        "Site Preferences - Add Application");

    private static final WcmString wsModifyTitle =
        new WcmString("server.AddApplicationOperation.ModifyOperationTitle",
        "Site Preferences - Modify Application");

    private static final WcmString wsAcceptText =
        new WcmString("server.AddApplicationOperation.AcceptText",
        "To save, click {0}Accept{1}");

    private static final WcmString wsCloseAddText =
        new WcmString("server.AddApplicationOperation.CloseAddText",
        "To close Add Application, click {0}Close{1}");

    private static final WcmString wsCloseModifyText =
        new WcmString("server.AddApplicationOperation.CloseModifyText",
        "To close Modify Application, click {0}Close{1}");

    private static final WcmString wsAppId =
        new WcmString("server.AddApplicationOperation.ApplicationId",
        "Application ID:");

    private static final WcmString wsAppName =
        new WcmString("server.AddApplicationOperation.ApplicationName",
        "Application Name:");


	private WcmController controller;

    /**
     * Reads the enclosing controller and mode fields, both of which are set in the outer
     * initialize.
     */
    private AddApplicationModule addApplicationModule  = new AddApplicationModule();

	/**
	 * Compared with "1" in four places; null falls through to the add wording each time.
	 */
	private String mode;


	public void initialize () throws Exception
	{
		controller = getController();

		addModule(addApplicationModule,"addApplicationModule");


		// "1" selects modify mode, anything else add mode
		//----------------------------------------------------------------------
		mode = controller.getPageParameter("mode");

		if (mode != null && mode.equals("1"))
			setOperationTitle(wsModifyTitle);
		else
			setOperationTitle(wsAddTitle);

	    setMode(OPERATION_MODE);

		super.initialize();

        // Banner and footer settings are applied after the parent initialize has run.
        bannerModule.setRenderImage(false);
        bannerModule.setVisibleLinks(true,false,false,false,true);

        footerLinksBarModule.setHideLeftAnchors(true);

	}

	/**
	 * Inner class so it can share controller, mode and the outer addModule.
	 */
	public class AddApplicationModule extends WcmUiModule
	{
		private WcmTextLinksBar linkText = new WcmTextLinksBar();
		private String appId;
		private String appName;

        public void initialize() throws Exception
        {
            // Fresh page parameters are decoded and saved as module properties, so later requests
            // without new parameters reload the same values in the else branch.
            if ( controller.peekNewPageParameters() )
            {
				appId = WcmEncodingUtil.decodeLabel(controller.getPageParameter("appId"));
				appName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("appName"));

				setModuleProperty("appId",appId);
				setModuleProperty("appName",appName);
            }
            else
            {
				appId = (String) getModuleProperty("appId");
				appName = (String) getModuleProperty("appName");
            }

            // The links bar is registered on the enclosing operation, not inside this form module.
            AddApplicationOperation.this.addModule(linkText,"linkText");

			// Submits this module's form by the name from getFormName, so the typed appId and
			// appName reach onAccept as request parameters.
			linkText.addItem(wsAcceptText.toString(locale),
				getFormSubmitUrl(getFormName(), "Accept",null));

			//----------------------------------------------------------------------
			if (mode != null && mode.equals("1"))
				linkText.addItem(wsCloseModifyText.toString(locale),"javascript:window.close();");
			else
				linkText.addItem(wsCloseAddText.toString(locale),"javascript:window.close();");

            super.initialize();
        }

		public void onAccept(HttpServletRequest request, HttpServletResponse response) throws Exception
		{
			// Raw request values are used here; encoding happens only when they are added to the
			// return URL.
			appId = request.getParameter("appId");
			appName = request.getParameter("appName");

			// Null or empty ID: both values are saved so the form re-renders with what was typed,
			// then a 600 by 300 warning popup opens and the method returns without redirecting.
			if (appId == null || appId.length() == 0)
			{
				setModuleProperty("appId",appId);
				setModuleProperty("appName",appName);

				WcmURLBuilder url = new WcmURLBuilder(getBasePath()+ "/operations/WcmWarningPrompt.jsp");

				if (mode != null && mode.equals("1"))
					url.addParameter("title", WcmString.localize(locale,
						"server.AddApplicationOperation.ModifyErrorTitle",
						"Site Preferences - Modify Application - Error"),true);
				else
					url.addParameter("title", WcmString.localize(locale,
						"server.AddApplicationOperation.AddErrorTitle",
						"Site Preferences - Add Application - Error"),true);

				url.addParameter("warning", WcmString.localize(locale,
					"server.AddApplicationOperation.IdIsRequired",
					"Application ID is required."),true);
				url.addParameter("hidePath","1");
				url.addParameter("windowIdMode", "CREATE_POPUP");

				controller.openPopup(url.toString(), "AddApplicationError", 600, 300);

				return;
			}

			// encodeLabel here pairs with the decodeLabel calls in initialize, letting the values
			// round-trip through page parameters.
			WcmURLBuilder retUrl = new WcmURLBuilder(controller.getPageParameter("returnUrl"));

			retUrl.addParameter("appId",WcmEncodingUtil.encodeLabel(appId));
			retUrl.addParameter("appName",WcmEncodingUtil.encodeLabel(appName));

			controller.sendRedirect(retUrl.toString());
        }

        public void render(Writer w) throws Exception
        {
            // The inputs below sit inside this event form, which the Accept link submits.
            w.write(getEventFormTag(null));

			w.write("<table cellSpacing=\"1\" cellPadding=\"3\" width=\"100%\" border=\"0\">");

			w.write("<tr>");
		    w.write("<td class=\"wcmFormText\" align=\"center\">");
		    w.write("<img height=\"16\" width=\"16\" src=\"images/state/Required16.gif\" border=\"0\" title=\"Required\">");
			w.write("</td>");
		    w.write("<td nowrap class=\"wcmFormText\">");
			w.write(wsAppId.toString(locale));
			w.write("</td>");
		    w.write("<td class=\"wcmFormText\" width=\"100%\">");
		    // A null value renders as an empty attribute; otherwise it is HTML-encoded before
		    // being placed inside the quoted value.
		    w.write("<input type=\"text\" name=\"appId\" size=\"74\" value=\""+
				(appId == null ? "" : WcmEncodingUtil.encodeHTML(appId))+ "\">");
			w.write("&nbsp;");
			w.write("</input>");
			w.write("</td>");
			w.write("</tr>");

			w.write("<tr>");
		    w.write("<td class=\"wcmFormText\" align=\"center\">");
		    w.write("&nbsp;");
			w.write("</td>");
		    w.write("<td nowrap class=\"wcmFormText\">");
			w.write(wsAppName.toString(locale));
			w.write("</td>");
		    w.write("<td class=\"wcmFormText\" width=\"100%\">");
		    w.write("<input type=\"text\" name=\"appName\" size=\"74\" value=\""+
				(appName == null ? "" : WcmEncodingUtil.encodeHTML(appName))+ "\">");
			w.write("&nbsp;");
			w.write("</input>");
			w.write("</td>");
			w.write("</tr>");
			w.write("</table>");

			w.write("<br/>");

            w.write("</form>\n");
        }

        /**
         * Must match the name passed to getFormSubmitUrl for the Accept link.
         */
        public String getFormName() {
            return "AddApplicationForm";
        }
	}
}
