/*
 * Lets the user pick a security policy for a multi-item selection and applies it through the batch
 * action page. initialize reads returnUrl and objectStoreName, builds the policy picker for that
 * object store, and registers the picker with the selected-items list and a links bar. onStartPage
 * offers the Accept link only when the picker already holds a usable policy id.
 * onSetSecurityPolicy reads the id again and redirects with it, while Cancel closes a popup or
 * returns to the return URL.
 */
package com.fentanix.wcm.apps.server.ui.operation.author;

import com.fentanix.wcm.apps.server.ui.WcmSecurityPolicyModule;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.list.MultiSelectOperationListView;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MultiSetSecurityPolicyOperation extends WcmWorkplaceLayoutModule
{
	private static final WcmString wsOperationTitle = new WcmString("server.MultiSetSecurityPolicyOperation.OperationTitle",	"Assign Security Policy");

	private static final WcmString wsCancelText     = new WcmString("server.MultiSetSecurityPolicyOperation.CancelText", "To cancel Assign Security Policy, click {0}Cancel{1}");

	private static final WcmString wsCloseText      = new WcmString("server.MultiSetSecurityPolicyOperation.CloseText", "To close Assign Security Policy, click {0}Close{1}");
	
	private static final WcmString wsSetSecurityItemsText      = new WcmString("server.MultiSetSecurityPolicyOperation.ActionItemsText", "To Assign Security Policy of these items, click {0}Accept{1}");


	private MultiSelectOperationListView  selectedItemsList = new MultiSelectOperationListView();
	private WcmTextLinksBar linksBar = new WcmTextLinksBar();

	private WcmController      controller;
	private WcmSecurityPolicyModule securityPolicyModule;
	private String sReturnURL;
	/**
	 * Refreshed from the picker in both onStartPage and onSetSecurityPolicy, so the redirect
	 * carries the id that is current at the moment Accept is clicked.
	 */
	private String securityPolicyId;
	private String objectStoreName;

	public void initialize() throws Exception
	{
		controller = this.getController();
		
		sReturnURL = controller.getPageParameter("returnUrl");
		// Must be read before the policy module is built, because the module's constructor takes
		// it.
		objectStoreName = controller.getPageParameter("objectStoreName");

		securityPolicyModule = new WcmSecurityPolicyModule(0,true, objectStoreName);
		this.addModule(securityPolicyModule, "securityPolicyModule");
		this.addModule(selectedItemsList, "selectedItemsList");
		this.addModule(linksBar, "linksBar");
		this.setMode(OPERATION_MODE);
		this.setOperationTitle(wsOperationTitle);
		
		// Called only after all three child modules are registered and the mode and title are set.
		super.initialize();

	}

	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		securityPolicyId = securityPolicyModule.getSecurityPolicyId();
		String cancelUrl = this.getEventUrl("Cancel");

		// The check needs more than one character, so a null, empty or one-character id hides the
		// Accept link; for example, an id of "7" shows no link.
		if ( securityPolicyId != null && securityPolicyId.length()>1 )
		{
			String setSecurityPolicyUrl = this.getEventUrl("SetSecurityPolicy");
			linksBar.addItem(wsSetSecurityItemsText, setSecurityPolicyUrl);
		}

		// Both texts lead to the same Cancel event; the wording is Close in a popup and Cancel
		// otherwise.
		if (controller.isPopup())
			linksBar.addItem(wsCloseText, cancelUrl);
		else
			linksBar.addItem(wsCancelText, cancelUrl);
	}
	
	public void onSetSecurityPolicy(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		securityPolicyId = securityPolicyModule.getSecurityPolicyId();
		// The query carries the encoded returnUrl, the chosen policy as choiceId and op fixed at
		// 5; for policy P9 it reads returnUrl=(encoded)&choiceId=P9&op=5.
		String sActionURL = this.getPageUrl(new StringBuffer().append(getBasePath()).append("/").append("operations/WcmBatchAction.jsp?").toString(),
				new StringBuffer().append("returnUrl=").append(WcmEncodingUtil.encodeURL(sReturnURL)).append("&")
								.append("choiceId").append("=").append(securityPolicyId).append("&")
								.append("op").append("=").append(5).toString());
		
		controller.sendRedirect(sActionURL);
	}

	public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// In a popup the window closes; otherwise the user is sent to the returnUrl that
		// initialize read.
		if ( controller.isPopup() )
			controller.closeWindow();
		else
			controller.sendRedirect(sReturnURL);
	}
}
