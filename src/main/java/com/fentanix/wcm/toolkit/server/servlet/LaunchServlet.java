package com.fentanix.wcm.toolkit.server.servlet;

import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Search;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.VersionSeries;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.ui.WcmErrorMessageBox;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmStringResources;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepProcessorInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class determines the nature of an object using the object's MIME type.
 *  This servlet deals with a given FileNet Content Engine document. If the
 *  document is a workflow definition, then the transferred workflow is launched.
 *  If the document is not a workflow definition, then the WcmLaunchObject utility
 *  is launched to subscribe to the object.
 *
 * Parameters
 * -------------
 *  objectStoreName			- The document's object store id.
 *  id                      - The document's entry template id or the special
 *                            tokens 'current' or 'release'.  When this token
 *                          is specified, the vsId parameter is required
 *                          so the current version can be determined. (optional)
 * 	vsId					- The version series id of the document. (optional)
 * 	label					- The entry template label (optional).
 * 	objectType				- The type of FileNet object that is being launched,
 * 							  i.e. document, or folder.  Currently, only the 'document'
 * 							  object will be supported.
 * 	returnUrl               - When a subscription object (no folder support) or
 * 	                          a workflow with a launch step is invoked, specify
 * 	                          a return URL for the document editing page Done/Close
 * 	                          button to return to.
 */
abstract public class LaunchServlet extends HttpServlet
{
    /**
     *  Localized string resources.
     */
    private static final WcmString wsErrorPageTitle = new WcmString("toolkit.LaunchServlet.errorPageTitle",
            "Error in launching object");

    /**
     * Return the controller associated with this servlet.
     * 
     * @return The controller that is associated with this servlet.
     */
    protected abstract WcmController getController();

    /**
     * Override the doGet method in HttpServlet.
     * 
     * @param request
     *            Reference to the current request.
     * @param response
     *            Reference to the current response.
     * @exception ServletException
     *                Any servlet exception.
     * @exception IOException
     *                Any I/O exception.
     */
    public void doGet(final HttpServletRequest request, final HttpServletResponse response)
    throws ServletException, IOException
    {
        // Validation errors, lookup failures and redirect failures all reach the catch below. They
        // are rendered as an HTML error page instead of being passed to the container.
        try
        {
            ServletContext application = getServletContext();
            WcmController controller = getController();
            // Page parameters are read only after configurePage and handleEvent have run. When
            // handleEvent returns false, nothing is launched and this method writes no response.
            controller.configurePage(application, request);
            if (controller.handleEvent(application, request, response))
            {
                // The store name is decoded here, and handleSubscription encodes it again before
                // putting it in its redirect.
                String objectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("objectStoreName"));
                String objectId = controller.getPageParameter("id");
                String vsId = controller.getPageParameter("vsId");
                String objectType = controller.getPageParameter("objectType");
                String label = controller.getPageParameter("label");
                // -------------
                // Launch Object support.  Without an object store name,
                // fall back to the launchObject parameters.
                // -------------
                if (objectStoreName == null)
                {
	                // All five parameters are replaced from the launchObject names, even ones that
	                // were supplied. A request therefore never mixes values from the two sets.
	                objectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("launchObjectStoreName"));
	                objectId = controller.getPageParameter("launchObjectId");
	                vsId = controller.getPageParameter("launchObjectVsId");
	                objectType = controller.getPageParameter("launchObjectType");
	                label = controller.getPageParameter("launchObjectLabel");
                }
                // returnUrl has no launchObject alternative, so it is read the same way on both
                // paths.
                String returnUrl = controller.getPageParameter("returnUrl");

                // This check runs after the fallback, so it fails only when both store name
                // parameters are absent.
                if (objectStoreName == null)
                {
                    throw new WcmException(
                            "toolkit.LaunchServlet.invalidQueryStringParameters1",
                            "Invalid query string parameters. The {0} is required.",
                            "objectStoreId");
                }

                // You must specify at least the version series Id or the Id
                if ((objectId == null) && (vsId == null))
                {
                    // Only null is tested, so an empty id or vsId passes this check.
                    throw new WcmException(
                            "toolkit.LaunchServlet.invalidQueryStringParameters2",
                    "Invalid query string parameters. The {0} and/or {1} need to be supplied.",
                    "vsId", "id");
                }
                // The tokens match case-insensitively, so "Current" or "RELEASE" also require
                // vsId.
                if ((objectId != null) && (objectId.equalsIgnoreCase("current") || objectId.equalsIgnoreCase("release")))
                {
                    // you must specify version series Id if asking for current or released version
                    if (vsId == null)
                    {
                        throw new WcmException(
                                "toolkit.LaunchServlet.invalidQueryStringParameters2",
                        "Invalid query string parameters. The {0} and/or {1} need to be supplied.",
                        "vsId", "id");
                    }
                }

                if (objectType == null)
                {
                    // Only "document" leads to a lookup. Any other type leaves doc and mimeType
                    // null and goes to the subscription path.
                    throw new WcmException(
                            "toolkit.LaunchServlet.invalidQueryStringParameters3",
                    "Invalid query string parameters. The {0} is required.",
                    "objectType");
                }

                WcmDataStore dataStore = WcmDataStore.get(getServletContext(), request, true);
                WcmServerCredentials credentials = dataStore.getServerCredentials();
                // baseUrl is the prefix for every redirect built below.
                String baseUrl = (String) dataStore.getValue("global.baseUrl");
                try
                {
                    // A BadReferenceException from any lookup in this block is reported only as
                    // "Object not found".
                    Session session = credentials.getSession();

                    // ------------------------------------------
                    // Retrieve the object in the requested manner.
                    // ------------------------------------------
                    ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, session);

                    Document doc = null;
                    String mimeType = null;
                    if (objectType.equalsIgnoreCase("document"))
                    {
                        // An empty id is treated like a missing one and goes to the vsId-only
                        // branch.
                        if ((objectId != null) && (objectId.length() > 0))
                        {
                            if (objectId.equalsIgnoreCase("current"))
                            {
                                VersionSeries vs = (VersionSeries) objectStore.getObject(BaseObject.TYPE_VERSIONSERIES, vsId);
                                doc = vs.getCurrentVersion();
                                // objectId is replaced by the resolved document id, so the
                                // redirects carry a real id rather than the token.
                                objectId = doc.getId();
                            }
                            else if (objectId.equalsIgnoreCase("release"))
                            {
                                VersionSeries vs = (VersionSeries) objectStore.getObject(BaseObject.TYPE_VERSIONSERIES, vsId);
                                doc = vs.getReleasedVersion();
                                // Unlike the vsId-only branch, this branch does not fall back to
                                // the current version when no released version exists.
                                if (doc == null)
                                {
                                    throw new WcmException(
                                            "toolkit.LaunchServlet.noReleaseVersion",
                                    "This document has no released version.");
                                }
                                objectId = doc.getId();
                            }
                            else
                                // specific versionable
                            {
                                // A vsId supplied by the caller is kept as given; the document's
                                // own series id is used only when vsId is absent.
                                doc = (Document) objectStore.getObject(BaseObject.TYPE_DOCUMENT, objectId);
                                VersionSeries vs = doc.getVersionSeries();
                                if (vsId == null)
                                {
                                    vsId = vs.getId();
                                }
                            }
                        }
                        else
                        {
                            // With no id, the released version is preferred and the current
                            // version is used only when none is released.
                            VersionSeries vs = (VersionSeries) objectStore.getObject(BaseObject.TYPE_VERSIONSERIES, vsId);
                            doc = vs.getReleasedVersion();
                            if (doc == null)
                            {
                                doc = vs.getCurrentVersion();
                            }
                            objectId = doc.getId();
                        }

                        // ------------------------------------------
                        // Now that the FileNet object has been retrieved
                        // take the appropriate action depending on the type
                        // of object.
                        // ------------------------------------------
                        mimeType = doc.getPropertyStringValue("MimeType");
                    }

                    // The match is exact and case-sensitive. It can succeed only for "document"
                    // requests, because mimeType stays null otherwise.
                    if ((mimeType != null)
                            && (mimeType.equals("application/x-filenet-workflowdefinition") || mimeType.equals("application/x-filenet-xpdlworkflowdefinition"))) // It's a workflow definition.
                    {
                        // The workflow must have been transferred.  Make sure it has.
                        String vwVersion = doc.getPropertyStringValue("VWVersion");
                        // Workflow definitions skip the vsId and label checks below, so neither is
                        // needed to launch one.
                        handleWorkflow(response, objectStoreName, objectId, vwVersion, controller, credentials, baseUrl,
                                returnUrl);
                    }
                    else	// it's not a workflow definition.
                    {
                        // Since this is a document, I'll need the
                        // versionable Id
                        if (objectType.equalsIgnoreCase("document") && ((vsId == null) || (vsId.length() == 0)))
                        {
                            // vsId is required only for non-workflow documents. For other object
                            // types it may be missing.
                            throw new WcmException(
                                    "toolkit.LaunchServlet.invalidQueryStringParameters4",
                            "Invalid query string parameters. The {0} is required.",
                            "vsId");
                        }
                        // If the label was not specified, throw an exception.
                        if ((label == null) || (label.length() == 0))
                        {
                            // A label is required for every subscription, whatever the objectType.
                            throw new WcmException(
                                    "toolkit.LaunchServlet.invalidQueryStringParameters4",
                            "Invalid query string parameters. The {0} is required.",
                            "label");
                        }

                        handleSubscription(response, objectStoreName, objectId, vsId, objectType, label, controller,
                                baseUrl, returnUrl);
                    }
                }
                catch(BadReferenceException brex)
                {
                    // The original exception detail is dropped, and the user sees only this
                    // message.
                    throw new WcmException("toolkit.LaunchServlet.objectNotFound", "Object not found.");
                }
            }
        }
        catch (Exception e)
        {
            // Exceptions are rendered into this response and never rethrown.
            renderException(request, response, e);
        }
    }


    /**
     * Requires a non-empty vwVersion, otherwise NotTransferred is thrown. Redirects either to a
     * form policy's content or to the getProcessor page.
     */
    private void handleWorkflow(HttpServletResponse response,
            String objectStoreName,
            String objectId,
            String vwVersion,
            WcmController controller,
            WcmServerCredentials credentials,
            String baseUrl,
            String returnUrl)
    throws Exception
    {
        if ((vwVersion != null) && (vwVersion.length() > 0))
        {
            // Look up the launch step processor of this workflow
            // definition and invoke it directly.
            VWSession vwSession = credentials.getVWSession();
            VWStepProcessorInfo vwStepProcessorInfo = vwSession.fetchLaunchStepProcessor(vwVersion);
            int stepProcId = vwStepProcessorInfo.getId();
            String processorType = "launch";
            String processorName = vwStepProcessorInfo.getName();
            // Only a launch processor with exactly this name uses a form policy. Every other name
            // goes to getProcessor.
            if (processorName.equals("Form Launch HTML (FileNet)"))
            {
                // ------------------------------------------------------------
                // The launch step specifies the use of a form template.
                //
                // Locate the form policy document that has the specified
                // workflow defn Id as a property and redirect to its content.
                // If no policy can be found, an error is thrown.
                // ------------------------------------------------------------
                BaseObjects policies = null;
                // A search failure is passed on to the caller; only an empty result ends in the
                // NoWorkflowPolicy error.
                try
                {
                    // objectId is SQL-quoted first and XML-escaped second, because the query sits
                    // inside an XML element. For example, O'B becomes O''B and then
                    // O&apos;&apos;B. In the reverse order, the quote would already be an entity
                    // and would never be doubled.
                    String sql = new StringBuffer().
                    append("<request>\n<objectstores mergeoption='union'>\n<objectstore id='").
                    append(escapeXml(objectStoreName)).
                    append("'/>\n").
                    append("</objectstores>\n").
                    append("<querystatement>").
                    append("select Id from document d where IsClass(d, FormPolicy) and FormPolicyWorkflowId = '").
                    append(escapeXml(escapeSqlLiteral(objectId))).
                    append("'").
                    append("</querystatement>\n").
                    append("<options maxrecords='100' cursorlocation='client' objectasid='false' />\n").
                    append("</request>").toString();

                    Search search = ObjectFactory.getSearch(credentials.getSession());
                    policies = search.singleObjectTypeExecute(sql, BaseObject.TYPE_DOCUMENT);
                }
                catch (Exception e)
                {
                    throw e;
                }
                if ((policies == null) || (policies.size() == 0))
                {
                    throw new WcmException(
                            "toolkit.LaunchServlet.NoWorkflowPolicy",
                    "Can not Launch the Workflow. A Form Template has been specified on the Launch Step, but no Form Policy has been created for the Workflow.");
                }

                // Now take the first policy found
                Document policyDoc = (Document) policies.get(0);
                // When several policies match, up to 100 are fetched and the first one returned is
                // used.
                WcmURLBuilder redirectURL = new WcmURLBuilder(new StringBuffer().append(baseUrl).append("/getContent").toString());
                // The redirect uses the policy's own store, id and version series, not the values
                // from the request.
                redirectURL.addParameter("objectStoreName", policyDoc.getObjectStoreId());
                redirectURL.addParameter("id", policyDoc.getId());
                redirectURL.addParameter("vsId", policyDoc.getVersionSeries().getId());
                redirectURL.addParameter("objectType", "document");

                if (returnUrl != null && returnUrl.length() > 0)
                {
                    // returnUrl is URL-encoded so it arrives as a single parameter value inside
                    // the redirect.
                    redirectURL.addParameter("returnUrl", WcmEncodingUtil.encodeURL(returnUrl));
                }

                // Unlike the other two redirects, this URL gets no window id.
                response.sendRedirect(redirectURL.toString());
            }
            else
            {
                WcmURLBuilder redirectURL = new WcmURLBuilder(new StringBuffer().append(baseUrl).append("/getProcessor").toString());
                redirectURL.addParameter("workflowVersion", vwVersion, true);
                // attachmentId, subject and propertyMap are always present, but empty.
                redirectURL.addParameter("attachmentId", "");
                redirectURL.addParameter("subject", "");
                redirectURL.addParameter("propertyMap", "");
                redirectURL.addParameter("stepProcId", stepProcId);
                redirectURL.addParameter("processorType", processorType);
                if (returnUrl != null && returnUrl.length() > 0)
                {
                    redirectURL.addParameter("returnUrl", WcmEncodingUtil.encodeURL(returnUrl));
                }

                // The controller's window id is added to the URL before redirecting.
                String url = WcmUi.encodeWindowId(controller.getWindowId(), redirectURL.toString());
                response.sendRedirect(url);
            }
        }
        else
        {
            throw new WcmException(
                    "toolkit.LaunchServlet.NotTransferred",
            "The workflow definition has not been transferred.");
        }
    }

    /**
     * Doubles each single quote and passes every other character through, e.g. a'b becomes a''b. A
     * null value throws NullPointerException at value.length().
     */
    private static String escapeSqlLiteral(String value)
    {
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c == '\'')
            {
                sb.append("''");
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces the five XML special characters with entities. Existing entities are escaped again,
     * so "&amp;" becomes "&amp;amp;".
     */
    private static String escapeXml(String value)
    {
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\'': sb.append("&apos;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void handleSubscription(HttpServletResponse response,
            String objectStoreName,
            String objectId,
            String vsId,
            String objectType,
            String label,
            WcmController controller,
            String baseUrl,
            String returnUrl)
    throws Exception
    {
        // Redirects to WcmLaunchObject.jsp with op=launch. vsId, label and returnUrl are added
        // only when they are non-empty.
        WcmURLBuilder redirectURL = new WcmURLBuilder(new StringBuffer().append(baseUrl).append("/operations/WcmLaunchObject.jsp").toString());
        // Re-encodes the name that doGet decoded.
        redirectURL.addParameter("objectStoreName", WcmEncodingUtil.encodeLabel(objectStoreName));
        redirectURL.addParameter("id", objectId);
        if ((vsId != null) && (vsId.length() > 0))
        {
            redirectURL.addParameter("vsId", vsId);
        }
        // Add the label only when one was supplied.
        if ((label != null) && (label.length() > 0))
        {
            redirectURL.addParameter("label", label);
        }
        redirectURL.addParameter("objectType", objectType);
        redirectURL.addParameter("op", "launch");
        if (returnUrl != null && returnUrl.length() > 0)
        {
            redirectURL.addParameter("returnUrl", WcmEncodingUtil.encodeURL(returnUrl));
        }

        String url = WcmUi.encodeWindowId(controller.getWindowId(), redirectURL.toString());
        response.sendRedirect(url);
    }

    /**
     * Render this exception in the response.
     *
     * Render this exception details in this servlet's response.
     * 
     * @param request
     *            Servlet's current request.
     * @param response
     *            Servlet's current response.
     * @param e
     *            Exception that we should render in the response.
     */
    protected void renderException(HttpServletRequest request, HttpServletResponse response, Exception e)
    {
        try
        {
            // Any failure while building this page is only printed to standard error. The client
            // keeps whatever had been written so far.
            WcmDataStore dataStore = WcmDataStore.get(getServletContext(), request, true);
            String baseURL = (String) dataStore.getValue("global.baseUrl");

            Locale locale = WcmStringResources.getClientLocale(request);

            // Also pass the error in an http header.
            response.setHeader("LaunchWorkflow-Error", WcmException.getLocalizedMessage(locale, e));

            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            out.println("<html>\n");
            out.println(new StringBuffer().append("<head><title>").append(wsErrorPageTitle.toString(locale)).append("</title></head>\n").toString());
            // The base element makes relative links in the page, including those from the message
            // box, resolve under baseURL.
            out.println(new StringBuffer().append("<base href='").append(baseURL).append("/'>\n").toString());
            out.println(new StringBuffer().append("<link rel='stylesheet' href='").append(baseURL).append("/css/Wcm.css' type='text/css'>\n").toString());
            out.println("<body class='wcmBody'>\n");
            out.println("<br>\n");
            out.println("<br>\n");
            out.println("<br>\n");
            // Use WcmErrorMessageBox to show the exception message.
            WcmErrorMessageBox box = new WcmErrorMessageBox(request, dataStore, e);
            box.setShowCloseAnchor(true);
            // The box offers a close link only, never a return link.
            box.setShowReturnAnchor(false);
            box.render(out);

            out.println("</body>\n");
            out.println("</html>");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

}
