/*
 * Shows a popup page listing the non-temporary access roles in a multi-select box and sends the
 * chosen ids back to the opener window. initialize adds the rendering module and a link bar whose
 * Accept link calls a doRedirect script and whose Close link closes the window. When rendered, the
 * inner module reads the target URL and event parameters from the page parameters and rejects a
 * URL with any scheme other than http or https. It then adds the event parameters to that URL. The
 * generated doRedirect appends an id for each selected option, then either submits the named
 * opener form to that URL or sends the opener there, and closes the popup.
 */
package com.fentanix.wcm.apps.server.ui.select;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.List;

/**
 * <p>An editor for selecting access roles.</p>
 * 
 */
public class AccessRoleSelect extends WcmWorkplaceLayoutModule
{
	//===========================================================================//
	// Constant declarations
	//===========================================================================//

	private static final WcmString wsOperationTitle = new WcmString("server.AccessRoleSelect.selectAccessRoles", "Select Access Roles");
	private static final WcmString wsAccessRoles = new WcmString("server.AccessRoleSelect.accessRoles", "Access Roles");
	private static final WcmString wsAccept = new WcmString("server.AccessRoleSelect.Accept", "{0}Accept{1}");
	private static final WcmString wsClose = new WcmString("server.AccessRoleSelect.Close", "{0}Close{1}");

	//===========================================================================//
	// Data member declarations
	//===========================================================================//

	private WcmTextLinksBar 		buttons = new WcmTextLinksBar();
	/**
	 * Its render writes the doRedirect script function that the Accept link in the buttons bar
	 * calls, so both must end up on the same page.
	 */
	private RenderingModule renderingModule = new RenderingModule();

	//===========================================================================//
	// Methods from WcmModule
	//===========================================================================//

	/**
	 * <p>Initialize this module, called by the system to add sub-modules.</p>
	 */
	public void initialize() throws Exception
	{
		addModule(renderingModule, "renderingModule");
		addModule(buttons, "buttons");
		registerAddedModules();

		// doRedirect is not defined in this class's initialize; RenderingModule.render writes it
		// into the page, so renaming the function on either side breaks the Accept link.
		buttons.addItem(wsAccept, "javascript: doRedirect();");
		buttons.addItem(wsClose, "javascript: window.close();");

		setMode(OPERATION_MODE);
		setOperationTitle(wsOperationTitle);

		super.initialize();
	}

	/**
	 * Escapes a value for use inside a single-quoted JavaScript string literal.
	 */
	private static String escapeJs(String s)
	{
		// A null input yields null; every character other than the seven handled below is copied
		// unchanged, so O'Neil becomes O\'Neil.
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				// Angle brackets become hex escapes, so a value holding </script> cannot end the
				// enclosing script element early.
				case '<': sb.append("\\x3c"); break;
				case '>': sb.append("\\x3e"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns whether a URL is relative or uses the http or https scheme.
	 */
	private static boolean isHttpOrRelativeUrl(String s)
	{
		// A null value or one with no colon counts as relative, so page.jsp?a=1 is accepted.
		if (s == null)
			return true;
		String t = s.trim();
		int colon = t.indexOf(':');
		if (colon < 0)
			return true;
		// A slash, question mark or hash before the first colon means that colon sits in a path,
		// query or fragment, so page?t=a:b is treated as relative.
		for (int i = 0; i < colon; i++)
		{
			char c = t.charAt(i);
			if (c == '/' || c == '?' || c == '#')
				return true;
		}
		String scheme = t.substring(0, colon).toLowerCase();
		return scheme.equals("http") || scheme.equals("https");
	}

	//===========================================================================//
	// Inner Class Definitions
	//===========================================================================//

	/*---------------------------------------------------------------------------*/

	public class RenderingModule extends WcmUiModule
	{
		public void render(Writer w) throws Exception
		{
			WcmController controller = getController();
			WcmDataStore ds = getDataStore();
			AccessRoles roles = AccessRoles.getInstance(ds);
			List sorted = AccessRoles.sortRoleList(roles.getRoleList());

			String selectURL = controller.getPageParameter("selectUrl");
			// The check runs before anything is written, so a rejected selectUrl throws without
			// emitting a partial page.
			if (!isHttpOrRelativeUrl(selectURL))
				throw new IllegalArgumentException("Unsupported selectUrl");
			WcmURLBuilder url = new WcmURLBuilder(selectURL);
			String eventTarget = controller.getPageParameter("selectEventTarget");
			String eventName = controller.getPageParameter("selectEventName");
			String eventCommand = controller.getPageParameter("selectEventCommand");
			String formName = controller.getPageParameter("formName");

			url.addParameter("eventTarget", eventTarget);
			url.addParameter("eventName", eventName);
			url.addParameter("op", eventCommand);

			String sRefreshParentWindow = url.toString();

			w.write("<script>\n");
			w.write("function doRedirect()\n");
			w.write("{\n");
			// The built URL and the form name are escaped because both are placed inside
			// single-quoted JavaScript string literals.
			w.write("    var u = '" + escapeJs(sRefreshParentWindow) + "';\n");
			w.write("    var options = document.getElementsByTagName('option');\n");
			w.write("    for (var i = 0; i < options.length; i++)\n");
			w.write("    {\n");
			w.write("        var o = options.item(i);\n");
			w.write("        if (o.selected)\n");
			// The list allows multiple selection, so each selected option adds its own id
			// parameter, and two chosen roles give u&id=r1&id=r2.
			w.write("            u = u + '&id=' + o.value;\n");
			w.write("    }\n");

			// With formName, the opener's element with that id is posted to the URL; without it,
			// the opener just loads the URL.
			if (formName != null)
			{
				w.write("    var parent = window.opener.document;");
				w.write("    var parentForm = parent.getElementById('" + escapeJs(formName) + "');");
				w.write("    parentForm.action = u; parentForm.submit();");
			}
			else
			{
				w.write("    window.opener.location.href = u;\n");
			}

			w.write("    window.close();\n");
			w.write("}\n");
			w.write("</script>\n");

			w.write("<span class='wcmFormText'><b>" + wsAccessRoles.toString(locale) + "</b></span><br>\n");
			w.write("<select style='width:100%;' class='wcmFormInput' multiple name='roleList' size='10'>");

			for (int size = sorted.size(), i = 0; i < size; i++)
			{
				AccessRoles.Role role = (AccessRoles.Role) sorted.get(i);
				// Temporary roles are skipped and never offered in the list.
				if (role.isTemporary())
					continue;
				String name = role.getName();
				String encodedName = WcmEncodingUtil.encodeHTML(name);
				String id = role.getId();
				w.write("<option value='" + id + "'>" + encodedName + "</option>\n");
			}
			w.write("</select>\n");
			w.write("<br>\n");
		}
	}
}
