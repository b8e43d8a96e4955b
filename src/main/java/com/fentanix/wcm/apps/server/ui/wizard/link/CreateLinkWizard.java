/*
 * Creates a link object through a multi-page wizard. initialize adds a properties page and, when
 * site preferences allow, a security page, then records the currently selected object as the
 * link's Tail in the window's output XML. onFinish saves and validates the current page, creates
 * the link through the authoring data provider and reads back its Head and Tail. It clears cached
 * link-info refresh entries for both ends and builds display titles with getTitle. It then
 * redirects to a confirmation page, answers a client-window integration call, or exits. initialize
 * must run before onFinish, because it sets the data providers and authState that onFinish reads.
 */
package com.fentanix.wcm.apps.server.ui.wizard.link;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmWizardModule;
import com.fentanix.wcm.apps.server.ui.wizard.WcmPropertiesWizardPage;
import com.fentanix.wcm.apps.server.ui.wizard.WcmSecurityWizardPage;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.xml.XMLLinks;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class CreateLinkWizard extends WcmWizardModule
{
	/**
	 * The {0} and {1} placeholders surround the word Exit; the text is handed to setCancelLinkText
	 * in initialize.
	 */
	private static final WcmString wsCancelText = new WcmString("server.CreateLinkWizard.CancelText", "To exit Create Link, click {0}Exit{1}");
	private static final WcmString wsCreate = new WcmString("server.CreateLinkWizard.Create", "Create Link");
	/**
	 * Fallback title that getTitle returns, localized, whenever the property lookup throws.
	 */
	private static final WcmString wsUndefined = new WcmString("server.CreateLinkWizard.UndefinedName", "undefined name");
	private WcmPropertiesWizardPage propertyPage;
	private WcmSecurityWizardPage securityPage;
	private WcmNavigationDataProvider navigationDataProvider = null;
	private WcmAuthoringDataProvider authoringDataProvider = null;
	/**
	 * Holds the selected object's ID, label, type and object store name; these supply the link's
	 * Tail, the summary and the object store for the new link.
	 */
	private WcmAuthoringState authState = null;
	/**
	 * Stays null until onFinish stores the ID returned by createLink.
	 */
	private String linkId = null;
	/**
	 * Heading for the class row of the summary, resolved per locale in configureSummary.
	 */
	private PrefsLabel classLabel;

	public CreateLinkWizard() throws Exception
	{
		// Both pages are built here rather than in initialize, so the page getters never return
		// null; the security page exists even when it is never added as a panel.
		propertyPage = new WcmPropertiesWizardPage(25);
		securityPage = new WcmSecurityWizardPage(25);
	}

	//--------------------------------------------------------------------------
	// WcmModule
	//--------------------------------------------------------------------------
	public void initialize() throws Exception 
	{    	
		// Get the client's locale
		locale = getController().getClientLocale();

		// Query for the data provider interface
		navigationDataProvider = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
		// Both providers must be obtained before the pages get them below and before
		// WcmAuthoringState.getInstance uses the authoring one.
		authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		classLabel = LabelConfiguration.getConfiguredLabel("Class");

		// Pass the data provider interface to each panel
		propertyPage.addDataProvider(authoringDataProvider);
		// The properties page receives both providers, while the security page below receives only
		// the authoring provider.
		propertyPage.addDataProvider(navigationDataProvider);

		// Create and add each panel
		WcmString sPropPageTitle = new WcmString(locale, "server.CreateLinkWizard.PropPageTitle", "Set Properties");
		WcmString sPropPageText = new WcmString(locale, "server.CreateLinkWizard.PropPageText", "Set the properties on the new Link.  You must fill in all required properties (indicated with *). Click Next to proceed.");
		addPanel(propertyPage, sPropPageTitle, sPropPageText);

		WcmController controller = getController();

		// Get the authoring state object
		authState = WcmAuthoringState.getInstance(authoringDataProvider, controller);

		WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(controller);
		// When this preference is off, the wizard has only the properties panel.
		if (config.getSitePrefs().getShowSecurityPage())
		{
			securityPage.addDataProvider(authoringDataProvider);
			WcmString sSecurityPageTitle = new WcmString(locale, "server.CreateLinkWizard.SecurityPageTitle", "Set Security");
			WcmString sSecurityPageText = new WcmString(locale, "server.CreateLinkWizard.SecurityPageText", "Set security on the new Link. If needed, add new users or groups, change the current settings for a user or group, or remove users or groups from the list. Click Finish.");
			addPanel(securityPage, sSecurityPageTitle, sSecurityPageText);
		}

		// Set the title
		setMultiPanelModuleTitle(wsCreate);

		// Set the cancel text
		setCancelLinkText(wsCancelText);

		// Check for parameters from browser
		if (controller.peekNewPageParameters())
		{
			// Set before super.initialize() so that the base sequence initialization sees the flag
			// when new page parameters are pending.
			sequenceInit = true;
		}

		// Initialize sequence
		super.initialize();

		// Check for parameters from browser
		if (controller.peekNewPageParameters())
		{
			// Set the selected object as the tail of the new link
			Document xml = (Document)authoringDataProvider.getWindowProperty("OutputXML");
			// Reads the OutputXML window property, sets its Tail element to the selected object
			// and writes it back; this runs only under the same new-parameters check that set
			// sequenceInit.
			XMLLinks linksXML = XMLLinks.getXMLLinks(xml);
			linksXML.setObjectElement("Tail", authState.selectedID, authState.selectedLabel, authState.objectType);
			authoringDataProvider.setWindowProperty("OutputXML", linksXML.getThis(), false);
		}
	}

	protected void configureSummary() throws Exception
	{
		// Add summary to page
		WcmString linkFrom = new WcmString(locale, "server.CreateLinkWizard.linkFrom", "Link From");
		// The Link From row shows the selected object's label, which matches the Tail set during
		// initialize.
		addSummaryItem(linkFrom, authState.selectedLabel);
		WcmString className = new WcmString(locale, "server.CreateLinkWizard.className", "{0}", classLabel.getResource(locale));
		// The value comes from whatever class the properties page currently holds.
		addSummaryItem(className, propertyPage.getPropertiesInfoPage().getClassName());
	}

	//--------------------------------------------------------------------------
	// Controller Event Handlers
	//--------------------------------------------------------------------------
	public void onCancel(HttpServletRequest request, HttpServletResponse response)
	throws Exception 
	{
		// Cancel all dirty pages
		cancelAll(request, response);
		
		// A client window receives a cancelled response instead of being sent through onExit.
		if (IntegrationUtil.isClientWindow(controller))
		{
			IntegrationUtil.sendCancelledResponse(controller);
		}
		else
		{
			onExit(request, response);
		}
	}

	private void finishWizardPage(HttpServletRequest request, HttpServletResponse response)
	throws Exception
	{
		// Finish the current page
		WcmSequencePanelInterface ui = (WcmSequencePanelInterface)
		currentModule;
		// The cast assumes the current panel implements WcmSequencePanelInterface; if
		// panelValidate throws, onFinish stops before createLink.
		ui.panelSave(request, response);

		// Allow validation during finish
		if (currentModule instanceof WcmPanelValidationInterface)
		{
			((WcmPanelValidationInterface)currentModule).panelValidate();
		}
	}   

	public void onFinish(HttpServletRequest request, HttpServletResponse response)
	throws Exception 
	{
		// Saving first lets createLink see the values entered on the last visible page.
		finishWizardPage(request, response);

		// Create the link!
		linkId = authoringDataProvider.createLink();

		// Get links xml
		String[] props = { "Head", "Tail"};
		
		// Reads back only the Head and Tail properties of the newly created link.
		Document xml = authoringDataProvider.getProperties(authState.objectStoreName, linkId, BaseObject.TYPE_LINK, props, false);
		XMLLinks linksXML = XMLLinks.getXMLLinks(xml);
		String linkName = linksXML.getElementText("/wcm:response/wcm:objectset/wcm:link/wcm:name");
		
		String linkHeadId = linksXML.getElementText("/wcm:response/wcm:objectset/wcm:link/wcm:properties/wcm:property[wcm:symname='Head']/wcm:value/wcm:id");
		String linkHeadOS = linksXML.getElementText("/wcm:response/wcm:objectset/wcm:link/wcm:properties/wcm:property[wcm:symname='Head']/wcm:value/wcm:objectstore/wcm:name");
		String objectType = linksXML.getElementText("/wcm:response/wcm:objectset/wcm:link/wcm:properties/wcm:property[wcm:symname='Head']/wcm:objecttype");
		// Removes the cached refresh entry keyed by prefix plus object store plus ID; for store
		// OS1 and ID 7 the key is _REFRESH_LINKS_INFO_PAGE_OS17.
		getController().getDataStore().remove("_REFRESH_LINKS_INFO_PAGE_" + linkHeadOS + linkHeadId);
		
		// The Head's type is parsed from the response text, so an empty or non-numeric objecttype
		// makes Integer.parseInt throw.
		String linkTo = getTitle(linkHeadOS, linkHeadId, Integer.parseInt(objectType));
		
		String linkTailId = linksXML.getElementText("/wcm:response/wcm:objectset/wcm:link/wcm:properties/wcm:property[wcm:symname='Tail']/wcm:value/wcm:id");
		String linkTailOS = linksXML.getElementText("/wcm:response/wcm:objectset/wcm:link/wcm:properties/wcm:property[wcm:symname='Tail']/wcm:value/wcm:objectstore/wcm:name");
		getController().getDataStore().remove("_REFRESH_LINKS_INFO_PAGE_" + linkTailOS + linkTailId);
		
		// Unlike the Head, the Tail's type comes from authState rather than from the response XML.
		String linkFrom = getTitle(linkTailOS, linkTailId, authState.objectType);
		
		// Cancel from all pages
		cancelAll(request, response);

		// Get config
		WcmWorkplaceConfig config = (WcmWorkplaceConfig) getConfiguration();
		// Show the confirm page, or exit when it is not configured outside a client window
		if (config.getCommonPrefs().getConfirmView() == 1
			|| IntegrationUtil.isClientWindow(controller))
		{
			String retUrl = controller.getPageParameter("returnUrl");
			// Without a returnUrl page parameter, the confirmation page returns to Browse.jsp
			// under the base path.
			if (retUrl == null)
			{
				retUrl = getBasePath() + "/Browse.jsp";
			}
		
			StringBuffer url = new StringBuffer(getControllerEventUrl("ChangePage"));
			url.append("&").append("op").append("=").append("startWizard");
			// The return URL and the label values are encoded, but the link ID, mode and targetUrl
			// are appended as they are.
			url.append("&").append("returnUrl").append("=").append(WcmEncodingUtil.encodeURL(retUrl));
			url.append("&").append("id").append("=").append(linkId);
			url.append("&").append("label").append("=").append(WcmEncodingUtil.encodeLabel(linkName));
			url.append("&").append("objectType").append("=").append(WcmParameter.getObjectTypeString(BaseObject.TYPE_LINK));
			url.append("&").append("objectStoreName").append("=").append(WcmEncodingUtil.encodeLabel(authState.objectStoreName));
			url.append("&").append("class").append("=").append(WcmEncodingUtil.encodeLabel(linksXML.getClassName()));
			url.append("&").append("mode").append("=").append(2048);
			url.append("&").append("linkFrom").append("=").append(WcmEncodingUtil.encodeLabel(linkFrom));
			url.append("&").append("linkTo").append("=").append(WcmEncodingUtil.encodeLabel(linkTo));
			url.append("&").append("targetUrl").append("=").append(getBasePath()).append("/operations/WcmConfirmPrompt.jsp");
		
			if (IntegrationUtil.isClientWindow(controller)) // Client APIs
			{
				HashMap parameters = new HashMap();
				CommandCall cc = IntegrationUtil.getCommandCall(controller);
				String autoConfirm = cc.getAutoConfirm();
				ResponseCall responseCall = null;
				// A non-null autoConfirm other than "false", compared case-insensitively, either
				// redirects to the confirmation page or answers at once with return code 0 and no
				// parameters.
				if (null != autoConfirm && !autoConfirm.equalsIgnoreCase("false"))
				{
					if (config.getCommonPrefs().getConfirmView() == 1)
					{
						controller.sendRedirect(url.toString());
					}
					else
					{
						responseCall = IntegrationUtil.createResponseCall(controller, parameters);
						responseCall.setReturnCode(0);
						IntegrationUtil.sendResponse(controller, responseCall);
					}
				}
				else
				{
					// Without a link ID, the response carries return code 1040 and empty
					// parameters.
					if(linkId == null)
					{
						responseCall = IntegrationUtil.createResponseCall(controller, parameters);
						responseCall.setReturnCode(1040);
					}
					else
					{
						if (config.getCommonPrefs().getConfirmView() == 1)
						{
							// The confirmation URL is passed only when the confirm view is
							// configured, encoded as a whole for use as a parameter value.
							parameters.put("confirmationURL", WcmEncodingUtil.encodeURL(url.toString()));
						}
						parameters.put("objectStoreName", authState.objectStoreName);
						parameters.put("id", linkId);
						parameters.put("objectType", WcmParameter.getObjectTypeString(BaseObject.TYPE_LINK));
						responseCall = IntegrationUtil.createResponseCall(controller, parameters);
						responseCall.setReturnCode(0);
					}
					IntegrationUtil.sendResponse(controller, responseCall);
				}
			}
			else // Web client
			{
				// Reaching this branch outside a client window implies the confirm view is 1, so
				// web clients always go to the confirmation page.
				controller.sendRedirect(url.toString());
			}
		}
		else
		{
			onExit(request, response);
		}
	}

	/**
	 * Returns the configured name property of an object, its ID when that property is absent from
	 * the result, or the localized undefined name when the lookup throws.
	 */
	protected String getTitle(String objectStoreName, String objectId, int objectType) throws Exception
	{
		// Get the configuration
		WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
		WcmObjectStorePrefs osp = config.getObjectStorePrefs(objectStoreName);

		// Get the name property
		String titleProp = null;
		// Publish templates, stored searches, documents and workflow definitions share the
		// document name property; any unlisted type throws WcmException, which is outside the try
		// and propagates to the caller.
		switch(objectType)
		{
			case BaseObject.TYPE_PUBLISH_TEMPLATE:
			case BaseObject.TYPE_STORED_SEARCH:
			case BaseObject.TYPE_DOCUMENT:
			case BaseObject.TYPE_WORKFLOWDEFINITION:
				titleProp = osp.getDocumentNameProperty();
				break;
			case BaseObject.TYPE_FOLDER:
				titleProp = osp.getFolderNameProperty();
				break;
			case BaseObject.TYPE_CUSTOMOBJECT:
				titleProp = osp.getCustomObjectNameProperty();
				break;
			default:
				throw new WcmException(locale, "server.CreateLinkWizard.Invalid object type", "Invalid object type");
		}

		// Get the property
		String[] props = { titleProp };
		try
		{
			Hashtable propValues = authoringDataProvider.getPropertyValue(objectStoreName, objectId, objectType, props);
			// If the property is absent, the ID is returned; for example, a missing title on ID 7
			// yields "7".
			if (propValues.containsKey(titleProp))
			{
				return (String)propValues.get(titleProp);
			}
			else
			{
				return objectId;
			}
		}
		catch(Exception e)
		{
			// just return something
			return wsUndefined.toString(locale);
		}
	}

	/**
	 * Returns the properties page built in the constructor, whether or not initialize has run.
	 */
	public WcmPropertiesWizardPage getPropertiesWizardPage()
	{
		return propertyPage;
	}

	/**
	 * Returns the security page even when the preference kept it out of the panel sequence.
	 */
	public WcmSecurityWizardPage getSecurityWizardPage()
	{
		return securityPage;
	}
}
