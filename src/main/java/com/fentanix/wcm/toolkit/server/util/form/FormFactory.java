/*
 * Builds a forms-API Form for the current servlet request. The Form is authenticated with the user
 * and password held in the controller's data store credentials, and it uses the controller's
 * client locale.
 */
package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.ecm.forms.api.Form;
import com.fentanix.ecm.forms.api.UserContext;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FormFactory
{	
	public static Form createForm(
		HttpServletRequest request, HttpServletResponse response, WcmController controller)
		throws Exception
	{
		WcmServerCredentials credentials = controller.getDataStore().getServerCredentials();

		// The context combines the servlet context, request and response, the stored user and
		// password, a fixed label string and the client locale.
		UserContext uc =
			new UserContext(
				controller.getServletContext(),
				request,
				response,
				credentials.getUser(),
				credentials.getPassword(),
				"Workplace",
                controller.getClientLocale());

		Form form = new Form(uc);
		return form;
	}
}
