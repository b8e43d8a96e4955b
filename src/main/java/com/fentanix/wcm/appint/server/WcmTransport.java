/*
 * Accepts remote calls as HTTP requests whose first line names a method in a <method> element and
 * whose body carries a <parameters> element and an optional <token>, runs the matching repository
 * operation, and answers with an XML reply. doPost reads the body into a per-request PrivateVars,
 * and doCommand pulls out the parameters and dispatches on the method name, ignoring case, to one
 * do* handler. Most handlers read their arguments with getValue, then build a fresh
 * WcmWorkplaceController and data provider and sign them in through prepObjects. They call the
 * provider and serialize the returned DOM with getXMLfromDoc. makeOutputString wraps the code,
 * description and result and closes the root element, and doPost or doGet prepends the
 * declaration, root element and method name. A code of 0 means success, and E_FAIL, E_NOTLOGGEDIN
 * and E_NOTIMPL mark the failures.
 */
package com.fentanix.wcm.appint.server;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.CannotDetokenizeException;
import com.fentanix.wcm.api.CustomObject;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.GettableObject;
import com.fentanix.wcm.api.Link;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.apps.server.ui.PropertyPrintViewModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.UserTokenPolicyInterface;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.base.WcmModuleInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.util.PropertyNameUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmBootstrapPrefs;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXSLUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One servlet object serves every request, so nothing request-specific is kept in instance fields.
 * Each call builds its own PrivateVars, controller and data providers, and the handlers pass them
 * down explicitly instead of sharing state.
 */
public class WcmTransport extends HttpServlet
{
	/**
	 * Result codes written into the <code> element. The hex literals are int constants, so
	 * widening to long keeps their sign bit. E_NOTIMPL prints as -2147467263, E_FAIL as
	 * -2147467259 and E_NOTLOGGEDIN as -2147352571, and success is written as 0.
	 */
	private static final long E_NOTIMPL = 0x80004001;
	private static final long E_FAIL = 0x80004005;
	private static final long E_NOTLOGGEDIN = 0x80020005;

	/**
	 * Element names that getValue looks up inside the <parameters> text. A handler returns E_FAIL
	 * with the parser message when a name it requires is missing. getValue falls back to lower
	 * case, so a capitalised spelling in a lookup still finds these lower-case elements.
	 */
	private static final String CLASSID = "classid";
	private static final String DOCID = "documentid";
	private static final String LIBID = "objectstoreid";
	private static final String FOLDID = "folderid";
	private static final String FOLDNAME = "foldername";
	private static final String OBJTYPE = "objecttype";
	private static final String OBJID = "objectid";
	private static final String DEPTH = "depth";
	private static final String SEARCHID = "searchid";
	private static final String PROPXML = "propxml";
	private static final String SECXML = "secxml";
	/**
	 * Alternate element for the permissions XML. doSetPermissions tries it only when secxml is
	 * absent.
	 */
	private static final String SECXML2 = "permissionsxml";
	private static final String ACCMASK = "accessmask";
	private static final String REALM = "realm";
	private static final String TYPE = "preftype";
	private static final String PREFXML = "prefxml";
	private static final String RETURNPROPS = "returnproperties";
	private static final String STYLE = "style";
	private static final String NAME = "name";
	private static final String ETLIB = "etobjectstoreid";
	private static final String PATTERN = "searchpattern";
	private static final String SEARCH = "searchtype";
	private static final String SEARCHXML = "searchxml";
	private static final String MAXRESULTS = "maxresults";
	private static final String SRCHATTR = "searchattribute";

	/**
	 * Prefix of the window property that holds the parsed permission XML in doSetPermissions. The
	 * library and object ids are appended to it, so store OS1 and object X give objPermsOS1X.
	 */
	private static final String OBJ_PERMS = "objPerms";

	/**
	 * Object type codes used where this code fixes the type itself: checkout, filing, folder
	 * listings and the version-property lookup. Types sent by the client in objecttype are passed
	 * through as the numbers given.
	 */
	private static final int TYPE_DOCUMENT = 1;
	private static final int TYPE_FOLDER = 2;
	private static final int TYPE_VERSION = 64;

	/**
	 * Declared on both GET and POST replies. doPost also encodes its body as UTF-8, so the bytes
	 * match the declared charset.
	 */
	private static final String CONTENT_TYPE = "text/plain; charset=UTF-8";

	/**
	 * Per-request state handed to every handler. It is created fresh in doGet and doPost because
	 * the servlet object is shared by concurrent requests, and fields here would otherwise mix one
	 * call's data with another's.
	 */
	private class PrivateVars
	{
		/**
		 * Whole request text: the first line followed by the remaining lines. Only the remaining
		 * lines end in a newline.
		 */
		private String m_XMLin;
		/**
		 * Method name upper-cased for dispatch. m_MethodName keeps the caller's spelling so the
		 * reply echoes it back unchanged.
		 */
		private String m_strCommand = "";
		private String m_MethodName = "";
		/**
		 * Text between <parameters> and </parameters>. doCommand fills it before any handler runs,
		 * and handlers read their arguments from it rather than from the whole request.
		 */
		private String m_Params = "";
		/**
		 * First request line. It must carry the <method> element, and makeStreamString starts the
		 * full request text from it.
		 */
		private String m_Line = "";
		/**
		 * Sign-in token from a <token> element. It stays the empty string when the request has
		 * none, and prepObjects may hand it to the token policy when the controller reports no
		 * session.
		 */
		private String m_strToken = "";
		HttpServletRequest m_request;
		HttpServletResponse m_response;
		/**
		 * Set by setHeaderError. doPost reads it after dispatch and adds the TransportStatus error
		 * header to the reply.
		 */
		private boolean m_bError;
		/**
		 * Reader over the request body. doPost consumes the first line and makeStreamString reads
		 * the rest, so they must run in that order.
		 */
		BufferedReader read;
	}

	/**
	 * Initializes the servlet.
	 */

	public void init(ServletConfig config) throws ServletException
	{
		// Only the base initialization runs. Nothing is prepared here because every request builds
		// its own controller and providers.
		super.init(config);
	}

	/**
	 * Handles the HTTP <code>GET</code> method by running the IsLoggedOn command; the code element reads "Bletch".
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// GET takes no input from the request. It builds a fixed IsLoggedOn call and answers with
		// that result, so it needs no body or parameters.
		PrivateVars vars = new PrivateVars();
		vars.m_request = request;
		vars.m_response = response;

		response.setContentType(CONTENT_TYPE);
		PrintWriter out = response.getWriter();
		String code = "Bletch";

		// The built request holds an empty parameters element so doCommand's parameter lookup
		// succeeds before dispatch; without it the call would fail with 'Parameters not found'.
		vars.m_XMLin = "<method>IsLoggedOn</method>\n" + "<parameters></parameters>";
		vars.m_MethodName = "IsLoggedOn";
		vars.m_strCommand = vars.m_MethodName;
		// removeVersion strips any <?...?> instruction from the handler's output, because one XML
		// declaration is already written at the top of this reply.
		String result = removeVersion(doCommand(vars));

		// A fixed code and an empty description go ahead of the handler output. That output starts
		// with its own code and description elements and ends with </appintresponse>, so the root
		// element is closed there.
		out.println("<?xml version=\"1.0\"?>\n" + "<appintresponse xmlns=\"http://fentanix.com/namespaces/wcm/apps/integration/1.0\">\n"
				+ "<method>" + vars.m_MethodName + "</method>\n" + "<code>" + code + "</code>\n" + "<description></description>\n"
				+ result);
		out.close();
	}

	/**
	 * Handles the HTTP <code>POST</code> method.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// POST carries the real calls: the method on the first line, then parameters and an
		// optional token in the remaining text.
		PrivateVars vars = new PrivateVars();
		vars.m_request = request;
		vars.m_response = response;

		response.setContentType(CONTENT_TYPE);

		vars.m_bError = false;

		ServletInputStream in = request.getInputStream();
		// The body is decoded as UTF-8 whatever charset the client declares.
		vars.read = new BufferedReader(new InputStreamReader(in, "UTF8"));
		try
		{
			// read method - this is always the first line...
			vars.m_Line = vars.read.readLine();
			String method = "<method>";
			String methodEnd = "</method>";
			// The method name is the text between the first <method> and </method> on line one, so
			// '<method>getUser</method>' gives 'getUser'. An empty body, where readLine returns
			// null, or a missing tag throws, and the catch answers with HTTP 400 before any
			// dispatch.
			method = vars.m_Line.substring(vars.m_Line.indexOf(method) + method.length(), vars.m_Line.indexOf(methodEnd));
			vars.m_MethodName = method;
			// Upper-casing does not affect dispatch, because doCommand compares names ignoring
			// case.
			method = method.toUpperCase();
			vars.m_strCommand = method;
		}
		catch (Exception e)
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		// Must come after the first line was read, since makeStreamString starts from m_Line and
		// reads only what remains.
		vars.m_XMLin = makeStreamString(vars);

		try
		{
			// The token is optional. When it is missing, getValue throws and m_strToken keeps its
			// empty-string default.
			vars.m_strToken = getValue(vars.m_XMLin, "token");
		}
		catch (Exception e)
		{
		}
		String result = doCommand(vars);

		// The error header is set before any body bytes are written, while headers can still be
		// changed.
		if (vars.m_bError)
			response.setHeader("TransportStatus", "Error");

		result = removeVersion(result);

		// The root element and the method name are prepended here; makeOutputString already closed
		// the root element at the end of result.
		String xml = "<?xml version=\"1.0\"?>\n" + "<appintresponse xmlns=\"http://fentanix.com/namespaces/wcm/appint/integration/1.0\">\n"
				+ "<method>" + vars.m_MethodName + "</method>\n" + result;

		byte[] buffer = result.getBytes("UTF-8");
		String temp = new String(buffer, "UTF-8");

		// The reply is built in memory first so that its byte length is known for Content-Length.
		// println appends the platform line separator, and those bytes are counted as well.
		ByteArrayOutputStream bao = new ByteArrayOutputStream(1024);
		PrintWriter outw = new PrintWriter(new OutputStreamWriter(bao, "UTF-8"), true);
		outw.println(xml);

		response.setContentLength(bao.size());
		bao.writeTo(response.getOutputStream());
		outw.close();

	}

	/**
	 * Cleans up resources once the servlet is no longer used.
	 */
	public void destroy()
	{
	}

	/**
	 * Returns a new controller on every call, with time-zone querying switched off like the
	 * controllers the handlers build.
	 */
	protected WcmController getController()
	{
		WcmWorkplaceController controller = new WcmWorkplaceController();
		controller.setQueryTimeZone(false);
		return controller;
	}

	// Reads the rest of the request and appends it to the first line already read.
	private String makeStreamString(PrivateVars vars)
	{
		// The first line is kept without a trailing newline while each later line gets one. For
		// example, lines 'A', 'B' and 'C' become 'AB\nC\n'.
		String strResult = vars.m_Line;
		boolean bStop = false;

		try
		{
			while (!bStop)
			{
				String line = vars.read.readLine();
				if (line == null)
				{
					bStop = true;
				}
				else
				{
					strResult += line + "\n";
				}
			}
		}
		catch (Exception e)
		{
			// A read error ends the loop and keeps the text read so far.
			bStop = true;
		}

		return strResult;
	}

	private String doCommand(PrivateVars vars)
	{
		// Defaults returned when no command name matches.
		long lResult = E_NOTIMPL;
		String strResult = "Function not defined";

		try
		{
			// Every command, even one without arguments, needs a <parameters> element, and an
			// empty <parameters/> also counts. Without one the call fails here with E_FAIL before
			// any handler runs.
			vars.m_Params = getValue(vars.m_XMLin, "parameters");
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, "Parameters not found", "");
		}

		// Names are tested in order, ignoring case, so the mixed-case literals match any spelling.
		// Several names share one handler, and the first match wins.
		String command = vars.m_strCommand;
		if (command.compareToIgnoreCase("GETOBJECTSTORES") == 0)
			return doGetObjectStores(vars);
		if (command.compareToIgnoreCase("GETTOPFOLDERS") == 0)
			return doGetTopFolders(vars);
		if (command.compareToIgnoreCase("GETSUBFOLDERS") == 0)
			return doGetSubFolders(vars);
		if (command.compareToIgnoreCase("GETFOLDERCONTENTS") == 0)
			return doGetContainees(vars);
		if (command.compareToIgnoreCase("GETCONTAINEES") == 0)
			return doGetContainees(vars);
		if (command.compareToIgnoreCase("GETDOCUMENTVERSIONS") == 0)
			return doGetVersions(vars);
		if (command.compareToIgnoreCase("GETVERSIONS") == 0)
			return doGetVersions(vars);
		if (command.compareToIgnoreCase("CREATEFOLDER") == 0)
			return doCreateFolder(vars);
		if (command.compareToIgnoreCase("GETPROPERTIES") == 0)
			return doGetProperties(vars);
		if (command.compareToIgnoreCase("GETRESERVATIONPROPERTIES") == 0)
			return doGetReservationProperties(vars);
		if (command.compareToIgnoreCase("ISLOGGEDON") == 0)
			return doIsLoggedOn(vars);
		if (command.compareToIgnoreCase("GETPERMISSIONS") == 0)
			return doGetPermissions(vars);
		if (command.compareToIgnoreCase("SETPERMISSIONS") == 0)
			return doSetPermissions(vars);
		if (command.compareToIgnoreCase("GETREALMUSERS") == 0)
			return doGetRealmUsers(vars);
		if (command.compareToIgnoreCase("GETOBJECTSTOREUSERS") == 0)
			return doGetRealmUsers(vars);
		if (command.compareToIgnoreCase("GETREALMGROUPS") == 0)
			return doGetRealmGroups(vars);
		if (command.compareToIgnoreCase("GETOBJECTSTOREGROUPS") == 0)
			return doGetRealmGroups(vars);
		if (command.compareToIgnoreCase("GETUSERCHECKEDOUTLIST") == 0)
			return doGetCheckoutList(vars);
		if (command.compareToIgnoreCase("GETCHECKOUTLIST") == 0)
			return doGetCheckoutList(vars);
		if (command.compareToIgnoreCase("GETCHECKEDOUTLIST") == 0)
			return doGetCheckoutList(vars);
		if (command.compareToIgnoreCase("getObjectStoreClasses") == 0)
			return doGetObjectStoreDocClasses(vars);
		if (command.compareToIgnoreCase("GETLIBDOCCLASSES") == 0)
			return doGetObjectStoreDocClasses(vars);
		if (command.compareToIgnoreCase("GetObjectStoreDocClasses") == 0)
			return doGetObjectStoreDocClasses(vars);
		if (command.compareToIgnoreCase("GetClassProps") == 0)
			return doGetObjectStoreDocClassProps(vars);
		if (command.compareToIgnoreCase("GETOBJECTSTOREDOCCLASSPROPS") == 0)
			return doGetClassDescription(vars);
		if (command.compareToIgnoreCase("GETLIBDOCCLASSPROPS") == 0)
			return doGetClassDescription(vars);
		if (command.compareToIgnoreCase("GETOBJECTSTOREDOCCLASSPROPS") == 0)
			return doGetClassDescription(vars);
		if (command.compareToIgnoreCase("getDocClassDesc") == 0)
			return doGetObjectStoreDocClassProps(vars);
		if (command.compareToIgnoreCase("GETCHOICES") == 0)
			return doGetChoices(vars);
		if (command.compareToIgnoreCase("SETPROPERTIES") == 0)
			return doSetProperties(vars);
		// COPYDOCUMENT returns the same download descriptor as GETDOWNLOADDESCRIPTOR.
		if (command.compareToIgnoreCase("COPYDOCUMENT") == 0)
			return doGetDownloadDescriptor(vars);
		if (command.compareToIgnoreCase("GETDOWNLOADDESCRIPTOR") == 0)
			return doGetDownloadDescriptor(vars);
		if (command.compareToIgnoreCase("CHECKOUTDOCUMENT") == 0)
			return doCheckOutDocument(vars);
		if (command.compareToIgnoreCase("CANCELCHECKOUT") == 0)
			return doCancelCheckout(vars);
		if (command.compareToIgnoreCase("GETSEARCHCONTENTS") == 0)
			return doExecuteStoredSearch(vars);
		if (command.compareToIgnoreCase("EXECUTESTOREDSEARCH") == 0)
			return doExecuteStoredSearch(vars);
		if (command.compareToIgnoreCase("GETFILENAME") == 0)
			return doGetFilename(vars);
		if (command.compareToIgnoreCase("GetClassPermissions") == 0)
			return doGetClassPermissions(vars);
		if (command.compareToIgnoreCase("GETSECURITYRIGHTS") == 0)
			return doGetSecurityRights(vars);
		if (command.compareToIgnoreCase("GetSecurityRightsReservation") == 0)
			return doGetSecurityRights(vars);
		if (command.compareToIgnoreCase("GetSitePrefColumnInfo") == 0)
			return doGetSitePrefColumnInfo(vars);
		if (command.compareToIgnoreCase("GETREALMS") == 0)
			return doGetRealms(vars);
		if (command.compareToIgnoreCase("getClassDescription") == 0)
			return doGetClassDescription(vars);
		if (command.compareToIgnoreCase("getPreferences") == 0)
			return doGetPreferences(vars);
		if (command.compareToIgnoreCase("setPreferences") == 0)
			return doSetPreferences(vars);
		if (command.compareToIgnoreCase("getEntryTemplates") == 0)
			return doGetEntryTemplates(vars);
		if (command.compareToIgnoreCase("getParentContainers") == 0)
			return doGetParentContainers(vars);
		if (command.compareToIgnoreCase("logoff") == 0)
			return doLogoff(vars);
		if (command.compareToIgnoreCase("fileobjectinfolder") == 0)
			return doFileObjectInFolder(vars);
		if (command.compareToIgnoreCase("unfileobject") == 0)
			return doRemoveFromFolder(vars);
		if (command.compareToIgnoreCase("getDocumentFromVersionID") == 0)
			return doGetDocumentFromVersionID(vars);
		if (command.compareToIgnoreCase("getTopSearches") == 0)
			return doGetTopSearches(vars);
		if (command.compareToIgnoreCase("getSecurityPolicies") == 0)
			return doGetSecurityPolicies(vars);
		if (command.compareToIgnoreCase("getSecurityTemplate") == 0)
			return doGetSecurityTemplate(vars);
		if (command.compareToIgnoreCase("getWorkflowStatus") == 0)
			return doGetWorkflowStatus(vars);
		if (command.compareToIgnoreCase("getSecurityPolicyID") == 0)
			return doGetSecurityPolicyID(vars);
		if (command.compareToIgnoreCase("changeClass") == 0)
			return doChangeClass(vars);
		if (command.compareToIgnoreCase("deleteObject") == 0)
			return doDeleteObject(vars);
		if (command.compareToIgnoreCase("getLifecycleStates") == 0)
			return doGetLifecycleStates(vars);
		if (command.compareToIgnoreCase("setLifecycleState") == 0)
			return doSetLifecycleState(vars);
		if (command.compareToIgnoreCase("processWorkflow") == 0)
			return doProcessWorkflow(vars);
		if (command.compareToIgnoreCase("GetReservationPermissions") == 0)
			return doGetReservationPermissions(vars);
		if (command.compareToIgnoreCase("canCheckin") == 0)
			return doCanCheckin(vars);
		if (command.compareToIgnoreCase("canCancelCheckout") == 0)
			return doCanCancelCheckout(vars);
		if (command.compareToIgnoreCase("getUser") == 0)
			return doGetUser(vars);
		if (command.compareToIgnoreCase("getUserId") == 0)
			return doGetUserId(vars);
		if (command.compareToIgnoreCase("getSecurityTemplateFromPolicy") == 0)
			return doGetSecurityTemplateFromPolicy(vars);
		if (command.compareToIgnoreCase("findGroups") == 0)
			return doFindGroups(vars);
		if (command.compareToIgnoreCase("findUsers") == 0)
			return doFindUsers(vars);
		if (command.compareToIgnoreCase("createLinks") == 0)
			return doCreateLinks(vars);
		if (command.compareToIgnoreCase("getToken") == 0)
			return doGetToken(vars);
		if (command.compareToIgnoreCase("getSearchResults") == 0)
			return doGetSearchResults(vars);
		if (command.compareToIgnoreCase("establishLink") == 0)
			return doEstablishLink(vars);
		// This handler receives no request state.
		if (command.compareToIgnoreCase("getBootstrapPreferences") == 0)
			return doGetBootstrapPreferences();
		if (command.compareToIgnoreCase("getPropertyPage") == 0)
			return doGetPropertyPage(vars);
		if (command.compareToIgnoreCase("removeLink") == 0)
			return doRemoveLink(vars);
		if (command.compareToIgnoreCase("getDocumentHasContent") == 0)
			return doCanGetContent(vars);
		if (command.compareToIgnoreCase("canCheckinReservation") == 0)
			return doCanCehckinReservation(vars);

		// Unknown names get E_NOTIMPL with 'Function not defined' and an empty result.
		return makeOutputString(lResult, strResult, "");
	}

	/**
	 * Unlike prepObjects, this check does not try the token. A missing session is reported at once
	 * as E_NOTLOGGEDIN, with the controller's not-signed-in XML as the result body.
	 */
	String doIsLoggedOn(PrivateVars vars)
	{
		String message = "";
		String code = "";
		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			c.setQueryTimeZone(false);
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			dp.setName("dp");

			c.configurePage(sc, vars.m_request);
			c.registerModule(dp);
			c.setLoginEnabled(true);

			// initializeModules returns null when the session is signed in, and otherwise a
			// non-null XML string that is passed back to the caller.
			String notSignedInXml = c.initializeModules(sc, vars.m_request, vars.m_response, false, false);

			if (notSignedInXml != null)
			{
				code = notSignedInXml;
				String desc = "Not Logged in";
				return makeOutputString(E_NOTLOGGEDIN, desc, code);
			}
			else
				message = "Success";
		}
		catch (Exception e)
		{
			message = e.getMessage();
			return makeOutputString(E_FAIL, message, code);
		}

		return makeOutputString(0, message, code);
	}

	/**
	 * Finds the first start tag and the first end tag and returns the text between them, with
	 * &#x..; references decoded by fixEuro. When the pair is missing, an empty <name/> element
	 * yields an empty string. Otherwise a name with capitals is retried in lower case, so 'Token'
	 * falls back to 'token', and an all-lower-case name throws WcmParserProblem.
	 */
	String getValue(String xmlFragment, String name) throws WcmParserProblem
	{
		String startTag = "<" + name + ">";
		String endTag = "</" + name + ">";
		int iStart = xmlFragment.indexOf(startTag);
		int iEnd = xmlFragment.indexOf(endTag);

		// The value is cut between the first start tag and the first end tag, so an inner element
		// with the same name ends the value early.
		if ((iEnd != -1) && (iStart != -1))
		{
			String value = xmlFragment.substring(iStart + startTag.length(), iEnd);
			value = fixEuro(value);

			return value;
		}

		// If empty return nothing
		if (xmlFragment.indexOf("<" + name + "/>") != -1)
			return "";

		// Try alternate case spelling
		if (name.compareTo(name.toLowerCase()) == 0)
		{
			throw new WcmParserProblem("Parameter " + name + " not found.");
		}

		return getValue(xmlFragment, name.toLowerCase());
	}

	/**
	 * Registers the provider under the name dp, configures the page and initializes the modules.
	 * If the controller reports no session and the token policy is enabled, the request token sets
	 * the credentials. Without a user id, or when the token cannot be decoded, WcmNotLoggedIn is
	 * thrown carrying the controller's not-signed-in XML.
	 */
	void prepObjects(PrivateVars vars, WcmWorkplaceController c, WcmModuleInterface wmi, ServletContext sc) throws WcmNotLoggedIn, Exception
	{
		wmi.setName("dp");

		c.configurePage(sc, vars.m_request);

		c.registerModule(wmi);
		c.setLoginEnabled(true);
		// Time-zone querying is switched off here for every caller, whether or not the handler
		// already did so.
		c.setQueryTimeZone(false);

		String notSignedInXml = c.initializeModules(sc, vars.m_request, vars.m_response, false, false);

		if (notSignedInXml != null)
		{
			String userId = null;
			UserTokenPolicyInterface userTokenPolicyInterface = c.getUserTokenPolicy();

			// m_strToken is the empty string rather than null when the request had no token, so
			// this branch is decided by whether the token policy is enabled.
			if ((null != vars.m_strToken) && (userTokenPolicyInterface.isTokenEnabled(true)))
			{
				try
				{
					userId = userTokenPolicyInterface.setCredentials(vars.m_strToken, false);
				}

				catch (CannotDetokenizeException ae)
				{
					WcmNotLoggedIn er = new WcmNotLoggedIn();
					er.m_XML = notSignedInXml;
					throw er;

				}
			}

			if (null == userId)
			{
				WcmNotLoggedIn er = new WcmNotLoggedIn();
				er.m_XML = notSignedInXml;
				throw er;
			}
			// With credentials now set from the token, the modules are initialized a second time.
			notSignedInXml = c.initializeModules(sc, vars.m_request, vars.m_response, false, false);
		}
	}

	/**
	 * Registers two providers, as dp and dp2, on one controller for commands that need authoring
	 * and process data together. There is no token fallback here, so a missing session throws
	 * WcmNotLoggedIn at once.
	 */
	void prepObjects(PrivateVars vars, WcmWorkplaceController c, WcmAuthoringDataProvider dp, WcmEProcessDataProvider dp2, ServletContext sc) throws WcmNotLoggedIn, Exception
	{
		dp.setName("dp");
		dp2.setName("dp2");

		c.configurePage(sc, vars.m_request);
		c.registerModule(dp);
		c.registerModule(dp2);
		c.setLoginEnabled(true);
		c.setQueryTimeZone(false);

		String notSignedInXml = c.initializeModules(sc, vars.m_request, vars.m_response, false, false);

		if (notSignedInXml != null)
		{
			WcmNotLoggedIn e = new WcmNotLoggedIn();
			e.m_XML = notSignedInXml;
			throw e;
		}
	}

	/**
	 * Returns the object-store list from the navigation provider as XML. It follows the pattern
	 * used by the handlers below: read the parameters, call prepObjects, call the provider, then
	 * serialize. WcmNotLoggedIn becomes doNotLoggedIn, and any other exception becomes E_FAIL with
	 * its message.
	 */
	String doGetObjectStores(PrivateVars vars)
	{
		String xml = "";
		Document doc;
		WcmWorkplaceController c = new WcmWorkplaceController();
		c.setQueryTimeZone(false);
		WcmNavigationDataProvider dp = new WcmNavigationDataProvider();
		ServletContext sc = this.getServletConfig().getServletContext();

		try
		{
			prepObjects(vars, c, dp, sc);
			doc = dp.getObjectStoresDoc(true);
			xml = getXMLfromDoc(doc);
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			return makeOutputString(E_FAIL, e.getMessage(), xml);
		}

		return makeOutputString(0, "Success", xml);
	}

	/**
	 * Returns the top-level folders of one object store. The folder-name property is requested
	 * first, followed by any names listed in <returnproperties>.
	 */
	String doGetTopFolders(PrivateVars vars)
	{
		String library = "";
		String xml = "";
		Document doc;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, "No ObjectStoreID", xml);
		}

		String[] rProps = new String[0];
		try
		{
			// returnproperties is looked up in the whole request text, not only in the parameters.
			// When it is absent, the extra list stays empty.
			rProps = getReturnProperties(getValue(vars.m_XMLin, RETURNPROPS));
		}
		catch (WcmParserProblem e)
		{
		}

		WcmWorkplaceController c = new WcmWorkplaceController();
		c.setQueryTimeZone(false);
		WcmNavigationDataProvider dp = new WcmNavigationDataProvider();
		ServletContext sc = this.getServletConfig().getServletContext();

		try
		{
			prepObjects(vars, c, dp, sc);

			// getFolderProps returns a single name, so this array always has length one. It holds
			// null when the store's preferences could not be read.
			String[] folderProps = { getFolderProps(c, library) };
			// The listing is sorted by the folder-name property.
			dp.setSortParameters(folderProps[0], null, null);
			int len1 = (folderProps == null) ? 0 : folderProps.length;
			int len2 = (rProps == null) ? 0 : rProps.length;
			// Example: the folder-name property FolderName and return properties {A, B} give
			// {FolderName, A, B}.
			String[] tot = new String[len1 + len2];
			int j = 0;
			for (int i = 0; i < len1; i++, j++)
			{
				tot[j] = folderProps[i];
			}
			for (int i = 0; i < len2; i++, j++)
			{
				tot[j] = rProps[i];
			}

			doc = dp.getTopFoldersDoc(library, tot, true);
			xml = getXMLfromDoc(doc);
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		return makeOutputString(0, "Success", xml);
	}

	/**
	 * Returns the subfolders of folderid in the given store. It builds the same property list as
	 * doGetTopFolders but sets no sort order.
	 */
	String doGetSubFolders(PrivateVars vars)
	{
		String library;
		String folder;
		String xml = "";
		String message = "Success";
		long code = 0;
		Document doc;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			folder = getValue(vars.m_Params, FOLDID);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		String[] rProps = new String[0];
		try
		{
			rProps = getReturnProperties(getValue(vars.m_XMLin, RETURNPROPS));
		}
		catch (WcmParserProblem e)
		{
		}

		WcmWorkplaceController c = new WcmWorkplaceController();
		WcmNavigationDataProvider dp = new WcmNavigationDataProvider();
		ServletContext sc = this.getServletConfig().getServletContext();
		try
		{
			prepObjects(vars, c, dp, sc);
			String[] folderProps = { getFolderProps(c, library) };
			int len1 = (folderProps == null) ? 0 : folderProps.length;
			int len2 = (rProps == null) ? 0 : rProps.length;
			String[] tot = new String[len1 + len2];
			int j = 0;
			for (int i = 0; i < len1; i++, j++)
			{
				tot[j] = folderProps[i];
			}
			for (int i = 0; i < len2; i++, j++)
			{
				tot[j] = rProps[i];
			}

			// TYPE_FOLDER tells the provider that the container id is a folder.
			// doExecuteStoredSearch makes the same call with a stored-search type instead.
			doc = dp.getContainerSubfoldersDoc(library, folder, TYPE_FOLDER, tot, false, true, true);
			xml = getXMLfromDoc(doc);
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			return makeOutputString(E_FAIL, e.getMessage(), xml);
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Returns the contents of a folder. The property list is the store's detail properties, then
	 * the requested return properties, then the document-name property last.
	 */
	String doGetContainees(PrivateVars vars)
	{
		String library;
		String folder;
		String xml = "";
		String message = "Success";
		long code = 0;
		Document doc;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			folder = getValue(vars.m_Params, FOLDID);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		String[] rProps = new String[0];
		try
		{
			rProps = getReturnProperties(getValue(vars.m_XMLin, RETURNPROPS));
		}
		catch (WcmParserProblem e)
		{
		}

		WcmWorkplaceController c = new WcmWorkplaceController();
		WcmNavigationDataProvider dp = new WcmNavigationDataProvider();
		ServletContext sc = this.getServletConfig().getServletContext();

		try
		{
			prepObjects(vars, c, dp, sc);

			String[] detailProps = getDetailProps(c, library);
			// Missing detail preferences are treated as an empty list.
			if (detailProps == null)
				detailProps = new String[0];
			String[] tot = new String[rProps.length + detailProps.length];
			int j = 0;
			for (int i = 0; i < detailProps.length; i++, j++)
			{
				tot[j] = detailProps[i];
			}
			for (int i = 0; i < rProps.length; i++, j++)
			{
				tot[j] = rProps[i];
			}

			// Example: detail {Title, Size} and return {Owner} give {Title, Size, Owner,
			// docNameProp}. The last slot is null when the preferences lookup failed.
			String[] es = new String[tot.length + 1];
			for (int i = 0; i < tot.length; i++)
			{
				es[i] = tot[i];
			}
			es[tot.length] = getFilenameProp(c, library);

			doc = dp.getContainerContentsDoc(library, folder, TYPE_FOLDER, es, true, false, true, true);
			xml = getXMLfromDoc(doc);
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Returns the versions of the document objectid. The property list is the version properties,
	 * then the return properties, then the document-name property.
	 */
	String doGetVersions(PrivateVars vars)
	{
		String library;
		String document;
		String xml = "";
		String message = "Success";
		long code = 0;
		Document doc;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			document = getValue(vars.m_Params, OBJID);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		try
		{

			String[] rProps = new String[0];
			try
			{
				rProps = getReturnProperties(getValue(vars.m_XMLin, RETURNPROPS));
			}
			catch (WcmParserProblem e)
			{
			}

			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();
			prepObjects(vars, c, dp, sc);

			String[] versionProps = getVersProps(c, library);
			// A null version list or return list counts as empty.
			int len1 = (versionProps == null) ? 0 : versionProps.length;
			int len2 = (rProps == null) ? 0 : rProps.length;
			String[] tot = new String[len1 + len2];
			int j = 0;
			for (int i = 0; i < len1; i++, j++)
			{
				tot[j] = versionProps[i];
			}
			for (int i = 0; i < len2; i++, j++)
			{
				tot[j] = rProps[i];
			}

			String[] es = new String[tot.length + 1];
			for (int i = 0; i < tot.length; i++)
			{
				es[i] = tot[i];
			}
			es[tot.length] = getFilenameProp(c, library);

			doc = dp.getDocumentVersions(library, document, es, true);
			xml = getXMLfromDoc(doc);

		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			return makeOutputString(E_FAIL, e.getMessage(), xml);
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Creates a folder named foldername under folderid, or with no parent when folderid is absent.
	 */
	String doCreateFolder(PrivateVars vars)
	{
		String library;
		String folder;
		String parent; // may not be sent
		String xml = "";
		String folderId = "";
		long code = 0;
		String symbolicName;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			folder = getValue(vars.m_Params, FOLDNAME);
			// folderclass is always the folder-folder
			symbolicName = "{01A3A8CA-7AEC-11D1-A31B-0020AF9FBB1C}";
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		// Folder ID not required
		try
		{
			parent = getValue(vars.m_Params, FOLDID);
		}
		catch (WcmParserProblem e)
		{
			parent = null;
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();
			prepObjects(vars, c, dp, sc);

			// Before addFolder runs, a property XML naming the new folder is stored as the window
			// property OutputXML. The name is first decoded by filterAmpCode and then re-escaped,
			// so 'R&amp;D' is written as 'R&amp;D' in the XML while addFolder below receives
			// 'R&D'.
			getXMLDocument(vars, "<?xml version=\"1.0\"?>\n"
				+ "<response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\">\n"
				+ "<objectset><folder><classdesc><id>{01A3A8CA-7AEC-11D1-A31B-0020AF9FBB1C}</id>" + "<name>Folder</name></classdesc>"
				+ "<objectstore><id>" + library + "</id></objectstore>"
				+ "<properties><property><id>{D32E5054-AFB2-11D2-8BD6-00E0290F729A}</id><symname>FolderName</symname><datatype>8</datatype>"
				+ "<state>1</state><value>" + encodeAmpCode(filterAmpCode(folder)) + "</value></property></properties>"
				+ "</folder></objectset></response>", "OutputXML", dp);

			folderId = dp.addFolder(library, parent, filterAmpCode(folder), symbolicName);
			// The new folder's id is returned inside a response element.
			folderId = "<response>" + folderId + "</response>";
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			return makeOutputString(E_FAIL, e.getMessage(), folderId);
		}

		return makeOutputString(code, "Success", folderId);
	}

	/**
	 * Returns the properties of one object of the given type. objecttype must parse as a decimal
	 * int, and the parse sits outside both try blocks, so a NumberFormatException leaves this
	 * method. The same holds in the handlers below that parse a number the same way.
	 */
	String doGetProperties(PrivateVars vars)
	{
		String library;
		String document;
		String xml = "";
		String message = "Success";
		long code = 0;
		Document doc;

		String objectType;
		int type;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			document = getValue(vars.m_Params, OBJID);
			objectType = getValue(vars.m_Params, OBJTYPE);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		type = new Integer(objectType).intValue();

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();
			prepObjects(vars, c, dp, sc);

			doc = dp.getProperties(library, document, type, null, true);
			xml = getXMLfromDoc(doc);
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			return makeOutputString(E_FAIL, e.getMessage(), xml);
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Reads the properties of the document's reservation object rather than those of the document
	 * itself. When getReservationID returns null, the reply is E_FAIL with 'No reservation object
	 * exists'.
	 */
	String doGetReservationProperties(PrivateVars vars)
	{
		String library;
		String document;
		String xml = "";
		String message = "Success";
		long code = 0;
		Document doc;

		String objectType;
		int type;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			document = getValue(vars.m_Params, OBJID);
			objectType = getValue(vars.m_Params, OBJTYPE);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		type = new Integer(objectType).intValue();

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();
			prepObjects(vars, c, dp, sc);

			String reservationId = dp.getReservationID(library, document);
			if (reservationId == null)
				return makeOutputString(E_FAIL, "No reservation object exists", "");

			doc = dp.getProperties(library, reservationId, type, null, true);
			xml = getXMLfromDoc(doc);
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			return makeOutputString(E_FAIL, e.getMessage(), xml);
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Returns the permission list of one object of the given type as XML.
	 */
	String doGetPermissions(PrivateVars vars)
	{
		String library;
		String document;
		String xml = "";
		String message = "Success";
		long code = 0;
		Document doc;

		String objectType;
		int type;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			document = getValue(vars.m_Params, OBJID);
			objectType = getValue(vars.m_Params, OBJTYPE);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		type = new Integer(objectType).intValue();

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();
			prepObjects(vars, c, dp, sc);

			doc = dp.getObjectPermissions(library, document, type, true);
			xml = getXMLfromDoc(doc);
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			return makeOutputString(E_FAIL, e.getMessage(), xml);
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Replaces an object's permissions using XML sent in secxml, or in permissionsxml when secxml
	 * is missing.
	 */
	String doSetPermissions(PrivateVars vars)
	{
		String library;
		String document;
		String xml = "";
		String message = "Success";

		long code = 0;
		Document doc;
		boolean success;

		String objectType;
		int type;

		String permissionsXml = "";
		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			document = getValue(vars.m_Params, OBJID);
			objectType = getValue(vars.m_Params, OBJTYPE);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		// bWorked records whether secxml was found. Only when it was not is permissionsxml
		// required, and a missing permissionsxml then gives E_FAIL.
		boolean bWorked = false;
		try
		{
			permissionsXml = getValue(vars.m_Params, SECXML);
			bWorked = true;
		}
		catch (Exception e)
		{
			// secxml is optional; fall back to permissionsxml
		}

		if (!bWorked)
		{
			try
			{
				permissionsXml = getValue(vars.m_Params, SECXML2);
			}
			catch (WcmParserProblem e)
			{
				return makeOutputString(E_FAIL, e.toString(), xml);
			}
		}

		type = new Integer(objectType).intValue();

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();
			prepObjects(vars, c, dp, sc);

			// get the permissions!
			doc = getXMLDocument(vars, permissionsXml, OBJ_PERMS + library + document, dp);
			// The parsed permissions are stored first as the window property objPerms+library+id,
			// and setObjectPermissions is called only after that. A false result gives E_FAIL with
			// 'Failure'.
			success = dp.setObjectPermissions(library, document, type);
			if (success == true)
			{
				return makeOutputString(0, "Success", "");
			}
			message = "Failure";

			code = E_FAIL;
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.getMessage();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Lists the users of the realm named in realm. GETOBJECTSTOREUSERS uses the same handler.
	 */
	String doGetRealmUsers(PrivateVars vars)
	{
		String xml;
		String realm = "";
		String message = "Success";
		long code = 0;

		try
		{
			realm = getValue(vars.m_Params, REALM);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), "");
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();
			prepObjects(vars, c, dp, sc);

			xml = getXMLfromDoc(dp.getRealmUsers(realm, true));
			// getXMLfromDoc returns null when serialization fails. That case is reported as E_FAIL
			// with an empty result.
			if (xml == null)
			{
				xml = "";
				message = "Error retrieving values.  (Does realm exist?)";
				code = E_FAIL;
			}
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			xml = "";
			message = e.getMessage();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Lists the groups of the realm named in realm, with the same null handling as
	 * doGetRealmUsers. GETOBJECTSTOREGROUPS also routes here.
	 */
	String doGetRealmGroups(PrivateVars vars)
	{
		String xml;
		String realm = "";
		String message = "Success";
		long code = 0;

		try
		{
			realm = getValue(vars.m_Params, REALM);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), "");
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();
			prepObjects(vars, c, dp, sc);

			xml = getXMLfromDoc(dp.getRealmGroups(realm, true));
			if (xml == null)
			{
				xml = "";
				message = "Error retrieving values.  (Does realm exist?)";
				code = E_FAIL;
			}
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			xml = "";
			message = e.getMessage();
			code = E_FAIL;
		}
		return makeOutputString(code, message, xml);
	}

	/**
	 * Lists the documents the signed-in user has checked out in one store, asking for the detail
	 * properties followed by the return properties.
	 */
	String doGetCheckoutList(PrivateVars vars)
	{
		String library;
		String xml = "";
		String message = "Success";
		long code = 0;
		Document doc;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		String[] rProps = new String[0];
		try
		{
			rProps = getReturnProperties(getValue(vars.m_XMLin, RETURNPROPS));
		}
		catch (WcmParserProblem e)
		{
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();
			prepObjects(vars, c, dp, sc);

			String[] detailProps = getDetailProps(c, library);
			if (detailProps == null)
				detailProps = new String[0];

			String[] tot = new String[rProps.length + detailProps.length];
			int j = 0;
			for (int i = 0; i < detailProps.length; i++, j++)
			{
				tot[j] = detailProps[i];
			}
			for (int i = 0; i < rProps.length; i++, j++)
			{
				tot[j] = rProps[i];
			}

			doc = dp.getActiveUserCheckedOutList(library, tot, true);
			xml = getXMLfromDoc(doc);
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.getMessage();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Lists the classes of the given object type in one object store.
	 */
	String doGetObjectStoreDocClasses(PrivateVars vars)
	{
		String library;
		String xml = "";
		String message = "Success";

		String objectType;
		int type;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			objectType = getValue(vars.m_Params, OBJTYPE);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		type = new Integer(objectType).intValue();

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();
			prepObjects(vars, c, dp, sc);

			Document doc = dp.getObjectStoreClasses(library, type, true);
			xml = getXMLfromDoc(doc);
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.getMessage();
			xml = fixEuro(xml);
			return makeOutputString(E_FAIL, message, xml);
		}

		xml = convertUnicode(xml);
		return makeOutputString(0, message, xml);
	}

	/**
	 * Returns the property definitions of class classid. GetClassProps and getDocClassDesc route
	 * here, while the other class-property names reach doGetClassDescription, which makes the same
	 * provider call.
	 */
	String doGetObjectStoreDocClassProps(PrivateVars vars)
	{
		String xml;
		String library;
		String classId;
		String message = "Success";
		long code = 0;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			classId = getValue(vars.m_Params, CLASSID);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), "");
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();
			prepObjects(vars, c, dp, sc);

			xml = getXMLfromDoc(dp.getClassProperties(library, classId, true));
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			xml = "";
			message = e.getMessage();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Returns the class's properties as XML. On failure the result body is empty.
	 */
	String doGetClassDescription(PrivateVars vars)
	{
		String xml;
		String library;
		String classId;
		String message = "Success";

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			classId = getValue(vars.m_Params, CLASSID);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), "");
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();
			prepObjects(vars, c, dp, sc);

			Document doc = dp.getClassProperties(library, classId, true);

			xml = getXMLfromDoc(doc);

		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			return makeOutputString(E_FAIL, e.getMessage(), "");
		}

		return makeOutputString(0, message, xml);
	}

	/**
	 * Returns choice lists for the properties of classid. depth must parse as a decimal int and is
	 * passed to getPropertyChoiceList as its third argument.
	 */
	String doGetChoices(PrivateVars vars)
	{
		String xml;
		String library;
		String classId;
		String message = "Success";
		long code = 0;
		Document doc;

		String depth;
		int type;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			classId = getValue(vars.m_Params, CLASSID);
			depth = getValue(vars.m_Params, DEPTH);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), "");
		}

		type = new Integer(depth).intValue();

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();
			prepObjects(vars, c, dp, sc);

			doc = dp.getPropertyChoiceList(library, classId, type, true);
			xml = getXMLfromDoc(doc);
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			xml = "";
			message = e.getMessage();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Updates an object's properties from the XML in propxml.
	 */
	String doSetProperties(PrivateVars vars)
	{
		String library;
		String document;
		String propXml;
		String xml = "";
		String message = "Success";
		long code = 0;
		Document doc;

		String objectType;
		int type;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			document = getValue(vars.m_Params, OBJID);
			propXml = getValue(vars.m_Params, PROPXML);
			objectType = getValue(vars.m_Params, OBJTYPE);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		type = new Integer(objectType).intValue();

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();
			prepObjects(vars, c, dp, sc);

			// get the property parameters
			doc = getXMLDocument(vars, propXml, "OutputXML" + library + document, dp);
			// The properties are stored under OutputXML+library+id before setProperties runs, so
			// store OS1 and id X give OutputXMLOS1X. A false return gives E_FAIL with 'Failure!'.
			if (dp.setProperties(library, document, type))
			{
				message = "Success";
				return makeOutputString(0, message, "");
			}
			message = "Failure!";
			code = E_FAIL;
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.getMessage();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Returns the download query for a document rather than its content. encodeURLCode escapes
	 * characters outside its kept set, and encodeAmpCode then escapes the ampersands for the XML
	 * reply.
	 */
	String doGetDownloadDescriptor(PrivateVars vars)
	{
		String library;
		String document;
		long code;
		String xml;
		String message = "Success";

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			document = getValue(vars.m_Params, DOCID);
			code = 0;
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), "");
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();
			prepObjects(vars, c, dp, sc);

			code = 0;
			xml = transferContentString(dp, library, document);
			xml = "<content>" + encodeAmpCode(encodeURLCode(xml)) + "</content>";
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			// Failures here also mark the HTTP reply with the TransportStatus error header.
			setHeaderError(vars);
			code = E_FAIL;
			message = e.toString();
			xml = "";
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Checks the document out, then returns the same encoded download query as
	 * doGetDownloadDescriptor. If the checkout succeeds but the query cannot be built, the reply
	 * is E_FAIL even though the checkout has already taken place.
	 */
	private String doCheckOutDocument(PrivateVars vars)
	{
		long code;
		String xml;

		String library;
		String document;
		String message = "Success";

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			document = getValue(vars.m_Params, DOCID);
			code = 0;
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), "");
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);
			dp.doCheckoutDocument(library, document, TYPE_DOCUMENT);
			xml = transferContentString(dp, library, document);
			xml = "<content>" + encodeAmpCode(encodeURLCode(xml)) + "</content>";

		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), "");
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			setHeaderError(vars);
			code = E_FAIL;
			message = e.toString();
			xml = "";
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Cancels a checkout by acting on the reservation object, not on documentid itself. With no
	 * reservation the reply is E_FAIL.
	 */
	String doCancelCheckout(PrivateVars vars)
	{
		String library;
		String document;
		String xml = "";
		String message = "Success";
		long code = 0;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			document = getValue(vars.m_Params, DOCID);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);

			String reservationId = dp.getReservationID(library, document);
			if (reservationId == null)
				return makeOutputString(E_FAIL, "No reservation object exists", "");

			dp.doCancelCheckout(library, reservationId, TYPE_DOCUMENT);
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.toString();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Runs the stored search searchid. It returns folder results when objecttype is TYPE_FOLDER
	 * (2), and content results otherwise.
	 */
	String doExecuteStoredSearch(PrivateVars vars)
	{
		String xml = "";
		String message = "Success";
		long code = 0;
		Document doc;

		String library;
		String searchId;
		String objectType;
		int type;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			searchId = getValue(vars.m_Params, SEARCHID);
			objectType = getValue(vars.m_Params, OBJTYPE);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		type = new Integer(objectType).intValue();

		String[] rProps = new String[0];
		try
		{
			rProps = getReturnProperties(getValue(vars.m_XMLin, RETURNPROPS));
		}
		catch (WcmParserProblem e)
		{
		}

		WcmWorkplaceController c = new WcmWorkplaceController();
		WcmNavigationDataProvider dp = new WcmNavigationDataProvider();
		ServletContext sc = this.getServletConfig().getServletContext();

		try
		{
			prepObjects(vars, c, dp, sc);

			String[] detailProps = getDetailProps(c, library);
			String[] tot = new String[rProps.length + detailProps.length];
			int j = 0;
			for (int i = 0; i < detailProps.length; i++, j++)
			{
				tot[j] = detailProps[i];
			}
			for (int i = 0; i < rProps.length; i++, j++)
			{
				tot[j] = rProps[i];
			}

			String[] es = new String[tot.length + 1];
			for (int i = 0; i < tot.length; i++)
			{
				es[i] = tot[i];
			}

			// As in doGetContainees, the document-name property is added as the last requested
			// property.
			es[tot.length] = getFilenameProp(c, library);

			// Example: objecttype 2 returns folder results, while 1 or any other number returns
			// contents.
			if (type == TYPE_FOLDER)
				doc = dp.getContainerSubfoldersDoc(library, searchId, BaseObject.TYPE_STORED_SEARCH, es, false, true, true);
			else
				doc = dp.getContainerContentsDoc(library, searchId, BaseObject.TYPE_STORED_SEARCH, es, false, false, true, true);
			xml = getXMLfromDoc(doc);
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.toString();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Returns the document's file name inside a response element, with XML special characters
	 * escaped.
	 */
	String doGetFilename(PrivateVars vars)
	{
		String library;
		String document;
		String xml = "";
		String message = "Success";
		long code = 0;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			document = getValue(vars.m_Params, DOCID);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();
			prepObjects(vars, c, dp, sc);

			xml = dp.getFilename(library, document);
			xml = "<response>" + encodeAmpCode(xml) + "</response>";
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.toString();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Asks whether the user holds the rights in accessmask on the object and returns true or false
	 * in a response element. Both objecttype and accessmask must parse as decimal ints.
	 */
	String doGetSecurityRights(PrivateVars vars)
	{
		boolean bval;

		String library;
		String id;
		String xml = "";
		String message = "Success";

		long code = 0;

		String objectType;
		String accessmaskString;
		int type;
		int accessmask;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			id = getValue(vars.m_Params, OBJID);
			objectType = getValue(vars.m_Params, OBJTYPE);
			accessmaskString = getValue(vars.m_Params, ACCMASK);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		type = new Integer(objectType).intValue();
		accessmask = new Integer(accessmaskString).intValue();

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);

			// stored searches are checked as type -100
			int objtype = type;
			if (objtype == 8)
				objtype = -100;

			// Example: objecttype 8 is sent to the provider as -100, while type 1 is sent
			// unchanged.
			bval = dp.getSecurityRight(library, id, objtype, accessmask, "Permissions");
			xml = "<response>" + bval + "</response>";
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.getMessage();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Returns the permissions defined on class classid. A failure gives E_FAIL with an empty body.
	 */
	String doGetClassPermissions(PrivateVars vars)
	{
		String xml;

		String library;
		String id;
		String message;
		long code;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			id = getValue(vars.m_Params, CLASSID);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), "");
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);

			Document doc = dp.getClassPermissions(library, id, true);
			xml = getXMLfromDoc(doc);
			message = "Success";
			code = 0;
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.getMessage();
			code = E_FAIL;
			xml = "";
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Builds, by string concatenation, the store's document-name and folder-name properties, plus
	 * the version-view and detail-view property lists. Each list entry gives a symbolic name and a
	 * display name.
	 */
	String doGetSitePrefColumnInfo(PrivateVars vars)
	{
		String xml = "";
		String library;
		String message = "Success";
		long code = 0;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), "");
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);
			WcmObjectStorePrefs objectStorePrefs = WcmWorkplaceConfig.getInstance(c).getObjectStorePrefs(library);

			String dnp = objectStorePrefs.getDocumentNameProperty();
			String fnp = objectStorePrefs.getFolderNameProperty();

			xml = "<response xmlns=\"http://fentanix.com/namespaces\">\n<objectset>\n";
			xml += "<documentname><propdesc>" + dnp + "</propdesc></documentname>\n";
			xml += "<foldername><propdesc>" + fnp + "</propdesc>\n</foldername>";

			xml += "<versionview><propdescs>";

			String[] vp = objectStorePrefs.getVersionProps();
			WcmDataStore ds = c.getDataStore();
			// vpn[i] is read for each index of vp, so the name lookup must return one display name
			// per symbolic name, in the same order.
			String[] vpn = PropertyNameUtil.lookupPropertyNames(vp, ds, library);
			for (int i = 0; i < vp.length; i++)
			{
				xml += "<propdesc><symname>" + convertUnicode(vp[i]) + "</symname><name>" + convertUnicode(vpn[i]) + "</name></propdesc>\n";
			}

			xml += "</propdescs></versionview>";

			xml += "<detailview><propdescs>";

			String[] dp2 = objectStorePrefs.getDetailedProps();
			String[] dpn = PropertyNameUtil.lookupPropertyNames(dp2, ds, library);
			for (int i = 0; i < dp2.length; i++)
			{
				xml += "<propdesc><symname>" + convertUnicode(dp2[i]) + "</symname><name>" + convertUnicode(dpn[i]) + "</name></propdesc>\n";
			}

			xml += "</propdescs></detailview>";

			xml += "</objectset></response>";
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.getMessage();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Returns one preference set chosen by preftype: USER, SITE, OBJECTSTORE (which also needs
	 * objectstoreid) or BOOTSTRAP, matched ignoring case. Any other value gives E_FAIL with
	 * 'Unknown preftype'.
	 */
	String doGetPreferences(PrivateVars vars)
	{
		String library = "";
		String xml = "";
		String message = "Success";
		long code = 0;
		String prefType;

		try
		{
			prefType = getValue(vars.m_Params, TYPE);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), "");
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);

			WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(c);

			if (prefType.compareToIgnoreCase("USER") == 0)
			{
				WcmUserPrefs up = config.getUserPrefs();
				String temp = up.toXML();
				temp = convertUnicode(temp);
				xml = "<response>" + temp + "</response>";
			}
			else
			{
				if (prefType.compareToIgnoreCase("SITE") == 0)
				{
					WcmSitePrefs tp = config.getSitePrefs();
					xml = tp.toXML();
					xml = convertUnicode(xml);
					xml = "<response>" + xml + "</response>";
				}
				else
				{
					if (prefType.compareToIgnoreCase("OBJECTSTORE") == 0)
					{
						// A missing objectstoreid throws WcmParserProblem here. The general catch
						// below turns it into E_FAIL with an empty result.
						library = fixEuro(getValue(vars.m_Params, LIBID));
						WcmObjectStorePrefs osp = config.getObjectStorePrefs(library);
						String temp = osp.toXML();
						temp = convertUnicode(temp);
						xml = "<response>" + temp + "</response>";
					}
					else
					{
						if (prefType.compareToIgnoreCase("BOOTSTRAP") == 0)
						{
							// without the guest account settings, as doGetBootstrapPreferences returns them
							xml = getBootstrapPrefsWithoutGuest().toString();
							xml = convertUnicode(xml);
							xml = "<response>" + xml + "</response>";
						}
						else
						{
							return makeOutputString(E_FAIL, "Unknown preftype", "<response/>");
						}
					}
				}
			}
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			xml = "";
			message = e.getMessage();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Loads preferences from the <response> element inside prefxml and saves them. BOOTSTRAP is
	 * not accepted here.
	 */
	String doSetPreferences(PrivateVars vars)
	{
		String prefxml = "";
		String xml = "<response/>";
		String message = "Success";
		long code = 0;
		String prefType;
		Document doc;

		try
		{
			prefType = getValue(vars.m_Params, TYPE);
			prefxml = getValue(vars.m_Params, PREFXML);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();
			prepObjects(vars, c, dp, sc);

			WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(c);

			if (prefType.compareToIgnoreCase("USER") == 0)
			{
				// Parse and load user preferences
				String prefs = getValue(prefxml, "response");
				// Only the text inside <response> is parsed, so it must form one well-formed root
				// element. The empty variable name keeps the parsed document out of the window
				// properties.
				doc = getXMLDocument(vars, prefs, "", dp);
				config.getUserPrefs().load(doc);
				config.saveUserPreferences();
			}
			else if (prefType.compareToIgnoreCase("OBJECTSTORE") == 0)
			{
				// Parse and load object store preferences
				String prefs = getValue(prefxml, "response");
				doc = getXMLDocument(vars, prefs, "", dp);
				String storeId = fixEuro(getValue(vars.m_Params, LIBID));
				WcmObjectStorePrefs osPrefs = config.getObjectStorePrefs(storeId);
				osPrefs.load(doc);
				// Object-store preferences are saved through saveSitePreferences, the same call
				// the SITE branch uses.
				config.saveSitePreferences();
			}
			else if (prefType.compareToIgnoreCase("SITE") == 0)
			{
				// Parse and load site preferences
				String prefs = getValue(prefxml, "response");
				doc = getXMLDocument(vars, prefs, "", dp);
				config.getSitePrefs().load(doc);
				config.saveSitePreferences();
			}
			else
			{
				return makeOutputString(E_FAIL, "Unknown preftype", "<response/>");
			}
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			xml = "<response/>";
			message = e.toString();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Returns the folders the object is filed in, asking for the folder-name property first and
	 * then the return properties.
	 */
	String doGetParentContainers(PrivateVars vars)
	{
		String library;
		String document;
		String xml = "";
		String message = "Success";
		long code = 0;
		Document doc;

		String objectType;
		int type;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			document = getValue(vars.m_Params, OBJID);
			objectType = getValue(vars.m_Params, OBJTYPE);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		type = new Integer(objectType).intValue();

		String[] rProps = new String[0];
		try
		{
			rProps = getReturnProperties(getValue(vars.m_XMLin, RETURNPROPS));
		}
		catch (WcmParserProblem e)
		{
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();
			prepObjects(vars, c, dp, sc);

			String[] folderProps = { getFolderProps(c, library) };
			String[] tot = new String[rProps.length + folderProps.length];
			int j = 0;
			for (int i = 0; i < folderProps.length; i++, j++)
			{
				tot[j] = folderProps[i];
			}
			for (int i = 0; i < rProps.length; i++, j++)
			{
				tot[j] = rProps[i];
			}

			doc = dp.getFoldersFiledIn(library, document, tot, type, false, true);
			xml = getXMLfromDoc(doc);
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.getMessage();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Returns the list of realms known to the authoring provider as XML.
	 */
	String doGetRealms(PrivateVars vars)
	{
		String xml = "";
		String message = "Success";
		long code = 0;
		Document doc;

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();
			prepObjects(vars, c, dp, sc);

			doc = dp.getRealmsList(true);
			xml = getXMLfromDoc(doc);
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.getMessage();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * The controller's not-signed-in XML becomes the result body, so the client receives it
	 * together with E_NOTLOGGEDIN.
	 */
	String doNotLoggedIn(String xml)
	{
		String code = xml;
		String desc = "Not Logged In";
		return makeOutputString(E_NOTLOGGEDIN, desc, code);
	}

	/**
	 * Serializes a DOM document to a string with the Xerces serializer. Any failure returns null
	 * instead of throwing.
	 */
	private static String getXMLfromDoc(Document doc)
	{
		StringWriter w = new StringWriter();
		XMLSerializer xS = new XMLSerializer();
		try
		{
			xS.setOutputCharStream(w);
			xS.serialize(doc);
		}
		catch (Exception e)
		{
			return null;
		}

		return w.toString();
	}

	/*
	 * get XMLdocument - if a variable passed, also put it in a variable
	 */
	protected Document getXMLDocument(PrivateVars vars, String string, String varName, WcmAuthoringDataProvider dp) throws Exception
	{
		// A null string returns null without parsing.
		Document doc = null;
		if (string != null)
		{
			DOMParser parser = new DOMParser();

			// Do not resolve external entities or DTDs
			try
			{
				// These features stop the parser from loading external entities and DTDs. If the
				// parser rejects a feature, the error is ignored and parsing goes ahead.
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (Exception e)
			{
			}

			parser.parse(new InputSource(new StringReader(string)));
			doc = parser.getDocument();
			// With a non-empty name, the document is also stored as a window property of the
			// provider, and a failure to store it is ignored. A parse failure above, by contrast,
			// throws to the caller.
			if (varName.length() != 0)
			{
				try
				{
					dp.setWindowProperty(varName, doc, false);
				}
				catch (Exception e)
				{
				}
			}
		}
		return doc;
	}

	void setHeaderError(PrivateVars vars)
	{
		// The header is set at once, and the flag is recorded so doPost sets the same header again
		// after dispatch.
		vars.m_response.setHeader("TransportStatus", "Error");
		vars.m_bError = true;
	}

	/**
	 * Returns the store's folder-name property from the workplace preferences, or null when the
	 * lookup throws.
	 */
	String getFolderProps(WcmWorkplaceController c, String library)
	{

		WcmObjectStorePrefs objectStorePrefs;
		String returnVal = null;
		try
		{
			objectStorePrefs = WcmWorkplaceConfig.getInstance(c).getObjectStorePrefs(library);
			returnVal = objectStorePrefs.getFolderNameProperty();
		}
		catch (Exception e)
		{
			return null;
		}

		return returnVal;
	}

	/**
	 * Returns the store's document-name property, or null when the lookup throws. Callers append
	 * it as the last requested property.
	 */
	String getFilenameProp(WcmWorkplaceController c, String library)
	{

		WcmObjectStorePrefs objectStorePrefs;
		String returnVal = null;

		try
		{
			objectStorePrefs = WcmWorkplaceConfig.getInstance(c).getObjectStorePrefs(library);
			returnVal = objectStorePrefs.getDocumentNameProperty();
		}
		catch (Exception e)
		{
			return null;
		}

		return returnVal;
	}

	/**
	 * Returns the store's detail-view property names, or null when the lookup throws.
	 */
	String[] getDetailProps(WcmWorkplaceController c, String library)
	{
		WcmObjectStorePrefs objectStorePrefs;
		String[] returnVal = null;
		try
		{

			objectStorePrefs = WcmWorkplaceConfig.getInstance(c).getObjectStorePrefs(library);
			returnVal = objectStorePrefs.getDetailedProps();
		}
		catch (Exception e)
		{
			return null;
		}

		return returnVal;
	}

	/**
	 * Returns the store's version-view property names, or null when the lookup throws.
	 */
	String[] getVersProps(WcmWorkplaceController c, String library)
	{
		WcmObjectStorePrefs objectStorePrefs;

		try
		{
			objectStorePrefs = WcmWorkplaceConfig.getInstance(c).getObjectStorePrefs(library);
			return objectStorePrefs.getVersionProps();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Opens its own controller and provider with prepObjects. It returns the store's version
	 * properties only for TYPE_VERSION; any other type, a failed sign-in or any other error
	 * returns null.
	 */
	String[] getProps(PrivateVars vars, int type, String library)
	{

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();
			prepObjects(vars, c, dp, sc);

			WcmObjectStorePrefs objectStorePrefs = WcmWorkplaceConfig.getInstance(c).getObjectStorePrefs(library);

			switch (type)
			{

				case TYPE_VERSION:
					return objectStorePrefs.getVersionProps();

				default:
					return null;
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// Decodes the predefined XML entities and hexadecimal character references.
	// Nested encodings such as &amp;#x9; are decoded only one level.
	String filterAmpCode(String s)
	{
		// Example: 'R&amp;D &LT;1&gt;' becomes 'R&D <1>', since entity names match ignoring case.
		// Any other entity, such as a decimal reference, is skipped and produces nothing, and an
		// '&' with no later ';' is kept as is.
		String result = "";
		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) == '&')
			{
				int j;
				// The entity runs from this '&' to the next ';'. endPos is 0 when there is no ';'.
				int endPos = s.indexOf(';', i) + 1;
				if (endPos != 0)
				{
					String spc = s.substring(i, endPos);
					j = spc.compareToIgnoreCase("&amp;");
					if (j == 0)
					{
						result += "&";
					}
					j = spc.compareToIgnoreCase("&lt;");
					if (j == 0)
					{
						result += "<";
					}
					j = spc.compareToIgnoreCase("&gt;");
					if (j == 0)
					{
						result += ">";
					}
					j = spc.compareToIgnoreCase("&quot;");
					if (j == 0)
					{
						result += "\"";
					}
					j = spc.compareToIgnoreCase("&apos;");
					if (j == 0)
					{
						result += "'";
					}
					// For hex references, the digits between '&#x' and ';' are read as base 16 and
					// cast to char, so '&#x41;' becomes 'A'.
					if ((spc.charAt(1) == '#') && ((spc.charAt(2) == 'x') || (spc.charAt(2) == 'X')))
					{
						String temp = spc.substring(3, spc.length() - 1);
						Integer numChar = Integer.valueOf(temp, 16); // hex string to int
						char z = (char) (numChar.intValue()); // int to char
						result += z;
					}
					// skip ahead
					i = endPos - 1;
				}
				else
				{
					result += '&';
				}
			}
			else
			{
				result += s.charAt(i);
			}
		}
		return result;
	}

	/**
	 * Builds the download query for a document. Example: store OS1 and id {A-1} give
	 * 'objectStoreName=OS1&id={A-1}&objectType=document&windowId=0&mode=download'.
	 */
	private String transferContentString(WcmAuthoringDataProvider dp, String library, String docid) throws Exception
	{
		String query = "";

		try
		{
			// The result of the version-series lookup is not used. If the lookup throws, the
			// exception goes to the caller and no query is returned.
			dp.getVersionSeriesIDFromDocID(library, docid);
			query = "objectStoreName=" + library;
			query += "&id=" + docid;
			query += "&objectType=document";
			query += "&windowId=0";
			query += "&mode=download";
		}
		catch (Exception e)
		{
			throw e;
		}
		return query;
	}

	/**
	 * Keeps letters, digits and * - _ { } & = unchanged, so a download query keeps its separators.
	 * Every other character becomes a four-character sequence that starts with '.'.
	 */
	private static String encodeURLCode(String s)
	{
		int len = s.length();
		// The table holds exactly 64 characters, so every 6-bit index from the shifts below is in
		// range. c >> 12 is at most 15.
		String substitutionChars = "_ABCDEFGHIJKLMNOPQRSTUVWXYZabcde.fghijklmnopqrstuvwxyz0123456789";
		StringBuffer output = new StringBuffer(len);
		for (int i = 0; i < len; i++)
		{
			char c = s.charAt(i);

			/*
			 * Alphanumeric characters and a few separators are passed through unchanged.
			 */
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c == '*') || (c == '-') || (c == '_') || (c == '{')
				|| (c == '}') || (c == '&') || (c == '='))
			{
				output.append(c);
			}
			else
			// Strange character. Create sequence of form '.XYZ' for it.
			{
				// The three table characters encode the top 4 bits, the middle 6 bits and the low
				// 6 bits of the char. '.' (46) becomes '.__s' and '/' (47) becomes '.__t'.
				output.append('.');
				output.append(substitutionChars.charAt(c >> 12));
				output.append(substitutionChars.charAt((c >> 6) & 0x3F));
				output.append(substitutionChars.charAt(c & 0x3F));
			}
		}
		return output.toString();
	}

	/*
	 * Escapes the XML special characters and writes character codes of 0x100 and above as &#x...;
	 */
	private static String encodeAmpCode(String s)
	{
		int len = s.length();
		StringBuffer output = new StringBuffer(len);
		for (int i = 0; i < len; i++)
		{
			char c = s.charAt(i);

			// Example: 'a<b' becomes 'a&lt;b', and '€' (0x20AC) becomes '&#x20ac;' because
			// toHexString writes lower-case digits. Characters from 0x80 to 0xFF, other than the
			// five specials, pass through unchanged.
			if (c < 256)
			{
				// Special XML characters
				switch (c)
				{
					case '<':
						output.append("&lt;");
						break;
					case '>':
						output.append("&gt;");
						break;
					case '&':
						output.append("&amp;");
						break;
					case '"':
						output.append("&quot;");
						break;
					case '\'':
						output.append("&apos;");
						break;
					default:
						output.append(c);
				}
			}
			else
			// Strange character. Output in Unicode.
			{
				output.append("&#x");
				output.append(Integer.toHexString(c));
				output.append(";");
			}
		}
		return output.toString();
	}

	/**
	 * Produces everything after the method element: the code as a decimal number, the description,
	 * the result body between newlines, and the closing root tag. The description and body are
	 * inserted as given, without escaping.
	 */
	String makeOutputString(long code, String sdes, String sxml)
	{
		return "<code>" + String.valueOf(code) + "</code>\n" + "<description>" + sdes + "</description>\n" + "<result>\n" + sxml + "\n" + "</result>\n"
				+ "</appintresponse>";
	}

	/*
	 * Lists the current entry templates of an object store.
	 */
	String doGetEntryTemplates(PrivateVars vars)
	{
		String library;
		String xml = "";
		String message = "Success";
		long code = 0;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			// objecttype must be present
			getValue(vars.m_Params, OBJTYPE);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		String[] rProps = new String[0];
		try
		{
			rProps = getReturnProperties(getValue(vars.m_XMLin, RETURNPROPS));
		}
		catch (WcmParserProblem e)
		{
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmSearchDataProvider dp = new WcmSearchDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();
			prepObjects(vars, c, dp, sc);

			try
			{
				Document search = null;
				String querystatement = "";
				// The query selects fixed entry-template columns plus each requested return
				// property, limited to current versions in the one store, and asks for at most 500
				// rows.
				querystatement = "<request>\n" + "<objectstores mergeoption='union'>\n" + "<objectstore id='" + library + "'/>\n" + "</objectstores>\n"
					+ "<querystatement>" + "select "
					+ "VersionSeries, OIID, Id, MajorVersionNumber, MinorVersionNumber, VersionStatus, MimeType, TargetObjectType, TargetObjectStoreName, ObjectType, "
					+ "EntryTemplateDescription, IsReserved, IsCurrentVersion, DocumentTitle";

				for (int i = 0; i < rProps.length; i++)
					querystatement += ", " + rProps[i];

				querystatement += " from document d where IsClass(d, EntryTemplate)";

				String searchRequest = querystatement + " and IsCurrentVersion=true</querystatement>\n"
					+ "<options maxrecords='500' cursorlocation='client' objectasid='true' />\n" + "</request>";

				search = dp.executeSearch(searchRequest);
				WcmXSLUtil xsl = new WcmXSLUtil();
				xsl.setXML(search);

				WcmDataStore ds;
				ds = c.getDataStore();
				// The stylesheet path is the base local path plus
				// WEB-INF/xsl/include/WcmAdoTransform.xsl, so the base path must end with a
				// separator. A base of '/srv/wcm/' on '/' gives
				// '/srv/wcm/WEB-INF/xsl/include/WcmAdoTransform.xsl'.
				String xslPath = ds.getValue("global.baseLocalPath") + "WEB-INF" + File.separator + "xsl" + File.separator + "include"
					+ File.separator + "WcmAdoTransform.xsl";
				xsl.setXSL(xslPath);
				xsl.setXSLParameter("objectStore", library);

				xml = getXMLfromDoc(xsl.transformToDom());
			}
			catch (Exception e)
			{
				// A search or transform failure returns at once with E_FAIL and an empty <result/>
				// element as the body.
				return makeOutputString(E_FAIL, e.getMessage(), "<result/>");
			}
		}

		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.getMessage();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Invalidates the HTTP session once prepObjects has succeeded. A caller without a session gets
	 * the not-signed-in reply instead.
	 */
	String doLogoff(PrivateVars vars)
	{
		String message = "Success";
		String xml = "<result/>";
		long code = 0;

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmNavigationDataProvider dp = new WcmNavigationDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);

			vars.m_request.getSession().invalidate();
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.getMessage();
			// Failures while logging off are reported as not logged in.
			code = E_NOTLOGGEDIN;
			if (message == null)
			{
				message = "Not Logged in.";
			}
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Collects the text of every <symname> element, in order. Example:
	 * '<symname>A</symname><x/><symname>B</symname>' gives {A, B}, and text without the tag gives
	 * an empty array. The array grows by one slot per element found.
	 */
	String[] getReturnProperties(String rpXML)
	{
		String[] names = new String[0];

		int current = 0;
		int total = 0;

		String startTag = "<symname>";
		String endTag = "</symname>";
		int startTagLength = startTag.length();
		int endTagLength = endTag.length();

		current = rpXML.indexOf(startTag, current);

		while (current != -1)
		{
			total++;
			String[] grown = new String[total];

			int end = rpXML.indexOf(endTag, current);
			String name = rpXML.substring(current + startTagLength, end);

			for (int i = 0; i < names.length; i++)
			{
				grown[i] = names[i];
			}
			grown[total - 1] = name;
			names = grown;

			current = rpXML.indexOf(startTag, end + endTagLength);
		}

		return names;
	}

	/**
	 * Removes the object from the folder, with objecttype defaulting to 1 when it is absent. The
	 * variable s2 first holds the store id and is later reused for the error message.
	 */
	String doRemoveFromFolder(PrivateVars vars)
	{
		long code = 0;
		String s1 = "Success";
		String s2 = "";
		String id = "";
		String folder;

		try
		{
			s2 = fixEuro(getValue(vars.m_Params, LIBID));
			id = getValue(vars.m_Params, OBJID);
			folder = getValue(vars.m_Params, FOLDID);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), "");
		}
		String objectType;
		try
		{
			objectType = getValue(vars.m_Params, OBJTYPE);
		}
		catch (WcmParserProblem e)
		{
			// If not provided, then use default of Document
			objectType = "1";
		}
		int type = 1;
		type = new Integer(objectType).intValue();
		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);

			boolean success = dp.doUnfileObject(s2, folder, id, type);

			if (success)
			{
				return makeOutputString(code, "Success", "");
			}

			s2 = "Unable to remove document.";
			return makeOutputString(E_FAIL, s2, "");
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			s2 = e.getMessage();
			return makeOutputString(E_FAIL, s2, "");
		}
	}

	/**
	 * Files the object in folderid by calling doCopyToAnotherFolder with TYPE_DOCUMENT. No
	 * objecttype is read, and a false return gives E_FAIL.
	 */
	String doFileObjectInFolder(PrivateVars vars)
	{
		long code = 0;
		String s1 = "Success";
		String s2 = "";
		String id = "";
		String folder;

		try
		{
			s2 = fixEuro(getValue(vars.m_Params, LIBID));
			id = getValue(vars.m_Params, OBJID);
			folder = getValue(vars.m_Params, FOLDID);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), "");
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);

			boolean success = dp.doCopyToAnotherFolder(s2, folder, id, TYPE_DOCUMENT);

			if (success)
			{
				return makeOutputString(code, "Success", "");
			}

			s2 = "Unable file document.";
			return makeOutputString(E_FAIL, s2, "");
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			s2 = e.getMessage();
			return makeOutputString(E_FAIL, s2, "");
		}
	}

	/**
	 * Reads the store's top-level folders and stored searches. removeFolders then drops the folder
	 * entries, so only the searches and an adjusted count remain.
	 */
	String doGetTopSearches(PrivateVars vars)
	{
		String library;
		String xml = "";
		String message = "Success";
		long code = 0;
		Document doc;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		String[] rProps = new String[0];
		try
		{
			rProps = getReturnProperties(getValue(vars.m_XMLin, RETURNPROPS));
		}
		catch (WcmParserProblem e)
		{
		}

		WcmWorkplaceController c = new WcmWorkplaceController();
		WcmNavigationDataProvider dp = new WcmNavigationDataProvider();
		ServletContext sc = this.getServletConfig().getServletContext();
		try
		{
			prepObjects(vars, c, dp, sc);
			String[] detailProps = getDetailProps(c, library);

			if (detailProps == null)
				detailProps = new String[0];

			String[] tot = new String[rProps.length + detailProps.length];
			int j = 0;
			for (int i = 0; i < detailProps.length; i++, j++)
			{
				tot[j] = detailProps[i];
			}
			for (int i = 0; i < rProps.length; i++, j++)
			{
				tot[j] = rProps[i];
			}

			String[] es = new String[tot.length + 1];
			int i;
			for (i = 0; i < tot.length; i++)
			{

				es[i] = tot[i];
			}
			es[tot.length] = getFilenameProp(c, library);

			doc = dp.getTopFoldersSearchesDoc(library, es, true);
			xml = getXMLfromDoc(removeFolders(doc));
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.toString();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Maps a version series id to a document id. A style of 'true', in any case, asks for the
	 * current major version, and any other style asks for the current version. The id is returned
	 * as the bare result body.
	 */
	String doGetDocumentFromVersionID(PrivateVars vars)
	{
		long code = 0;
		String message = "Success";
		String library = "";
		String versionId = "";
		String documentId = "";
		boolean changeIt;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			versionId = getValue(vars.m_Params, OBJID);
			changeIt = getValue(vars.m_Params, STYLE).compareToIgnoreCase("true") == 0;
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), "");
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);

			if (changeIt)
				documentId = dp.getCurrentMajorVersionDocID(library, versionId);
			else
				documentId = dp.getCurrentVersionDocID(library, versionId);

			return makeOutputString(code, message, documentId);
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.toString();
			code = E_FAIL;
		}

		return makeOutputString(code, message, documentId);
	}

	/**
	 * Returns the store's security policies as XML.
	 */
	String doGetSecurityPolicies(PrivateVars vars)
	{
		long code = 0;
		String message = "Success";
		String xml = "";
		String library = "";

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), library);
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);
			Document doc = dp.getSecurityPoliciesXML(library, true);
			xml = getXMLfromDoc(doc);
			return makeOutputString(code, message, xml);
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.toString();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Finds the security policy attached to the object, then returns that policy's template XML.
	 * An object without a policy gives E_FAIL.
	 */
	String doGetSecurityTemplate(PrivateVars vars)
	{
		long code = 0;
		String message = "Success";
		String xml = "";
		String library = "";

		String id;
		int type;
		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			id = getValue(vars.m_Params, OBJID);
			type = new Integer(getValue(vars.m_Params, OBJTYPE)).intValue();
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), "");
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);

			// get the objectid
			String objectid = dp.getSecurityPolicyID(library, id, type);
			if (objectid == null)
				return makeOutputString(E_FAIL, "Object doesn't have security policy", "");

			// get the security template xml
			Document doc = dp.getSecurityTemplateXML(library, objectid, true);
			xml = getXMLfromDoc(doc);
			return makeOutputString(code, message, xml);
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.toString();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Returns the id of the object's security policy inside a response element. An object without
	 * a policy gives E_FAIL.
	 */
	String doGetSecurityPolicyID(PrivateVars vars)
	{
		long code = 0;
		String message = "Success";
		String xml = "";
		String library = "";

		String id;
		int type;
		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			id = getValue(vars.m_Params, OBJID);
			type = new Integer(getValue(vars.m_Params, OBJTYPE)).intValue();
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), "");
		}

		try
		{

			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);

			// get the objectid
			String objectid = dp.getSecurityPolicyID(library, id, type);
			if (objectid == null)
				return makeOutputString(E_FAIL, "Object doesn't have security policy", "");

			return makeOutputString(code, message, "<response>" + objectid + "</response>");
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.toString();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/*
	 * Reports whether the workflow launched by the document's entry template is running.
	 */
	String doGetWorkflowStatus(PrivateVars vars)
	{
		long code = 0;
		String message = "Success";
		String xml = "";

		String id;
		String library;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			id = getValue(vars.m_Params, DOCID);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		try
		{

			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			WcmEProcessDataProvider ep = new WcmEProcessDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			// Only the process provider is registered with the controller here. The authoring
			// provider is handed to the workflow utility directly.
			prepObjects(vars, c, ep, sc);

			ObjectStore os = ObjectFactory.getObjectStore(library, c.getDataStore().getServerCredentials().getSession());
			com.fentanix.wcm.api.Document document = (com.fentanix.wcm.api.Document) os.getObject(TYPE_DOCUMENT, id);
			// The workflow number comes from the document's EntryTemplateLaunchedWorkflowNumber
			// property. A null or empty value gives E_FAIL.
			String workflowNumber = document.getPropertyStringValue("EntryTemplateLaunchedWorkflowNumber");

			WcmWorkflowUtil wfUtility = new WcmWorkflowUtil();
			wfUtility.setAuthoringDataProvider(dp);
			wfUtility.setEProcessDataProvider(ep);

			if (workflowNumber == null || workflowNumber.length() == 0)
				return makeOutputString(E_FAIL, "Workflow not found for document.", "");

			boolean bval = wfUtility.isWorkflowRunning(workflowNumber);

			return makeOutputString(code, message, "<response>" + (bval ? "true" : "false") + "</response>");
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.toString();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Changes the object's class to classid. propxml is stored as OutputXML+library+id before
	 * changeObjectClass runs, and both outcomes return an empty <result/> body.
	 */
	String doChangeClass(PrivateVars vars)
	{
		String strResult = "";
		long lResult = 0;
		String strError = "Success";

		String library;
		String id;
		String dest;
		String propXml;
		String objectType;
		int type;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			id = getValue(vars.m_Params, OBJID);
			dest = getValue(vars.m_Params, CLASSID);
			propXml = getValue(vars.m_Params, PROPXML);
			objectType = getValue(vars.m_Params, OBJTYPE);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), strResult);
		}

		type = new Integer(objectType).intValue();

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);

			// get the property parameters
			getXMLDocument(vars, propXml, "OutputXML" + library + id, dp);
			if (dp.changeObjectClass(library, id, dest, type))
			{
				strError = "Success";
				lResult = 0;
				strResult = "<result/>";
			}
			else
			{
				strError = "Failure";
				lResult = E_FAIL;
				strResult = "<result/>";
			}
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			strError = e.toString();
			lResult = E_FAIL;
		}

		return makeOutputString(lResult, strError, strResult);
	}

	/**
	 * Deletes the object with the given id and type. Success gives code 0 and an empty body.
	 */
	String doDeleteObject(PrivateVars vars)
	{

		String strResult = "";
		long lResult = 0;
		String strError = "Success";

		String library;
		String id;
		String objectType;
		int type;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			id = getValue(vars.m_Params, OBJID);
			objectType = getValue(vars.m_Params, OBJTYPE);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), strResult);
		}

		type = new Integer(objectType).intValue();

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);

			dp.deleteObject(library, id, type);
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			strError = e.toString();
			lResult = E_FAIL;
		}

		return makeOutputString(lResult, strError, strResult);
	}

	/**
	 * Lists the lifecycle state names, inserted unescaped. For example, {Draft, Approved} gives
	 * '<states><state>Draft</state><state>Approved</state></states>'.
	 */
	String doGetLifecycleStates(PrivateVars vars)
	{
		long code = 0;
		String message = "Success";
		String xml = "";

		String objectid;
		String library;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			objectid = getValue(vars.m_Params, OBJID);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);

			String[] states = dp.getLifecycleStates(library, objectid);

			// prepare results
			xml = "<states>";
			for (int i = 0; i < states.length; i++)
			{
				xml += "<state>" + states[i] + "</state>";
			}
			xml += "</states>";
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.toString();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Sets the object's lifecycle state. state must parse as a decimal int, and a false result
	 * from the provider gives E_FAIL.
	 */
	String doSetLifecycleState(PrivateVars vars)
	{
		String strResult = "";
		long lResult = 0;
		String strError = "Success";

		String library;
		String id;
		String stateString;
		int state;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			id = getValue(vars.m_Params, OBJID);
			stateString = getValue(vars.m_Params, "state");
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), strResult);
		}

		state = new Integer(stateString).intValue();

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);

			boolean success = dp.setLifecycleState(library, id, state);

			if (!success)
				lResult = E_FAIL;
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			strError = e.toString();
			lResult = E_FAIL;
		}

		return makeOutputString(lResult, strError, strResult);
	}

	/**
	 * Loads the entry template objectid from the store etobjectstoreid, then launches the workflow
	 * named in name for document documentid in objectstoreid. It uses the two-provider
	 * prepObjects, so there is no token fallback.
	 */
	String doProcessWorkflow(PrivateVars vars)
	{
		long code = 0;
		String message = "Success";
		String xml = "";

		String docID;
		String library;
		String ET_Library;

		String etID;
		String launch;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			docID = getValue(vars.m_Params, DOCID);
			ET_Library = getValue(vars.m_Params, ETLIB);
			etID = getValue(vars.m_Params, OBJID);
			launch = getValue(vars.m_Params, NAME);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		try
		{

			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			WcmEProcessDataProvider ep = new WcmEProcessDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, ep, sc);

			WcmEntryTemplate entry = new WcmEntryTemplate();
			entry.setAuthoringDataProvider(dp);
			entry.setEProcessDataProvider(ep);
			entry.doLoadFromId(ET_Library, etID);
			entry.doLaunchWorkflow(library, launch, docID, TYPE_DOCUMENT);
			return makeOutputString(code, message, "<response/>");
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.toString();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Returns the permissions of the document's reservation object. With no reservation the reply
	 * is E_FAIL.
	 */
	String doGetReservationPermissions(PrivateVars vars)
	{
		String library;
		String id;
		String xml = "";
		String message = "Success";

		long code = 0;

		String objectType;
		int type;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			id = getValue(vars.m_Params, OBJID);
			objectType = getValue(vars.m_Params, OBJTYPE);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		type = new Integer(objectType).intValue();

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);
			String reservationId = dp.getReservationID(library, id);
			if (reservationId == null)
				return makeOutputString(E_FAIL, "No reservation object exists", "");

			Document doc = dp.getObjectPermissions(library, reservationId, type, true);
			xml = getXMLfromDoc(doc);
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.getMessage();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	// removes only the top level folder elements!!!
	Document removeFolders(Document doc)
	{
		// Only the children of the document's first node are scanned. Each objectset there loses
		// its folder children, and its count element drops by the number removed, so count 7 with
		// 3 folders becomes 4.
		NodeList nl = doc.getChildNodes().item(0).getChildNodes();

		if (nl != null)
		{
			for (int i = 0; i < nl.getLength(); ++i)
			{
				Node item = nl.item(i);
				if (nl.item(i).getNodeName().compareTo("objectset") == 0)
				{
					Node node = nl.item(i);

					NodeList chld = node.getChildNodes();
					int count = chld.getLength();
					int removed = 0;
					for (int j = 0; j < count; ++j)
					{
						if (chld.item(j).getNodeName().compareTo("folder") == 0)
						{
							// The NodeList is live, so after a removal the index and the bound
							// both step back to revisit the node that moved into this slot.
							node.removeChild(chld.item(j));
							--j;
							--count;
							++removed;
						}

					}

					count = chld.getLength();
					for (int j = 0; j < count; ++j)
					{
						item = chld.item(j);
						if (chld.item(j).getNodeName().equalsIgnoreCase("count"))
						{
							Node text = chld.item(j).getFirstChild();
							if (text != null)
								text.setNodeValue(Integer.toString(Integer.parseInt(text.getNodeValue().trim()) - removed));
						}
					}

				}
			}

		}

		return doc;
	}

	// Decodes &#x...; hexadecimal character references.
	String fixEuro(String in)
	{
		String ret = "";
		int i;

		for (i = 0; i < in.length(); ++i)
		{
			// Example: 'OS&#x20AC;1' gives 'OS€1'. Values from getValue have already passed
			// through here once, so a handler that calls fixEuro again decodes twice:
			// '&#x26;#x41;' becomes '&#x41;' after one pass and 'A' after two.
			if (((in.charAt(i)) == '&') && ((in.charAt(i + 1)) == '#') && (((in.charAt(i + 2) == 'x') || (in.charAt(i + 2) == 'X'))))
			{
				int iloc = in.indexOf(';', i + 2);
				int iNum = 0;
				String itemp = in.substring(i + 3, iloc);
				iNum = Integer.parseInt(itemp, 16);
				char c = (char) iNum;

				i = iloc;
				ret = ret + c;
			}
			else
			{
				ret = ret + in.charAt(i);
			}
		}

		return ret;
	}

	/**
	 * Returns true or false in a response element. Any exception other than WcmNotLoggedIn is
	 * answered as success with false.
	 */
	String doCanCheckin(PrivateVars vars)
	{
		long code = 0;
		String message = "Success";
		String xml = "";

		String docID;
		String library;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			docID = fixEuro(getValue(vars.m_Params, OBJID));
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		try
		{

			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);

			boolean bVal = dp.canCheckIn(library, docID);

			return makeOutputString(code, message, "<response>" + (bVal ? "true" : "false") + "</response>");
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = "Success";
			code = 0;
		}

		// do false on a default here.
		xml = "<response>false</response>";
		return makeOutputString(code, message, xml);
	}

	/**
	 * Returns whether the checkout can be cancelled, as true or false in a response element.
	 * Errors give E_FAIL with an empty body.
	 */
	String doCanCancelCheckout(PrivateVars vars)
	{
		long code = 0;
		String message = "Success";
		String xml = "";

		String docID;
		String library;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			docID = getValue(vars.m_Params, OBJID);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		try
		{

			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);

			boolean bVal = dp.canCancelCheckout(library, docID);

			return makeOutputString(code, message, "<response>" + (bVal ? "true" : "false") + "</response>");
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.toString();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Returns the user name from the session's server credentials, inserted unescaped in a
	 * response element.
	 */
	String doGetUser(PrivateVars vars)
	{
		long code = 0;
		String message = "Success";
		String xml = "";

		try
		{

			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);
			String user = c.getDataStore().getServerCredentials().getUser();

			return makeOutputString(code, message, "<response>" + user + "</response>");
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.toString();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Returns the user id from the session's server credentials, inserted unescaped in a response
	 * element.
	 */
	String doGetUserId(PrivateVars vars)
	{
		long code = 0;
		String message = "Success";
		String xml = "";

		try
		{

			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);
			String userId = c.getDataStore().getServerCredentials().getUserId();

			return makeOutputString(code, message, "<response>" + userId + "</response>");
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.toString();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Searches the realm's users for searchpattern. Any unrecognized searchtype leaves mode 0, the
	 * same as 'all'. searchattribute and maxresults must parse as decimal ints, and the parse
	 * happens before the try block.
	 */
	String doFindUsers(PrivateVars vars)
	{
		String strResult = "";
		long lResult = 0;
		String strError = "Success";

		String realm;
		String pattern;
		String searchType;
		String maxResultsString;
		String searchAttributeString;

		try
		{
			realm = getValue(vars.m_Params, REALM);
			pattern = fixEuro(getValue(vars.m_Params, PATTERN));
			searchType = getValue(vars.m_Params, SEARCH);
			maxResultsString = getValue(vars.m_Params, MAXRESULTS);
			searchAttributeString = getValue(vars.m_Params, SRCHATTR);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), strResult);
		}

		// search modes: 0 all, 2 starts with, 3 ends with, 4 contains
		int modeval = 0;
		Integer searchAttribute = new Integer(searchAttributeString);
		Integer maxResults = new Integer(maxResultsString);

		if (searchType.compareToIgnoreCase("startswith") == 0)
		{
			modeval = 2;
		}
		else
		{
			if (searchType.compareToIgnoreCase("endswith") == 0)
			{
				modeval = 3;
			}
			else
			{
				if (searchType.compareToIgnoreCase("contains") == 0)
				{
					modeval = 4;
				}
				else
				{
					if (searchType.compareToIgnoreCase("all") == 0)
					{
						modeval = 0;
					}
				}
			}
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);

			Document doc = dp.findRealmUsers(realm, pattern, modeval, searchAttribute, 1, maxResults, true);
			strResult = getXMLfromDoc(doc);
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			strError = e.toString();
			lResult = E_FAIL;
		}

		return makeOutputString(lResult, strError, strResult);
	}

	/**
	 * Uses the same parameters, parsing and mode selection as doFindUsers, but searches the
	 * realm's groups.
	 */
	String doFindGroups(PrivateVars vars)
	{
		String strResult = "";
		long lResult = 0;
		String strError = "Success";

		String realm;
		String pattern;
		String searchType;
		String maxResultsString;
		String searchAttributeString;

		try
		{
			realm = getValue(vars.m_Params, REALM);
			pattern = fixEuro(getValue(vars.m_Params, PATTERN));
			searchType = getValue(vars.m_Params, SEARCH);
			maxResultsString = getValue(vars.m_Params, MAXRESULTS);
			searchAttributeString = getValue(vars.m_Params, SRCHATTR);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), strResult);
		}

		// search modes: 0 all, 2 starts with, 3 ends with, 4 contains
		int modeval = 0;
		Integer searchAttribute = new Integer(searchAttributeString);
		Integer maxResults = new Integer(maxResultsString);

		if (searchType.compareToIgnoreCase("startswith") == 0)
		{
			modeval = 2;
		}
		else
		{
			if (searchType.compareToIgnoreCase("endswith") == 0)
			{
				modeval = 3;
			}
			else
			{
				if (searchType.compareToIgnoreCase("contains") == 0)
				{
					modeval = 4;
				}
				else
				{
					if (searchType.compareToIgnoreCase("all") == 0)
					{
						modeval = 0;
					}
				}
			}
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);

			Document doc = dp.findRealmGroups(realm, pattern, modeval, searchAttribute, 1, maxResults, true);
			strResult = getXMLfromDoc(doc);
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			strError = e.toString();
			lResult = E_FAIL;
		}

		return makeOutputString(lResult, strError, strResult);
	}

	/**
	 * Returns the template XML of the policy id passed in objectid, without first looking the
	 * policy up from an object.
	 */
	String doGetSecurityTemplateFromPolicy(PrivateVars vars)
	{
		long code = 0;
		String message = "Success";
		String xml = "";

		String objectStore;
		String policyID;

		try
		{
			objectStore = fixEuro(getValue(vars.m_Params, LIBID));
			policyID = getValue(vars.m_Params, OBJID);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);

			Document doc = dp.getSecurityTemplateXML(objectStore, policyID, true);
			xml = getXMLfromDoc(doc);
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.toString();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	// Builds a property whose value is the document named by the <value> element.
	Property getProp(ObjectStore ostore, String xml) throws Exception
	{
		// value and symname are the first such elements inside this <property> fragment. The
		// document is fetched by that id, and the property is created by symbolic name with the
		// document as its value.
		String clas = getValue(xml, "value");
		GettableObject o = ostore.getObject(BaseObject.TYPE_DOCUMENT, clas);

		clas = getValue(xml, "symname");
		Property p = ObjectFactory.getProperty(clas);
		p.setValue(o);

		return p;
	}

	/**
	 * Builds one permission from the accessmask, accesstype, granteename and granteetype elements
	 * of a <permission> fragment. The three numeric values must parse as decimal ints.
	 */
	Permission getPerm(ObjectStore ostore, String xml) throws Exception
	{
		String accessMaskString = getValue(xml, "accessmask");
		String accessTypeString = getValue(xml, "accesstype");
		String granteeName = getValue(xml, "granteename");
		String granteeTypeString = getValue(xml, "granteetype");

		Integer accessMask = new Integer(accessMaskString);
		Integer accessType = new Integer(accessTypeString);
		Integer granteeType = new Integer(granteeTypeString);

		Permission permission = ObjectFactory.getPermission(accessMask, accessType, granteeName, granteeType);
		return permission;
	}

	/**
	 * Creates one link object of class classid, with the properties from each <property> fragment.
	 * When a permissionxml element exists, the permissions from each <permission> fragment are
	 * added as well. Any exception, including a missing classid, returns false.
	 */
	boolean makeLink(ObjectStore ostore, String xml)
	{
		try
		{
			String clas = getValue(xml, "classid");

			Properties props = ObjectFactory.getProperties();
			int start = 0;
			int end = 0;

			do
			{
				// A fragment runs from an opening tag to the next closing tag, without the closing
				// tag. The next search starts at that closing tag, and the loop stops when either
				// tag is not found.
				start = xml.indexOf("<property>", end);
				if (start != -1)
				{
					end = xml.indexOf("</property>", start);
				}
				else
				{
					end = -1;
				}

				if (end != -1)
				{
					props.add(getProp(ostore, xml.substring(start, end)));
				}

			}
			while (end != -1);

			String permissionXml = null;
			try
			{
				permissionXml = getValue(xml, "permissionxml");
			}
			catch (WcmParserProblem e)
			{
			}

			Permissions perms = null;
			if (permissionXml != null)
			{
				perms = ObjectFactory.getPermissions();
				start = 0;
				end = 0;
				do
				{
					start = permissionXml.indexOf("<permission>", end);
					if (start != -1)
						end = permissionXml.indexOf("</permission>", start);
					else
						end = -1;

					if (end != -1)
					{
						perms.add(getPerm(ostore, permissionXml.substring(start, end)));
					}

				}
				while (end != -1);
			}
			// Permissions are applied after creation, on the returned link object.
			Link link = (Link) ostore.createObject(clas, props, null);

			if (perms != null)
				link.setPermissions(perms);
		}
		catch (Exception e)
		{
			return false;
		}

		return true;
	}

	/**
	 * Creates one link per <link> fragment in the links parameter, in order. The first failure
	 * returns E_FAIL, and links created before it stay in place.
	 */
	String doCreateLinks(PrivateVars vars)
	{
		String strError = "Success";
		String strResult = "";
		long lResult = 0;

		String library;
		try
		{
			library = getValue(vars.m_Params, LIBID); // not passed through fixEuro
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), strResult);
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();
			prepObjects(vars, c, dp, sc);

			// get object store, so we can createLink objects!!
			ObjectStore ostore = ObjectFactory.getObjectStore(library, c.getDataStore().getServerCredentials().getSession());

			// A missing links element throws WcmParserProblem, which the general catch turns into
			// E_FAIL.
			String links = getValue(vars.m_Params, "links");
			int start = 0;
			int end = 0;
			do
			{
				start = links.indexOf("<link>", end);
				if (start != -1)
					end = links.indexOf("</link>", start);
				else
					end = -1;

				if (end != -1)
					if (!makeLink(ostore, links.substring(start, end)))
					{
						return makeOutputString(E_FAIL, "Could not create Link", "<result/>");
					}

			}
			while (end != -1);

		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			strError = e.toString();
			lResult = E_FAIL;
		}

		return makeOutputString(lResult, strError, strResult);
	}

	/**
	 * Checks that objectstoreid and classid are present, then only parses propxml and stores it as
	 * the window property OutputXML. No link object is created by this method.
	 */
	String doEstablishLink(PrivateVars vars)
	{
		String strError = "Success";
		String strResult = "";
		long lResult = 0;

		String propXml;
		try
		{
			getValue(vars.m_Params, LIBID);
			getValue(vars.m_Params, CLASSID);
			propXml = getValue(vars.m_Params, PROPXML);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), strResult);
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();
			prepObjects(vars, c, dp, sc);

			getXMLDocument(vars, propXml, "OutputXML", dp);
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}

		catch (Exception e)
		{
			strError = e.toString();
			lResult = E_FAIL;
		}

		return makeOutputString(lResult, strError, strResult);
	}

	/**
	 * Issues a sign-in token for the current user when the token policy is enabled. It uses the
	 * user id and password from the server credentials and a request map holding the app id.
	 */
	String doGetToken(PrivateVars vars)
	{
		String strError = "Success";
		String strResult = "";
		String Token = null;
		long lResult = 0;

		try
		{

			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);

			WcmServerCredentials credentials = c.getDataStore().getServerCredentials();
			if (credentials != null)
			{
				String userName = credentials.getUserId();
				String password = credentials.getPassword();

				UserTokenPolicyInterface userTokenPolicyInterface = c.getUserTokenPolicy();

				WcmRequestMap wcmReqeustMap = new WcmRequestMap();
				wcmReqeustMap.put("appId", credentials.getAppId());
				// verify is read back from the new map, which holds only appId. When it is null it
				// becomes false.
				String verify = wcmReqeustMap.getParameter("verify");
				if (verify == null)
				{
					verify = String.valueOf(false);
				}

				if ((userTokenPolicyInterface != null) && (userTokenPolicyInterface.isTokenEnabled(true)))
				{
					Token = userTokenPolicyInterface.getUserToken(userName, password, wcmReqeustMap, Boolean.valueOf(verify));
				}
			}
		}

		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}

		catch (Exception e)
		{
			strError = e.toString();
			lResult = E_FAIL;
		}

		// No token, because the credentials are missing or tokens are disabled, gives an empty
		// result with code 0.
		strResult = (null != Token) ? "<token>" + Token + "</token>" : "";

		return makeOutputString(lResult, strError, strResult);
	}

	/**
	 * Runs the search request sent in searchxml and wraps the serialized results in a response
	 * element.
	 */
	String doGetSearchResults(PrivateVars vars)
	{
		String strResult = "";
		long lResult = 0;
		String strError = "Success";

		String library;
		String searchXml;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			searchXml = getValue(vars.m_Params, SEARCHXML);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), strResult);
		}

		String[] rProps = new String[0];
		try
		{
			rProps = getReturnProperties(getValue(vars.m_XMLin, RETURNPROPS));
		}
		catch (WcmParserProblem e)
		{
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmSearchDataProvider dp;
			dp = new WcmSearchDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);

			try
			{

				String xml = null;
				// The request is decoded with filterAmpCode before it runs, so an entity-escaped
				// request becomes markup again.
				xml = getXMLfromDoc(dp.executeSearch(filterAmpCode(searchXml)));
				xml = "<response>" + xml;
				xml += "</response>";
				strResult = xml;
			}
			catch (Exception e)
			{
				return makeOutputString(E_FAIL, e.getMessage(), "<result/>");
			}
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}

		catch (Exception e)
		{
			strError = e.getMessage();
			lResult = E_FAIL;
		}

		return makeOutputString(lResult, strError, strResult);
	}

	/**
	 * Returns the string unchanged.
	 */
	String convertUnicode(String in)
	{
		return in;
	}

	/**
	 * If any character is above 0xFF, writes every non-ASCII character as &amp;#xXXX;.
	 */
	String doubleEncodeEuro(String in)
	{
		int i;
		int len = in.length();
		boolean need = false;
		for (i = 0; i < len; ++i)
		{
			if ((int) (in.charAt(i)) > 255)
			{
				need = true;
			}
		}
		if (!need)
		{
			return in;
		}

		// Example: 'é€' gives '&amp;#xe9;&amp;#x20ac;', while 'é' alone is returned unchanged
		// because no character is above 0xFF.
		String ret = "";
		for (i = 0; i < len; ++i)
		{
			int c = (int) in.charAt(i);
			if (c < 128)
			{
				ret += (char) c;
				continue;
			}
			ret += "&amp;#x" + Integer.toHexString(c) + ";";
		}
		return ret;
	}

	// A copy of the bootstrap preferences without the guest account settings
	private static WcmBootstrapPrefs getBootstrapPrefsWithoutGuest()
	{
		WcmBootstrapPrefs bp = (WcmBootstrapPrefs)WcmWorkplaceConfig.getBootstrapPrefs().clone();
		// Keys are removed from the clone, so the preferences returned by getBootstrapPrefs keep
		// them.
		bp.remove("allowGuest");
		bp.remove("guestUser");
		bp.remove("guestPassword");
		return bp;
	}

	/**
	 * Returns the bootstrap preferences, without the guest settings, as <setting> elements built
	 * by convertBStoXML. Both the map text and the resulting XML are also written to standard
	 * output.
	 */
	String doGetBootstrapPreferences()
	{
		String strResult = "";
		long lResult = 0;
		String strError = "Success";
		String xml = "";
		try
		{
			String msg = getBootstrapPrefsWithoutGuest().toString();
			System.out.println(msg);
			xml = convertBStoXML(msg);
			System.out.println(xml);
			strResult = "<response>" + xml + "</response>";
		}

		catch (Exception e)
		{
			strError = e.getMessage();
			lResult = E_FAIL;
		}

		return makeOutputString(lResult, strError, strResult);

	}

	/**
	 * Renders the HTML property page of one document, folder or custom object and returns it
	 * escaped as text. objecttype may be a number or one of the words document, folder or
	 * customobject.
	 */
	String doGetPropertyPage(PrivateVars vars)
	{

		String strResult = "";
		long lResult = 0;
		String strError = "Success";
		String name = "";

		String library;
		String objectid;
		String objtype;
		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			objectid = fixEuro(getValue(vars.m_Params, OBJID));
			objtype = fixEuro(getValue(vars.m_Params, OBJTYPE));
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), strResult);
		}

		int type;
		try
		{
			type = Integer.parseInt(objtype);
		}
		catch (Exception e)
		{
			if (objtype.equalsIgnoreCase("document"))
				type = 1;
			else if (objtype.equalsIgnoreCase("folder"))
				type = 2;
			else if (objtype.equalsIgnoreCase("customobject"))
				type = 15;
			else
				return makeOutputString(E_FAIL, "Unsupported object type.", "");
		}

		// Only types 1, 2 and 15 are accepted, matching the three cases PrintPreviewSetup handles.
		if ((type != (TYPE_DOCUMENT)) && (type != (TYPE_FOLDER)) && (type != (15)))
		{
			return makeOutputString(E_FAIL, "objecttype not supported.", strResult);
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			// The controller is set up here rather than through prepObjects because two more
			// modules are registered with it: PrintPreviewSetup, which is given the ids before
			// initialization, and the print-view module.
			PropertyPrintViewModule ppvm = new PropertyPrintViewModule();
			PrintPreviewSetup ps = new PrintPreviewSetup();

			dp.setName("dp");

			c.configurePage(sc, vars.m_request);
			c.registerModule(dp);

			ps.addDataProvider(dp);
			c.registerModule(ps, "PrintPreviewSetup");
			ps.setVal(library, objectid, type);

			ppvm.addDataProvider(dp);
			c.registerModule(ppvm);
			c.setLoginEnabled(true);

			// Unlike prepObjects, a token that cannot be decoded is not caught at this point. It
			// reaches the general catch and gives E_FAIL.
			String notSignedInXml = c.initializeModules(sc, vars.m_request, vars.m_response, true, true, true, false, true, true);

			if (notSignedInXml != null)
			{
				String userId = null;
				UserTokenPolicyInterface userTokenPolicyInterface = c.getUserTokenPolicy();

				if ((null != vars.m_strToken) && (userTokenPolicyInterface.isTokenEnabled(true)))
				{
					userId = userTokenPolicyInterface.setCredentials(vars.m_strToken, false);
				}

				if (null == userId)
				{
					WcmNotLoggedIn er = new WcmNotLoggedIn();
					er.m_XML = notSignedInXml;
					throw er;
				}
				notSignedInXml = c.initializeModules(sc, vars.m_request, vars.m_response, true, true, true, false, true, true);
			}

			StringWriter sw = new StringWriter();
			ppvm.setPureHTML();
			ppvm.onStartPage(vars.m_request, vars.m_response);
			WcmUi.render(ppvm, sw);
			String propxml = sw.toString();
			// The HTML is escaped with encodeAmpCode so it sits in the result element as text
			// rather than markup.
			propxml = encodeAmpCode(propxml);
			strResult = propxml;
			try
			{

				String input = "";
				input = getXMLfromDoc(dp.getProperties(library, objectid, type, null, true));

				// The property XML is scanned for the property whose symname is Name, ignoring
				// case, and its value becomes a <name> element. A failure here only sets the
				// description, keeping code 0 and the rendered page.
				int loc1 = input.indexOf("<property>");
				int loc2 = input.indexOf("</property>");

				String symname = "";
				String nameValue = "";
				while (loc1 != -1)
				{

					// iterate over each property, looking for Name
					String property = input.substring(loc1, loc2);
					loc1 = input.indexOf("<property>", loc2);
					loc2 = input.indexOf("</property>", loc1);

					// symname keeps its '<symname>' prefix, so the comparison text includes that
					// prefix. The 7 added below is the length of '<value>'.
					symname = property.substring(property.indexOf("<symname>"), property.indexOf("</symname>"));
					int comparison = symname.compareToIgnoreCase("<symname>Name");

					if (comparison == 0)
					{
						nameValue = property.substring(property.indexOf("<value>") + 7, property.indexOf("</value>"));
						break;
					}
				}
				name = "<name>" + nameValue + "</name>";
			}
			catch (Exception e)
			{
				strError = e.getMessage();
			}

		}

		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}

		catch (Exception e)
		{
			strError = e.toString();
			lResult = E_FAIL;
			e.printStackTrace(System.out);
		}
		// The reply is built here instead of by makeOutputString because the <name> element goes
		// after </result> and before the closing root tag.
		return "<code>" + String.valueOf(lResult) + "</code>\n" + "<description>" + strError + "</description>\n" + "<result>\n" + strResult + "\n"
			+ "</result>\n" + name + "</appintresponse>";
	}

	/**
	 * Module that loads the object shown on the property page into the authoring state. setVal is
	 * called before the controller's initializeModules, so the ids and type are set before
	 * initialize can read them.
	 */
	class PrintPreviewSetup extends WcmModule
	{
		public String libID;
		public String docID;
		public int objtype;

		public StringWriter sw = new StringWriter();
		public PropertyPrintViewModule ppvm;

		public void setVal(String libid, String docid, int objt)
		{
			libID = libid;
			docID = docid;
			objtype = objt;

		}

		public void initialize() throws Exception
		{
			WcmAuthoringDataProvider dp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

			WcmAuthoringState.getInstance(dp);
			WcmController c = getController();
			WcmWorkplaceConfig wwc = WcmWorkplaceConfig.getInstance(c);
			int expandSetting = wwc.getCommonPrefs().getExpandSystemProperties();
			// Any expand setting other than 1 turns system-property expansion on.
			Boolean expandSystemProps = (expandSetting != 1 ? Boolean.TRUE : Boolean.FALSE);
			dp.setModuleProperty("expandSystemProps", expandSystemProps);

			// Types 1, 2 and 15 load the object and fill the state. Folders and custom objects get
			// an empty version-series id and zero version numbers, and any other type leaves the
			// state as it was.
			switch (objtype)
			{
				case 1:
				{
					ObjectStore ostore = ObjectFactory.getObjectStore(libID, c.getDataStore().getServerCredentials().getSession());
					com.fentanix.wcm.api.Document doc = (com.fentanix.wcm.api.Document) ostore.getObject(BaseObject.TYPE_DOCUMENT, docID);
					WcmAuthoringState state = WcmAuthoringState.getInstance(dp, c);
					state.objectStoreName = libID;
					state.verSerID = dp.getVersionSeriesIDFromDocID(libID, docID);
					state.objectID = docID;
					state.selectedID = docID;
					state.objectType = doc.getObjectType();
					state.majorVersion = doc.getPropertyIntValue("MajorVersionNumber");
					state.minorVersion = doc.getPropertyIntValue("MinorVersionNumber");
					state.versionStatus = doc.getPropertyIntValue("VersionStatus");

					break;
				}

				case 2:
				{
					ObjectStore ostore = ObjectFactory.getObjectStore(libID, c.getDataStore().getServerCredentials().getSession());
					Folder folder = (Folder) ostore.getObject(BaseObject.TYPE_FOLDER, docID);
					WcmAuthoringState state = WcmAuthoringState.getInstance(dp, c);
					state.objectStoreName = libID;
					state.verSerID = "";
					state.objectID = docID;
					state.selectedID = docID;
					state.objectType = folder.getObjectType();
					state.majorVersion = 0;
					state.minorVersion = 0;
					state.versionStatus = 0;

					break;
				}

				case 15:
				{
					ObjectStore ostore = ObjectFactory.getObjectStore(libID, c.getDataStore().getServerCredentials().getSession());
					CustomObject obj = (CustomObject) ostore.getObject(BaseObject.TYPE_CUSTOMOBJECT, docID);
					WcmAuthoringState state = WcmAuthoringState.getInstance(dp, c);
					state.objectStoreName = libID;
					state.verSerID = "";
					state.objectID = docID;
					state.selectedID = docID;
					state.objectType = obj.getObjectType();
					state.majorVersion = 0;
					state.minorVersion = 0;
					state.versionStatus = 0;

					break;
				}

				default:
					break;
			}

		}
	}

	/**
	 * Deletes the link object objectid in objectstoreid. The ids are decoded only once, inside
	 * getValue.
	 */
	String doRemoveLink(PrivateVars vars)
	{
		String message = "Success";
		String xml = "";
		long code = 0;

		String library;
		String id;

		try
		{
			library = getValue(vars.m_Params, "objectstoreid");
			id = getValue(vars.m_Params, "objectid");
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);

			ObjectStore store = ObjectFactory.getObjectStore(library, c.getDataStore().getServerCredentials().getSession());
			Link link = (Link) store.getObject(BaseObject.TYPE_LINK, id);
			link.delete();

		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.toString();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/*
	 * removeVersion returns the string without any <?...?> processing instructions.
	 */
	String removeVersion(String xml)
	{
		String output = "";
		// Example: '<?xml version="1.0"?>\n<a/>' gives '\n<a/>'. An unclosed '<?' keeps everything
		// from that point to the end, so 'ab<?x' is returned unchanged.
		int index1 = xml.indexOf("<?");
		int index2 = 0;

		while (index1 != -1)
		{
			output += xml.substring(index2, index1);
			index2 = xml.indexOf("?>", index1);
			if (index2 == -1)
			{
				index2 = index1;
				break;
			}
			index2 += 2;
			index1 = xml.indexOf("<?", index2);
		}
		output += xml.substring(index2, xml.length());

		return output;
	}

	// Converts the "{key=value, key=value}" form of the bootstrap preferences to XML settings.
	String convertBStoXML(String bs)
	{
		String m = "<object key=\"bootstrapPreferences\" version=\"3.0\">\n";
		// Example: '{ab=xy, cd=zw}' gives a setting ab with value xy and a setting cd with value
		// zw. Parsing starts at 1 to skip the '{', and the last entry ends at '}' because no ','
		// follows it.
		int j = 1;
		int k = 0;
		while (j < bs.length())
		{
			int eq = bs.indexOf("=", j);
			k = bs.indexOf(",", eq);
			if (k == -1)
			{
				k = bs.indexOf("}", eq);
			}
			if ((eq == -1) || (k == -1))
				break;
			String key = bs.substring(j, eq);
			String value = "";
			if ((k - eq) > 2)
			{
				value = bs.substring(eq + 1, k);
			}
			m = m + "  <setting key=\"" + key + "\">" + value + "</setting>\n";

			// j skips the comma and the space that separate entries in the map text.
			j = k + 2;
		}
		m = m + "</object>\n";
		return m;
	}

	/*
	 * doCanGetContent Returns true if the document has content, otherwise returns false.
	 */
	String doCanGetContent(PrivateVars vars)
	{
		String xml = "";
		String message = "Success";
		long code = 0;

		String library;
		String objectID;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			objectID = getValue(vars.m_Params, DOCID);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);
			// The answer is true or false in a response element. Errors give E_FAIL with an empty
			// body.
			boolean bval = dp.documentHasContent(library, objectID);
			xml = "<response>" + (bval ? "true" : "false") + "</response>";
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.toString();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

	/**
	 * Reports true only when the given id is itself the reservation of its document, compared
	 * ignoring case, and canCheckIn agrees. Any other id gives false without calling canCheckIn.
	 */
	String doCanCehckinReservation(PrivateVars vars)
	{
		long code = 0;
		String message = "Success";
		String xml = "";

		String docID;
		String library;

		try
		{
			library = fixEuro(getValue(vars.m_Params, LIBID));
			docID = getValue(vars.m_Params, DOCID);
		}
		catch (WcmParserProblem e)
		{
			return makeOutputString(E_FAIL, e.toString(), xml);
		}

		try
		{

			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext sc = this.getServletConfig().getServletContext();

			prepObjects(vars, c, dp, sc);
			String reservationID = dp.getReservationID(library, docID);
			boolean bVal = false;
			if (reservationID != null && reservationID.equalsIgnoreCase(docID))
				bVal = dp.canCheckIn(library, docID);

			return makeOutputString(code, message, "<response>" + (bVal ? "true" : "false") + "</response>");
		}
		catch (WcmNotLoggedIn e)
		{
			return doNotLoggedIn(e.m_XML);
		}
		catch (Exception e)
		{
			message = e.toString();
			code = E_FAIL;
		}

		return makeOutputString(code, message, xml);
	}

}
