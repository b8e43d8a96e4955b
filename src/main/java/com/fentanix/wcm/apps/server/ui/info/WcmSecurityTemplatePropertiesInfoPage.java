package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSecurityPolicy;

import java.io.File;
import java.io.Writer;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Property panel for a security template (nType 18) or for filters (nType 17), rendered through an
 * XSL file of the same name as the class.
 */
public class WcmSecurityTemplatePropertiesInfoPage extends WcmXSLModule implements WcmViewPanelInterface, WcmPanelValidationInterface
{
	private static final String sName = "WcmSecurityTemplatePropertiesInfoPage";
	private WcmAuthoringDataProvider dp;
	private WcmAuthoringState authState;
	private WcmXMLSecurityPolicy SecurityPolicyXML =null;
	private int nType;//Indicates if this is to be Security Template Properties (18) or Filters properties (17)

	public WcmSecurityTemplatePropertiesInfoPage(int type) throws Exception
	{
		super();
		setName(sName);
		nType = type;
	}

	public void initialize() throws Exception
	{
		dp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		authState = WcmAuthoringState.getInstance(dp);
		setXSL("info" + File.separator + sName + ".xsl");

	}

	public void render(Writer w) throws Exception
	{
		// The form posts to the "action" module property when it is non-empty, otherwise to the
		// base URL. Event fields are written before the XSL output so both end up inside the form.
		w.write("<form name='"); w.write(getFormName()); w.write("' method='POST' action='");
		String sURL = (String)getModuleProperty("action");
		if (sURL != null && !(sURL.equals("")))
			w.write(sURL);
		else
			w.write(getBaseUrl());
		w.write("'>");
		w.write(getEventFormFields());
		super.render(w);
		w.write("</form>");
	}

	public String getFormName()
	{
		return sName;
	}
	/**
	 * Types 17 and 18 cache the document per object store and selection, so for store "OS1" and
	 * selection "7" the key is "OutputXMLOS17". Other types share the plain "OutputXML" key. On a
	 * cache miss the document is read from the data store under the PropertiesXMLKey page
	 * parameter and then cached. If neither source gives a document, null is passed on.
	 */
	private WcmXMLSecurityPolicy getSecurityPolicy() throws Exception
	{
		String propCacheKey = "OutputXML";
		if (nType == 17 ||
			nType == 18) // cache the xml per object store and selection
				propCacheKey = "OutputXML" + authState.objectStoreName + authState.selectedID;
		Document subDoc = (Document) dp.getWindowProperty(propCacheKey);
		if (subDoc == null)
		{
			String propKey = getController().getPageParameterString("PropertiesXMLKey");
			if (propKey != null && !propKey.equalsIgnoreCase(""))
			{
				subDoc = (Document) getController().getDataStore().getValue(propKey);
				dp.setWindowProperty(propCacheKey, subDoc, false);
			}
		}
		return WcmXMLSecurityPolicy.getXMLSecurityPolicy(subDoc);
	}
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		setXSLParameter("formName",getFormName());
		//We keep a copy of the SecurityPolicy on the start and onSubmit of the page because
		//we could be using more than one copy of the object (ie more than just one panel using this.
		SecurityPolicyXML = getSecurityPolicy();

		boolean isApplicationTemplate = SecurityPolicyXML.isApplicationTemplate(authState.applyStateID);

		// Let's load the Template by setting it.
		SecurityPolicyXML.setTemplate(authState.applyStateID, authState.selectedLabel);

		setXSLParameter("templateLabel", authState.selectedLabel);
		// Fetch the maxLength attribute of the DisplayName for the template string input
		Integer maxlen = (Integer)dp.getPropertyDescriptionValue(authState.objectStoreName,
						"{07B27C4E-E018-4AC8-9C5C-45F211986EB4}",
						"DisplayName",
						"MaximumLengthString");
		// The descriptor value is cast to Integer, so it must be one; the XSL gets the plain int.
		setXSLParameter("maxLength",maxlen.intValue());//Allows us to just copy the value in this XSL
		if (isApplicationTemplate)
			setXSLParameter("isApplicationTemplate", true);
		setXML(SecurityPolicyXML.getThis());
		// Only the type 18 XSL needs the apply state ID, for its ACL element.
		if (nType == 18)
		{
			// For a security template we will have an ACL element that we need to set the applystateid for.
			setXSLParameter("applystateid", authState.applyStateID);
		}
	}

	public void onSubmit(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		//We need to be able to set the doc's label attribute,	the DisplayName, and if it's an application template the TemplateId
		SecurityPolicyXML = getSecurityPolicy();
		boolean isApplicationTemplate = SecurityPolicyXML.isApplicationTemplate(authState.applyStateID);
		String sDisplayName = request.getParameter("DisplayName");
		String sDisable = request.getParameter("Disable");//We only produce this if the security template is being disabled.
		// A TemplateId is read only for application templates; otherwise null is passed.
		String sTemplateId = isApplicationTemplate ? request.getParameter("TemplateId") : null;
		// The last argument is true when no Disable field was posted.
		SecurityPolicyXML.defineTemplate(sTemplateId, sDisplayName, sDisable == null);
	}

	public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		//This allows us to hit the save button on a panelView and get the data out of the UI.
		onSubmit(request, response);
	}

	/**
	 * The field read here is set by onStartPage, onSubmit, panelFinish and reset.
	 */
	public boolean panelValidate() throws Exception
	{
		//Validate the template against the object store it is defined for.
		return SecurityPolicyXML.validateTemplate(authState.applyStateID, locale);
	}

	public Iterator getValidationErrors()
	{
		//Should always return a null value.	This will make it generate our default message that the panel has errors.
		return null;
	}

	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		//Need to get the XML out of the cache and then do a SecurityPolicyXML.saveTemplate
		SecurityPolicyXML = getSecurityPolicy();
		SecurityPolicyXML.saveTemplate(authState.applyStateID);
	}

	public void cleanup() throws Exception
	{
		//Do the reset if Cancelled
		reset();
	}

	public void reset() throws Exception
	{
		SecurityPolicyXML = getSecurityPolicy();
		//Cancel any active templates in it
		SecurityPolicyXML.cancelTemplate();
	}

	public boolean isFinished() throws Exception
	{
		//If onStartPage is called for a create.	The label and DisplayName aren't set so it won't finish
		//but it does going right into a Modify because they are set.
		if (getActive())
			return true;
		// When the panel is not active, it counts as finished only once DisplayName is non-empty.
		String	label = SecurityPolicyXML.getPropertyValueByName("DisplayName");
		if (label != null && label.length() != 0)
			return true;
		return false;
	}

	public boolean isModified() throws Exception
	{
		return false;
	}

	public boolean isApplyButtonRequired() throws Exception
	{
		return false;
	}
}
