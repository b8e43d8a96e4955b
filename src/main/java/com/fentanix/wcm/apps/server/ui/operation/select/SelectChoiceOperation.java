/*
 * Shows a page for choosing a value for a property: a row naming the property above a client-side
 * choice tree in a stretched layout. initialize reads the page parameters, adds both modules, lets
 * the superclass build the layout, then adds a Close link and configures the tree and its root
 * attributes. The controller field is set in initialize and read by onCancel and the inner label
 * module, so both depend on initialize having run first.
 */
package com.fentanix.wcm.apps.server.ui.operation.select;

import com.fentanix.wcm.apps.server.ui.layout.StretchedLayoutModule;
import com.fentanix.wcm.apps.server.ui.tree.ClientSideChoiceTree;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SelectChoiceOperation extends StretchedLayoutModule
{
	private static final WcmString wsOperationTitle = new WcmString("server.SelectChoiceOperation.operationTitle",//$NON-NLS-1$
														 "Select Value"); //$NON-NLS-1$
	private static final WcmString wsCloseText = new WcmString("server.SelectChoiceOperation.closeText",//$NON-NLS-1$
												 "To close Select Value, click {0}Close{1}"); //$NON-NLS-1$
	private static final WcmString wsProperty = new WcmString("server.SelectChoiceOperation.selectValuesForProperty",//$NON-NLS-1$
												"Select value for property: "); //$NON-NLS-1$
	private String sReturnURL;
	private WcmController controller;
	public static final String PARENT_FORM_ID = "parentFormId";
	public static final String IS_MARKING = "marking";

	public SelectChoiceOperation()
	{
		super();
	}

	public void initialize()
		throws Exception
	{
		controller = getController();

		setOperationTitle(wsOperationTitle);

		sReturnURL = controller.getPageParameter("returnUrl"); //$NON-NLS-1$
		// A returnUrl that the controller does not accept as a local target is replaced with null,
		// so onCancel and the tree's redirectURL attribute both get null.
		if (sReturnURL != null && !controller.isLocalTarget(sReturnURL))
			sReturnURL = null;
		String choiceID = controller.getPageParameter("id"); //$NON-NLS-1$
		String objectStoreName = WcmEncodingUtil.decodeLabel(
								controller.getPageParameter("objectStoreName")); //$NON-NLS-1$

		String markingMode = controller.getPageParameter("marking"); //$NON-NLS-1$
		// Only the exact string "true" turns marking on; a missing value or "TRUE" leaves it
		// false.
		boolean marking = (markingMode != null && markingMode.equals("true")); //$NON-NLS-1$

		PropLabelModule labelModule = new PropLabelModule();

		// Both modules are added before super.initialize runs, while the Close link and the tree's
		// settings are applied only after it.
		addModule(labelModule, "labelModule"); //$NON-NLS-1$

		ClientSideChoiceTree tree = new ClientSideChoiceTree();
		addModule(tree, "clientTree"); //$NON-NLS-1$

		super.initialize();

		linksBar.addItem(wsCloseText, "javascript:window.close();"); //$NON-NLS-1$

		tree.setChoiceID(choiceID);
		tree.setObjectStoreName(objectStoreName);
		tree.setMarking(marking);

		Map rootAttributes = tree.getRootAttributes();
		String parentFormId=controller.getPageParameter(PARENT_FORM_ID);
		// parentFormId and the return URL are stored as read, including null when the parameter is
		// absent.
		rootAttributes.put(PARENT_FORM_ID, parentFormId);
		rootAttributes.put("redirectURL", sReturnURL); //$NON-NLS-1$
	}

	public void onCancel (HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		controller.sendRedirect(sReturnURL);
	}

	/**
	 * Reads the label page parameter at render time and shows it after the localized prompt, using
	 * the enclosing operation's controller and locale.
	 */
	private class PropLabelModule extends WcmUiModule
	{
		public PropLabelModule()
		{
			super();
		}

		public void render (Writer out)
			throws Exception
		{
			String sPropName = WcmEncodingUtil.decodeLabel(
							controller.getPageParameter("label"));//$NON-NLS-1$

			// Start the table ...
			out.write("<table border='0' cellpadding='0' cellspacing='0'>"); //$NON-NLS-1$
			out.write("<tr>");//$NON-NLS-1$
			out.write("<td class='wcmPathLabel'>" + wsProperty.toString(locale) + "&nbsp;</td>"); //$NON-NLS-1$ //$NON-NLS-2$
			// The decoded label is HTML-encoded, so markup in a property name is shown as text
			// rather than interpreted.
			out.write("<td class='wcmPathLinkEnd'>" + WcmEncodingUtil.encodeHTML(sPropName) + "</td>");//$NON-NLS-1$ //$NON-NLS-2$
			out.write("</tr>");//$NON-NLS-1$
			out.write("</table>");//$NON-NLS-1$

			return;
		}
	}
}
