/*
 * Renders a small popup in which the user enters an Outlook file type and passes it back to the
 * window that opened it. The rendering module writes a text field prefilled from the "label" page
 * parameter, plus a doRedirect script. The Accept link calls that script, and Cancel just closes
 * the popup. When "selectUrl" is present and the controller treats it as a local target,
 * doRedirect points the opener's 'profilesPrefsForm' at that URL with "&mime=" and the typed value
 * appended, submits it and closes the popup; otherwise it only closes the popup.
 */
package com.fentanix.wcm.apps.server.ui.operation.prefs;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

public class PrefOutlookFileTypes extends WcmWorkplaceLayoutModule
{
	private static final WcmString wsFileType = new WcmString(
	"server.PrefOutlookFileTypes.FileType",
	"Outlook file type");
	private static final WcmString wsTitle = new WcmString(
	"server.PrefOutlookFileTypes.title",
	"Add Outlook File Type");
	private static final WcmString wsAccept = new WcmString(
	"server.PrefOutlookFileTypes.accept",
	"{0}Accept{1}");
	private static final WcmString wsCancel = new WcmString(
	"server.PrefOutlookFileTypes.exitText",
	"{0}Cancel{1}");
	private WcmTextLinksBar buttons = new WcmTextLinksBar();
	private WcmController controller;
	private RenderingModule renderingModule = new RenderingModule();

	public void initialize() throws Exception
	{
		controller = getController();
		/*add rendering modules*/
		addModule(renderingModule, "renderingModule"); 
		addModule(buttons, "buttons");
		registerAddedModules();

		
		// Both links run script in the browser instead of posting to the server. doRedirect only
		// exists because RenderingModule writes it into the page.
		buttons.addItem ( wsAccept, "javascript: doRedirect();" );
		buttons.addItem ( wsCancel, "javascript: window.close();");
		
		setMode(OPERATION_MODE);
		setOperationTitle ( wsTitle );
		super.initialize();
	}

	/* escape text written into a quoted html attribute */
	private static String escapeHtml(String value)
	{
		// Example: O'Neil & "Co" becomes O&#39;Neil &amp; &quot;Co&quot;, so the value cannot end
		// the single-quoted value attribute. There is no null check here; the only caller
		// substitutes "" for null.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '\'': sb.append("&#39;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/* escape text written into a quoted javascript string */
	private static String escapeJs(String value)
	{
		if (value == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '<': sb.append("\\u003c"); break;
				case '>': sb.append("\\u003e"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Declared as an inner class so render can read the outer module's controller, which
	 * initialize sets before the page renders.
	 */
	public class RenderingModule extends WcmUiModule
	{
		public void render(Writer w) throws Exception
		{
			String oldName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("label"));
			// When there is no label parameter, or it decodes to null, the field starts empty.
			String nameValue = oldName==null? "" : oldName;
			
			String selectURL=controller.getPageParameter("selectUrl");
			// A selectUrl the controller does not accept as a local target is dropped, so
			// doRedirect just closes the popup without submitting the parent form.
			if (selectURL != null && !controller.isLocalTarget(selectURL))
				selectURL = null;
			w.write("\n<script>\n");
			w.write("function doRedirect()\n");
			w.write("{\n");
			w.write("    var parent = window.opener.document;\n");
			w.write("    var parentForm = parent.getElementById('profilesPrefsForm');\n");
			w.write("    var mimeType = document.getElementById('mimeType').value;\n");			
			if (selectURL != null)
			{
				// The file type is read from the field and appended in the browser when the user
				// clicks Accept; only the server-supplied URL part is escaped here.
				w.write("    parentForm.action = '"+escapeJs(selectURL)+"&mime=' + mimeType; \n");			
				w.write("    parentForm.submit();\n");
			}
			w.write("    window.close();\n");
			w.write("}\n");
			w.write("</script>\n");
			
			w.write("<table border='0' cellpadding='0' cellspacing='0' width='100%'>\n");

			// File type input field	
			w.write("<tr>\n");
			w.write("<td width='1%'  nowrap class='wcmFormText' align='right'>" +
					wsFileType.toString(locale) + "&nbsp;&nbsp;</td>\n");
			// The prefilled value is HTML-escaped because it sits inside a single-quoted
			// attribute.
			w.write("<td width='99%' class='wcmFormText'><input style='width: 100%;' name='mimeType' id='mimeType' value='" + escapeHtml(nameValue) + "' /></td>\n");
			w.write("</tr>\n");

			
			w.write("</table>\n");

			//set focus to the file type field
			w.write("<script>\n");
			// This script comes after the table, so the mimeType element already exists when focus
			// is called.
			w.write("var nameField = document.getElementById('mimeType'); nameField.focus();\n");
			w.write("</script>\n");

		}
	}
}
