/*
 * Routes integration requests by servlet path. Thick-client commands arrive as posted XML and
 * web-based commands arrive as request parameters; other paths look up stored responses. A command
 * is parsed into a CommandCall and validated. It is then stored in the WcmDataStore under a key
 * derived from a generated window ID, and the client is redirected to the command's URL, or to the
 * command proxy path, with that window ID attached. Failures become ResponseCall objects with
 * numeric return codes. These are stored under a response key, and the client is redirected to
 * /integrationResponse, which writes the stored response as XML. The proxy paths later find the
 * CommandCall again by window ID and run its command service or build its response.
 */
package com.fentanix.wcm.apps.server.servlet;

import com.fentanix.ae.toolkit.server.servlet.filter.PreprocessorFilter;
import com.fentanix.ae.toolkit.server.util.credentials.CredentialsBean;
import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.CommandHandler;
import com.fentanix.wcm.apps.server.util.integration.CommandService;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.apps.server.util.integration.ThickIntegrationCommandValidator;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmHeaderModuleInterface;
import com.fentanix.wcm.toolkit.server.ui.WcmErrorMessageBox;
import com.fentanix.wcm.toolkit.server.util.ConfigurationUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.WindowID;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXSLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmStringResources;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Serves several mapped servlet paths from one class; the path, not the HTTP method, decides what
 * happens.
 */
public class IntegrationServlet extends HttpServlet
{
	/**
	 * Localized title used for the HTML error page when a web-based command's service throws.
	 */
	protected static final WcmString wsError = new WcmString("server.IntegrationServlet.error", "Error"); //$NON-NLS-1$ //$NON-NLS-2$
	
	/**
	 * Debug output from this class is written only at the HIGH level, and most calls are guarded
	 * by an isEnabledDebug check.
	 */
	private static final InternalApplicationLogger iaLogger = new InternalApplicationLogger(IntegrationServlet.class);

	/**
	 * GET is routed through doPost, so web-based commands behave the same whether they come from a
	 * link or a form.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// The servlet path picks the handler; a path matching none of the five names ends here
		// with nothing written.
		final String servletPath = request.getServletPath();
		// A fresh controller per request; configurePage must run before any handler, since
		// handlers read the window ID, data store, header module and locale from it.
		final WcmWorkplaceController wwc = new WcmWorkplaceController();
	
		try
		{
			if (servletPath.equals("/integrationCommand")) //$NON-NLS-1$
			{
				wwc.configurePage(getServletContext(), request);
				handleCommand(request, response, wwc);
			}
			else if (servletPath.equals("/integrationCommandProxy")) //$NON-NLS-1$
			{
				wwc.configurePage(getServletContext(), request);
				handleCommandProxy(request, response, wwc);
			}
			else if (servletPath.equals("/integrationResponse")) //$NON-NLS-1$
			{
				wwc.configurePage(getServletContext(), request);
				handleResponse(request, response);
			}
			else if (servletPath.equals("/integrationResponseProxy")) //$NON-NLS-1$
			{
				wwc.configurePage(getServletContext(), request);
				handleResponseProxy(request, response, wwc);
			}
			else if (servletPath.equals("/integrationWebBasedCommand")) //$NON-NLS-1$
			{
				// Building the request description costs work, so it is done only when HIGH
				// debugging is on.
				if (iaLogger.isEnabledDebug(DebugLevel.HIGH))
				{
					String requestInfo;
					String method = request.getMethod();
					
					// For GET the query string is appended to the URL; for other methods the
					// parameter map is added through the URL builder, so posted parameters also
					// appear in the log as a query string.
					if (method.equalsIgnoreCase("GET")) //$NON-NLS-1$
					{
						StringBuffer buf = request.getRequestURL();
						String queryString = request.getQueryString();
					
						if (queryString != null)
							buf.append("?").append(queryString); //$NON-NLS-1$
					
						requestInfo = buf.toString();
					}
					else
					{
						WcmURLBuilder urlBuilder = new WcmURLBuilder(request.getRequestURL().toString());
						urlBuilder.addParameters(request.getParameterMap());
						requestInfo = urlBuilder.toString();
					}
					
					iaLogger.debug(DebugLevel.HIGH, "Called: ({0}) {1}", method, requestInfo); //$NON-NLS-1$
				}
				
				// Only the web-based path configures the page with this extra numeric argument.
				wwc.configurePage(getServletContext(), request, 66304L);
				handleWebBasedCommand(request, response, wwc);
			}
		}
		catch (Exception e)
		{
			// IOException and ServletException are rethrown unchanged to fit doPost's throws
			// clause; any other exception is wrapped in a ServletException with the original as
			// its cause.
			if (e instanceof IOException)
				throw (IOException)e;
			
			if (e instanceof ServletException)
				throw (ServletException)e;
			
			throw new ServletException(e);
		}
	}

	/**
	 * Runs the command stored for this request's window ID. A thrown exception becomes return code
	 * 1040 with the exception's localized message. A false result becomes 1063 with a "not found"
	 * message. Both are stored and redirected through sendResponse under the command's launched
	 * window ID. On success nothing is written here, and the command handler produces the output.
	 */
	private void handleCommandProxy(HttpServletRequest request, HttpServletResponse response, WcmWorkplaceController wwc) throws Exception
	{
		boolean success = false;
		Exception caught = null;
		final String windowId = wwc.getWindowId();
		final CommandCall command = IntegrationUtil.getCommandCall(wwc);
		final WcmDataStore ds = wwc.getDataStore();
		try
		{
			success = CommandHandler.handleCommandService(getServletContext(), request, wwc, response, command, windowId);
		}
		catch (Exception e)
		{
			// Catching instead of propagating lets the failure reach the client as a ResponseCall
			// rather than as a servlet error.
			caught = e;
		}
		if (caught != null)
		{
			ResponseCall responseCall = new ResponseCall(command);
			responseCall.setReturnCode(1040);
			responseCall.setMessage(caught.getLocalizedMessage());
			sendResponse(ds, response, responseCall, command.getLaunchedWindowId());				
		}
		else if (!success)
		{
			ResponseCall responseCall = new ResponseCall(command);
			responseCall.setReturnCode(1063);
			responseCall.setMessage("Command " + command.getId() + " (" + command.getName() + ") not found"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			sendResponse(ds, response, responseCall, command.getLaunchedWindowId());				
		}
	}

	private void handleCommand(HttpServletRequest request, HttpServletResponse response, WcmWorkplaceController wwc) throws Exception
	{
		// The data store comes straight from the servlet context and request here, not from the
		// controller.
		final WcmDataStore ds = WcmDataStore.get(getServletContext(), request);
	
		Document commandDocument = null;
		try
		{
			// If parsing fails there is no CommandCall, so the response is built without one and
			// keyed by a random window ID, since no client unique ID is available.
			commandDocument = getPostedXML(request);
		}
		catch (Exception e)
		{
			ResponseCall responseCall = new ResponseCall();
			responseCall.setReturnCode(1067);
			responseCall.setMessage("Unable to parse command XML: " + e.getLocalizedMessage()); //$NON-NLS-1$
			responseCall.setDetails(WcmErrorMessageBox.getStackTrace(e));
			
			WindowID encodedWindowId = new WindowID("C_THICK!" + WcmEncodingUtil.getRandomNumber() ); //$NON-NLS-1$
			String windowId = encodedWindowId.toString();
			sendResponse(ds, response, responseCall, windowId);
	
			return;
		}
		
		CommandCall command = new CommandCall(commandDocument);
		// The window ID is "C_THICK!" plus the client's unique ID, so the key is tied to the
		// client request that sent the XML.
		WindowID encodedWindowId = new WindowID("C_THICK!" + command.getClientRequestInfo().getUniqueId() ); //$NON-NLS-1$
		String windowId = encodedWindowId.toString();
		command.setLaunchedWindowId(windowId);
	
		ThickIntegrationCommandValidator validator = new ThickIntegrationCommandValidator();
		// Validator results 1 to 4 map to return codes 1065, 1066, 1069 and 1070; any other result
		// launches the command.
		switch (validator.validateCommandParameters(command, commandDocument ))
		{
			case 1:
			{
				// Unlike cases 2 to 4, this case keeps the unique-ID window ID as the response
				// key.
				ResponseCall rcMissingParam = new ResponseCall(command);
				rcMissingParam.setReturnCode(1065);
				rcMissingParam.setMessage("Missing Command Input Parameter: " + validator.getMissingParam()); //$NON-NLS-1$
				sendResponse(ds, response, rcMissingParam, command.getLaunchedWindowId());				
	
				return;
			}
			case 2:
			{
				ResponseCall rcRequiredNotFound = new ResponseCall(command);
				rcRequiredNotFound.setReturnCode(1066);
				rcRequiredNotFound.setMessage("Missing required parameter value: " + validator.getMissingRequiredValue()); //$NON-NLS-1$
		
				// The command is not launched, so fall back to the default window ID
				command.setLaunchedWindowId("C_THICK!"); //$NON-NLS-1$
				sendResponse(ds, response, rcRequiredNotFound, command.getLaunchedWindowId());				
	
				return;
			}
			case 3:
			{
				ResponseCall rcTooNew = new ResponseCall(command);
				rcTooNew.setReturnCode(1069);
				rcTooNew.setMessage("The specified version is not recognized."); //$NON-NLS-1$
	
				// The command is not launched, so fall back to the default window ID
				command.setLaunchedWindowId("C_THICK!"); //$NON-NLS-1$
				sendResponse(ds, response, rcTooNew, command.getLaunchedWindowId());				
	
				return;
			}
			
			case 4:
			{
				ResponseCall rcTooOld = new ResponseCall(command);
				rcTooOld.setReturnCode(1070);
				rcTooOld.setMessage("Specified version is no longer supported."); //$NON-NLS-1$
		
				// The command is not launched, so fall back to the default window ID
				command.setLaunchedWindowId("C_THICK!"); //$NON-NLS-1$
				sendResponse(ds, response, rcTooOld, command.getLaunchedWindowId());				
		
				return;
			}
				
			default:
			{
				// The command is stored under its window ID's command key so that the proxy or
				// dispatcher reached by the redirect can find it again.
				command.setLaunchedWindowId(windowId);
				ds.setValue(IntegrationUtil.getCommandKey(windowId), command);
		
				// Carry the request's credentials over into the data store once the user token is set
				CredentialsBean credentials = (CredentialsBean)request.getAttribute("aeToolkit.credentialsBean"); //$NON-NLS-1$
				// Credentials are copied to the data store only when the request carries them and
				// setUserToken accepts the client's token.
				if (credentials != null)
				{
					if (PreprocessorFilter.setUserToken(request, command.getClientRequestInfo().getToken()))
						ds.setValue("aeToolkit.credentialsBean", credentials); //$NON-NLS-1$
				}
		
				// The command's own URL is used if it has one; otherwise the redirect goes to this
				// servlet's proxy path, for example base "/app" gives
				// "/app/integrationCommandProxy?setWindowId=" plus the window ID.
				String url = CommandHandler.getCommandURL(command);
				dispatchInternal(windowId, (url != null ? url : (String)ds.getValue("global.baseUrl") + "/integrationCommandProxy"), response, ds); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}    
	}

	private void handleWebBasedCommand(HttpServletRequest request, HttpServletResponse response, WcmWorkplaceController wwc) throws Exception
	{
		// A missing or empty command ID is treated as a request for the help page that lists the
		// commands.
		final String commandId = request.getParameter("_commandId"); //$NON-NLS-1$
		if (commandId == null || commandId.length() == 0)
		{
			renderHelp(request, response);
			return;
		}
	
		// Here the CommandCall is built from request parameters rather than from posted XML, and
		// no validator runs.
		CommandCall command = new CommandCall(wwc, request);
		String url = CommandHandler.getCommandURL(command);
			
		WcmDataStore ds = wwc.getDataStore();
		String setWindowId = request.getParameter("setWindowId"); //$NON-NLS-1$
	
		final String basePath = (String)ds.getValue("global.baseUrl"); //$NON-NLS-1$
		
		// Uses "C_WB!" plus the setWindowId parameter when one is present, so a redirected request
		// keeps its earlier ID; otherwise it uses a hash of the request.
		WindowID encodedWindowId = new WindowID("C_WB!" + (setWindowId != null ? setWindowId : WcmController.getRequestHash(request))); //$NON-NLS-1$
		String windowId = encodedWindowId.toString();
	
		command.setLaunchedWindowId(windowId);
	
		// Stored before either branch runs, so both a redirect target and the in-process service
		// can read it by window ID.
		ds.setValue(IntegrationUtil.getCommandKey(windowId), command);
		// With a URL the client is redirected; without one, the command service runs within this
		// request.
		if (url != null)
			dispatchInternal(windowId, url, response, ds);
		else
		{
			try
			{
				CommandHandler.handleCommandService(getServletContext(), request, wwc, response, command, windowId);
			}
			catch (Throwable thr)
			{
				final Writer writer = response.getWriter();
				final WcmHeaderModuleInterface whm = wwc.getHeaderModule();
				Locale locale = wwc.getClientLocale();
				
				writer.write("<html><head>"); //$NON-NLS-1$
				
				wwc.setWindowProperty("_COMMAND", command); //$NON-NLS-1$
				whm.setTitle(wsError.toString(locale));
				// The header module writes into the head element with the localized error title.
				WcmUi.render(whm, writer);
				
				writer.write("</head><body>"); //$NON-NLS-1$
	
				// The error box is given the JVM default locale when the client locale is unknown.
				if (locale == null)
				{
					locale = Locale.getDefault();
				}					
	
				WcmErrorMessageBox.render(
					response.getWriter(), 
					thr, 
					false, 
					"javascript:openHelpWindow('" + WcmController.getHelpURL(basePath, "WcmError", null) + "')", 
					null, 
					"javascript:window.close();", 
					IntegrationUtil.getWebBasedResponseURL(command, 1020, thr.getMessage()),
					locale );
	
				writer.write("</body></html>");	 //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Appends setWindowId as the first query parameter with "?", so the given URL is expected
	 * without a query string. For example, "/app/x" and window ID W give "/app/x?setWindowId=W".
	 */
	public static void dispatchInternal(String windowId, String url, HttpServletResponse response, WcmDataStore ds) throws IOException
	{
		String redirectUrl = url + "?setWindowId=" + windowId; //$NON-NLS-1$
		response.sendRedirect(redirectUrl);
	}

	private void renderHelp(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PrintWriter w = response.getWriter();
		// Integration.xml from the configuration is the XML source that the stylesheet turns into
		// the help page.
		InputStream in = ConfigurationUtil.getConfigFileInputStream("Integration.xml"); //$NON-NLS-1$
		// The stylesheet path is built with the platform file separator and set as a relative path
		// on the XSL utility.
		final String xsl = File.separator + "WEB-INF" + File.separator + "xsl" + File.separator + "IntegrationCommands.xsl"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	
		// The transform runs in the client's locale taken from the request.
		WcmXSLUtil u = new WcmXSLUtil(WcmStringResources.getClientLocale(request));
		u.setXSLRelative(xsl);
		u.setXML(in);
		u.transform(w);
		// The buffer is flushed before the writer is closed, so the whole transformed page is
		// committed.
		response.flushBuffer();
	
		w.close();
	}
    
	private void handleResponse(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// The data store is read from the context and request, because this path gets no
		// controller.
		WcmDataStore ds = WcmDataStore.get(getServletContext(), request);
		
		String key = null;
		final String windowId = request.getParameter("windowId"); //$NON-NLS-1$
		
		// Without a window ID the response is looked up directly by its response key
		ResponseCall responseCall = null;
		if ( null == windowId )
		{
			// The responseKey parameter is the value that sendResponse puts in its redirect, so
			// this branch reads exactly what sendResponse stored.
			key = request.getParameter( "responseKey" ); //$NON-NLS-1$
			responseCall = (ResponseCall) ds.getValue( key );			
		}
		else
		{
			key = windowId;
			// With a window ID, IntegrationUtil derives the key and performs the lookup.
			responseCall = IntegrationUtil.getResponseCall( ds, key );
		}
		
	
		// Plain-text UTF-8 with no-cache headers and an expiry in the past, so clients that poll
		// see the current stored response and not a cached copy.
		response.setContentType("text/plain; charset=UTF-8"); //$NON-NLS-1$
		response.setHeader("Cache-Control", "no-cache"); //$NON-NLS-1$ //$NON-NLS-2$
		response.setHeader("Pragma", "no-cache"); //$NON-NLS-1$ //$NON-NLS-2$
		response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// An unknown key gives a 404 whose message names the key that was tried.
		if (responseCall == null)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No response found for " + key); //$NON-NLS-1$
			return;
		}
		
		Writer w = response.getWriter();
		// The ResponseCall writes itself as XML straight into the response body.
		responseCall.writeXML(w);
		w.flush();
	}
    	
	private void handleResponseProxy(HttpServletRequest request, HttpServletResponse response, WcmWorkplaceController wwc) throws Exception
	{
		// The window ID comes from the configured controller and is the same key handleCommand or
		// handleWebBasedCommand used to store the command.
		final String windowId = wwc.getWindowId();
		final CommandCall command = (CommandCall) wwc.getDataStore().getValue(IntegrationUtil.getCommandKey(windowId)); 
		ResponseCall rCall = null;
		
		// A missing command throws a WcmException, which doPost wraps in a ServletException.
		if (command != null)
		{
			// If there is no URL dispatcher, or it returns no response, the client instead gets a
			// default "command completed" response with return code 0.
			CommandService commandService = CommandHandler.getUrlDispatcher(command);
			if (null != commandService)
				rCall = commandService.getResponseCall(command, windowId, request, wwc);
			if (rCall != null)
				IntegrationUtil.sendResponse(response, wwc, rCall);
			else
			{
				ResponseCall responseCall = IntegrationUtil.createResponseCall(wwc, null);
				responseCall.setReturnCode(0);
				responseCall.setMessage(IntegrationUtil.wsCommandCompleted.toString());
				IntegrationUtil.sendResponse(response, wwc, responseCall);
			}
		}
		else
		{
			throw new WcmException("apps.IntegrationServlet.commandNotFound", "The CommandCall object for window ID {0} could not be found", windowId); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Resolves a "path" parameter that contains "/webdav/" to a repository object. It adds
	 * objectStoreName, objectType, id and classId, and for documents also vsId and mimeType, to
	 * the command's parameter map. It returns whether the path parameter was present, whether or
	 * not resolution succeeded.
	 */
	private boolean parseWebDAVPathInfo(WcmDataStore dataStore, CommandCall commandCall)
	{
		final WcmRequestMap commandRequestMap = commandCall.getCommandRequestMap();
		final Map parameterMap = commandCall.getParameters();

		String path = commandRequestMap.getParameter("path"); //$NON-NLS-1$
		boolean pathPresent = path != null;
		final boolean debugHigh = iaLogger.isEnabledDebug(DebugLevel.HIGH);

		if (!pathPresent)
		{
			if (debugHigh)
				iaLogger.debug(DebugLevel.HIGH, "The {0} parameter is not present in commandRequestMap", "path");  //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			if (debugHigh)
				iaLogger.debug(DebugLevel.HIGH, "The {0} parameter value in commandRequestMap is: {1}", "path", path);  //$NON-NLS-1$ //$NON-NLS-2$ 			

			// Example: "/x/webdav/OS1/Folder/doc" is trimmed to "OS1/Folder/doc", then split into
			// store name "OS1" and path "/Folder/doc".
			int webdavLoc = path.indexOf("/webdav/"); //$NON-NLS-1$
			if (webdavLoc >= 0)
			{
				String objectStoreName = null;
				BaseObject object = null;
				
				path = path.substring(webdavLoc + 8); // 8 == "/webdav/".length()
				if (debugHigh)
					iaLogger.debug(DebugLevel.HIGH, "The path is trimmed to (to trim off up to /webdav/): {0}", path);  //$NON-NLS-1$
			
				int index = path.indexOf("/"); //$NON-NLS-1$
				// A slash at index 0 goes to the else branch, so "/OS1" becomes the store name
				// with an empty path.
				if (index > 0)
				{
					objectStoreName = path.substring(0, index);
					path = path.substring(index);
					if (debugHigh)
						iaLogger.debug(DebugLevel.HIGH, "The path is trimmed to (to trim off up to the objectstore name): {0}", path);  //$NON-NLS-1$
				}
				else
				{
					objectStoreName = path;
					path = ""; //$NON-NLS-1$
				}
				

				if (objectStoreName != null && objectStoreName.length() > 0)
				{
					if (debugHigh)
						iaLogger.debug(DebugLevel.HIGH, "objectstore name is: {0}", objectStoreName);  //$NON-NLS-1$

					// Without current server credentials no lookup happens, and only pathPresent
					// is returned.
					WcmServerCredentials sc = WcmServerCredentials.getCurrent(dataStore);
					if (sc != null)
					{
						Session session = sc.getSession();
						ObjectStore os = ObjectFactory.getObjectStore(objectStoreName, session);
	
						int objectType = 0;
						if (os != null)
						{
							/* Get this object. */
							if (path != null && path.length() > 0)
							{
								// A first lookup with type 0 finds the object's type; the object
								// is then fetched again with that type, or as a document when the
								// type has no string name.
								object = os.getObject(0, path);
								if (object != null)
								{
									objectType = object.getObjectType();
									String objectTypeString = WcmParameter.getObjectTypeString(objectType);							
	
									if (objectTypeString == null || objectTypeString.length() == 0)
										object = os.getObject(BaseObject.TYPE_DOCUMENT, path); // default to document
									else
										object = os.getObject(objectType, path);							
								}
							}
							else
								iaLogger.debug(DebugLevel.HIGH, "The path is for just the objectStore, which is unsupported."); //$NON-NLS-1$
							
							if (object != null)
							{
								if (debugHigh)
								{
									iaLogger.debug(DebugLevel.HIGH, "The object is found:"); //$NON-NLS-1$
									iaLogger.debug(DebugLevel.HIGH, "Object Type:        {0}", WcmParameter.getObjectTypeString(objectType)); //$NON-NLS-1$
									iaLogger.debug(DebugLevel.HIGH, "Object ID:          {0}", object.getId()); //$NON-NLS-1$
									iaLogger.debug(DebugLevel.HIGH, "Class ID:           {0}", object.getClassId()); //$NON-NLS-1$
								}
		
								/* Place all relevant object info into the parameterMap. */
								parameterMap.put("objectStoreName", objectStoreName);  //$NON-NLS-1$
								// The type is stored by its string name, taken from the type the
								// first lookup reported.
								parameterMap.put("objectType", WcmParameter.getObjectTypeString(objectType));  //$NON-NLS-1$
								parameterMap.put("id", object.getId());  //$NON-NLS-1$
								parameterMap.put("classId", object.getClassId());  //$NON-NLS-1$
						
								/* if object is a Document, store a couple of other useful items. */
								if (object.getObjectType() == BaseObject.TYPE_DOCUMENT)
								{
									com.fentanix.wcm.api.Document document = (com.fentanix.wcm.api.Document)object;
									String mimeType = getMimeType(document);
									
									if (debugHigh)
									{
										iaLogger.debug(DebugLevel.HIGH, "Version Series ID:  {0}", document.getVersionSeries().getId()); //$NON-NLS-1$
										iaLogger.debug(DebugLevel.HIGH, "MIME Type:          {0}", mimeType == null ? "null" : mimeType); //$NON-NLS-1$ //$NON-NLS-2$
									}
									
									parameterMap.put("vsId", document.getVersionSeries().getId());  //$NON-NLS-1$
									// A null MIME type is left out of the map rather than stored.
									if (mimeType != null)
										parameterMap.put("mimeType", mimeType);  //$NON-NLS-1$
								}
		
								if (debugHigh)
									iaLogger.debug(DebugLevel.HIGH, "The path parameter has been parsed, and the commandRequestMap has been updated."); //$NON-NLS-1$
							}
							else
							{
								if (debugHigh)
									iaLogger.debug(DebugLevel.HIGH, "The object represented by the path {0} was not found.", path);  //$NON-NLS-1$
							}
						}
					}
				}
				else
				{
					if (debugHigh)
						iaLogger.debug(DebugLevel.HIGH, "The objectstore name was not found"); //$NON-NLS-1$			
				}
			}
		}

		return pathPresent;
	}
	
	/**
	 * Only the first content element's type is checked. The two listed type codes each read the
	 * MIME type their own way; any other type, or no elements, yields null.
	 */
	private String getMimeType(com.fentanix.wcm.api.Document document)
	{
		String mimeType = null;
		int[] types = document.getContentElementObjectTypes();
				
		if (types.length > 0)
		{
			switch (types[0])
			{
				case 1035:
					mimeType = document.getContentReferenceMimeType();
					break;
		
				case 1038:
					// Reads the content element at index 1, fetched with the true flag.
					mimeType = document.getContentElement(1, true).getMimeType();
					break;
			}
		}
		
		return mimeType;
	}


	/**
	 * Stores the response under the key derived from responseKey, then redirects to
	 * /integrationResponse with that same derived key. For example, base "/app" and key K give
	 * "/app/integrationResponse?responseKey=" plus getResponseKey(K).
	 */
	private static void sendResponse(WcmDataStore ds, HttpServletResponse response, ResponseCall responseCall, String responseKey) throws Exception
	{
		ds.setValue(IntegrationUtil.getResponseKey(responseKey), responseCall);
		final String baseURL = (String)ds.getValue("global.baseUrl"); //$NON-NLS-1$
		final String redirectUrl = baseURL + "/integrationResponse?responseKey=" + IntegrationUtil.getResponseKey(responseKey); //$NON-NLS-1$
		response.sendRedirect(redirectUrl);
	}

   	private static Document getPostedXML(HttpServletRequest request) throws Exception
	{
		try
		{
			String ct = request.getHeader("Content-Type"); //$NON-NLS-1$
			// A Content-Type that contains "text/xml", such as "text/xml; charset=UTF-8", means
			// the raw body is parsed; otherwise the XML is read from the "xml" form parameter.
			if (ct != null && ct.indexOf("text/xml") != -1) //$NON-NLS-1$
			{
				InputStream in = request.getInputStream();
				Document doc = WcmXMLUtil.getDocumentFromInputStream(in);
				return doc;
			}
			else
			{
				String xml = request.getParameter("xml"); //$NON-NLS-1$
				return WcmXMLUtil.getDocumentFromString(xml);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
	}

}
