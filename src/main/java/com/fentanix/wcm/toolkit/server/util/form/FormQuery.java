package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Search;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXSLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** 
 * The query utilities used by the form data processor.
 * @see com.fentanix.wcm.api.Search
 *
 */
public class FormQuery
{    
	/**
	 * Execute a search using the payload parameter.
	 * 
	 * @param session Current session.
	 * @param payload  The query statement.
	 * @return org.w3c.dom.Document objest containing the results of the search.
	 * @exception Exception Threw if unable to resolve the session.
	 */
	public static Document executeSearch(Session session, String payload) throws Exception
	{
		// The search runs under the given session, and the XML string it returns is parsed into a
		// DOM document for the XSL transform.
		Search search = ObjectFactory.getSearch(session);	
		return WcmXMLUtil.getDocumentFromString(search.executeXML(payload));
	}
	
	/**
	 * Escapes a value for use in the XML request.
	 */
	private static String escapeXml(String value)
	{
		// A null value is returned as null. The ampersand is replaced first so the entities added
		// by the later replacements are not escaped a second time: "a<b" becomes "a&lt;b", not
		// "a&amp;lt;b".
		if(value == null)
			return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
	
	/**
	 * Escapes a value for use inside a quoted literal of the query statement.
	 */
	private static String escapeQueryValue(String value)
	{
		// Single quotes are doubled for the query literal first, then the result is XML-escaped
		// because the statement sits inside the querystatement element. "O'Neil" becomes "O''Neil"
		// and then "O&apos;&apos;Neil", which the XML parser turns back into O''Neil. If the XML
		// escaping ran first, no quote would be left to double.
		if(value == null)
			return null;
		return escapeXml(value.replace("'", "''"));
	}
	
	/**
	 * Get a document reference to the Workflow Policy proxy created for a given workflow.
	 * 
	 * @param data Instance of the WcmDataStore.
	 * @param objectStoreId The object store ID containing the Workflow Policy proxy.
	 * @param workflowNumber The workflow number for which to search for Workflow Policy proxy.
	 * @return A reference to the Workflow Policy proxy.
	 * @exception Exception Threw if unable to resolve the Workflow Policy proxy.
	 */
	public static ObjectRef getWorkflowPolicyfromProxy(WcmDataStore data, String objectStoreId, String workflowNumber) throws Exception
	{
		// A null result means no proxy matched or some step of the search or transform threw,
		// because the catch below leaves this null.
		ObjectRef workflowPolicyRef = null;
		
		try
		{
			//------------------- Get Workflow Policy Template ID from Form Proxy --------------------			
			StringBuffer payload = new StringBuffer();
			payload.append("<request>\n");
			payload.append("<objectstores mergeoption='union'>\n");
			// The id is escaped because it is written inside a single-quoted XML attribute.
			payload.append("<objectstore id='" + escapeXml(objectStoreId) + "'/>\n");
			payload.append("</objectstores>\n");
			payload.append("<querystatement>");		
			payload.append("select OIID, Id, ObjectType, FormPolicyLaunchedWorkflowNumber, FormPolicy");
			payload.append(" from customobject c where IsClass(c, FormProxy) and FormPolicyLaunchedWorkflowNumber = '" + escapeQueryValue(workflowNumber) + "'");
			payload.append("</querystatement>\n");
			// The search returns at most 1000 records, and only the first customobject of the
			// result is read below.
			payload.append("<options maxrecords='1000' cursorlocation='client' objectasid='true' />\n");
			payload.append("</request>");
			
			Document xmlDoc = executeSearch(data.getServerCredentials().getSession(), payload.toString()); 
			
			WcmXSLUtil xsl = new WcmXSLUtil(data.getClientLocale());
			xsl.setXML(xmlDoc);
			// global.baseLocalPath must end with a path separator, because "WEB-INF" is appended
			// to it directly.
			xsl.setXSL(data.getValue("global.baseLocalPath") + "WEB-INF" + File.separator + "xsl" + File.separator + "include" + File.separator + "WcmAdoTransform.xsl");
			xsl.setXSLParameter("objectStore", objectStoreId);
			Document formDocRes = xsl.transformToDom();
			
			Node mode = formDocRes.getDocumentElement();
			// The value of the proxy's FormPolicy property is used as the id of the policy
			// document.
			Node customObjectNode = XMLNodeUtil.getSelectNode(mode, "objectset/customobject");
			if(customObjectNode != null)
			{
				ArrayList props = XMLNodeUtil.getSelectNodeList(customObjectNode, "properties/property");
				Node wfPropNode = XMLNodeUtil.getChildNodeWithValue(props, "symname", "FormPolicy");
				if(wfPropNode != null)
				{
					String wfTemplateId = XMLNodeUtil.getChildNodeText(wfPropNode, "value");
					workflowPolicyRef = new ObjectRef(objectStoreId, wfTemplateId, null, null, "document");
				}
			}
		}
		catch(Exception e)
		{
			
		}
		
		return workflowPolicyRef;
	}

	/**
	 * Get a document reference to the Workflow Policy created for a given workflow.
	 * 
	 * @param data Instance of the WcmDataStore.
	 * @param objectStoreId The object store ID containing the Workflow Policy.
	 * @param workflowNumber The workflow number for which to search for Workflow Policy.
	 * @param formTemplate The symbolic name of the Form Template.
	 * @return A reference to the Workflow Policy.
	 * @exception Exception Threw if unable to resolve the Workflow Policy.
	 */
	public static ObjectRef getWorkflowPolicyfromQuery(WcmDataStore data, String objectStoreId, String workflowNumber, String formTemplate) throws Exception
	{
		ObjectRef workflowPolicyRef = null;
		// This flag is read after the catch block, so the multiple-policy error is thrown outside
		// the try.
		int multiplePolicyError = 0;
		String latestId = null;
		
		try
		{
			//------------------- Get Workflow Policy ID --------------------			
			StringBuffer payload = new StringBuffer();
			payload.append("<request>\n");
			payload.append("<objectstores mergeoption='union'>\n");
			payload.append("<objectstore id='" + escapeXml(objectStoreId) + "'/>\n");
			payload.append("</objectstores>\n");
			payload.append("<querystatement>");		
			payload.append("select VersionSeries, OIID, Id, MajorVersionNumber, MinorVersionNumber, VersionStatus, MimeType, ObjectType, IsReserved, IsCurrentVersion, DocumentTitle, FormPolicyWorkflowObjectStore, FormPolicyWorkflowId");
			payload.append(" from document d where IsClass(d, FormPolicy) and FormPolicyWorkflowId = '" + escapeQueryValue(workflowNumber) + "'");
			payload.append("</querystatement>\n");
			payload.append("<options maxrecords='1000' cursorlocation='client' objectasid='true' />\n");
			payload.append("</request>");
			
			Document xmlDoc = executeSearch(data.getServerCredentials().getSession(), payload.toString()); 
			
			WcmXSLUtil xsl = new WcmXSLUtil(data.getClientLocale());
			xsl.setXML(xmlDoc);
			xsl.setXSL(data.getValue("global.baseLocalPath") + "WEB-INF" + File.separator + "xsl" + File.separator + "include" + File.separator + "WcmAdoTransform.xsl");
			xsl.setXSLParameter("objectStore", objectStoreId);
			Document formDocRes = xsl.transformToDom();
			
			Node mode = formDocRes.getDocumentElement();
			Node workflowPolicyNode = null;
			ArrayList policies = XMLNodeUtil.getSelectNodeList(mode, "objectset/document");
			// When there are no matches, count is 0, neither branch runs, and the method returns
			// null.
			int count = policies.size();
			if(count == 1)
			{
				workflowPolicyNode = (Node) policies.get(0);
				if(workflowPolicyNode != null)
				{
					Node idNode = XMLNodeUtil.getChildNode(workflowPolicyNode, "id");
					if(idNode != null)
					{
						latestId = idNode.getFirstChild().getNodeValue();
						workflowPolicyRef = new ObjectRef(objectStoreId, latestId, null, null, "document");
					}
				}
			}	
			else if (count > 1)
			{
				String wfVerSerId = null;
				int majorVersion = 0;
				int minorVersion = 0;
				//----------------------- Multiple Policies -------------------------
				//------------------ Find the latest Version Series --------------------
				for (int i = 0; i < count; i++)
				{
					Node polNode = (Node) policies.get(i);
					
					//------------- Get Version Series ---------------------
					String vsID = XMLNodeUtil.getChildNodeText(polNode, "verserid");
					// The first node sets the version series and the starting best id and version.
					if(wfVerSerId == null)
					{
						wfVerSerId = vsID;
						latestId = XMLNodeUtil.getChildNodeText(polNode, "id");
						// A missing or non-numeric version number makes parseInt throw, which ends
						// the lookup and passes the exception to the caller.
						majorVersion = Integer.parseInt(XMLNodeUtil.getChildNodeText(polNode, "majorvernum"));
						minorVersion = Integer.parseInt(XMLNodeUtil.getChildNodeText(polNode, "minorvernum"));
					}
					else if(wfVerSerId.equals(vsID))
					{
						//------------- Same Version Series ---------------------
						int curMajor = Integer.parseInt(XMLNodeUtil.getChildNodeText(polNode, "majorvernum")); 
						if(curMajor > majorVersion)
						{
							majorVersion = curMajor;
							minorVersion = Integer.parseInt(XMLNodeUtil.getChildNodeText(polNode, "minorvernum"));
							latestId = XMLNodeUtil.getChildNodeText(polNode, "id");
						}
						else if(curMajor == majorVersion)
						{
							int curMinor = Integer.parseInt(XMLNodeUtil.getChildNodeText(polNode, "minorvernum")); 	
							if(curMinor > minorVersion)
							{
								minorVersion = curMinor;
								latestId = XMLNodeUtil.getChildNodeText(polNode, "id");
							}
						}	
					}
					else
					{
						//------------ More than 1 Version Series Found-------------
						multiplePolicyError = 1;
						break;
					}
				}
				// A reference is built only when every match shared one version series.
				if(0 == multiplePolicyError)
					workflowPolicyRef = new ObjectRef(objectStoreId, latestId, null, null, "document");
			}	
		}
		catch(Exception e)
		{
			throw e;
		}

		// This is thrown outside the try block.
		if(0 != multiplePolicyError)
		{
			throw new WcmException("server.FormQuery.MultiplePolices", "Multiple Workflow Policies have been found, can not resolve Form Template.");
		}
		
		return workflowPolicyRef;
	}

	/**
	 * Get the Entry Template data for a document in Router.
	 * 
	 * @param data Instance of the WcmDataStore.
	 * @param objectStoreId The object store ID containing the data.
	 * @param templateName The symbolic name of the Form Template.
	 * @param stepRef The step that was selected before the calling of this method.
	 * @param wfNumber The workflow number.
	 * @return A reference to the Entry Template data.
	 * @exception Exception Threw if unable to resolve the Entry Template data.
	 */
	public static ObjectRef getFormData(WcmDataStore data, String objectStoreId, String templateName, StepRef stepRef, String wfNumber) throws Exception
	{
		// The session and base path are taken from the data store, and the work is passed to the
		// overload below.
		Session session = data.getServerCredentials().getSession();
		String basePath = (String) data.getValue("global.baseLocalPath");

		return getFormData(session, basePath, objectStoreId, templateName, wfNumber);
	}

	/**
	 * Get the Entry Template data for a document in Router.
	 * 
	 * @param session Current session.
	 * @param basePath The absolute path of the web base directory.
	 * @param objectStoreId The object store ID containing the data.
	 * @param templateName The symbolic name of the Form Template.
	 * @param wfNumber The workflow number.
	 * @return A reference to the Entry Template data.
	 * @exception Exception Threw if unable to resolve the Entry Template data.
	 */
	public static ObjectRef getFormData(Session session, String basePath, String objectStoreId, String templateName, String wfNumber) throws Exception
	{
		ObjectRef formData = null;

		// If the object store id or the workflow number is null, no search runs and null is
		// returned.
		if (objectStoreId != null && wfNumber != null)
		{
			try
			{
				StringBuffer payload = new StringBuffer();
				payload.append("<request>\n");
				payload.append("<objectstores mergeoption='union'>\n");
				payload.append("<objectstore id='" + escapeXml(objectStoreId) + "'/>\n");
				payload.append("</objectstores>\n");
				
				payload.append("<querystatement>");		
				payload.append("select VersionSeries, OIID, Id, MajorVersionNumber, MinorVersionNumber, VersionStatus, MimeType, ObjectType, IsReserved, IsCurrentVersion, DocumentTitle,");
                payload.append("ITXFormTemplate");
				payload.append(", FormPolicyLaunchedWorkflowNumber, FormPolicyStepDescriptor");
				payload.append(" from document d where MimeType = '" + "application/x-filenet-formdata" + "' and FormPolicyLaunchedWorkflowNumber = '" + escapeQueryValue(wfNumber) + "'");
			    // Only current versions are searched, so older versions of the same form data
			    // never match.
			    payload.append(" and IsCurrentVersion=true");
				payload.append("</querystatement>\n");
				payload.append("<options maxrecords='1000' cursorlocation='client' objectasid='true' />\n");
				payload.append("</request>");
				
				Document xmlDoc = executeSearch(session, payload.toString()); 
			
				// This overload has no data store, so the transformer is built without the client
				// locale.
				WcmXSLUtil xsl = new WcmXSLUtil();
				xsl.setXML(xmlDoc);
				xsl.setXSL(basePath + "WEB-INF" + File.separator + "xsl" + File.separator + "include" + File.separator + "WcmAdoTransform.xsl");
				xsl.setXSLParameter("objectStore", objectStoreId);
				Document formDocRes = xsl.transformToDom();
				
				Node mode = formDocRes.getDocumentElement();
				
			    ArrayList objs = XMLNodeUtil.getSelectNodeList(mode, "objectset/document");
			    // The first document whose ITXFormTemplate value equals templateName wins. A null
			    // templateName never matches, so the result is then null.
			    for(int idx = 0; idx < objs.size(); idx++)
			    {
					Node objectNode = (Node) objs.get(idx);
					ArrayList props = XMLNodeUtil.getSelectNodeList(objectNode, "properties/property");
					Node wfPropNode = XMLNodeUtil.getChildNodeWithValue(props, "symname", "ITXFormTemplate");
				    Node idNode = XMLNodeUtil.getChildNode(wfPropNode, "value");
			        if(idNode != null)
			        {
			            String wfTemplateId = idNode.getFirstChild().getNodeValue();
			            if(wfTemplateId != null && wfTemplateId.equals(templateName))
			            {
				            String Id = XMLNodeUtil.getChildNodeText(objectNode, "id");
				            formData = new ObjectRef(objectStoreId, Id, null, null, "document");
				            break;
			            }	            
			        }
			    }
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		
		return formData;
	}
}
