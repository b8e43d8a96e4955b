/*
 * Prepares a security wizard page for an entry template that is held as a window property of the
 * authoring data provider. initialize must run before the other methods, because it fetches the
 * provider, the shared authoring state and the template that onStartPage and panelInit read. When
 * the template does not ask for a separate properties page, onStartPage builds the OutputXML
 * window property from the template's class once, merging the server's class descriptions with the
 * template's own. panelInit copies the template's security policy into the security module and
 * rejects templates whose permissions need an upgrade.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.apps.server.ui.info.WcmEntrySecurityInfoPage;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmDesignerPropertiesUtil;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXPathUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WcmEntrySecurityWizardPage extends WcmSecurityWizardPage
{
	/**
	 * Created in the constructor with the same type, then given this page as parent and installed
	 * as the security info page in initialize.
	 */
	protected WcmEntrySecurityInfoPage securityInfo;
	protected WcmAuthoringDataProvider authoringDataProvider;
	protected WcmAuthoringState authorState;
	protected WcmEntryTemplate entryTemplate;

	public WcmEntrySecurityWizardPage(int nType)throws Exception{
		super(nType);
		securityInfo = new WcmEntrySecurityInfoPage(nType);
	}

	public void initialize() throws Exception{
		WcmAuthoringState.setKey("_entryWizardAuthState",this);
		authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		authorState = WcmAuthoringState.getInstance(authoringDataProvider);
		entryTemplate = (WcmEntryTemplate)authoringDataProvider.getWindowProperty("_entryTemplate");
		securityInfo.setParent(this);
		setSecurityInfoPage(securityInfo);
		bInited = true;
	}

	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{

		String bDisplayPropertiesPage = entryTemplate.getInstructionValue("setproperties");
		// A null instruction or "0" both mean the properties are prepared here; any other value,
		// such as "1", skips the whole block.
		if (bDisplayPropertiesPage==null || bDisplayPropertiesPage.equals("0"))
		{
			Document docProperties = (Document)authoringDataProvider.getWindowProperty("OutputXML");
			// Built only when no OutputXML exists yet, so a document already stored in this
			// window, with any user edits, is kept on later visits.
			if (docProperties==null)
			{
				String sClassId = entryTemplate.getClassDescId();
				if (sClassId!=null && sClassId.length()>0)
				{
					authorState.classID = sClassId;
					String objectStoreName = entryTemplate.getObjectStoreName();
					Document docPropDescsCE= authoringDataProvider.getClassProperties(objectStoreName, sClassId, true);
					Document docPropDescsET = entryTemplate.getPropDescsNormalized();

					WcmDesignerPropertiesUtil propertiesUtil = new WcmDesignerPropertiesUtil();
					// docPropDescsCE is treated as the merged result, since it is the document
					// stored and queried after this call.
					propertiesUtil.updatePropDescs(docPropDescsCE,docPropDescsET,true);

		            // Save the properties description with user changes
					authoringDataProvider.setClassProperty("classProps" + objectStoreName + sClassId, docPropDescsCE, false);

					// The ns element only carries the wcm prefix binding for the XPath query; it
					// is never appended to the document.
					Element nameSpace = docPropDescsCE.createElement("ns");
					nameSpace.setAttribute("xmlns:wcm", "http://fentanix.com/namespaces/wcm/apps/1.0");
					// Keeps property descriptions that are not system generated, that are either
					// not system owned or have a setability other than 3, and whose data type is
					// not 1.
					String xpath = "wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc[wcm:issysgen!=1][wcm:issysowned!=1 or wcm:setability!=3][wcm:datatype!=1]";
					NodeList propDescs = WcmXPathUtil.getNodeList(docPropDescsCE.getDocumentElement(), xpath, nameSpace);
					docProperties = entryTemplate.getPropertiesNormalized(propDescs, true);
					authoringDataProvider.setWindowProperty("OutputXML",docProperties,false);

				}
			}
		}
		// The base page runs last, so it sees any OutputXML stored above.
		super.onStartPage(request,response);
	}

	public void panelInit() throws Exception
	{
		super.panelInit();
		String id,name;
		name= entryTemplate.getSecurityPolicyName();
		id = entryTemplate.getSecurityPolicyId();
		// The name is set only together with a non-empty id; an empty or null id leaves the
		// module's policy as it was.
		if (id!=null && id.length()>0)
		{
			getSecurityInfoPage().getSecurityPolicyModule().setSecurityPolicyId(id);
			getSecurityInfoPage().getSecurityPolicyModule().setSecurityPolicyName(name);
		}
		NodeList listPermissions =  entryTemplate.getPermissions();
		if(listPermissions!= null && listPermissions.getLength()>0)
		{
			// The locale is looked up only when missing, since it is needed just for the exception
			// message.
			if (this.locale==null)
			{
	            this.locale = this.getController().getClientLocale();
			}
			// The upgrade check runs only when the template has at least one permission; a null or
			// empty list passes.
			if(entryTemplate.isPermissionUpgradeNeeded())
				throw new WcmException(this.locale,
						"server.WcmEntrySecurityWizardPage.EntryTemplatePermissionsHasNotBeanUpgraded",
						"The permissions data of this entry template has not been upgraded to version 2.0.1 XML schema.");
		}

	}
}
