/*
 * Builds URLs that carry credentials or session tokens to a "/setCredentials" endpoint, and
 * answers requests sent to that endpoint. doGet takes the "op" parameter and removes the routing
 * parameters. It replaces a posted token with the userid, password and appid decoded from it, then
 * dispatches to a handler that signs in locally or remotely, issues a token, signs out, goes home,
 * closes the window or returns login routing info. doPost parses a text/xml body through
 * namespaced XPath lookups, signs in and answers with an XML document; other content types are
 * passed to doGet. Outcomes are reported through the WcmServlet-Status header and a ResultXml
 * header holding a small XML document. Each request gets a controller from the subclass's
 * getController, prepared by configurePage and then initializeModules.
 */
package com.fentanix.wcm.toolkit.server.servlet;

import com.fentanix.wcm.toolkit.server.base.InternalTokenPolicy;
import com.fentanix.wcm.toolkit.server.base.UserTokenPolicyInterface;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmSignInPolicyInterface;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmSignInProcessor;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXPathUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Subclasses supply only the controller; the static URL builders can be called without any servlet
 * instance.
 */
public abstract class WcmCredentialsServlet extends HttpServlet {

    public static final String OP_SET_LOCAL = "setLocal";
    public static final String OP_SET_REMOTE = "setRemote";
    /**
     * doGet compares this with the "op" value using equals, so a client must send exactly this
     * string to reach the internal-token branch.
     */
    public static final String OP_GET_INTERNAL_TOKEN = "33fbd7faf2a411d78bc1ead7889712be";
    public static final String OP_GET_USER_TOKEN = "getUserToken";
    public static final String OP_GET_LOGIN_ROUTING_INFO = "getLoginRoutingInfo";
    public static final String OP_SIGNOUT = "signOut";
    public static final String OP_HOME = "home";
    public static final String OP_CLOSE_WINDOW = "closeWindow";
    
    public static final boolean XML_TEST_MODE = false;
    public static final String XML_NAMESPACE_NAME = "xmlns:wcm";
    public static final String XML_NAMESPACE_URI = "http://fentanix.com/namespaces/wcm/apps/integration/1.0";
    /**
     * The hex literal is an int whose high bit is set, so the cast yields the negative long
     * -2147467259, and that is the number written into the code element of failed XML responses.
     */
    private static final long E_FAIL = ( long ) 0x80004005;
    
    /**
     * Response header whose values (error, nosession, notoken) tell the caller why no regular
     * result was produced.
     */
    public static final String SERVLET_STATUS_HEADER = "WcmServlet-Status";
    public static final String STATUS_ERROR = "error";
    public static final String STATUS_NOSESSION = "nosession";
    public static final String STATUS_NOTOKEN = "notoken";
    
    public static final String SERVLET_RESULTXML_HEADER = "ResultXml";
    /**
     * MessageFormat pattern: {0} receives the error code and {1} the description, and the whole
     * document is sent as the ResultXml header value.
     */
    public static final String SERVLET_RESULTXML_MESSAGE = "<?xml version=\"1.0\"?><response><errorcode>{0}</errorcode><description>{1}</description></response>";
    
    /**
     * Codes reported in the ResultXml header: 1900 when no server credentials exist, 1920 when
     * tokens are disabled, 1940 when token generation throws and 1041 when the policy returns no
     * token.
     */
    public static final int RESULTXML_SUCCESS = 0;
    public static final int RESULTXML_ERROR_NO_CREDENTIALS = 1900;
    public static final int RESULTXML_ERROR_TOKEN_UNAVAILABLE = 1920;
    public static final int RESULTXML_ERROR_VERIFY_FAILED = 1940;
    public static final int RESULTXML_ERROR_GENERAL_ERROR = 1041;
    
    /**
     * Each path ends in text() so the matched node's value is the element's text, and the wcm
     * prefix is resolved through the element built by createNamespace.
     */
    private static final String XML_ORIGINIP = "/wcm:auth/wcm:response/wcm:session/wcm:originip/text()";
    private static final String XML_ORIGINPORT = "/wcm:auth/wcm:response/wcm:session/wcm:originport/text()";
    private static final String XML_SESSIONID = "/wcm:auth/wcm:response/wcm:session/wcm:sessionid/text()";
    private static final String XML_ENCODED_SESSIONID = "/wcm:auth/wcm:response/wcm:session/wcm:encodedsessionid/text()";
    private static final String XML_USERNAME = "/wcm:auth/wcm:response/wcm:credentials/wcm:username/text()";
    private static final String XML_PASSWORD = "/wcm:auth/wcm:response/wcm:credentials/wcm:password/text()";
    
    /**
     * Static, so one flag governs trace output for every servlet instance in the class loader.
     */
    protected static String writeTraceValue = null;
    protected static boolean writeTrace = false;
    
    /**
     * Trace messages to stdout.
     */
    public void trace(String message) {
        if (writeTrace) System.out.println("<<<<< WcmCredentialsServlet: " + message);
    }
    
    public void traceRequest(String lineno, HttpServletRequest req) {
    	if (writeTrace) { }
    }
    
    /**
     * Each message pairs a lookup key with default text, and toString(locale) is called to produce
     * the text sent to the client.
     */
    protected static WcmString wsTokensNotEnabled = new WcmString("toolkit.WcmCredentialsServlet.tokensNotEnabled", "Tokens are not available.");
    protected static WcmString wsCredentialsUnavailable = new WcmString("toolkit.WcmCredentialsServlet.credentialsUnavailable", "Credentials are not present in the current user session.");
 
    /**
     * Fixed, unlocalized descriptions used in ResultXml headers and in the XML response body.
     */
    private static String SUCCESS = "Success.";
    private static String FAILED = "Failed.";

    /**
     * Wrapper for getting the credentials URL; the wasBugFix flag is ignored.
     */
    public static String getCredentialsRequestURL(WcmDataStore ds, String remoteHost, boolean wasBugFix,
    		String originScheme, String originIP, String originPort, String originSessionId, String encodedSessionId, String userId, String password, Map extraParameters) throws Exception {
        
        return getCredentialsRequestURL(ds, remoteHost, originScheme, originIP, originPort, originSessionId, encodedSessionId, userId, password, extraParameters);
    }
    
    protected static String getSessionToken(WcmDataStore ds, String appId, String userId, String password) throws Exception {
        // The token produced here is what doGet later hands to
        // WcmServerCredentials.decodeSessionToken, reading back the keys userid, password and
        // appid.
        return WcmServerCredentials.getSessionToken(ds, appId, userId, password);
    }

    /**
     * Generate a special URL used to establish session credentials.
     * 
     *           origin web app
     * .------------------------------------.
     * | http://<webserver/<jsp>?userId=xxx |
     * |------------------------------------|   
     *                    |
     *                    |<- caller calls javascript to dynamically generate a URL
     *                    |   which includes this javascript (or java) generated API 
     *                    |   to return a fully formatted URL for HTTP post
     *                    v
     *      servlet web app
     * .------------------------------------------------.
     * | http://<deployment_root>/setCredentials?op=xxx |
     * |------------------------------------------------|
     * 
     * 
     * @param remoteHost Name of server to execute servlet.  If 'null', servlet assumed to be running on local server.
     * @param userId New credentials for request.
     * @param password New password of user.
     * @return URL to be formatted and posted to servlet.
     */        
    public static String getCredentialsRequestURL(WcmDataStore ds, String remoteHost,
    		    String originScheme, String originIP, String originPort, String originSessionId, String encodedSessionId, String userId, String password, Map extraParameters) throws Exception {
                
        // determine protocol, defaults to the origin scheme or http for local, https for remote.
        String protocol = (originScheme != null ? originScheme : "http");

        // Stays setLocal unless a remote host is given.
        String command =  OP_SET_LOCAL;
        
        // set up session cookie id
        String sessionCookie = (encodedSessionId != null ? encodedSessionId : ";jsessionid=" + originSessionId);
        String token = null;
        
        // determine web server name
        boolean remote = remoteHost != null;
        // For example, IP "web1" with port "8080" gives "web1:8080", while a null or empty port
        // gives just "web1".
        String originHost = originIP + (originPort != null && !originPort.equals("") ? (":" + originPort) : "");
        String targetHost = (remote ? remoteHost : originHost);
        
        // A remote target always uses https and setRemote, and it gets no session path parameter
        // because the session id belongs to the origin server.
        if (remoteHost != null) {
            protocol = "https";
            command =  OP_SET_REMOTE;
            sessionCookie = "";
        }
        else {
        	// In the local branch extraParameters must not be null, because get is called on it
        	// directly.
        	String appId = (String) extraParameters.get("appId");
        	String domain = (String) extraParameters.get("domain");
        	if (appId == null) appId = "";
        	if (domain == null) domain = "";
        	// Local requests carry a session token in place of userId and password.
        	token = getSessionToken(ds, appId, userId, password);
        }
        // The empty-string default matters only when no token was made, because only then are
        // userId and password added as parameters.
        if (password == null) password = "";
        
        // construct the url        
        WcmURLBuilder requestURL = new WcmURLBuilder(protocol + "://" + targetHost + "/" + ds.getValue("global.urlRoot") + "/setCredentials" + sessionCookie);
        requestURL.addParameter("op", command);
            requestURL.addParameter("sessionId", originSessionId);
            requestURL.addParameter("originScheme", originScheme);
            requestURL.addParameter("originIp", originIP);
            requestURL.addParameter("originPort", originPort);
            if (token != null) {
            	requestURL.addParameter("token", WcmEncodingUtil.encodeURL(token));
            } else {
	            requestURL.addParameter("userId", userId);
	            requestURL.addParameter("password", password);
            }
        
        // Extra parameters are appended after the routing and credential parameters, including any
        // appId and domain entries they hold.
        requestURL.addParameters(extraParameters);
        
        return requestURL.toString();
    }
    
    /**
     * With no data store, getTokenRequestURL sends userId and password as plain parameters rather
     * than as a token.
     */
    public static String getXUserTokenRequestURL(String targetBase, String userId, String password, Map extraParameters) throws Exception  {
        return getTokenRequestURL(null, targetBase, null, userId, password, extraParameters, OP_GET_USER_TOKEN);
    }
    public static String getUserTokenRequestURL(WcmDataStore dataStore, String targetBase, String appId, String userId, String password, Map extraParameters) throws Exception  {
	    return getTokenRequestURL(dataStore, targetBase, appId, userId, password, extraParameters, OP_GET_USER_TOKEN);
    }
    public static String getUserTokenRequestURL(String targetBase) throws Exception {
    	// With every argument null, the URL carries only the op parameter.
    	return getUserTokenRequestURL(null, targetBase, null, null, null, null);
    }
    public static String getXInternalTokenRequestURL(String targetBase, String userId, String password, Map extraParameters) throws Exception {
        return getTokenRequestURL(null, targetBase, null, userId, password, extraParameters, OP_GET_INTERNAL_TOKEN);
    }
    public static String getInternalTokenRequestURL(WcmDataStore dataStore, String targetBase, String userId, String password, WcmRequestMap extraParameters) throws Exception {
        // appId is removed from the caller's map here, so it travels inside the token rather than
        // also as a separate parameter.
        return getTokenRequestURL(dataStore, targetBase, extraParameters.removeParameter("appId"), userId, password, extraParameters, OP_GET_INTERNAL_TOKEN);
    }

    /**
     * No session path parameter is added; credentials are sent only when userId is non-null, as a
     * token when a data store is available and otherwise as raw values.
     */
    private static String getTokenRequestURL(WcmDataStore ds, String targetBase, String appId, String userId, String password, Map extraParameters, String command) throws Exception {
    	WcmURLBuilder requestURL = new WcmURLBuilder(targetBase + "/setCredentials");
        requestURL.addParameter("op", command);
        if (userId != null) {
	        if (ds != null) {
	        	String token = getSessionToken(ds, appId, userId, password); 
	        	requestURL.addParameter("token", WcmEncodingUtil.encodeURL(token));
	        }
	        else {
	            requestURL.addParameter("userId", userId);
	            requestURL.addParameter("password", password);
	        }
        }
        if (extraParameters != null) {
            requestURL.addParameters(extraParameters);
        }
        return requestURL.toString();
    }

	/**
	 * Called on every request through getInitializedController; subclasses decide which controller
	 * is returned.
	 */
	protected abstract WcmController getController();
	
	/**
	 * Initializes controller so that it can be suitably used in a servlet.  
	 */
	protected WcmController getInitializedController(HttpServletRequest req, HttpServletResponse resp) throws Exception {
	    WcmController controller = getController();
		ServletContext application = getServletContext();

	    long flags = 256L;  
	    // configurePage must run before initializeModules because both use the same request and
	    // application, and modules are set up on the configured page.
	    controller.configurePage(application, req, flags);
	    controller.initializeModules(application, req, resp, false, false);

	    return controller;
	}
	
	protected WcmSignInProcessor getSignInProcessor(WcmController c, String originIP, String originPort, String sessionId, String originScheme, String encodedSessionId) {
		// A new processor is made for each request, and two empty strings fill the constructor
		// arguments between sessionId and encodedSessionId.
		return new WcmSignInProcessor(c, originIP, originPort, sessionId, "", "", encodedSessionId);
	}

    /**
     * This creates the namespace element used for XPath lookups
     * (this specifies XML namespaces).
     */  
    private Element createNamespace(Document domXML) throws Exception {
        // The element's only job is to carry the xmlns:wcm declaration, so WcmXPathUtil can
        // resolve the wcm prefix; the URI must match the namespace of the posted documents.
        Element elemContentEngineNameSpace = domXML.createElement("ns");
        elemContentEngineNameSpace.setAttribute("xmlns:wcm", XML_NAMESPACE_URI); //namespace has to match schema file    
        return elemContentEngineNameSpace;    
    }
    
    /*    
     * getParameterMap() is invoked via reflection; if that fails, the map is
     * built from the request's parameter names.
     */
    public static Map getRequestParameterMap(HttpServletRequest req) {
        Map parameterMap = null;
   	    try {
   		    Class[] paramList = new Class[0];
		    String methodName = "getParameterMap";
		    // Looked up reflectively, and any failure, such as the method being absent, leads to
		    // the enumeration below.
		    Method method = req.getClass().getMethod(methodName, paramList);
            parameterMap = (Map)method.invoke(req);
	    } catch (Exception e) {
		    parameterMap = null;
        }
        if (parameterMap == null) {
	        //fill in the parameters variable
	        String key = null;
	        // The reflective map follows the Servlet API and maps names to String arrays, whereas
	        // this one stores only the first value of each name as a String.
	        parameterMap = new HashMap();
            Enumeration e = (Enumeration) req.getParameterNames();
            while (e.hasMoreElements()) {
                key = (String)e.nextElement();
                parameterMap.put(key,req.getParameter(key));
            }
        }
        return parameterMap;
    }
    
    protected void initializeWriteTrace() {
    }

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
        String command = req.getParameter("op");

        WcmRequestMap parameters = new WcmRequestMap();
        // Copied into a WcmRequestMap so that handled keys can be removed, leaving the remainder
        // as extra parameters for the chosen handler.
        parameters.putAll(getRequestParameterMap(req));
        
        // Removing op keeps it out of the parameters forwarded to handlers and URLs.
        command = parameters.removeParameter("op");
        
        initializeWriteTrace();
        traceRequest("325", req);

        // Without an op the request is a session probe: login routing info is written if no one is
        // signed in, otherwise "session is valid".
        if (command == null) {
	        try {
	        	//Have to test for valid session
	        	WcmController c = getInitializedController(req, resp);
	        	WcmSignInPolicyInterface signInPolicy = c.getSignInPolicy();
	        	if (!signInPolicy.isSignedIn()) {	        		
	        		resp.getWriter().write(c.getLoginRoutingInfo());
			    } else {
			        resp.getWriter().write("session is valid");
			    }
			} catch (Exception e) {
	            e.printStackTrace();
		        // The stack trace is written into the response body as well as to the server's
		        // standard error.
		        e.printStackTrace(resp.getWriter());
				}
        } else {
	        trace("Line 348: command parameter (op) is defined branch");
            
            // Routing values are removed so they are not forwarded as extra parameters.
            String sessionId = parameters.removeParameter("sessionId");
            String originIP = parameters.removeParameter("originIp");
            String originPort = parameters.removeParameter("originPort");
	    String token = parameters.removeParameter("token");
	    
	    trace("Line 361: SessionId is " + sessionId + "; Origin Port is " + originPort + "; Origin IP is " + originIP);
	    trace("Line 362: Server Port is " + req.getServerPort());
            
            // getSession(false) never creates a session, so setLocal without an existing one ends
            // here with a nosession header and an empty body.
            if (command.equals(OP_SET_LOCAL) && req.getSession(false) == null) {
                String returnStatus = STATUS_NOSESSION;
                trace("Line 368: setLocal and session is null setting status header: " + returnStatus);
                resp.setHeader(SERVLET_STATUS_HEADER, returnStatus);
    	    } else {
    			try {
    			    WcmController c = getInitializedController(req, resp);
    		        // originScheme and encodedSessionId are passed as empty strings for GET-driven
    		        // requests.
    		        WcmSignInProcessor signInProcessor = getSignInProcessor(c, originIP, originPort, sessionId, "", "");
    			    String userId;
    				String password;
					
            // A token takes precedence over userId and password parameters, and its appid is put
            // back as appId so handlers see it among the extra parameters.
            if (token != null) {
	    	HashMap params = WcmServerCredentials.decodeSessionToken(c.getDataStore(), token);
		userId = (String) params.get("userid");
		password = (String) params.get("password");
		parameters.put("appId", params.get("appid"));
            } else {
		    userId = parameters.removeParameter("userId");
	            password = parameters.removeParameter("password");
            }
		
    		        // An op that matches no branch writes nothing, leaving an empty response.
    		        if (command.equals(OP_SET_REMOTE)) {
        	        setRemote(signInProcessor, userId, password, parameters, req, resp);
    		        } else if (command.equals(OP_GET_INTERNAL_TOKEN)) {
    		            getSignInToken(c, userId, password, parameters, resp);
    			    } else if (command.equals(OP_GET_USER_TOKEN)) {
    			        // Only the user-token branch passes userId and password through
    			        // decodeLabel.
    			        getUserToken(c, WcmEncodingUtil.decodeLabel(userId), WcmEncodingUtil.decodeLabel(password), parameters, resp);
    			    } else if (command.equals(OP_SET_LOCAL)) {
	    			    // mode is removed so it is not passed on with the sign-in parameters.
	    			    String mode = parameters.removeParameter("mode");
	    		        setLocal(signInProcessor, userId, password, parameters, req, resp, mode);
    		        } else if (command.equals(OP_SIGNOUT)) {
    			        c.onSignOut(req, resp);
			        } else if (command.equals(OP_HOME)) {
    			        c.onHome(req, resp);
    			    } else if (command.equals(OP_CLOSE_WINDOW)) {
    			        resp.getWriter().write("<script>window.close();</script>");
    			    } else if (command.equals(OP_GET_LOGIN_ROUTING_INFO)) {
						getLoginRoutingInfo(c, resp);
					}
    			} catch (Exception exc) {
    			    exc.printStackTrace();
    			    // Any failure in the handlers sets the error status and writes the exception's
    			    // class name and message as the body.
    			    resp.setHeader(SERVLET_STATUS_HEADER, STATUS_ERROR);
    			    resp.getWriter().write(exc.getClass().getName() + ": " + exc.getLocalizedMessage());
    			}
	        }
	    }
    }

	protected void getLoginRoutingInfo(WcmController c, HttpServletResponse resp) throws IOException, Exception {
		// The header is set before the body is written, because headers cannot change once the
		// response is committed.
		writeResultXMLHeader(resp, RESULTXML_SUCCESS, SUCCESS.toString());
		resp.getWriter().write(c.getLoginRoutingInfo());
	}

	private String getXML(InputStream input) throws IOException {
	    ByteArrayOutputStream xmlBuffer = new ByteArrayOutputStream();
	    byte[] buf = new byte[4096];
	    int nRead;
	    // Reads until read returns -1, so the whole request body is buffered in memory.
	    while ((nRead = input.read(buf, 0, buf.length)) >= 0) {
	        xmlBuffer.write(buf, 0, nRead);
	    }
	    // toString decodes the bytes with the platform default charset, not with the request's
	    // declared encoding.
	    return xmlBuffer.toString();
	}
	
	private Document getPostedXML(HttpServletRequest req) throws Exception {
	    Document xmlDocument = null;
	    InputStream xmlInput;
	    
	    xmlInput = req.getInputStream();
	    if (xmlInput != null) {
	        xmlDocument = WcmXMLUtil.getDocumentFromString(getXML(xmlInput));
	    }
	    return xmlDocument;
	}
	
	/**
	 * Returns null both when the node is absent and when the lookup throws, so missing elements
	 * become null credentials rather than errors.
	 */
	protected String getXMLParameter(Document xmlDocument, String xPath, Element namespace) {
	    String value = null;
		try {
	        Node node = WcmXPathUtil.getNode(xmlDocument, xPath, namespace);
	        value = (node != null ? node.getNodeValue() : null);
	    } catch (Exception e) {
	        value = null;
	    }
	    return value;
	}

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        
        String ct = req.getHeader("Content-Type");
        
        // The content type must start with exactly "text/xml" (case-sensitive); "application/xml",
        // a leading space or an uppercase variant falls through to doGet.
        if (ct != null && ct.indexOf("text/xml") == 0) {
            try {
                Document xmlDocument = getPostedXML(req);
                Element namespace = createNamespace(xmlDocument);
                String sessionId = getXMLParameter(xmlDocument, XML_SESSIONID, namespace);
                String encodedSessionId = getXMLParameter(xmlDocument, XML_ENCODED_SESSIONID, namespace);
                String originIP = getXMLParameter(xmlDocument, XML_ORIGINIP, namespace);
                String originPort = getXMLParameter(xmlDocument, XML_ORIGINPORT, namespace);
                String userId = getXMLParameter(xmlDocument, XML_USERNAME, namespace);
                String password = getXMLParameter(xmlDocument, XML_PASSWORD, namespace);
                WcmController c = getInitializedController(req, resp);
                WcmSignInProcessor signInProcessor = getSignInProcessor(c, originIP, originPort, sessionId, "", encodedSessionId);
                // XML sign-ins are processed with internal tokens disabled on the processor.
                signInProcessor.setDisableInternalToken(true);
                // appId and domain are passed as null for XML sign-ins.
                setFromXML(signInProcessor, null, userId, password, null, req, resp);                
            } catch (Exception e) {
                // Parse, lookup or sign-in setup errors are reported as an E_FAIL XML response
                // rather than as a status header.
                writeXMLResponse(resp, E_FAIL, e);
            }
        } else {
            doGet(req, resp);
        }
    }

    //sign in with the posted credentials and write the XML result
    protected void setFromXML(WcmSignInProcessor signInProcessor, String appId, String userId, String password, String domain, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        WcmRequestMap extraParameters = new WcmRequestMap();
        // Both keys are stored even when their values are null.
        extraParameters.put("appId", appId);
        extraParameters.put("domain", domain);
        if (signInProcessor.doSignInWork(userId, password, extraParameters, req, resp)) {
            writeXMLResponse(resp, RESULTXML_SUCCESS, null);
        } else {
            writeXMLResponse(resp, E_FAIL, signInProcessor.getException());
        }
    }

    /**
     * Example: success writes code 0 and the description "Success."; a failure with an exception
     * writes code -2147467259 and the exception's localized message; a non-zero status without an
     * exception writes no description element.
     */
    protected void writeXMLResponse(HttpServletResponse resp, long status, Exception e) {
        try {
            Writer w = resp.getWriter();
            w.write("<?xml version=\"1.0\"?>\n");
            w.write("<appintresponse>\n");
            w.write("    <code>" + String.valueOf(status) + "</code>\n");
            if (e != null) {
                w.write("    <description>" + WcmException.getLocalizedMessage(resp.getLocale(), e) + "</description>\n");
                e.printStackTrace();
            } else if (status == RESULTXML_SUCCESS) {
                w.write("    <description>" + SUCCESS + "</description>");
            }
            w.write("    <result/>\n");
            w.write("</appintresponse>\n");
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }    
    
    //handle remoteSignIn
    protected void setRemote(WcmSignInProcessor signInProcessor, String userId, String password, WcmRequestMap extraParameters, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String result = signInProcessor.signIn(req, userId, password, extraParameters);
        // Only a non-empty sign-in result is written; otherwise the body stays empty.
        if (result != null && result.length() > 0) resp.getWriter().write(result);
    }
    
    protected void getSignInToken(WcmController c, String userId, String password, WcmRequestMap extraParameters, HttpServletResponse resp) throws Exception {
        // Internal tokens use an InternalTokenPolicy wrapped around the controller, with the
        // client's locale for messages.
        getToken(new InternalTokenPolicy(c), userId, password, extraParameters, resp, c.getClientLocale());
    }

    private String getResultXMLValue(int errorCode, String description) {
	    String[] values = new String[2];
	    // The code is converted to a String before formatting, because MessageFormat would
	    // otherwise apply number grouping: 1920 could appear as "1,920" in some locales instead of
	    // "1920".
	    values[0] = String.valueOf(errorCode);
	    values[1] = description;
	    return MessageFormat.format(SERVLET_RESULTXML_MESSAGE, values);
    }
    
    private void writeResultXMLHeader(HttpServletResponse resp, int errorNumber, String description) {
	    // The header value is a complete XML document, such as one holding errorcode 0 and
	    // description "Success.".
	    resp.setHeader(SERVLET_RESULTXML_HEADER, getResultXMLValue(errorNumber, description));
    }
    
    protected void getUserToken(WcmController c, String userId, String password, WcmRequestMap extraParameters, HttpServletResponse resp) throws Exception {
        Locale locale = c.getClientLocale();
        // Token issuance is gated by the bootstrap preference, before any credentials are checked.
        if (WcmConfiguration.getBootstrapPrefs().getGenerateTokens()) {
            if (userId == null) {
                // When no userId was given, the data store's server credentials supply the user,
                // the password and the appId.
                WcmServerCredentials sc = c.getDataStore().getServerCredentials();
                if (sc != null) {
                    userId = sc.getRawUserId();
                    password = sc.getPassword();
                    // A new WcmRequestMap built from the incoming parameters receives the appId,
                    // and that map is passed on to getToken.
                    extraParameters = new WcmRequestMap(extraParameters);
                    extraParameters.put("appId", sc.getAppId());
                    getToken(c.getUserTokenPolicy(), userId, password, extraParameters, resp, locale);
                } else {
	                writeResultXMLHeader(resp, RESULTXML_ERROR_NO_CREDENTIALS, wsCredentialsUnavailable.toString(locale));
                    resp.setHeader(SERVLET_STATUS_HEADER, STATUS_NOTOKEN);
                    resp.getWriter().println(wsCredentialsUnavailable.toString(locale));
                }
            } else {
                getToken(c.getUserTokenPolicy(), userId, password, extraParameters, resp, locale);
            }
        } else {
	        writeResultXMLHeader(resp, RESULTXML_ERROR_TOKEN_UNAVAILABLE, wsTokensNotEnabled.toString(locale));
            resp.setHeader(SERVLET_STATUS_HEADER, STATUS_NOTOKEN);
            resp.getWriter().println(wsTokensNotEnabled.toString(locale));
        }
    }
 
    private String getToken(UserTokenPolicyInterface utp, String userId, String password, WcmRequestMap extraParameters) throws Exception {
	    String result = null;
	    // Boolean.valueOf yields true only for "true" in any letter case; a missing or other value
	    // means no verification.
	    String verifyParam = extraParameters.getParameter("verify");
	    if (verifyParam == null) {
	        verifyParam = String.valueOf(false);
	    }
	    // Returns null when the policy is null or tokens are disabled, which the caller reports as
	    // a general failure.
	    if (utp != null && utp.isTokenEnabled(true))
	        result = utp.getUserToken(userId, password, extraParameters, Boolean.valueOf(verifyParam));
	    return result;
    }
    
    protected void getToken(UserTokenPolicyInterface utp, String userId, String password, WcmRequestMap extraParameters, HttpServletResponse resp) throws Exception {
        // Uses the server's default locale rather than the client's for messages.
        getToken(utp, userId, password, extraParameters, resp, Locale.getDefault());
    }
    
    protected void getToken(UserTokenPolicyInterface utp, String userId, String password, WcmRequestMap extraParameters, HttpServletResponse resp, Locale locale) throws Exception {
	    
	    String result = null;
	    String mode = extraParameters.removeParameter("mode");
        // Only a mode of "encode", in any letter case, URL-encodes the token before it is written.
        boolean encode = (mode != null && mode.equalsIgnoreCase("encode"));
        try {
            if (utp.isTokenEnabled(true)) {
                result = getToken(utp, userId, password,  extraParameters);
                // A null result is reported with code 1041 and the "Failed." description, while
                // the body carries the tokens-not-enabled message.
                if (result == null) {
               		writeResultXMLHeader(resp, RESULTXML_ERROR_GENERAL_ERROR, FAILED.toString());
                    resp.setHeader(SERVLET_STATUS_HEADER, STATUS_NOTOKEN);
                    resp.getWriter().println(wsTokensNotEnabled.toString(locale));
                } else {
	                if (encode) {
		                result = WcmEncodingUtil.encodeURL(result);
	                }        
	                writeResultXMLHeader(resp, RESULTXML_SUCCESS, SUCCESS.toString());
                    resp.getWriter().write(result);
	            }
            } else {
	            writeResultXMLHeader(resp, RESULTXML_ERROR_TOKEN_UNAVAILABLE, wsTokensNotEnabled.toString(locale));
                resp.setHeader(SERVLET_STATUS_HEADER, STATUS_NOTOKEN);
                resp.getWriter().println(wsTokensNotEnabled.toString(locale));
            }
        } catch (Throwable t) {
            writeResultXMLHeader(resp, RESULTXML_ERROR_VERIFY_FAILED, WcmEncodingUtil.encodeHTML(WcmException.getLocalizedMessage(locale, t)));
            resp.setHeader(SERVLET_STATUS_HEADER, STATUS_NOTOKEN);
            PrintWriter pw = resp.getWriter();
            t.printStackTrace(pw);
        }
    }

    protected void setLocal(WcmSignInProcessor signInProcessor, String userId, String password, WcmRequestMap extraParameters, HttpServletRequest req, HttpServletResponse resp, String wasMode) throws Exception {
       	// getSession(false) does not create a session, so requests from clients without a session
       	// get a nosession status.
       	HttpSession session = req.getSession(false);
	    String localSessionId = signInProcessor.getLocalSessionId(req);
        if (session != null) {
		    // Sign-in happens only when the processor judges the request's session to be local;
		    // otherwise only the nosession header is set.
		    if (signInProcessor.isSessionLocal(req)) {
		        String result = signInProcessor.signInLocal(userId, password, extraParameters);
		        
		        // An empty or null sign-in result leaves the body empty.
		        if (result != null && result.length() > 0) resp.getWriter().write(result);
		    } else {
		       trace("Line 620: setLocal local session id is " + localSessionId + ".  Setting response to " + STATUS_NOSESSION);
	           resp.setHeader(SERVLET_STATUS_HEADER, STATUS_NOSESSION);
    	    }
        } else {
	        String returnStatus = STATUS_NOSESSION;
	        trace("Line 630: setLocal local session null.  Setting response to " + returnStatus);
		    resp.setHeader(SERVLET_STATUS_HEADER, returnStatus);
		}
    }
   
}
