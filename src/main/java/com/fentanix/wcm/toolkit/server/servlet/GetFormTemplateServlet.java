/*
 * Serves GET requests that open or download electronic forms kept as content documents, choosing a
 * path by the document's MIME type: form template, workflow policy, document policy or form data.
 * doGet removes its control parameters from the parsed query map, resolves the target document (an
 * explicit id, or the current or released version of a version series) and packs the settings into
 * one ObjectRef, cmdParams, which the handlers read and may change. Online requests end in a
 * redirect to a form, launch-processor, policy-selection or warning page, and
 * addSystemURLParameters appends mode, window id, return URL and the leftover query parameters.
 * Offline requests fill a Form's data, zip a manifest and the template into a temporary file and
 * stream it as FormPackage.izp; exceptions reaching doGet or the packaging methods become an HTML
 * error page.
 */
package com.fentanix.wcm.toolkit.server.servlet;

import com.fentanix.ecm.forms.api.Form;
import com.fentanix.ecm.forms.api.UserContext;
import com.fentanix.forms.api.sources.SourceFactory;
import com.fentanix.forms.api.types.FormState;
import com.fentanix.forms.core.AbstractForm;
import com.fentanix.forms.datamodel.Data;
import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.CustomObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.InsufficientPermissionException;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.api.ReadableSecurityObject;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.api.VersionSeries;
import com.fentanix.wcm.api.VersionableObject;
import com.fentanix.wcm.api.WriteableMetadataObject;
import com.fentanix.wcm.toolkit.server.ui.WcmErrorMessageBox;
import com.fentanix.wcm.toolkit.server.util.UploadDownloadFileUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.form.DocumentPolicy;
import com.fentanix.wcm.toolkit.server.util.form.FormManifest;
import com.fentanix.wcm.toolkit.server.util.form.FormProcessor;
import com.fentanix.wcm.toolkit.server.util.form.FormQuery;
import com.fentanix.wcm.toolkit.server.util.form.ObjectRef;
import com.fentanix.wcm.toolkit.server.util.form.PolicyUtil;
import com.fentanix.wcm.toolkit.server.util.form.StepRef;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXSLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.URLParser;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmStringResources;

import filenet.vw.api.VWException;
import filenet.vw.api.VWQueue;
import filenet.vw.api.VWQueueElement;
import filenet.vw.api.VWQueueQuery;
import filenet.vw.api.VWRoster;
import filenet.vw.api.VWRosterElement;
import filenet.vw.api.VWRosterQuery;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;
import filenet.vw.api.VWStepProcessorInfo;
import filenet.vw.api.VWUserInfo;
import filenet.vw.api.VWXMLUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Its only fields are static final constants, so all per-request state lives in local variables
 * and in the cmdParams ObjectRef passed from method to method.
 */
public class GetFormTemplateServlet extends HttpServlet 
{
    // WcmString resources
    private static final WcmString wsErrorPageTitle = new WcmString("server.GetFormTemplateServlet.errorPageTitle", "Error in form template retrieval");
	
    /**
     * Prefix and suffix of the temporary cache file that holds the zip package; the name the
     * client sees comes separately from the Content-Disposition header.
     */
    private static final String TEMP_FILE_PREFIX = "FormPackage";
    private static final String TEMP_FILE_SUFFIX = ".izp";

    //==========================================================================
    /////////////////
    // POST/GET 
    /////////////////
    // See HttpServlet for additional details.
    //--------------------------------------------------------------------------
    public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
    {
    	Map reqQueryStringParams = null;
    	String tempStr = null;
       	String objectStoreName = null;
       	String id = null;
    	String vsId = null;
    	String mimeType = null;
    	String returnUrl = null;
    	String op = null;
    	String setWindowId = null;     	
        String mode = null;
        String type = null;

        // Parameters come from the raw query string, and each control parameter is removed from
        // this map as it is read; whatever is left is rebuilt into pageParams and forwarded on
        // every redirect, so anything not removed here travels on.
        reqQueryStringParams = URLParser.parseQueryString(request.getQueryString());
        
        // Anything in this group is command parameters used to control our output
        tempStr = getParameterString(reqQueryStringParams.remove("objectStoreName"));
        // objectStoreName wins and is label-decoded; objectStoreId is read, without label
        // decoding, only when objectStoreName is missing or empty. In the other case objectStoreId
        // is never removed, so it stays in the map and is forwarded with pageParams.
        if(tempStr == null || tempStr.length() == 0)
        	objectStoreName = getParameterString(reqQueryStringParams.remove("objectStoreId"));
        else    
        	objectStoreName = WcmEncodingUtil.decodeLabel(tempStr);
        
        id = getParameterString(reqQueryStringParams.remove("id"));
    	vsId = getParameterString(reqQueryStringParams.remove("vsId"));
    	mimeType = getParameterString(reqQueryStringParams.remove("mimeType"));
        op = getParameterString(reqQueryStringParams.remove("op"));
        type = getParameterString(reqQueryStringParams.remove("type"));
        // type defaults to document; only the value workflow (any case) together with op=offline
        // selects the workflow-step branch below.
        if(type == null || type.length() == 0)
        	type = "document";
        // The value is thrown away; removing the key only keeps objectType out of the forwarded
        // pageParams.
        getParameterString(reqQueryStringParams.remove("objectType"));
        
        mode = getParameterString(reqQueryStringParams.remove("mode"));
        // returnUrl is URL-decoded once by getParameterString and path-decoded here;
        // addSystemURLParameters URL-encodes it again when it builds a redirect.
        tempStr = getParameterString(reqQueryStringParams.remove("returnUrl"));
        returnUrl = WcmEncodingUtil.decodePath(tempStr);
    	setWindowId = getParameterString(reqQueryStringParams.remove("setWindowId"));

        try
        {
        	// global.baseUrl from the data store prefixes every redirect and the error page; the
        	// credentials supply both the content session and, later, the process engine session.
        	WcmDataStore wDataStore = WcmDataStore.get(getServletContext(), request, true);
        	String baseUrl = (String) wDataStore.getValue("global.baseUrl");
        	WcmServerCredentials wServerCredentials = wDataStore.getServerCredentials();
        	if ( wServerCredentials != null )
        	{
            	Session session = wServerCredentials.getSession();
				try
				{
	            	// Offline workflow steps are addressed by queue name and work object number,
	            	// so this branch skips the object-store checks and document lookup. queueName
	            	// and wobNum set on cmdParams here are what later makes getContentFromManifest
	            	// add workflow data to the manifest.
	            	if(op != null && op.equalsIgnoreCase("offline") && type.equalsIgnoreCase("workflow"))
	            	{
	            		tempStr = getParameterString(reqQueryStringParams.remove("queueName"));
	            		String queueName = WcmEncodingUtil.decodeLabel(tempStr);
	            		String wobNum = getParameterString(reqQueryStringParams.remove("wobNum"));
	            		ObjectRef cmdParams = new ObjectRef();
	            		cmdParams.setValue("mode",mode);
	            		cmdParams.setValue("baseUrl",baseUrl);
	            		cmdParams.setValue("command",op);
	            		cmdParams.setValue("queueName",queueName);
	            		cmdParams.setValue("wobNum",wobNum);
	            		takeWorkflowStepOffline(request, response, wServerCredentials, cmdParams);
	            	}
	            	else
	            	{
	            		// Checks run in this order: an object store is required, then at least one
	            		// of id or vsId, then vsId whenever id is the keyword current or release.
	            		// Example: id=current with no vsId fails the third check, which reuses the
	            		// message key of the second.
	            		if (objectStoreName == null)
	            		{
	            			throw new WcmException("server.GetFormTemplateServlet.invalidQueryStringParameters1", "Invalid query string parameters. The {0} is required.","objectStoreId");
	            		}
	            		// if id is null, vsId must be set.
	            		if ((id == null) && (vsId == null))
	            		{
	            			throw new WcmException("server.GetFormTemplateServlet.invalidQueryStringParameters3", "Invalid query string parameters. The {0} and/or {1} need to be supplied.","vsId", "id");
	            		}
	
	            		// If id is "current" or "release", vsId must be passed in.
	            		if ((id != null) && (id.equalsIgnoreCase("current") || id.equalsIgnoreCase("release")) && (vsId == null))
	            		{
	            			throw new WcmException("server.GetFormTemplateServlet.invalidQueryStringParameters3", "Invalid query string parameters. The {0} and/or {1} need to be supplied.","vsId","id");
	            		}
	
	              		ObjectStore objStore = ObjectFactory.getObjectStore(objectStoreName, session);
	              		
	              		// doc and vs are resolved together. The keywords current and release match
	              		// in any case and are replaced by the concrete document id, because
	              		// cmdParams and every redirect carry that id; an explicit id loads the
	              		// document and takes its own version series, so vsId is not used for the
	              		// lookup then.
	              		Document doc = null;
	              		VersionSeries vs = null;
	
	              		// id needs to be set
	              		if((id != null) && (id.length() > 0))
	              		{
	              			if(id.equalsIgnoreCase("current"))
	              			{
	              				vs = (VersionSeries) objStore.getObject(BaseObject.TYPE_VERSIONSERIES, vsId);
	              				doc = vs.getCurrentVersion();
	              				// pull out the id, since it is used in several places
	              				id = doc.getId();
	              			}
	              			else if(id.equalsIgnoreCase("release"))
	              			{
	              				vs = (VersionSeries) objStore.getObject(BaseObject.TYPE_VERSIONSERIES, vsId);
	              				doc = vs.getReleasedVersion();
	              				// This document has no released version
	              				if (doc == null)
	              				{
	              					throw new WcmException("server.GetFormTemplateServlet.noReleaseVersion","This document has no released version.");
	              				}
	              				// pull out the id, since it is used in several places
	              				id = doc.getId();
	              			}
	              			else
	              			{
	              				doc =(Document) objStore.getObject(BaseObject.TYPE_DOCUMENT, id);
	              				vs = doc.getVersionSeries();
	              			}
	              		}
	              		// by default, get the released version
	              		else
	              		{
	              			// With no id, or an empty one, the released version is preferred and
	              			// the current version is the fallback, unlike id=release, which throws
	              			// when nothing has been released.
	              			vs = (VersionSeries) objStore.getObject(BaseObject.TYPE_VERSIONSERIES, vsId);
	              			doc = vs.getReleasedVersion();
	              			
	              			// No released version, get the current version
	              			if(doc == null)
	              			{
	              				doc = vs.getCurrentVersion();
	              			}
	
	              			// pull out the id, since it is used in several places
	              			id = doc.getId();
	              		}
	              		
	              		// A mimeType parameter from the request overrides the document's MimeType
	              		// property and therefore decides which handler runs.
	              		if(mimeType == null || mimeType.length() <= 0)
	              			mimeType = ((ReadableMetadataObject) doc).getPropertyStringValue("MimeType");
	              		
	            		// Carries the resolved id, the store name and type document; the extra
	            		// values set on it are read back by the handlers, by
	            		// addSystemURLParameters and by getContentFromManifest.
	            		ObjectRef cmdParams = new ObjectRef(objectStoreName, id, vsId, null, "document");
	            		cmdParams.setValue("mimeType",mimeType);
						cmdParams.setValue("mode",mode);
						cmdParams.setValue("returnUrl",returnUrl);
						cmdParams.setValue("setWindowId",setWindowId);
	            		cmdParams.setValue("baseUrl",baseUrl);
	            		cmdParams.setValue("command",op);
	            		
	                 	// We need the concatenated string
	            		cmdParams.setValue("pageParams",(URLParser.buildQueryString(reqQueryStringParams)).toString());
	            		
	            		// If the mimeType is application/x-filenet-itxformtemplate, lets try to open the Form Data Entry page
	                	if(mimeType.equals("application/x-filenet-itxformtemplate"))
	                	{
	                		// The four MIME types are compared exactly and case-sensitively; each
	                		// handler either redirects, packages the form, or throws into the
	                		// catch below.
	                		handleFormTemplate(request, response, wServerCredentials, objStore, doc, cmdParams);
	                	}
	            		// If the mimeType is application/x-filenet-workflowpolicy, lets try to open the Form Data Entry page
	                	else if(mimeType.equals("application/x-filenet-workflowpolicy"))
	                	{
	                		handleWorkflowPolicy(request, response, wServerCredentials, objStore, doc, cmdParams);
	                	}
	                	else if(mimeType.equals("application/x-filenet-documentpolicy"))
	                	{
	                		handleDocumentPolicy(request, response, wServerCredentials, doc, cmdParams);
	                	}
	                	else if(mimeType.equals("application/x-filenet-formdata"))
	                	{
	                		handleFormData(request, response, wServerCredentials, objStore, vs, doc, cmdParams);
	                	}
	            	}
				}
				catch ( BadReferenceException bre )
				{
					// Thrown inside the outer try, so this WcmException still reaches the catch
					// below and is shown as an error page.
					throw new WcmException("server.GetFormTemplateServlet.objectNotFound","Object not found.");
				}
        	}
        }
    	catch(Exception e)
    	{
    		// Every failure in this method, validation errors included, ends as the HTML page from
    		// renderException rather than as a servlet error.
    		renderException(request, response, e);
    	}
    }

    /**
     * Opens a form template through its FormPolicies list. The count after filtering picks the
     * route: zero goes to DocumentForm.jsp with mode nopolicy, one is routed by the policy's
     * FormType (Workflow or any other value, handled as a document policy), and more than one goes
     * to SelectPolicy.jsp so the user picks a policy.
     */
    private void handleFormTemplate(HttpServletRequest request, HttpServletResponse response, WcmServerCredentials serverCredentials, ObjectStore objStore, Document doc, ObjectRef cmdParams) throws Exception
    {
    	String outUrl = null;
    	Document policyDoc = null;

    	String baseUrl = (String)cmdParams.getValue("baseUrl");
    	String op = (String)cmdParams.getValue("command");

    	// Only a non-null list is processed; an empty list reaches the zero-policy branch.
    	Values formPolicies = (Values) (((ReadableMetadataObject) doc).getPropertyValue("FormPolicies"));
    	if(formPolicies != null)
    	{
    		// Filter the policies when more than one is assigned
    		int policyCount = formPolicies.size();
    		// PolicyUtil filters only when more than one policy is assigned, and the recount
    		// decides the branch. Example: three assigned policies filtered down to one take the
    		// single-policy path; filtered to none they take the nopolicy path.
    		if(policyCount > 1)
    		{
    			formPolicies = PolicyUtil.filterFormPolicies(formPolicies);
    			policyCount = formPolicies.size();
    		}
    		if(policyCount < 1)
    		{
	    		outUrl = baseUrl + "/properties/DocumentForm.jsp?" + "objectStoreName" + "=" + WcmEncodingUtil.encodeLabel(cmdParams.objectStoreName) +"&" + "id" + "=" + cmdParams.objectId;
        		// Overrides any mode from the request, because addSystemURLParameters reads mode
        		// from cmdParams when it appends the system parameters.
        		cmdParams.setValue("mode", "nopolicy");
        		outUrl = addSystemURLParameters(outUrl, cmdParams);
        		response.sendRedirect(outUrl);
    		}
    		else if(policyCount == 1)
    		{
    			// The single entry is unwrapped from the Values list to the policy Document, whose
    			// FormType selects the branch.
    			policyDoc = (Document) ((Value) formPolicies.get(0)).getValue();
    			String formType = ((ReadableMetadataObject) policyDoc).getPropertyStringValue("FormType");
    			
    			// A policy without a FormType ends the method here, before any redirect is sent.
    			if(formType == null)
    				return; // skip this one
    			
        		String docTitle = null;
    			
    			// For a workflow policy, op=offline hands this template (as templateDoc) and the
    			// policy to takeWorkflowPolicyOffline; otherwise the definition document named by
    			// FormPolicyWorkflowId is loaded and its VWVersion finds the launch step processor
    			// to redirect to.
    			if(formType.equals("Workflow"))
    			{
    				// Look for the Launch Step and offline its requested template
    		    	if(op != null && op.equalsIgnoreCase("offline"))
    		    	{
    		    		// We found the proper FormPolicy
    		    		takeWorkflowPolicyOffline(request, response, serverCredentials, policyDoc, doc, cmdParams);
    		    		return;
    		    	}

    		    	// Get the Workflow Definition object
    		    	String workflowId = ((ReadableMetadataObject) policyDoc).getPropertyStringValue("FormPolicyWorkflowId");
    		    	Document workflowDef = (Document) objStore.getObject(BaseObject.TYPE_DOCUMENT, workflowId);
    		    	String workflowVersion = workflowDef.getPropertyStringValue("VWVersion");

    		    	// Intercepting the Launch Step processor request...
    		    	String launchStepProcessorId = getLaunchProcessorId(serverCredentials, workflowVersion);

    		    	// Now redirect to the launch step processor
    				docTitle = ((ReadableMetadataObject) doc).getPropertyStringValue("DocumentTitle");
    		    	// The template goes as id and the policy separately as policyObjectStoreName
    		    	// and policyId; the policy's own object store id is used, while the template
    		    	// keeps the store name from the request.
    		    	outUrl = baseUrl + "/getProcessor" + "?" + "processorType" + "=" + "launch"
    						+ "&" + "workflowVersion" + "=" + WcmEncodingUtil.encodeLabel(workflowVersion)
    						+ "&" + "stepProcId" + "=" + launchStepProcessorId
    						+ "&" + "objectStoreName" + "=" + WcmEncodingUtil.encodeLabel(cmdParams.objectStoreName)
    						+  "&" + "id" + "=" + cmdParams.objectId
    						+ "&" + "label" + "=" + WcmEncodingUtil.encodeLabel(docTitle)
    						+ "&" + "policyObjectStoreName" + "=" + WcmEncodingUtil.encodeLabel(((BaseObject) policyDoc).getObjectStoreId())
    						+ "&" + "policyId" + "=" + ((BaseObject) policyDoc).getId()
    						;
    				outUrl = addSystemURLParameters(outUrl, cmdParams);
    				response.sendRedirect(outUrl);
    			}
    			else
    			{
    				// Look for the Data Object and offline its requested template
    		    	if(op != null && op.equalsIgnoreCase("offline"))
    		    	{
    		    		// We found the proper FormPolicy
    		    		takeDocumentPolicyOffline(request, response, serverCredentials, policyDoc, doc, cmdParams);
    		    		return;
    		    	}

    				// Non-workflow policies with an online request open DocumentForm.jsp with the
    				// template and policy ids and no data id; offline requests have already left
    				// through takeDocumentPolicyOffline.
    				outUrl = baseUrl + "/properties/DocumentForm.jsp" + "?" + "objectStoreName" + "=" + WcmEncodingUtil.encodeLabel(cmdParams.objectStoreName)
    					+  "&" + "id" + "=" + cmdParams.objectId
						+ "&" + "policyObjectStoreName" + "=" + WcmEncodingUtil.encodeLabel(((BaseObject) policyDoc).getObjectStoreId())
						+ "&" + "policyId" + "=" + ((BaseObject) policyDoc).getId()
    						;
					outUrl = addSystemURLParameters(outUrl, cmdParams);
    				response.sendRedirect(outUrl);
    			}
    		}
    		else
    		{
    			// When there is more that one form policy assigned, we will allow the user to select the one.
    			String docTitle = ((ReadableMetadataObject) doc).getPropertyStringValue("DocumentTitle");
    			// The document title fills both label and path, and mimeType is fixed to the
    			// template type; the mode from the request is kept unchanged.
    			outUrl = baseUrl + "/select/SelectPolicy.jsp" + "?" + "objectStoreName" + "=" + WcmEncodingUtil.encodeLabel(cmdParams.objectStoreName)
                	+  "&" + "id" + "=" + cmdParams.objectId
                	+ "&" + "label" + "=" + WcmEncodingUtil.encodeLabel(docTitle)
                	+ "&" + "mimeType" + "=" + "application/x-filenet-itxformtemplate"
					+ "&" + "path" + "=" + WcmEncodingUtil.encodeLabel(docTitle);
				outUrl = addSystemURLParameters(outUrl, cmdParams);
				response.sendRedirect(outUrl);
    		}
    	}
    }

    /**
     * Opens saved form data, whose ITXFormTemplate property names its template and FormPolicy its
     * policy. A mode is first derived from the user's rights, the reservation and the version;
     * then either a warning page is shown, or the request is routed by policy type to the launch
     * processor, the form page, or offline packaging.
     */
    private void handleFormData(HttpServletRequest request, HttpServletResponse response, WcmServerCredentials serverCredentials, ObjectStore objStore, VersionSeries vs, Document doc, ObjectRef cmdParams) throws Exception
    {
    	Document formTemplateDoc = null;
    	Document policyDoc = null;
    	Document workflowDef = null;
    	String outUrl = null;
    	Locale clientLocale = WcmStringResources.getClientLocale(request);
    	String baseUrl = (String)cmdParams.getValue("baseUrl");
    	String op = (String)cmdParams.getValue("command");

    	Object formTemplateValue = ((ReadableMetadataObject) doc).getPropertyValue("ITXFormTemplate");

    	// Checked before any rights test, so data without a template fails with this message for
    	// every user.
    	if (formTemplateValue == null)
		{
		    throw new WcmException("server.GetFormTemplateServlet.noFormTemplateObject", "Form Template object not found.");
		}
    	WcmString wErrorMessage = null;
    	// Traced cases: with minor-version rights and no reservation, mode stays as requested;
    	// reserved by another user gives checkedout; reserved by this user with no minor-version
    	// right on the reservation gives permissions if content can be viewed, otherwise an error;
    	// reserved with no reservation object gives an error; without minor-version rights on the
    	// document, view-content gives permissions and anything less gives an error.
    	long accessMask = doc.getUserAccess().asMask();
    	if( (accessMask & Permission.RIGHT_MINOR_VERSION) == Permission.RIGHT_MINOR_VERSION  )
    	{
    		boolean isReserved = ((ReadableMetadataObject) vs).getPropertyBooleanValue("IsReserved");
    		if(isReserved)
    		{
    			// get the reservation object
    			Document rDoc = ((VersionableObject) doc).getReservation();
    			if(rDoc != null)
    			{
    				// Only Creator is requested, so the first list item is that property; it is
    				// compared case-insensitively with the user's short name.
    				List rList = ((ReadableMetadataObject) rDoc).getProperties(new String[] {"Creator"});
    				
    				String creator = ((Property) rList.get(0)).getStringValue();
    				if(!creator.equalsIgnoreCase(serverCredentials.getUserShortName()))
    				{
    		    		cmdParams.setValue("mode", "checkedout");
    				}
    				else
    				{
        				long rMask = rDoc.getUserAccess().asMask();
        				
        				if( (rMask & Permission.RIGHT_MINOR_VERSION) != Permission.RIGHT_MINOR_VERSION  )
        				{
        					if( (rMask & Permission.RIGHT_VIEW_CONTENT) == Permission.RIGHT_VIEW_CONTENT  )
        					{
            			    	cmdParams.setValue("mode", "permissions");
        					}
        					else
        					{
    			    			wErrorMessage = new WcmString(clientLocale, "server.GetFormTemplateServlet.DoNotHavePermissionError", "User does not have permission to access this form data");
        					}
        				}
    				}
    			}
    			else
    			{
        			wErrorMessage = new WcmString(clientLocale, "server.GetFormTemplateServlet.CannotAcessCheckedoutFormData", "Cannot access the checked out form data.");
    			}
    		}
    	}
    	else if( (accessMask & Permission.RIGHT_VIEW_CONTENT) == Permission.RIGHT_VIEW_CONTENT  )
    	{
	    	cmdParams.setValue("mode", "permissions");
    	}
    	else
    	{   			    
			wErrorMessage = new WcmString(clientLocale, "server.GetFormTemplateServlet.DoNotHavePermissionError", "User does not have permission to access this form data");
    	}
		// Runs after the rights checks and overrides their mode: opening any version other than
		// the current one sets mode privious. The mode is used only on the redirect paths, not on
		// the warning page.
		Document currentVersion = vs.getCurrentVersion();
		if(!cmdParams.objectId.equals(currentVersion.getId()))
		{
			cmdParams.setValue("mode", "privious");
		}

    	// If we cannot read this form data for one reason or another, we will stop the process here
    	if(wErrorMessage != null)
    	{
			// The warning page receives a localized title, path label, document title and message;
			// addSystemURLParameters is not applied here, so mode and forwarded parameters are
			// dropped.
			WcmString wTitle = new WcmString(clientLocale, "server.GetFormTemplateServlet.ErrorTitle", "Error");
			WcmString wLabel = new WcmString(clientLocale, "server.GetFormTemplateServlet.FormData", "Form Data");
    		String docTitle = ((ReadableMetadataObject) doc).getPropertyStringValue("DocumentTitle");

    		outUrl = baseUrl + "/operations/WcmWarningPrompt.jsp" + "?" + "title" + "=" + WcmEncodingUtil.encodeLabel(wTitle.toString()) 
	    		+ "&" + "path" + "=" + WcmEncodingUtil.encodeLabel(wLabel.toString())
	    		+ "&" + "pathValue" + "=" + WcmEncodingUtil.encodeLabel(docTitle)
	    		+ "&" + "warning" + "=" + WcmEncodingUtil.encodeLabel(wErrorMessage.toString(clientLocale))
	    		;
    		response.sendRedirect(outUrl);
    	}
    	else
    	{
	    	// Look for its form template
	    	formTemplateDoc = (Document) formTemplateValue;
	    	// Get form template id
	    	String formTemplateId = ((BaseObject) formTemplateDoc).getId();
	    	
	    	// Now check the Form Policy
	    	Object formPolicyValue = ((ReadableMetadataObject) doc).getPropertyValue("FormPolicy");
	    	
	    	// Data with no FormPolicy, or a policy without FormType, ends here without a redirect.
	    	if (formPolicyValue == null)
	    		return;
	    	
	    	policyDoc = (Document) formPolicyValue;
	    	String formType = ((ReadableMetadataObject) policyDoc).getPropertyStringValue("FormType");
	    	
	    	if(formType == null)
	    		return;
	    	
    	
	    	String policyId = ((BaseObject) policyDoc).getId();
	    	String dataObjStoreNameEnc = WcmEncodingUtil.encodeLabel(cmdParams.objectStoreName);
	    	
	    	// Workflow data is split by its FormPolicyStepDescriptor: the value
	    	// Workflow:Launch:Saved reopens the launch step, anything else (null included) opens
	    	// the form page in workflow context.
	    	if(formType.equals("Workflow"))
	    	{
		    	// Look for the associated step for the Data Object
		    	String stepRefStr = ((ReadableMetadataObject) doc).getPropertyStringValue("FormPolicyStepDescriptor");
		    	
		    	// Look for the first step (launch step 0)
		    	if( (stepRefStr != null) && (stepRefStr.equals("Workflow:Launch:Saved")) )
		    	{
			    	// Get the Workflow Definition object
			    	String workflowId = ((ReadableMetadataObject) policyDoc).getPropertyStringValue("FormPolicyWorkflowId");
			    	// The definition named by the policy is loaded from the data's own object
			    	// store; the launch URL carries the template as id and the data as dataId,
			    	// both qualified with the data's store name.
			    	workflowDef = (Document) objStore.getObject(BaseObject.TYPE_DOCUMENT, workflowId);
			    	String workflowVersion = workflowDef.getPropertyStringValue("VWVersion");

			    	// Intercepting the Launch Step processor request...
			    	String launchStepProcessorId = getLaunchProcessorId(serverCredentials, workflowVersion);
			    	
			    	// Now redirect to the launch step processor
			    	outUrl = baseUrl + "/getProcessor" + "?" + "processorType" + "=" + "launch"
							+ "&" + "workflowVersion" + "=" + WcmEncodingUtil.encodeLabel(workflowVersion)
							+ "&" + "stepProcId" + "=" + launchStepProcessorId
							+ "&" + "objectStoreName" + "=" + dataObjStoreNameEnc
							+  "&" + "id" + "=" + formTemplateId
							+ "&" + "dataObjectStoreName" + "=" + dataObjStoreNameEnc
							+ "&" + "dataId" + "=" + cmdParams.objectId
							+ "&" + "policyObjectStoreName" + "=" + WcmEncodingUtil.encodeLabel(((BaseObject) policyDoc).getObjectStoreId())
							+ "&" + "policyId" + "=" + policyId
							;
	    	        outUrl = addSystemURLParameters(outUrl, cmdParams);
			    	response.sendRedirect(outUrl);
		    	}
		    	else
		    	{
		    		// FormPolicyLaunchedWorkflowNumber links the data to a workflow. Example:
		    		// number set and workflow still running gives mode workflow; number set but no
		    		// active roster entry clears the property, deletes the matching FormProxy and
		    		// leaves the mode alone; no number leaves the mode alone.
		    		String workflowNumStr = ((ReadableMetadataObject) doc).getPropertyStringValue("FormPolicyLaunchedWorkflowNumber");
		    		if( (workflowNumStr != null) && (!isWorkflowRunning(request, serverCredentials, workflowNumStr)) )
		    		{
		    			// The workflow is no longer running, clear the link and remove its proxy
						Properties props = ObjectFactory.getProperties();
						// Setting the property to a null object value and saving it on the data
						// document removes the workflow link.
						Property prop = ObjectFactory.getProperty("FormPolicyLaunchedWorkflowNumber");
						prop.setValue((BaseObject) null);
						props.add(prop);
		    			((WriteableMetadataObject) doc).setProperties(props);
		    			// The FormProxy lookup uses the store's name, the policy id and the old
		    			// workflow number; workflowNumStr is then nulled so the mode below is not
		    			// switched to workflow.
		    			deleteFormProxy(request, serverCredentials, ((BaseObject)objStore).getName(), policyId, workflowNumStr);
		    			workflowNumStr = null;
		    		}
			    	outUrl = baseUrl + "/properties/DocumentForm.jsp" + "?" + "objectStoreName" + "=" + dataObjStoreNameEnc
							+ "&" + "id" + "=" + formTemplateId
							+ "&" + "dataObjectStoreName" + "=" + dataObjStoreNameEnc
							+ "&" + "dataId" + "=" + cmdParams.objectId
			    			+ "&" + "type" + "=" + formType
			    			+ "&" + "stepRef" + "=" + WcmEncodingUtil.encodeLabel(stepRefStr)
							+ "&" + "policyObjectStoreName" + "=" + WcmEncodingUtil.encodeLabel(((BaseObject) policyDoc).getObjectStoreId())
							+ "&" + "policyId" + "=" + policyId
							;
	        		// While the linked workflow still runs, workflow replaces both the
	        		// rights-based mode and privious.
	        		if(workflowNumStr != null)
	        		{
			    		cmdParams.setValue("mode", "workflow");
	        		}
	        		outUrl = addSystemURLParameters(outUrl, cmdParams);
					response.sendRedirect(outUrl);
		    	}
	    	}
	    	else
	    	{
	            // Look for the Data Object and offline its requested template
		    	if(op != null && op.equalsIgnoreCase("offline"))
		    	{
		    		// We found the proper FormPolicy
		    		takeDocumentDataOffline(request, response, serverCredentials, policyDoc, formTemplateDoc, doc, cmdParams);
		    		return;
		    	}

	    		// Online document-policy data opens DocumentForm.jsp with template, data and
	    		// policy ids; offline requests left above through takeDocumentDataOffline, which
	    		// loads this document as existing data.
	    		outUrl = baseUrl + "/properties/DocumentForm.jsp" + "?" + "objectStoreName" + "=" + dataObjStoreNameEnc
					+  "&" + "id" + "=" + formTemplateId
					+ "&" + "dataObjectStoreName" + "=" + dataObjStoreNameEnc
					+  "&" + "dataId" + "=" + cmdParams.objectId
					+ "&" + "policyObjectStoreName" + "=" + WcmEncodingUtil.encodeLabel(((BaseObject) policyDoc).getObjectStoreId())
					+ "&" + "policyId" + "=" + policyId
					;
		        outUrl = addSystemURLParameters(outUrl, cmdParams);
		    	response.sendRedirect(outUrl);
	    	}
    	}
    }

    /**
     * Finds FormProxy custom objects for one policy and launched workflow number with an XML
     * search, converts the result with WcmAdoTransform.xsl, and deletes the first result node that
     * has an id child. Any exception from search, transform or delete is caught and dropped, so
     * the caller goes on whether or not a proxy was removed.
     */
    private void deleteFormProxy(HttpServletRequest request, WcmServerCredentials serverCredentials, String objStoreName, String policyId, String workflowNumStr)
    throws Exception
    {
	    try
	    {
	        StringBuffer searchRequest = new StringBuffer();
	
	
	    	// The policy id is placed inside Object(...) and the workflow number inside a quoted
	    	// literal of the query; maxrecords caps the search at 100 rows.
	    	searchRequest.append("<request>\n")
				.append("<objectstores mergeoption='union'>\n")
				.append("<objectstore id='")
				.append(objStoreName).append("'/>\n").append("</objectstores>\n")
	    	    .append("<querystatement>")
	    	    .append("select FormPolicy, OIID, Id, ObjectType, FormPolicyLaunchedWorkflowNumber")
				.append(" from customobject c where IsClass(c, FormProxy) and FormPolicy=Object(")
				.append(policyId)
				.append(") and FormPolicyLaunchedWorkflowNumber='")
				.append(workflowNumStr).append("'")
	    	    .append("</querystatement>\n")
				.append("<options maxrecords='100' cursorlocation='client' objectasid='true' />\n")
				.append("</request>");
	
	        Session session = serverCredentials.getSession();
	        String results = null;
	        // executeXML returns the results as XML text, which is parsed into a DOM before the
	        // stylesheet is applied.
	        results = ObjectFactory.getSearch(session).executeXML(searchRequest.toString());
	        
	        org.w3c.dom.Document xmlRequestDoc = WcmXMLUtil.getDocumentFromString(results);
	        
			WcmXSLUtil wXSLUtil = new WcmXSLUtil(WcmStringResources.getClientLocale(request));
			wXSLUtil.setXML(xmlRequestDoc);
			WcmDataStore wDataStore = WcmDataStore.get(getServletContext(), request, true);
			Object localPath = wDataStore.getValue("global.baseLocalPath");
			// The stylesheet path is built from global.baseLocalPath and the platform separator,
			// and the store name is passed as its objectStore parameter.
			wXSLUtil.setXSL(localPath + "WEB-INF" + File.separator + "xsl" + File.separator + "include" + File.separator + "WcmAdoTransform.xsl");
			wXSLUtil.setXSLParameter("objectStore", objStoreName);
	
			xmlRequestDoc = wXSLUtil.transformToDom();
		    Element root = xmlRequestDoc.getDocumentElement();
		    String value = null;
		    // The break below ends the loop after the first deletion, so only one proxy is removed
		    // even when several match.
		    ArrayList proxyNodes = XMLNodeUtil.getSelectNodeList(root, "objectset/customobject");
		    for(int i = 0; i < proxyNodes.size(); i++)
		    {
		    	Node node = (Node) proxyNodes.get(i);
		    	if(node == null)
		    		continue;
		    	
		    	Node childNode = XMLNodeUtil.getChildNode(node,"id");
		    	if(childNode != null) 
		        {
		    		// The id text is the first child of the id element; a childless id element
		    		// throws here, and that is absorbed by the outer catch.
		    		value = childNode.getFirstChild().getNodeValue();
		    		ObjectStore obstore = ObjectFactory.getObjectStore(objStoreName, session);
		            CustomObject customObj = (CustomObject) obstore.getObject(BaseObject.TYPE_CUSTOMOBJECT, value);
		            customObj.delete();
		    		break;
		    	}
		    }
	    }
	    catch(Exception e)
	    {
	    }
    }
    
    /**
     * Opens a workflow policy document, whose FormTemplate is the launch-step template. Without a
     * template a localized warning page is shown; with op=offline the launch step is packaged;
     * otherwise the user goes to the launch step processor of the definition named by
     * FormPolicyWorkflowId.
     */
    private void handleWorkflowPolicy(HttpServletRequest request, HttpServletResponse response, WcmServerCredentials serverCredentials, ObjectStore objStore, Document doc, ObjectRef cmdParams) throws Exception
    {
    	String baseUrl = (String)cmdParams.getValue("baseUrl");
    	String op = (String)cmdParams.getValue("command");

    	// Look for its form template
    	Object formTemplateValue = ((ReadableMetadataObject) doc).getPropertyValue("FormTemplate");
    	if(formTemplateValue == null)
    	{
        	Locale clientLocale = WcmStringResources.getClientLocale(request);
    		WcmString wTitle = new WcmString(clientLocale, "server.GetFormTemplateServlet.Title", "Warning");
    		WcmString wPath = new WcmString(clientLocale, "server.GetFormTemplateServlet.FormPolicy", "Form Policy");
    		WcmString wMsg = new WcmString(clientLocale, "server.GetFormTemplateServlet.NoTemplate", "No Form Template assigned at the Launch step.");
    		String docTitle = ((ReadableMetadataObject) doc).getPropertyStringValue("DocumentTitle");

    		// As on the other warning pages, mode and forwarded parameters are not appended.
    		String outUrl = baseUrl + "/operations/WcmWarningPrompt.jsp" + "?"
	    		+ "title" + "=" + WcmEncodingUtil.encodeLabel(wTitle.toString()) 
	    		+ "&" + "path" + "=" + WcmEncodingUtil.encodeLabel(wPath.toString())
	    		+ "&" + "pathValue" + "=" + WcmEncodingUtil.encodeLabel(docTitle)
	    		+ "&" + "warning" + "=" + WcmEncodingUtil.encodeLabel(wMsg.toString())
	    		;
			response.sendRedirect(outUrl);
			return;
    	}

    	Document formTemplateDoc = (Document) formTemplateValue;

    	// This document is the policy, so it is passed as policyDoc and the FormTemplate value as
    	// templateDoc.
    	if(op != null && op.equalsIgnoreCase("offline"))
    	{
    		takeWorkflowPolicyOffline(request, response, serverCredentials, doc, formTemplateDoc, cmdParams);
    		return;
    	}

    	String templateId = ((BaseObject) formTemplateDoc).getId();
		String docTitle = ((ReadableMetadataObject) formTemplateDoc).getPropertyStringValue("DocumentTitle");
    	String objectStoreNameEnc = WcmEncodingUtil.encodeLabel(cmdParams.objectStoreName);
    	
    	// Intercepting the Launch Step processor request...
    	// Get the Workflow Definition object
    	String workflowId = ((ReadableMetadataObject) doc).getPropertyStringValue("FormPolicyWorkflowId");
    	// The definition document is loaded from the same store as the policy; its VWVersion names
    	// the workflow version for the processor lookup.
    	Document workflowDef = (Document) objStore.getObject(BaseObject.TYPE_DOCUMENT, workflowId);
    	String workflowVersion = workflowDef.getPropertyStringValue("VWVersion");
    	// In the URL below policyId is cmdParams.objectId and the policy store is the template's
    	// encoded store name, since policy and template are taken to share the requested store.
    	String launchStepProcessorId = getLaunchProcessorId(serverCredentials, workflowVersion);

    	// Now redirect to the launch step processor
    	String outUrl = baseUrl + "/getProcessor" + "?" + "processorType" + "=" + "launch"
				+ "&" + "workflowVersion" + "=" + WcmEncodingUtil.encodeLabel(workflowVersion)
				+ "&" + "stepProcId" + "=" + launchStepProcessorId
				+ "&" + "objectStoreName" + "=" + objectStoreNameEnc
				+  "&" + "id" + "=" + templateId
				+ "&" + "label" + "=" + WcmEncodingUtil.encodeLabel(docTitle)
				+ "&" + "policyObjectStoreName" + "=" + objectStoreNameEnc
				+ "&" + "policyId" + "=" + cmdParams.objectId
				;
		outUrl = addSystemURLParameters(outUrl, cmdParams);
		response.sendRedirect(outUrl);
    }

    /**
     * Asks the process engine session for the launch step processor of a workflow version and
     * returns its numeric id as a string. When none is returned the result is null, and string
     * concatenation in the callers puts the text null into the stepProcId parameter.
     */
    public String getLaunchProcessorId(WcmServerCredentials serverCredentials, String workflowVersion) throws Exception
    {
    	String launchStepProcessorId = null;

    	VWSession vwSession = serverCredentials.getVWSession();

    	// Now try to fetch the Launch Step processor
    	VWStepProcessorInfo launchStepProcessor = vwSession.fetchLaunchStepProcessor(workflowVersion);
    	// getId() is an int, turned into decimal text for the URL; for example 12 becomes 12.
    	if(launchStepProcessor != null)
    	{
    		launchStepProcessorId = Integer.toString(launchStepProcessor.getId());
    	}

    	return launchStepProcessorId;
    }

    /**
     * Opens a document policy: its FormTemplate is required, and a missing one throws so doGet
     * renders the error. Offline requests package the template with a new data instance; online
     * ones open DocumentForm.jsp with the template as id and this policy as policyId, both in the
     * requested store.
     */
    private void handleDocumentPolicy(HttpServletRequest request, HttpServletResponse response, WcmServerCredentials serverCredentials, Document policyDoc, ObjectRef cmdParams) throws Exception
    {
    	String baseUrl = (String)cmdParams.getValue("baseUrl");
    	String op = (String)cmdParams.getValue("command");

    	// Look for its form template
    	Object formTemplateValue = ((ReadableMetadataObject) policyDoc).getPropertyValue("FormTemplate");
    	if(formTemplateValue != null)
    	{
	    	Document formTemplateDoc = (Document) formTemplateValue;
	    	
	    	if(op != null && op.equalsIgnoreCase("offline"))
	    	{
	    		takeDocumentPolicyOffline(request, response, serverCredentials, policyDoc, formTemplateDoc, cmdParams);
	    		return;
	    	}

	    	String templateId = ((BaseObject) formTemplateDoc).getId();
	    	String policyObjectStoreNameEnc = WcmEncodingUtil.encodeLabel(cmdParams.objectStoreName);
	    	String policyId = cmdParams.objectId;
	    	// Template and policy share the encoded requested store name, and no data id is sent.
	    	String outUrl = baseUrl + "/properties/DocumentForm.jsp" + "?" + "objectStoreName" + "=" + policyObjectStoreNameEnc
    			+ "&" + "id" + "=" + templateId
				+ "&" + "policyObjectStoreName" + "=" + policyObjectStoreNameEnc
				+ "&" + "policyId" + "=" + policyId
	    		;
            outUrl = addSystemURLParameters(outUrl, cmdParams);
			response.sendRedirect(outUrl);
    	}
    	else
    	{
    		throw new WcmException("server.GetFormTemplateServlet.noFormTemplate", "Form Template not found.");
    	}
    }
    
    /**
     * Builds an offline package for a new document-policy form: the policy content is loaded into
     * a DocumentPolicy, a Form under the user's credentials and client locale is bound to the
     * template, the entry template named by the policy feeds doMapFormFields, and
     * getContentDocumentPolicy streams the zip with no data document, which the manifest records
     * as new.
     */
    private void takeDocumentPolicyOffline(HttpServletRequest request, HttpServletResponse response, WcmServerCredentials serverCredentials, Document policyDoc, Document templateDoc, ObjectRef cmdParams) throws Exception
    {
    	Session session = serverCredentials.getSession();
    	ObjectStore objectStore = ObjectFactory.getObjectStore(cmdParams.objectStoreName, session);
    	
    	// Here I need to get the DocumentPolicy object stored in this document object
    	DocumentPolicy docPolicy = new DocumentPolicy();
    	// The policy document's content stream is read here, so the policy's settings come from
    	// its content, not its properties.
    	docPolicy.doLoadFromStream(policyDoc.getContent());
    	
    	// Get client locale
    	Locale locale = WcmStringResources.getClientLocale(request);
    	// Get Workplace context
		UserContext uc = new UserContext(getServletContext(), request, response, serverCredentials.getUser(), serverCredentials.getPassword(), "Workplace", locale);
		// Create the form	
		AbstractForm form = new Form(uc);
		
		if(form != null)
		{
			SourceFactory factory = form.getSourceFactory();
			
			// Load template object
	    	String templateId = objectStore.getId() + "." + templateDoc.getId();
	    	// Template sources are addressed as object store id, a dot, then document id; the
	    	// store id comes from objectStore.getId(), not from the store name in cmdParams.
	    	form.setTemplateSource(factory.createLocalTemplateSource(templateId));
	    	
	    	// Get the entryTemplate object
	    	WcmEntryTemplate wcmEntryTemplate = new WcmEntryTemplate();
	    	ObjectRef entryTemplateRef = docPolicy.getEntryTemplateData();
	    	// getDocumentObject turns current or release in the entry template reference into a
	    	// concrete id and writes it back into that reference.
	    	Document doc = getDocumentObject(objectStore, entryTemplateRef);
	    	wcmEntryTemplate.doLoadFromStream(doc.getContent());
	    	
	    	// Now, move my data to the form
			FormProcessor formProcessor = new FormProcessor();
			Data formData = form.getData();
			// formData is the Form's own data object, so whatever doMapFormFields writes into it
			// is what the manifest embeds later.
			formProcessor.doMapFormFields(docPolicy, wcmEntryTemplate, formData);

			// Now, lets get the form content and its document type
	    	getContentDocumentPolicy(request, response, templateDoc, policyDoc, null, formData, cmdParams);
		}
		else
		{
			throw new WcmException("server.GetFormTemplateServlet.NoForm", " No Form object created.");
		}
    }
    
    /**
     * Same steps as takeDocumentPolicyOffline plus the saved data: the data document is added as a
     * local data source, the form is marked ExistingForm, and its properties XML, store name and
     * id go to doMapFormFields. The data document is then passed to packaging, so the manifest
     * records it as existing and copies its content.
     */
    private void takeDocumentDataOffline(HttpServletRequest request, HttpServletResponse response, WcmServerCredentials serverCredentials, Document policyDoc, Document templateDoc, Document dataDoc, ObjectRef cmdParams) throws Exception
    {
    	Session session = serverCredentials.getSession();
    	ObjectStore objectStore = ObjectFactory.getObjectStore(cmdParams.objectStoreName, session);
    	
    	// Here I need to get the DocumentPolicy object stored in this document object
    	DocumentPolicy docPolicy = new DocumentPolicy();
    	docPolicy.doLoadFromStream(policyDoc.getContent());

    	// Get client locale
    	Locale locale = WcmStringResources.getClientLocale(request);
    	// Get Workplace context
		UserContext uc = new UserContext(getServletContext(), request, response, serverCredentials.getUser(), serverCredentials.getPassword(), "Workplace", locale);
		// Create the form	
		AbstractForm form = new Form(uc);
		
		if(form != null)
		{
			SourceFactory factory = form.getSourceFactory();
	    	// Load template object
	    	String templateId = objectStore.getId() + "." + templateDoc.getId();
	    	// Uses the same store-id-dot-document-id form as the data source id further down.
	    	form.setTemplateSource(factory.createLocalTemplateSource(templateId));

	    	// Get the entryTemplate object
	    	WcmEntryTemplate wcmEntryTemplate = new WcmEntryTemplate();
	    	ObjectRef entryTemplateRef = docPolicy.getEntryTemplateData();
	    	Document doc = getDocumentObject(objectStore, entryTemplateRef);
	    	wcmEntryTemplate.doLoadFromStream(doc.getContent());

	    	// Load data object
	    	String dataId = objectStore.getId() + "." + dataDoc.getId();
	    	// Appended after the template source is set; setFormState then marks the form as
	    	// holding existing data before its data is read.
	    	form.appendDataSource(factory.createLocalDataSource(dataId));
	    	form.setFormState(FormState.ExistingForm);
	    	
	    	// Now, move my data to the form
			FormProcessor formProcessor = new FormProcessor();
			Data formData = form.getData();
			// Passing null to getPropertiesXML is forwarded unchanged; the returned text is parsed
			// to a DOM for doMapFormFields.
			String dataObjXml = ((ReadableMetadataObject) dataDoc).getPropertiesXML(null);
			org.w3c.dom.Document wDomDoc = WcmXMLUtil.getDocumentFromString(dataObjXml);
			formProcessor.doMapFormFields(docPolicy, wcmEntryTemplate, formData, wDomDoc, cmdParams.objectStoreName, ((BaseObject) dataDoc).getId());

			// Now, lets get the form content and its document type
	    	getContentDocumentPolicy(request, response, templateDoc, policyDoc, dataDoc, formData, cmdParams);
		}
		else
		{
			throw new WcmException("server.GetFormTemplateServlet.NoForm", " No Form object created.");
		}
    }
    
    /**
     * Packages the launch step of a workflow policy for offline use. The policy content becomes a
     * WorkflowPolicy and the form is bound to the template; the launch step's entry template, when
     * one is configured, feeds the form data; then a new workflow is created from the definition's
     * VWVersion and its step element and XML are passed to doMapFormFields. A null step element
     * throws.
     */
    private void takeWorkflowPolicyOffline(HttpServletRequest request, HttpServletResponse response, WcmServerCredentials serverCredentials, Document policyDoc, Document templateDoc, ObjectRef cmdParams) throws Exception
    {
    	Session session = serverCredentials.getSession();
    	ObjectStore objectStore = ObjectFactory.getObjectStore(cmdParams.objectStoreName, session);
    	
    	// Here I need to get the WorkflowPolicy object stored in this document object
    	WorkflowPolicy wfPolicy = new WorkflowPolicy();
    	// The workflow policy is read from the policy document's content stream, as with document
    	// policies.
    	wfPolicy.doLoadFromStream(policyDoc.getContent());

    	// Get client locale
    	Locale locale = WcmStringResources.getClientLocale(request);
    	// Get Workplace context
		UserContext uc = new UserContext(getServletContext(), request, response, serverCredentials.getUser(), serverCredentials.getPassword(), "Workplace", locale);
		// Create the form	
		AbstractForm form = new Form(uc);
		
		if(form != null)
		{
			SourceFactory factory = form.getSourceFactory();
			
			// Load template object
	    	String templateId = objectStore.getId() + "." + templateDoc.getId();
	    	form.setTemplateSource(factory.createLocalTemplateSource(templateId));
	    	
	    	// Now, move my data to the form
			FormProcessor formProcessor = new FormProcessor();
			Data formData = form.getData();
			
			// Now, lets map the Launch step data
	    	// Get the default Launch Step
	    	StepRef stepRef = new StepRef("Workflow", "LaunchStep", "0");
	    	
	    	// Get the entryTemplate object
	    	WcmEntryTemplate wcmEntryTemplate = new WcmEntryTemplate();
	    	// The launch step is always addressed here as sheet Workflow, step LaunchStep, id 0; a
	    	// null entry-template reference skips the entry-template mapping.
	    	ObjectRef entryTemplateRef = wfPolicy.getStepEntryTemplateData(stepRef);
	    	if(entryTemplateRef != null)
	    	{
	    		Document doc = getDocumentObject(objectStore, entryTemplateRef);
	    		wcmEntryTemplate.doLoadFromStream(doc.getContent());
	    		formProcessor.doMapFormFields(wfPolicy, wcmEntryTemplate, formData, stepRef);
	    	}
			
	    	// Now create this workflow
	    	Document defDoc = (Document) objectStore.getObject(BaseObject.TYPE_DOCUMENT, wfPolicy.getWorkflowData().objectId);
	    	// The definition id comes from the policy's workflow data and is looked up in the
	    	// store named in cmdParams; its VWVersion selects the workflow version.
	    	String versionName = defDoc.getPropertyStringValue("VWVersion");
	    	// Every request through this method calls createWorkflow once; no subject is passed,
	    	// so F_Subject is not set.
	    	VWStepElement wob = doCreateWorkflow(serverCredentials, versionName, null);
	    	if(wob != null)
	    	{
	    		// Now, lets map the step data
	    		org.w3c.dom.Document stepDoc = getStepElementXMLDocument(wob);
	    		// Step values are mapped after the entry template, so they are applied last to the
	    		// same form data.
	    		formProcessor.doMapFormFields(wfPolicy, formData, stepRef, wob, stepDoc);
	    	}
	    	else
	    	{
	    		throw new WcmException("server.GetFormTemplateServlet.NoWorkflowCreated", "No Workflow created.");
	    	}

			// Now, lets get the form content and its document type
	    	getContentWorkflowPolicy(request, response, templateDoc, policyDoc, null, formData, cmdParams);
		}
		else
		{
			throw new WcmException("server.GetFormTemplateServlet.NoForm", " No Form object created.");
		}
    }
    
    /**
     * Packages an existing workflow step. The step element found by queue and work object number
     * supplies *F_SourceDoc, the workflow number, sheet name, step name and work order id; these
     * locate the workflow policy, the step's form template and entry template, and any data
     * already saved for this step. Saved data loads as ExistingForm, otherwise only the entry
     * template is mapped; step values are mapped last before the package is streamed.
     */
    private void takeWorkflowStepOffline(HttpServletRequest request, HttpServletResponse response, WcmServerCredentials serverCredentials, ObjectRef cmdParams) throws Exception
    {
    	// Here I will use the queueName and the wobNum to get the workflow information
    	WcmDataStore wDataStore = WcmDataStore.get(getServletContext(), request, true);
    	Session session = serverCredentials.getSession();
		
		WcmEntryTemplate wEntryTemplate = null;
		Document dataDoc = null;
		ObjectRef stepRef = null;
		ObjectStore dataObjectStore = null;
		VersionSeries vs = null;
		Document doc = null;
		StepRef stepCommenRef = null;
		FormProcessor formProcessor = null;

		// Get stepElement using queue Object
		VWStepElement wob = getStepElement(request, serverCredentials, (String)cmdParams.getValue("queueName"), (String)cmdParams.getValue("wobNum"));

		// getStepElement throws rather than returning null when no step is found.
		if ( wob != null )
		{
			// Only a non-empty *F_SourceDoc value leads on; getWorkflowPolicy parses it as
			// colon-separated fields together with the workflow number.
			String guid = (String) wob.getParameterValue("*F_SourceDoc");
			if(guid != null  && guid.length() > 0)
			{
				String wfNumber = wob.getWorkflowNumber();
				Document wfPolicy = getWorkflowPolicy(request, response, wDataStore, guid, wfNumber);
				
				if ( wfPolicy != null )
				{
					WorkflowPolicy wfRevisionPolicy = new WorkflowPolicy();
					wfRevisionPolicy.doLoadFromStream(wfPolicy.getContent());
					stepCommenRef = new StepRef();
					stepCommenRef.sheetName = (String)wob.getParameterValue("*F_ISheetName");
					stepCommenRef.stepName = wob.getStepName();
					// The work order id becomes the step id as decimal text; the step name also
					// goes into cmdParams, where getContentFromManifest reads it for the workflow
					// data.
					stepCommenRef.stepId = Integer.toString(wob.getWorkOrderId());
					cmdParams.setValue("stepName",stepCommenRef.stepName);
					stepRef = wfRevisionPolicy.getStepFormTemplateData(stepCommenRef);
					// Get form template now
					dataObjectStore = ObjectFactory.getObjectStore(stepRef.objectStoreName, session);
					// This path built cmdParams without a store, so it is set here to the
					// template's store; the manifest later records template, policy and data under
					// this name.
					cmdParams.objectStoreName = stepRef.objectStoreName;
					// The version series is always read through stepRef.versionId. Only an
					// objectId exactly current or release is replaced by the concrete id, matched
					// case-sensitively unlike getDocumentObject; any other objectId is kept.
					vs = (VersionSeries) dataObjectStore.getObject(BaseObject.TYPE_VERSIONSERIES, stepRef.versionId);
					if(stepRef.objectId.equals("current"))
					{
						doc = vs.getCurrentVersion();
						stepRef.objectId = ((BaseObject)doc).getId();
					}
					else if(stepRef.objectId.equals("release"))
					{
						doc = vs.getReleasedVersion();
						// This document has no released version
						if (doc == null)
						{
							throw new WcmException("server.GetFormTemplateServlet.noReleaseVersion","This document has no released version.");
						}
						stepRef.objectId = ((BaseObject)doc).getId();
					}
					// Get client locale
					Locale locale = WcmStringResources.getClientLocale(request);
					// Get Workplace context
					UserContext uc = new UserContext(getServletContext(), request, response, serverCredentials.getUser(), serverCredentials.getPassword(), "Workplace", locale);
					// Create the form	
					AbstractForm form = new Form(uc);
					
					if(form != null)
					{
						SourceFactory factory = form.getSourceFactory();
						// Load template object
				    	String formTemplateId = stepRef.objectStoreName + "." + stepRef.objectId;
				    	// The template id is written as store name, a dot, then document id,
				    	// taking the name from the step reference.
				    	form.setTemplateSource(factory.createLocalTemplateSource(formTemplateId));
				    	
				    	// Now, move my data to the form
						formProcessor = new FormProcessor();
						dataDoc = null;
						// Now, lets map the step data
				    	// Get the step Data
				    	wEntryTemplate = new WcmEntryTemplate();

				    	// Without an entry-template reference, neither saved data nor
				    	// entry-template values are loaded, and only the step values below are
				    	// mapped.
				    	ObjectRef entryTemplateRef = wfRevisionPolicy.getStepEntryTemplateData(stepCommenRef);
						if(entryTemplateRef != null)
				    	{
				    		doc = getDocumentObject(dataObjectStore, entryTemplateRef);
				    		wEntryTemplate.doLoadFromStream(doc.getContent());
				    		// Check if a data object is already created?
				    		ObjectRef dataRef = FormQuery.getFormData(wDataStore, stepRef.objectStoreName, stepRef.objectId, stepCommenRef, wfNumber);
				    		// FormQuery looks up data saved for this template, step and workflow
				    		// number; a hit switches the form to existing data and makes dataDoc
				    		// non-null for the manifest.
				    		if(dataRef != null)
				    		{
				            	// Load data object
				    	    	String dataId = dataObjectStore.getId() + "." + dataRef.objectId;
				    	    	// The data source id uses the step template's store id together
				    	    	// with the saved data's id.
				    	    	form.appendDataSource(factory.createLocalDataSource(dataId));
				    	    	form.setFormState(FormState.ExistingForm);
					    		dataDoc = getDocumentObject(dataObjectStore, dataRef);
				    			
				    	    	// Now, move my data to the form
						    	Document doc1 = dataDoc;
								String form1xml = ((ReadableMetadataObject) doc1).getPropertiesXML(null);
								org.w3c.dom.Document wDomDoc = WcmXMLUtil.getDocumentFromString(form1xml);
								// The saved data's properties, its store name and id, and the step
								// reference all go to doMapFormFields.
								formProcessor.doMapFormFields(wfRevisionPolicy, wEntryTemplate, form.getData(), wDomDoc, dataRef.objectStoreName, dataRef.objectId, stepCommenRef);
				    		}
				    		else
				    		{
					    		// Now, move my data to the form
					    		formProcessor.doMapFormFields(wfRevisionPolicy, wEntryTemplate, form.getData());
				    		}
				    	}
						
		    			// Now, lets get the form content and its document type
						org.w3c.dom.Document stepDoc = getStepElementXMLDocument(wob);
		    			Data formData = form.getData();
		    			// Step element values are mapped on every path, after any saved or
		    			// entry-template data.
		    			formProcessor.doMapFormFields(wfRevisionPolicy, formData, stepCommenRef, wob, stepDoc);
				    	// The template is fetched again through stepRef, whose objectId is already
				    	// concrete; the policy document found above is passed as policyDoc.
				    	getContentWorkflowPolicy(request, response, getDocumentObject(dataObjectStore, stepRef), wfPolicy, dataDoc, formData, cmdParams);
					}
				}
			}
		}
    }
    
    /**
     * Finds the workflow policy for a *F_SourceDoc value and workflow number, or returns null. The
     * text is split at its first four colons; for example a:b:S:W:N gives node name a, node id b,
     * store id S, definition id W and name N. The name takes everything after the fourth colon, so
     * it may itself contain colons; with fewer than four colons indexOf returns -1 and substring
     * throws.
     */
    protected Document getWorkflowPolicy(HttpServletRequest request, HttpServletResponse response, WcmDataStore wDataStore, String guid, String wfNumber) throws Exception
    {
    	Document wfPolicyDoc = null;

		if(guid != null)
		{
			// The value guid is defined as: "nodeName : nodeNameId : objectStore Id : Workflow Id : Workflow Name"
			int startIndex = 0;
			int endIndex = guid.indexOf(':');
			String nodeName = guid.substring(startIndex, endIndex);
			startIndex = endIndex + 1;
			endIndex = guid.indexOf(':', startIndex);
			String nodeNameId = guid.substring(startIndex, endIndex);
			startIndex = endIndex + 1;
			endIndex = guid.indexOf(':', startIndex);
			String objStoreId = guid.substring(startIndex, endIndex);
			startIndex = endIndex + 1;
			endIndex = guid.indexOf(':', startIndex);
			String wfId = guid.substring(startIndex, endIndex);
			String wfName = guid.substring(endIndex+1, guid.length());
			if(objStoreId == null || wfId == null)
			{
	    		throw new WcmException("server.GetFormTemplateServlet.InvalidWorkflowId", "Invalid workflow definition id ''{0}''", wfName);
			}
			// First, try to get the link using a search proxy
			ObjectRef formProxyRef = FormQuery.getWorkflowPolicyfromProxy(wDataStore, objStoreId, wfNumber);
			// The proxy lookup by store and workflow number comes first; only when it returns null
			// is the policy searched by workflow name and number.
			if(formProxyRef == null)
				formProxyRef = FormQuery.getWorkflowPolicyfromQuery(wDataStore, objStoreId, wfName, wfNumber);
			if (formProxyRef != null)
			{
				ObjectStore objectStore = ObjectFactory.getObjectStore(objStoreId, wDataStore.getServerCredentials().getSession());
				// The reference's objectId is loaded from the store id taken from the text, using
				// the data store's credentials session.
				wfPolicyDoc = (Document) objectStore.getObject(BaseObject.TYPE_DOCUMENT, formProxyRef.objectId);
			}
		}
		
		return wfPolicyDoc;
    }
    
    /**
     * Turns an ObjectRef into a Document: release and current (any case) go through the version
     * series in versionId and are replaced in docRef.objectId by the concrete id, so the caller's
     * reference changes; any other value is used as a document id. Release with no released
     * version throws.
     */
    private Document getDocumentObject(ObjectStore objectStore, ObjectRef docRef)
    	throws Exception
    {
    	Document doc = null;
		if(docRef.objectId.equalsIgnoreCase("release"))
		{
			VersionSeries vs = (VersionSeries) objectStore.getObject(BaseObject.TYPE_VERSIONSERIES, docRef.versionId);
			doc = vs.getReleasedVersion();
			
			// This document has no released version
			if (doc == null)
			{
				throw new WcmException("server.GetFormTemplateServlet.noReleaseVersion","This document has no released version.");
			}
			
			// pull out the id, since it is used in several places
			docRef.objectId = ((BaseObject) doc).getId();
		}
		else if(docRef.objectId.equalsIgnoreCase("current"))
		{
			VersionSeries vs = (VersionSeries) objectStore.getObject(BaseObject.TYPE_VERSIONSERIES, docRef.versionId);
			doc = vs.getCurrentVersion();
			// pull out the id, since it is used in several places
			docRef.objectId = ((BaseObject) doc).getId();
		}
		else
		{
			doc = (Document) objectStore.getObject(BaseObject.TYPE_DOCUMENT, docRef.objectId);
		}
		
		return doc;
    }
    
    //
    // Contents
    //
    private void getContentDocumentPolicy(HttpServletRequest request, HttpServletResponse response, Document templateDoc, Document policyDoc, Document dataDoc, com.fentanix.forms.api.datamodel.Data formData, ObjectRef cmdParams)
    {
    	// Builds the offline package: a zip holding the manifest entry first and the template
    	// second is written to a temporary cache file, closed, then streamed as an attachment.
    	// Exceptions are rendered as an error page here and do not reach the caller.
    	try
    	{
			File iFile = UploadDownloadFileUtil.initDownloadCacheFile(request.getLocale(), getServletContext(), TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
			// Each entry is named after its stream's filename, so manifest and template must
			// report distinct names.
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(iFile));
			TransportInputStream in = null;
			try
			{
            // Now lets package the form
			// Add the manifest file
			in = getContentFromManifest(templateDoc, policyDoc, dataDoc, formData, cmdParams);
			addContentToZip(out, in);
            
			// Add the form template
			in = getContentFromTemplate(templateDoc);
			addContentToZip(out, in);
			}
			finally
			{
				// The zip is closed before the file is measured and reopened, because closing
				// writes the end of the archive and flushes the file.
				out.close();
			}

			FileInputStream zipInputStream = new FileInputStream(iFile);
			try
			{
            // The int cast limits the declared length to files under 2 GiB.
            int fileLength = (int) iFile.length();

			OutputStream aOutputStream = response.getOutputStream();

            // Headers are set before any byte is copied, since they cannot change once the
            // response is committed.
            response.addHeader("Content-Disposition", "attachment;filename=FormPackage.izp");
            response.setContentType("application/octet-stream");
            response.setContentLength(fileLength);
			
			transferContent(zipInputStream, aOutputStream);
			aOutputStream.close();
			}
			finally
			{
				zipInputStream.close();
			}
    	}
    	catch(Exception ex)
    	{
    		renderException(request, response, ex);
    	}
    }
    
    private void getContentWorkflowPolicy(HttpServletRequest request, HttpServletResponse response, Document templateDoc, Document policyDoc, Document dataDoc, com.fentanix.forms.api.datamodel.Data formData, ObjectRef cmdParams)
    {
    	// Identical packaging steps and download name to getContentDocumentPolicy; only the
    	// callers differ.
    	try
    	{
			File iFile = UploadDownloadFileUtil.initDownloadCacheFile(request.getLocale(), getServletContext(), TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(iFile));
			TransportInputStream in = null;
			try
			{
            // Now lets package the form
			// Add the manifest file
			in = getContentFromManifest(templateDoc, policyDoc, dataDoc, formData, cmdParams);
			addContentToZip(out, in);
            
			// Add the form template
			in = getContentFromTemplate(templateDoc);
			addContentToZip(out, in);
			}
			finally
			{
				out.close();
			}

			FileInputStream zipInputStream = new FileInputStream(iFile);
			try
			{
            int fileLength = (int) iFile.length();

			OutputStream aOutputStream = response.getOutputStream();

            response.addHeader("Content-Disposition", "attachment;filename=FormPackage.izp");
            response.setContentType("application/octet-stream");
            response.setContentLength(fileLength);
			
			transferContent(zipInputStream, aOutputStream);
			aOutputStream.close();
			}
			finally
			{
				zipInputStream.close();
			}
    	}
    	catch(Exception ex)
    	{
    		renderException(request, response, ex);
    	}
    }
    
    /**
     * Returns the template's content stream after checkRights. A content-engine permission
     * exception becomes a permission WcmException, and any other exception goes through
     * reportError, which always throws, so a failure never yields a normal return.
     */
    private TransportInputStream getContentFromTemplate(Document doc) throws Exception
    {
    	TransportInputStream in = null;

		try 
		{
			// The view-content check comes before getContent, so a user without that right gets
			// the permission message instead of content.
			checkRights(doc);
			in = doc.getContent();
		}
		catch (InsufficientPermissionException ex) 
		{
			throw new WcmException("server.WcmGetContentServlet.insufficientPermissions", "You do not have access rights to view this document.");
		}
		catch (Exception ex) 
		{
			reportError(ex);
		}
		
		return in;
    }
    
    private TransportInputStream getContentFromData(com.fentanix.forms.api.datamodel.Data formData) throws Exception
    {
    	TransportInputStream in = null;

        String dataXml = WcmXMLUtil.saveToString(formData.getXml());
        ByteArrayInputStream stringIS = new ByteArrayInputStream(dataXml.getBytes("UTF-8"));
        BufferedInputStream bis = new BufferedInputStream(stringIS);
		in = new TransportInputStream(bis);
		if(in != null && in.getFilename() == null)
        	in.setFilename("FormData.ifx");
		return in;
    }
    
    /**
     * Builds the manifest stream in this order: template (store name, id, version series id,
     * title), then the policy with type objectpolicy or workflowpolicy plus optional queue data,
     * then either the existing data document or the new form data XML. All entries use
     * cmdParams.objectStoreName, and gid and id stay null.
     */
    private TransportInputStream getContentFromManifest(Document templateDoc, Document policyDoc, Document dataDoc, com.fentanix.forms.api.datamodel.Data formData, ObjectRef cmdParams) throws Exception
    {
    	TransportInputStream in = null;

		try 
		{
			// Checks view-content on the template only; the policy and data documents are read
			// without this check.
			checkRights(templateDoc);
			FormManifest formManifest = new FormManifest();
			
			// Add Template data
			String objectStoreName = cmdParams.objectStoreName;
			String objectId = ((BaseObject) templateDoc).getId();
			String versionId = ((BaseObject) templateDoc.getVersionSeries()).getId();
			String label = ((ReadableMetadataObject) templateDoc).getPropertyStringValue("DocumentTitle");
			String gid = null;
			String id = null;
			formManifest.setFormTemplateData(objectStoreName, objectId, versionId, label, gid, id);
			
			// Add Policy data
			objectStoreName = cmdParams.objectStoreName;
			objectId = ((BaseObject) policyDoc).getId();
			versionId =	((BaseObject) policyDoc.getVersionSeries()).getId();
			label = ((ReadableMetadataObject) policyDoc).getPropertyStringValue("DocumentTitle");
			// objectpolicy is the default; only a FormType equal to Workflow in any case switches
			// it to workflowpolicy.
			String type = "objectpolicy";
			// For a Workflow Policy, also add the queue, wob number and step name
			String formType = ((ReadableMetadataObject) policyDoc).getPropertyStringValue("FormType");
			// Workflow data is added only when both queueName and wobNum are set, which in this
			// servlet happens only on the takeWorkflowStepOffline path; launch-step packages carry
			// type workflowpolicy without it.
			if(formType != null && formType.equalsIgnoreCase("Workflow"))
			{
				type = "workflowpolicy";
				String queueName = (String)cmdParams.getValue("queueName");
				String wobNum = (String)cmdParams.getValue("wobNum");
	            String stepName = (String)cmdParams.getValue("stepName");
				if(queueName != null && wobNum != null)
				{
					formManifest.setFormWorkflowData(queueName, wobNum, stepName);
				}
			}
			formManifest.setFormPolicyData(objectStoreName, objectId, versionId, label, type, gid, id);
			
			// A data document gives type existing and its content is copied in; without one the
			// type is new and the current form data XML is embedded.
			if(dataDoc != null)
			{
				// Add Data Content
    			objectId = ((BaseObject) dataDoc).getId();
    			versionId = ((BaseObject) dataDoc.getVersionSeries()).getId();
    			label = ((ReadableMetadataObject) dataDoc).getPropertyStringValue("DocumentTitle");
				// Add existing data document
				objectStoreName = cmdParams.objectStoreName;
				type = "existing";
				formManifest.setFormDataData(objectStoreName, objectId, versionId, label, type, gid, id);
				formManifest.setFormDataContent(dataDoc);
			}
			else
			{
				// Add new data 
				objectStoreName = cmdParams.objectStoreName;
				type = "new";
				formManifest.setFormDataInstType(type);
				
				// Now add the xmlData
				formManifest.setFormDataDocument(formData.getXml());
			}
			
			// Now, lets create the content of the packaging file
			in = formManifest.getContents(null);
		}
		catch (InsufficientPermissionException ex) 
		{
			throw new WcmException("server.WcmGetContentServlet.insufficientPermissions", "You do not have access rights to view this document.");
		}
		catch (Exception ex) 
		{
			reportError(ex);
		}
		
		return in;
    }
    
    /**
     * Copies a stream into a single zip entry named after the stream's filename, in 8 KiB chunks,
     * then closes the entry and the input stream.
     */
    private void addContentToZip(ZipOutputStream out, TransportInputStream in)
    	throws Exception
    {
        // get the content filename  from the content object
        String fileName = in.getFilename();
        ZipEntry ze;
        
        // create a zip entry for the file and write it to the zip output stream
        ze = new ZipEntry(fileName);
        out.putNextEntry(ze);
        
        // The loop below writes before it reads: the first pass writes zero bytes, and the -1 at
        // end of stream stops it before being used as a length. Example: a 10000-byte stream read
        // in full chunks writes 0, 8192 and 1808 bytes.
        byte[] buffer = new byte[8192];
        int bytesRead = 0;
        // read chunks of data from the content and write it to the zip out stream
        while (bytesRead != -1)
        {
            out.write(buffer, 0, bytesRead);
            bytesRead = in.read(buffer);
        }

        // finish up the zip work
        out.closeEntry();
        in.close();
    }
    
    /**
     * Copies input to output with the same write-then-read loop. An IOException is printed and
     * both streams are closed here; it is not passed to the caller.
     */
    private static void transferContent(InputStream inputStream, OutputStream outputStream)
    {
		try
		{
			int bytesRead = 0;
	        byte[] buffer = new byte[8192];
	        while (bytesRead != -1)
	        {
	            outputStream.write(buffer, 0, bytesRead);
	            bytesRead = inputStream.read(buffer);
	        }
		}
		catch ( IOException e )
		{
			System.out.println(e);
			
			try
			{
				outputStream.close();
				inputStream.close();
			}
			catch ( IOException ex ) {}
		}
    }

    //==========================================================================
    ////////////////////////////////////////////////////
    // This method compares the rights to the required one.
    // If the required right is missing then it throws an exception.
    ////////////////////////////////////////////////////
    protected void checkRights(Document doc) throws Exception {
		// Passes only when every bit of RIGHT_VIEW_CONTENT is set in the document's access mask;
		// otherwise the permission WcmException is thrown.
		boolean hasRight = true;
		
		// get the current access mask
        long currentAccessMask = (((ReadableSecurityObject)doc).getAccessMask());
		
		if(hasRight)
        {
			// check the required access bit
			if((currentAccessMask & Permission.RIGHT_VIEW_CONTENT) != Permission.RIGHT_VIEW_CONTENT)
			{
				hasRight = false;
			}
        }		
		
		// If we failed the check then throw exception
		if(!hasRight)
			throw new WcmException("server.GetFormTemplateServlet.insufficientPermissions", "You do not have access rights to view this document.");
    }
    
    /**
     * Always throws, putting the cause's localized message into the {0} slot of the
     * content-failure message.
     */
    private void reportError(Exception e) throws WcmException{
		throw new WcmException("server.GetFormTemplateServlet.getContentFailed", "Getting document content has failed.<br>{0}",
									e.getLocalizedMessage());
    }
    
    //==========================================================================
    ////////////////
    //GenericServlet
    ////////////////
    public void init(ServletConfig config) throws ServletException
    {
        // HttpServlet keeps the config here; getServletContext, used throughout, depends on it.
        super.init(config);
    }

    //==========================================================================
    ////////////////
    //Utility
    ////////////////
    private static void sendRedirect(String uri, HttpServletResponse response) throws IOException
    {
		PrintWriter out;
		
		out = response.getWriter();
	  	response.setContentType("text/html");
		out.println("<html>");
		out.println("<head><META HTTP-EQUIV=Refresh CONTENT=\'0;URL=" + uri + "'></head>");
		out.println("</html>");
    }
    
    /**
     * Writes the error as an HTML page: the localized message also goes into the
     * GetFormTemplate-Error response header, the page takes global.baseUrl as base href and
     * stylesheet root, and WcmErrorMessageBox renders the exception with a close link but no
     * return link. A failure while rendering is only printed.
     */
    private void renderException(HttpServletRequest request, HttpServletResponse response, Exception ex)
    {
    	try
    	{
	    	WcmDataStore wDataStore = WcmDataStore.get(getServletContext(), request, true);
	    	String baseUrlStr = (String) wDataStore.getValue("global.baseUrl");
    		// Set before getWriter and any output, since headers added after the response is
    		// committed are ignored.
    		response.setHeader("GetFormTemplate-Error", ex.getLocalizedMessage());
    		
			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
			Locale clientLocale = WcmStringResources.getClientLocale(request);

			out.println("<html>\n");
			out.println("<head><title>" + wsErrorPageTitle.toString(clientLocale) + "</title></head>\n");
			out.println("<base href='" + baseUrlStr + "/'>\n");
			out.println("<link rel='stylesheet' href='" + baseUrlStr + "/css/Wcm.css' type='text/css'>\n");
			out.println("<body class='wcmBody'>\n");
	
			// Exception block
			out.println("<br>\n");
			out.println("<br>\n");
			out.println("<br>\n");
			
			// The box is built from the request and data store as well as the exception, and
			// renders into the same writer as the page.
			WcmErrorMessageBox wExceptionBox = new WcmErrorMessageBox(request, wDataStore, ex);
			wExceptionBox.setShowCloseAnchor(true);
			wExceptionBox.setShowReturnAnchor(false);
			wExceptionBox.render(out);
	
			out.println("</body>\n");
			out.println("</html>");
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Appends mode, setWindowId and returnUrl, each URL-encoded and skipped when null or empty,
     * then the raw pageParams. Every piece starts with an ampersand, so the URL must already hold
     * a query string. Example: DocumentForm.jsp?id=7 with mode nopolicy and pageParams a=1 becomes
     * DocumentForm.jsp?id=7&mode=nopolicy&a=1.
     */
    private String addSystemURLParameters(String url, ObjectRef cmdParams)
    {
    	String paramStr = null;
    	
    	String mode = (String) cmdParams.getValue("mode");
	    if ( (mode != null) && (mode.length() > 0) )
	    {
	    	if(paramStr == null)
	            paramStr = "&mode=" + URLEncoder.encode(mode);
	    	else
	            paramStr += ("&" + "mode" + "=" + URLEncoder.encode(mode));
	    }

    	String setWindowId = (String) cmdParams.getValue("setWindowId");
	    if ( (setWindowId != null) && (setWindowId.length() > 0) )
	    {
	    	if(paramStr == null)
	    	{
		    	paramStr = "&setWindowId=" + URLEncoder.encode(setWindowId);
	    	}
	    	else
	    	{
	    		paramStr += ("&" + "setWindowId" + "=" + URLEncoder.encode(setWindowId));
	    	}
	    }

	    String returnUrlStr = (String) cmdParams.getValue("returnUrl");
	    if ( (returnUrlStr != null) && (returnUrlStr.length() > 0) )
	    {
	    	if(paramStr == null)
	    	{
		    	paramStr = "&returnUrl=" + URLEncoder.encode(returnUrlStr);
	    	}
	    	else
	    	{
	    		paramStr += ("&" + "returnUrl" + "=" + URLEncoder.encode(returnUrlStr));
	    	}
	    }

	    String pageParams = (String) cmdParams.getValue("pageParams");
	    // pageParams is appended without further encoding because it is already a query string
	    // built by URLParser.
	    if ( (pageParams != null) && (pageParams.length() > 0) )
	    {
	    	if(paramStr == null)
	    	{
		    	paramStr = "&" + pageParams;
	    	}
	    	else
	    	{
	    		paramStr += ("&" + pageParams);
	    	}
	    }

	    // With none of the four values present the URL is returned unchanged.
	    if(paramStr == null)
	    	return url;
	    return url + paramStr;
    }
    
    // Copies the request parameters into a table
    private Hashtable transferPageParameters(HttpServletRequest request)
    {
    	Hashtable pageParams = new Hashtable();
    	
    	pageParams.putAll(request.getParameterMap());
    	
    	return pageParams;
    }
    
    /**
     * Normalises a value from the parsed query map: a String is used as is, a String array gives
     * its first element, and anything else, including the null that remove returns for a missing
     * key, gives null. Non-empty values are URL-decoded with the platform default charset; an
     * empty string is returned as empty.
     */
    private String getParameterString(Object param)
    {
        String paramStr = null;
        
        if(param instanceof String)
        {
            paramStr = (String) param;
        }

        else if(param instanceof String[])
        {
            paramStr = ((String[]) param)[0];
        }
        
        if(paramStr != null && paramStr.length() > 0)
        {
        	paramStr = URLDecoder.decode(paramStr);
        }
        
        return paramStr;
    }
    
    private String getURLParameters(Hashtable pageParams)
    	throws Exception
    {
    	StringBuffer urlParams = new StringBuffer();
    	
    	Iterator pageParamIterator = pageParams.entrySet().iterator();
    	while(pageParamIterator.hasNext())
    	{
    		Map.Entry paramEntry = (Map.Entry) pageParamIterator.next();
    		String key = (String) paramEntry.getKey();
    		Object paramValue = paramEntry.getValue();
    		
    		if (paramValue instanceof String)
    		{
    			String value = (String) paramValue;
    			
    			urlParams.append(key);
	    		urlParams.append("=");
	    		urlParams.append(URLEncoder.encode(value));
    		}
    		else if (paramValue instanceof String[])
    		{

    			String[] values = (String []) paramValue;
    			
    			urlParams.append(key);
	    		urlParams.append("=");

	    		urlParams.append(URLEncoder.encode(values[0]));
    		}
    		
    		if ( pageParamIterator.hasNext() )
    		{
    			urlParams.append("&");
    		}
    	}
    	
    	return urlParams.toString();
    }

    /**
     * Reports whether any roster has an entry for the workflow number with F_TrackerStatus=0.
     * Every roster from fetchRosterNames(true) is queried with the number as both lower and upper
     * bound of F_WorkFlowNumber, so only an exact match counts.
     */
    public boolean isWorkflowRunning(HttpServletRequest request, WcmServerCredentials serverCredentials, String wfNumber)
    	throws Exception
    {
    	boolean isRunning = false;
    	
	    VWSession vwSession = serverCredentials.getVWSession();
	    String rosterNames[] = vwSession.fetchRosterNames(true);
	    VWRosterQuery query = null;
	    VWRosterElement rosterElement = null;
	    String whereClause = null;
	    
	    whereClause = "F_TrackerStatus=0";
	    
	    Object param[] = new Object[1];
	    // When getDatabaseType() returns 2 the number is sent as text with 0x in front; otherwise
	    // the string is sent unchanged.
	    if(vwSession.getDatabaseType() == 2)
	    {
	    	param[0] = new String("0x" + wfNumber);
	    }
	    else
	    {
	    	param[0] = wfNumber;
	    }
	    	    
	    int maxRows = 100;
	    int completeRoster = 4;
	    String rosterName;
	    VWRoster roster;
	    
	    for(int i = 0; i < rosterNames.length; i++ )
	    {
	    	rosterName = rosterNames[i];

	    	roster = vwSession.getRoster(rosterName);
	    	
	    	try
	    	{
	    		query = roster.createQuery("F_WorkFlowNumber", param, param, maxRows, whereClause, null, completeRoster);
	    	
	    		if(query != null) 
	    		{
	    			while(query.hasNext()) 
	    			{
	    				rosterElement = (VWRosterElement) query.next();
	    				// The break leaves only the while loop, so the remaining rosters are still
	    				// queried after a match; isRunning stays true once set.
	    				isRunning = true;
	    				break;
	    			}
	    		}
	    	}
	    	catch(VWException vwe)
	    	{
	    		String errorKey = vwe.getKey();
	    		System.out.println(rosterNames[i] + ": " + vwe.getLocalizedMessage() + ", Key=" + errorKey);
	    		
	    		// A fetch failure with key vw.server.QueryFetchFailed is logged and that roster is
	    		// skipped; any other process engine error ends the check as a WcmException with no
	    		// resource key.
	    		if (errorKey.equals("vw.server.QueryFetchFailed"))
	    		{
	    			continue;
	    		}
	    		
	    		throw new WcmException(null, vwe.getLocalizedMessage());
	    	}
	    }
    	
    	return isRunning;
    }    
    
    /**
     * Opens a step element by work object number. The first query returns it directly; when that
     * finds nothing, a second query reads the queue element to inspect its lock and throws when it
     * is held by another user, when the current user name is unavailable, or when no lock user is
     * reported. Only a step locked by the current user reaches the third query, and a step still
     * missing at the end throws.
     */
    private VWStepElement getStepElement(HttpServletRequest request, WcmServerCredentials wServerCredentials, String queueName, String wobNum)
    	throws Exception
    {
    	VWSession vwSession = wServerCredentials.getVWSession();
    	VWQueue queue = vwSession.getQueue(queueName);
    	VWStepElement step = null;
    	// Setup query for a specific step
        String whereClause = null;
        Object param[] = new Object[1];
 		param[0] = wobNum;
	    int rFilter = 114;
	    // The number is both lower and upper bound of F_WobNum, so the query matches that work
	    // object only.
	    VWQueueQuery query = queue.createQuery("F_WobNum", param, param, rFilter, whereClause, null, 5);
	    if(query.hasNext())
	    {
	        // Query returned a result, use the first element in the query to set the step
	        step = (VWStepElement) query.next();
	    }
	    else
	    {
	    	// Query did not return any results.  Perform another query to check the lock on the step.
		    rFilter = 99;
		    query = queue.createQuery("F_WobNum", param, param, rFilter, whereClause, null, 3);
		    if(query.hasNext())
		    {
		        Object element = query.next();
		        VWQueueElement queueElement = (VWQueueElement) element;
		        if( queueElement != null )
		        {
			        // Check whether step is locked by someone other then current user
			        String userName = null;
			        String lockedUser = queueElement.getLockedUser();
	
			        // Get current user name
			        VWUserInfo userInfo = vwSession.fetchCurrentUserInfo();
			        if(userInfo != null)
			            userName = userInfo.getName();
			        if (lockedUser != null && userName != null)
			        {
			            // User names are compared case-insensitively; equal names fall through to
			            // the reissued query below.
			            if (WcmString.compareIgnoreCase(lockedUser,userName) != 0)
			            	throw new WcmException("server.GetFormTemplateServlet.StepElementIsLockedBy", "Step element (wob number:{0}) is locked by {1}.",wobNum,lockedUser);
			        }
			        else if (lockedUser != null)
				    {
		            	throw new WcmException("server.GetFormTemplateServlet.StepElementIsLockedBy", "Step element (wob number:{0}) is locked by {1}.",wobNum,lockedUser);
				    }
				    else
				    {
		            	throw new WcmException("server.GetFormTemplateServlet.StepElementFailureLocked", "Unable to retrieve the locked user name for step element (wob number:{0}).",wobNum);
				    }
			        
			        // Reissue query to attach to the step
			        whereClause = null;
				    rFilter = 99;
				    query = queue.createQuery("F_WobNum", param, param, rFilter, whereClause, null, 5);
	
				    if(query.hasNext())
				    {
					    step = (VWStepElement) query.next();
				    }
		        }
		    }
	    }
	    // If step is still null, query could not return a step element from the queue.
	    if(step == null)
	    	throw new WcmException("server.GetFormTemplateServlet.UnableStepElement", "Unable to open step element (wob number:{0}).",wobNum);
	    
    	// Never null here, since every path that leaves step unset throws first.
    	return step;
    }

    /**
     * Serialises the step element with VWXMLUtil.makeXMLBlock and parses the text into a DOM,
     * which doMapFormFields receives alongside the element itself.
     */
    private org.w3c.dom.Document getStepElementXMLDocument(VWStepElement wob) throws Exception
    {
        String xmlString = VWXMLUtil.makeXMLBlock(wob);
        
        org.w3c.dom.Document xmlDoc = WcmXMLUtil.getDocumentFromString(xmlString);
        
		return xmlDoc;
    }

	////////////////////////////////////////////////////
    // Create Workflow using a versionId
    ////////////////////////////////////////////////////
    public VWStepElement doCreateWorkflow(WcmServerCredentials wServerCredentials, String versionId, String subject)
		throws Exception
    {
        // Creates a workflow of the given version through the process engine session and returns
        // the step element it yields. A null or empty version id and a null result both throw;
        // F_Subject is set only for a non-empty subject, and every caller in this class passes
        // null.
        VWStepElement step = null;
        
        if(versionId == null || versionId.length() == 0)
        {
        	throw new WcmException("server.GetFormTemplateServlet.InvalidIdentifier", "Invalid workflow identifier");
        }

		VWSession vwSession = wServerCredentials.getVWSession();
		// versionId is the VWVersion value read from the definition document by the caller.
		step = vwSession.createWorkflow(versionId);
		if(step == null)
			throw new WcmException("server.WcmEProcessDataProvider.FailedToCreateWorkflow", "Failed to create workflow");
		// Set subject
		if(subject != null && subject.length() > 0)
		{
	        // The third argument of setParameterValue is passed as true, as the process engine
	        // call requires a flag there.
	        step.setParameterValue("F_Subject", subject, true);
		}

		return step;
    }
    
}
