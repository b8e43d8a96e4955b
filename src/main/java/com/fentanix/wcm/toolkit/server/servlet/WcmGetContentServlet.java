/*
 * Serves the content of documents in an object store over HTTP, or sends the browser to a page
 * configured for the content's mime type or object type. Each GET, POST or HEAD call builds a new
 * per-request object (GetContentRequest or HeadRequest) that configures the page through the
 * subclass's controller and reads page parameters. It then resolves the object store and document
 * either from a path after the page name in the request URI or from id/vsId query parameters.
 * Finally it redirects, hands off to an external location, or writes headers and content from the
 * chosen content element. The redirect tables and two switches are static, filled once by init and
 * shared by every request. Protected hooks that default to off or permissive let a site subclass
 * change access checks, path-based URLs, multi-content handling, external redirects and the
 * ActiveX download path.
 */
package com.fentanix.wcm.toolkit.server.servlet;

import com.fentanix.util.logging.ApplicationLogger;
import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.InsufficientPermissionException;
import com.fentanix.wcm.api.NoContentInRefException;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.api.VersionSeries;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmErrorMessageBox;
import com.fentanix.wcm.toolkit.server.util.ConfigurationUtil;
import com.fentanix.wcm.toolkit.server.util.UserAgent;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.util.URLParser;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmStringResources;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.map.LRUMap;

/**
 * Subclasses must supply getController; every protected hook below has a default (false for the
 * feature switches, true for object store access), so a subclass that overrides nothing streams
 * content by ID and path without path-based redirects. The static tables and switches are written
 * by init and shared by all instances and threads.
 */
public abstract class WcmGetContentServlet extends HttpServlet {

    // Debug logging objects for this class
    private static InternalApplicationLogger m_iaLogger = new InternalApplicationLogger( WcmGetContentServlet.class );
    /**
     * loggerImpl records exceptions on the HEAD path (renderException, reportError,
     * throwObjectStoreAccessException), while m_iaLogger carries trace messages that are only
     * emitted when DebugLevel.HIGH is enabled.
     */
    private final static ApplicationLogger loggerImpl = new ApplicationLogger( WcmGetContentServlet.class );
    

    /**
     * Title of the HTML error page written by GetContentRequest.renderException, resolved for the
     * client locale with toString(locale) each time a page is rendered.
     */
    protected static final WcmString wsErrorPageTitle = new WcmString("server.WcmGetContentServlet.errorPageTitle", "Error in content retrieval");

    /**
     * Called once in each GetRequest constructor, so each HTTP request asks for the controller
     * once; that controller then supplies page parameters, the data store, event handling, module
     * registration, user tokens and the property map that caches input streams.
     */
    protected abstract WcmController getController();
    
    
    /**
     * Returns true if using the content servlet that can interpret path-based URLs are enabled.  This method is typically
     * overridden in the site to return true.
     *
     * @param   dataStore WcmDataStore Object.
     * 
     * @return  boolean - true if using path-based URLs are enabled
     */
    protected boolean getUsePathBasedURLs( WcmDataStore dataStore ) throws Exception {
        // With the default false, processQueryParameters leaves usePathBasedURL off, so
        // getContentFromDocument never calls resolveToPathBasedURL; incoming path-based URLs are
        // still served, because processQuery chooses the path branch from pathInfo alone.
        return false;
    }
    
    /**
     * Returns true if using the content servlet that can interpret path-based URLs are enabled.  This method is typically
     * overridden in the site to return true.
     *
     * @param dataStore WcmDataStore object
     * @param locale client locale
     * @return boolean - true if using path-based URLs are enabled
     * @throws Exception
     */
    protected boolean getUsePathBasedURLs( WcmDataStore dataStore, Locale locale ) throws Exception {

        // processQueryParameters calls this overload, so a site may override either one; by
        // default the locale is dropped and the one-argument form decides.
        return getUsePathBasedURLs( dataStore );
    }
    
    
    /**
     * Called to determine whether the user has the right to view multiple contents of a document or not.
     * Returns false by default. The overriding method should return true if user is allowed to view
     * multiple contents of a document.
     *
     * @param dataStore  WcmDataStore Object.
     * @param locale    Locale Object
     * 
     * @return  boolean - true if user has right to view multiple content document or not.
     */
    protected boolean doesUserHaveRightToViewMultiContent( WcmDataStore dataStore, Locale locale ) throws Exception {

        // While this returns false, hasMultiContent is always false, so documents with several
        // content elements are served through the single element in iElement and are never sent to
        // the multi-element download page.
        return false;
    }

    /**
     * doAny stores this string as a request attribute under its own name, with itself as the
     * value, before every request is handed to its GetRequest.
     */
    public static final String SERVLET_0WIN = "getContentServletCompatibility";

    /**
     * Name of a boolean document property; when ignoreRedirect reads true from it, needRedirect
     * returns false and the content is streamed instead of redirected.
     */
    public static final String IGNORE_REDIRECT_PROPERTY = "IgnoreRedirect";

    /** download mode string * */
    public static final String DOWNLOAD_MODE_STRING = "download";

    /** content mode string * */
    public static final String CONTENT_MODE_STRING = "content";
    
    /** wcm preview mode string * */
    public static final String WCM_PREVIEW_MODE_STRING = "wcmPreview";

    /** default mode * */
    public static final int DEFAULT_MODE = 0;

    /** download mode * */
    public static final int DOWNLOAD_MODE = 1;

    /** content mode * */
    public static final int CONTENT_MODE = 2;
    
    /** wcm preview mode * */
    public static final int WCM_PREVIEW_MODE = 3;

   
    // Properties objects used by getContent
    protected static final String folderKey = WcmParameter.getObjectTypeString( BaseObject.TYPE_FOLDER );
    /**
     * Both keys are object-type strings rather than mime types, yet they index the same
     * redirectURLs table as the mime-type entries; init's built-in fallback table contains only
     * the folder entry.
     */
    protected static final String customObjectKey = WcmParameter.getObjectTypeString( BaseObject.TYPE_CUSTOMOBJECT );

    /**
     * Maps mime types, the "wcmPreview" key and object-type keys to page paths relative to the
     * base URL. handleRedirects replaces placeholders in those paths, such as {OBJECT_ID},
     * {QUERY_STRING}, {TOKEN}, {WCM_BASE_URL} and {VERIFY_CONTENT}. The table is static, so one
     * load in init serves every request.
     */
    protected static final Properties redirectURLs = new Properties();

    /**
     * Consulted instead of redirectURLs whenever the mode is DOWNLOAD_MODE, in both needRedirect
     * and handleRedirects; if download_redir.properties cannot be read it stays as it was, empty
     * on first init, and downloads are then never redirected.
     */
    private static final Properties redirURLdownload = new Properties();

    /**
     * These three types are the only ones for which getMimeType(String, String) asks the servlet
     * container for a type derived from the file name.
     */
    private static final String MS_WORD = "application/msword";
    private static final String MS_EXCEL = "application/vnd.ms-excel";
    private static final String MS_POWERPOINT = "application/vnd.ms-powerpoint";

    // Switch for the office document filename handling
    private static boolean enableOfficeFilenameFix = false;
    
    // Switch for encoding paths with the legacy path encoding
    private static boolean useLegacyPathEncoding = false;

    /**
     * Wraps every HTTP method: it traces the start and end of the request, marks the request and
     * delegates to the given per-request handler. The session is looked up only when HIGH tracing
     * is on; request.getSession() creates a session when none exists, so tracing can change
     * whether one is created.
     */
    private void doAny( HttpServletRequest request, HttpServletResponse response,
                        GetRequest getRequest ) throws ServletException, IOException {
        String sessId = null;
        String method = request.getMethod();
        if ( m_iaLogger.isEnabledDebug( DebugLevel.HIGH )) {
            HttpSession session = request.getSession();
            String reqId = request.getRequestedSessionId();
            sessId = session.getId();
            m_iaLogger.debug( DebugLevel.HIGH,
                "Begin getContent {0} request with session ID {1}, and requested session ID {2}",
                method, sessId, reqId );
        }
        // The attribute is set before handleRequest, so it is visible for the whole of request
        // handling, including anything the controller invokes.
        request.setAttribute( SERVLET_0WIN, SERVLET_0WIN );
        getRequest.handleRequest( request, response );
        if ( m_iaLogger.isEnabledDebug( DebugLevel.HIGH )) {
            // sessId is only filled when tracing was on at the start; if tracing was switched on
            // during the request the trace prints "null".
            m_iaLogger.debug( DebugLevel.HIGH, "Return from getContent {0} request with session ID {1}",
                method, (sessId == null ? "null" : sessId) );
        }
    }

    /**
     * HeadRequest only sets Content-Type, Content-Length and Content-Disposition from the content
     * element and writes no content bytes; unsupported cases are answered with 404.
     */
    public void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
       doAny(request, response, new HeadRequest());
    }
    /**
     * A new request object per call keeps per-request fields such as ids, mode and mime type from
     * being shared between concurrent requests.
     */
    public void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        doAny( request, response, new GetContentRequest() );
    }

    public void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException,
            IOException {
        // POST is handled exactly like GET.
        doGet(request, response);
    }
    
    /**
     * Determines if document content should be redirected to external service based on the mime type.
     * 
     * @param mimeType Document's content mime type.
     * @param request  Http servlet request.
     * @param dataStore data store object
     * 
     * @return boolean  true indicates redirection to external service should be carried out
     * 
     */
    protected boolean needRedirectToExternalService( String mimeType,
                                                     WcmDataStore dataStore,
                                                     HttpServletRequest request
                                                   ) throws WcmException {
        // Default false. When a subclass returns true, GetContentRequest.getContentFromDocument
        // calls the six-argument handleExternalDocument instead of streaming, but only after the
        // redirect table gave no match; HeadRequest answers such documents with 404.
        return false;
    }
    
    
    /**
     * This method gets the site specific URL location of the WCM base url.  The default is
     * global.baseUrl with its global.urlRoot part replaced by "filenetwcm".  This method is used
     * when a redirect URL contains {WCM_BASE_URL}.
     * 
     * @param dataStore   data store object
     * @param locale      client locale
     */     
    protected String getWCMBaseURL( WcmDataStore dataStore, Locale locale ) throws Exception {
       
        // Example: a global.baseUrl ending in "/site" with global.urlRoot "site" yields the same
        // URL ending in "/filenetwcm". needRedirect and handleRedirects only use the result when
        // it is non-null and non-empty.
        String wcmBaseURL = (String) dataStore.getValue( "global.baseUrl" );      
        String replace = (String)dataStore.getValue("global.urlRoot");
        return WcmStringEditor.replace( wcmBaseURL,replace,"filenetwcm", false );
    }
    
    /**
     * This method is called when a document requires redirection to external service.
     * 
     * @param doc          document object.
     * @param response     HttpServletResponse object.
     * @param dataStore   data store object
     */ 
    protected void handleExternalDocument( Document doc, 
                                           HttpServletResponse response,
                                           WcmDataStore dataStore
                                         ) throws WcmException, IOException {

        // All handleExternalDocument overloads end here: the six-argument form calls the int-mode
        // form, which calls the boolean form, which calls this one. An empty or null reference
        // location raises a WcmException instead of redirecting.
        String externalLocation = doc.getContentReferenceLocation();
        if ( externalLocation == null || externalLocation.length() == 0 ) {
            
            throw new WcmException( "server.WcmGetContentServlet.noContentReferenceLocation",
                                    "No content reference location to redirect to." );
        }
        
        if ( externalLocation.startsWith( "\\\\" ) ) {
            
            externalLocation = "file:" + externalLocation.replace( '\\', '/' );
        }        
        
        // An HTTP redirect to the stored location; any other form of location, absolute or
        // relative, is passed on unchanged.
        response.sendRedirect( externalLocation );        
    }
    
    /**
     * This method is called when a document requires redirection to external service.
     * 
     * @param doc          document object.
     * @param request      Http servlet request.
     * @param response     HttpServletResponse object.
     * @param dataStore   data store object
     * @param downloadMode    true for download mode
     */ 
    protected void handleExternalDocument( Document doc, 
                                           HttpServletRequest request,
                                           HttpServletResponse response,
                                           WcmDataStore dataStore,
                                           boolean downloadMode
                                         ) throws WcmException, IOException {
        
        // By default the request and download flag are dropped; a site that needs mode-specific
        // handling overrides this level or a wider overload.
        handleExternalDocument( doc, response, dataStore );
    }
    
    /**
     * This method is called when a document requires redirection to external service.
     * 
     * @param doc          document object.
     * @param request      Http servlet request.
     * @param response     HttpServletResponse object.
     * @param dataStore   data store object
     * @param mode        download, content or default mode.
     */ 
    protected void handleExternalDocument( Document doc, 
                                           HttpServletRequest request,
                                           HttpServletResponse response,
                                           WcmDataStore dataStore,
                                           int    mode
                                         ) throws WcmException, IOException {
        
        // Only DOWNLOAD_MODE gives true; DEFAULT_MODE, CONTENT_MODE and WCM_PREVIEW_MODE all give
        // false.
        handleExternalDocument( doc, request, response, dataStore, mode == DOWNLOAD_MODE );
    }

    
    /**
     * This method is called when a document requires redirection to external service.
     * 
     * @param doc          document object.
     * @param request      Http servlet request.
     * @param response     HttpServletResponse object.
     * @param dataStore   data store object
     * @param mode        download, content or default mode.
     * @param externalMimeType mime type of the external content
     */ 
    protected void handleExternalDocument( Document doc, 
                                           HttpServletRequest request,
                                           HttpServletResponse response,
                                           WcmDataStore dataStore,
                                           int    mode,
                                           String externalMimeType
                                         ) throws WcmException, IOException {
        
        // This is the overload getContentFromDocument calls; by default the external mime type is
        // dropped.
        handleExternalDocument( doc, request, response, dataStore, mode );
    }
   
    /**
     * Initialize the servlet. Reads the init parameter switches and loads
     * the redirect URL properties.
     * 
     * @param config
     *            ServletConfig object.
     * @exception ServletException
     *                Servlet exception.
     */
    public void init(ServletConfig config) throws ServletException {

        // init writes static state, so a second instance of the servlet overwrites the switches
        // and adds to the same Properties tables rather than getting its own.
        ServletContext application = config.getServletContext();

        // Initialize the enableOfficeFilenameFix switch using the init
        // parameter set in the web.xml,
        // if no such parameter has been set in the web.xml the
        // enableOfficeFilenameFix will
        // remain at it's default value of false
        String sEnableOfficeFilenameFix = config.getInitParameter( "enableOfficeFilenameFix" );
        if( sEnableOfficeFilenameFix != null ) {
            // Boolean.valueOf yields true only for "true" in any letter case; values such as "yes"
            // or "1" set the switch to false.
            enableOfficeFilenameFix = Boolean.valueOf( sEnableOfficeFilenameFix ).booleanValue();
            m_iaLogger.debug( DebugLevel.HIGH, 
              "enableOfficeFilenameFix init parameter found with value: {0}, " + 
              "results in the boolean switch being set to: {1}",
              sEnableOfficeFilenameFix, enableOfficeFilenameFix ? "true" : "false" );
        }
        
        // Initialize the useLegacyPathEncoding switch using the init
        // parameter set in the web.xml,
        // if no such parameter has been set in the web.xml the
        // useLegacyPathEncoding will
        // remain at it's default value of false
        String sUseLegacyPathEncoding = config.getInitParameter( "useLegacyPathEncoding" );
        if( sUseLegacyPathEncoding != null ) {
            // The switch selects the encoder that resolveToPathBasedURL uses for the containment
            // path and object store ID.
            useLegacyPathEncoding = Boolean.valueOf( sUseLegacyPathEncoding ).booleanValue();
            m_iaLogger.debug( DebugLevel.HIGH, 
              "useLegacyPathEncoding init parameter found with value: {0}, " + 
              "results in the boolean switch being set to: {1}",
              sUseLegacyPathEncoding, useLegacyPathEncoding ? "true" : "false" );
        }

        try {  
            // Load default URL's for GetContent.
            
            ConfigurationUtil.initialize( application );
            // The stream is closed in the finally block even when load fails, before the outer
            // catch installs the fallback entries.
            InputStream in = ConfigurationUtil.getConfigFileInputStream( "content_redir.properties", application );
            try {
                redirectURLs.load(in);
            } finally {
                in.close();
            }
           
        } catch (Exception e) {
        
            // Any failure, whether initialising the configuration, opening the file or parsing it,
            // falls through to the built-in table; entries already loaded before a parse error
            // stay next to the defaults, because Properties.load stores entries as it reads them.
            e.printStackTrace();
            // Load default URL's properties
            redirectURLs.setProperty( "application/x-filenet-search", "/WcmObjectBookmark.jsp" );
            redirectURLs.setProperty( "application/x-filenet-searchtemplate", "/WcmObjectBookmark.jsp" );
            redirectURLs.setProperty( "application/x-filenet-workflowdefinition", "/eprocess/WcmDesigner.jsp" );
            redirectURLs.setProperty( "application/x-filenet-scenariodefinition", "/eprocess/WcmSimDesigner.jsp" );
            redirectURLs.setProperty( folderKey, "/WcmObjectBookmark.jsp" );
        }
        
        try {
           
            // The download table is optional; a failure to open or read it is silently ignored.
            InputStream in = ConfigurationUtil.getConfigFileInputStream( "download_redir.properties", application );
            try {
                redirURLdownload.load( in );
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // The download redirect properties are optional
        }
        // super.init stores the config; GetRequest's constructor calls getServletContext(), which
        // relies on that stored config, so requests arrive only after this call.
        super.init( config );
    }

    /**
     * Unlike response.sendRedirect, this writes a small HTML page whose zero-delay meta refresh
     * loads the target; the target is HTML-encoded because it sits inside an attribute value. It
     * is used for the multi-content, ActiveX and token-stripping redirects.
     */
    private static void sendRedirect( String targetURL, HttpServletResponse response ) throws IOException {

        response.setContentType( "text/html" );
        PrintWriter out = response.getWriter();

        out.println( "<html>" );
        out.println( "<head><META HTTP-EQUIV=Refresh CONTENT=\"0;URL=" + WcmEncodingUtil.encodeHTML( targetURL ) + "\"></head>" );
        out.println( "</html>" );
    }
    
    /**
     * Case-insensitive mapping from mime type to object-type string; search templates get the
     * literal "searchtemplate" and every unrecognised type maps to the document type. The argument
     * must be non-null, since equalsIgnoreCase is called on it.
     */
    private static String getObjectType( String sMimeType ){
        String objType = "";
        
        if( sMimeType.equalsIgnoreCase( "application/x-filenet-search" ) ){
            objType = WcmParameter.getObjectTypeString( BaseObject.TYPE_STORED_SEARCH );
        }
        else if( sMimeType.equalsIgnoreCase( "application/x-filenet-searchtemplate" ) ){
            objType = "searchtemplate";
        }
        else if( sMimeType.equalsIgnoreCase( "application/x-filenet-publishtemplate" ) ){
            objType = WcmParameter.getObjectTypeString( BaseObject.TYPE_PUBLISH_TEMPLATE );
        }
        else{
            objType = WcmParameter.getObjectTypeString( BaseObject.TYPE_DOCUMENT );
        }
        
        return objType;
    }
    
    // Null or zero length string
    private static boolean checkString( String s ){
        // True only for a non-null, non-empty string; a string of spaces counts as present.
        return ((s!=null)&&(!s.equals("")));
    }

    /**
     * Any exception from reading the property, such as a missing property, counts as false, so the
     * redirect configured for the mime type still applies.
     */
    private static boolean ignoreRedirect( Document doc ) {

        boolean returnValue;

        try {
            returnValue = doc.getPropertyBooleanValue( IGNORE_REDIRECT_PROPERTY );
        } catch( Exception e ) {
            returnValue = false;
        }

        return returnValue;

    }

    /**
     * The loop writes before it reads, so its first write has length 0; after that it copies
     * chunks of up to 8192 bytes until read returns -1. On an IOException the error is printed,
     * both streams are closed and nothing is rethrown, so the caller returns normally.
     */
    private static void transferContent( InputStream inStream, OutputStream outStream ) {

        try {

            int nBytesRead = 0;
            byte[] nextBytes = new byte[8192];

            while( nBytesRead != -1 ) {
                outStream.write( nextBytes, 0, nBytesRead );
                nBytesRead = inStream.read( nextBytes );
            }

        } catch( IOException e ) {

            System.out.println( e );

            try {
                outStream.close();
                inStream.close();
            } catch( IOException ee ) {
            }
        }
    }

    /**
     * Preference order is released version, then current version, then reservation; null is
     * returned only when the series has none of the three. Example: a series with no released
     * version but a current one returns the current one.
     */
    public static Document getCurrentVersion( VersionSeries vs ) {

        // Retrieve the document
        Document doc = vs.getReleasedVersion();
        if( doc == null ) {
            doc = vs.getCurrentVersion();
        }
        if( doc == null )
            doc = vs.getReservation();

        return doc;
    }

    /**
     * Returns true if the request URL passes the custom logic for accessing the specified object store.
     * <p>
     * This function is called for the object store name which is specified in the request URL. The subclass
     * may override this function to determine if the current authenticated user has access to the object store using custom logic.
     *
     * @param   dataStore WcmDataStore Object.
     * @param   locale Locale Object.
     * @param   objectStoreName Object store name.
     * 
     * @return  boolean - True if the request URL is allowed to access the specified object store.
     */
    protected boolean canAccessObjectStore( WcmDataStore dataStore, Locale locale, String objectStoreName ) {

        // Default allows every object store named in the URL; getObjectStore and both
        // getContentById methods call it.
        return true;
    }

    /**
     * Returns true if ActiveX control is active. This method can be overridden in the site to return true.
     *
     * @param   dataStore WcmDataStore Object.
     * @param   locale Locale Object.
     * @param   request Servlet request.
     * @param   mode getContent request mode.
     * 
     * @return  boolean - True if ActiveX control is used.
     */
    protected boolean useActiveXControl( WcmDataStore dataStore, Locale locale, HttpServletRequest request, int mode ) {

        // When a subclass returns true, getContentFromDocument calls
        // handleContentWithActiveXControl, which redirects to DownloadContent.jsp instead of
        // streaming the content.
        return false;
    }

    /**
     * Returns true if file tracking is enabled, false otherwise.
     *
     * @param   dataStore WcmDataStore Object.
     * @param   locale Locale Object.
     * 
     * @return  boolean - a boolean value indicating whether file tracking is enabled
     */
    protected boolean getEnableFiletracking( WcmDataStore dataStore, Locale locale ) {

        return false;
    }

    /**
     * Holds the state of one request, filled step by step: initialize, then configurePage and
     * handleEvent on the controller, then processQueryParameters and processQuery, which
     * dispatches to getContentByPath or getContentById and from there to getContentFromDocument.
     * It is an inner class, so it reaches the servlet's hooks and static tables directly.
     */
    protected abstract class GetRequest {
        ServletContext application;
        String servletPath;
        WcmController controller;
        String pathInfo;
        String queryString;
        String sObjectStoreID;
        String sObjectID;
        String sVSID;
        String sMimeType;
        String sFolderID;
        /**
         * One-based index of the content element to serve, set from the "element" parameter or a
         * "[index=n]" suffix on the path.
         */
        int iElement = 1; // Default is the first content element
        WcmDataStore dataStore;
        Session session;
        /**
         * Read from global.baseUrl in initialize; handleMultiContentRedirect appends to this field
         * in place, so later uses in the same request see the longer value.
         */
        String baseURL;
        /**
         * Set by processQuery: true when the object was addressed by a path. handleRedirects and
         * transferHeaders test it.
         */
        boolean getContentByPath;
        boolean usePathBasedURL;
        WcmAuthoringDataProvider adp;

        protected Locale locale;
        HttpServletRequest request;
        HttpServletResponse response;

        /**
         * Runs on the request thread for every new request object, taking the servlet context and
         * calling getController once.
         */
        protected GetRequest() {
            application = WcmGetContentServlet.this.getServletContext();
            controller = getController();
        }

        abstract void handleRequest( HttpServletRequest request, HttpServletResponse response );

        void initialize( HttpServletRequest httpRequest, HttpServletResponse httpResponse ) {

            // Locale, request and response are stored before anything else, because every later
            // step reads them from these fields.
            locale = WcmStringResources.getClientLocale( httpRequest );
            request = httpRequest;
            response = httpResponse;
            servletPath = request.getServletPath();
            // The data store created here only supplies baseURL; processQueryParameters replaces
            // it with the controller's data store.
            dataStore = WcmDataStore.get( application, request, true );
            baseURL = (String) dataStore.getValue( "global.baseUrl" );
            
        }

        /**
         * Both handleRequest methods call this only after controller.handleEvent returned true,
         * and it reads the session from the controller's data store, so it must follow that call.
         * It also fills pathInfo and queryString, which processQuery relies on.
         */
        void processQueryParameters() throws WcmException {
            
            // Get the session from the data store.
            dataStore = controller.getDataStore();
            WcmServerCredentials credentials = dataStore.getServerCredentials();
            session = credentials.getSession();

            try {
                usePathBasedURL = getUsePathBasedURLs( dataStore, WcmStringResources
                        .getClientLocale( request ) );
            } catch( Exception e ) {
                // A failure in the site hook is wrapped, with the cause kept as the target
                // exception, so it is rendered like any other content error.
                WcmException ex = new WcmException(
                        "server.WcmGetContentServlet.getSitePreferencesFailed",
                        "Getting site preferences data failed.<br>{0}", e );
                ex.setTargetException( e );
                throw ex;
            }

            // Get path.
            String encodedPathInfo = request.getPathInfo();
            // pathInfo is rebuilt from the raw request URI rather than taken from getPathInfo, so
            // decoding is done here by decodeUTF8URL and then decodePath. Example: page name
            // "getContent/x" gives prefix "getContent"; URI "/app/getContent/OS1/Docs/a.txt" then
            // yields "/OS1/Docs/a.txt". If the page name is null or has no slash, pathInfo stays
            // null and the query string decides.
            if (encodedPathInfo != null && encodedPathInfo.length() > 0 )
            {
                encodedPathInfo = request.getRequestURI();
                String pageName = controller.getPageName();
                if( pageName != null ) {
                    int i = pageName.indexOf("/");
                    if ( i > -1 ) {
                        pageName = pageName.substring( 0,i );
                        i = encodedPathInfo.indexOf( pageName );
                        encodedPathInfo = encodedPathInfo.substring( i+pageName.length() );
                        this.pathInfo = WcmEncodingUtil.decodeUTF8URL(encodedPathInfo);
                        this.pathInfo = WcmEncodingUtil.decodePath(this.pathInfo);
                        m_iaLogger.debug( DebugLevel.HIGH, "processQueryParameters(): decoded Path value is set to pathInfo as {0}", this.pathInfo );
                    }
                }
            }
            
            // Get query string
            this.queryString = request.getQueryString();
            // The query string is rebuilt without iut, ut and mode; the result is reused in
            // folder, search, publish-template and custom-object redirects and in {QUERY_STRING}.
            // Example: "id=5&ut=t&mode=download" keeps only "id=5".
            if( this.queryString != null ) {
                 Map queryMap = URLParser.parseQueryString( this.queryString );

                 // Remove authentication tokens and the mode.
                 queryMap.remove( "iut" );
                 queryMap.remove( "ut" );
                 queryMap.remove( "mode" );
                 this.queryString = URLParser.buildQueryString( queryMap ).toString();
            }
                
        }

        abstract void getContentByPath() throws WcmException, IOException, Exception;
        abstract void getContentById() throws WcmException, IOException, Exception;

        /**
         * A non-empty path always wins over the query string; the ID branch additionally requires
         * pathInfo to be null. A path that decoded to "" therefore takes neither branch and gets
         * the invalid URL error, as does a request with neither a path nor a query string.
         */
        void processQuery() throws WcmException, IOException, Exception {
            
            if( (this.pathInfo != null) && (this.pathInfo.length() > 0) ) {

                this.getContentByPath = true;
                getContentByPath();
            }
            else if( (this.queryString != null) && (this.queryString.length() > 0) && (this.pathInfo == null) ) {

                this.getContentByPath = false;
                getContentById();
            }
            else {
                throw new WcmException( "server.WcmGetContentServlet.invalidURL", "Invalid URL format. Please verify your URL." );
            }
        }
        
        /**
         * Example: "/OS1/Docs/a.pdf[index=2]" gives object store "OS1", path "/Docs/a.pdf" and
         * element 2. The path must start with a separator and contain a second one, otherwise the
         * invalid format error is thrown. The index text is read from after "[index=" up to the
         * last character, which is expected to be "]"; any value that is not a number resets the
         * element to 1.
         */
        String getObjectPath() throws Exception {
            String objectPath;

            int i = pathInfo.indexOf( '/', 1 );
            if( i == -1 )
                throw new WcmException( "server.WcmGetContentServlet.invalidPathFormat",
                                        "Invalid path-based URL format. Please verify your URL." );

            this.sObjectStoreID = pathInfo.substring( 1, i );
            objectPath = pathInfo.substring( i );

            // Check if element index is supplied.
            i = objectPath.indexOf( "[index=" );
            if( i != -1 ) {
                try {
                    String index = objectPath.substring( i + 7, objectPath.length() - 1 );
                    this.iElement = Integer.parseInt( index );
                } catch( Exception e ) {
                    this.iElement = 1;
                }
                objectPath = objectPath.substring( 0, i );
            }

            return objectPath;
        }
        
        /**
         * The object store is fetched first and then checked against the site's access hook, so a
         * refused store raises a WcmException before any object in it is read.
         */
        ObjectStore getObjectStore() throws WcmException {

            ObjectStore objectStore = ObjectFactory.getObjectStore( sObjectStoreID, session );
            if( canAccessObjectStore( dataStore, locale, sObjectStoreID ) ) {
                return objectStore;
            }
            throw new WcmException(
                        "server.WcmGetContentServlet.noAccessToObjectStore",
                        "User does not have access to the {0}",
                        "objectStoreName" );
        }
        
        abstract void reportError( Exception e ) throws WcmException, IOException;

        abstract void getContentFromDocument( Document doc, boolean pathBased ) throws Exception;

        /**
         * A permission failure becomes the standard access exception, with the request's returnUrl
         * attached only when there is no Referer header. Any other failure goes to reportError;
         * both implementations of reportError throw, so the return after it is only reached if an
         * override does not.
         */
        void getContentFromVersionSeries( VersionSeries vs ) throws WcmException, IOException, Exception {
            // Obtain the current version document
            Document doc;
            try {
                doc = getCurrentVersion( vs );
            } catch( InsufficientPermissionException securityException ) {
                WcmException accessException = new WcmException(
                        "server.WcmGetContentServlet.insufficientPermissions",
                        "You do not have access rights to view this document.");
                if ( request.getHeader("referer") == null )
                {
                    accessException.setReturnUrl( request.getParameter("returnUrl") );
                }
                throw accessException;
            } catch( Exception e ) {
                reportError( e );
                return;
            }

            // Obtain content from the current version document
            getContentFromDocument( doc, false );
        }

        /**
         * Example: a document with three content elements, no "element" parameter and no "[index="
         * in the path gives true. multiContentsMode=disable (any case) gives false before the site
         * hook is consulted, and the hook must also allow it.
         */
        boolean hasMultiContent( Document doc ) throws Exception {
            String multiContentsMode = controller.getPageParameter( "multiContentsMode" );
            if( (multiContentsMode != null) && multiContentsMode.equalsIgnoreCase( "disable" ) )
                return false;

            if ( WcmGetContentServlet.this.doesUserHaveRightToViewMultiContent(dataStore, locale ) )
            {
                int[] objectTypes = doc.getContentElementObjectTypes();
                int contentCount = objectTypes != null ? objectTypes.length : 0;
    
                int index = -1;
    
                if( (pathInfo != null) && (pathInfo.length() > 0) ) {
                    index = pathInfo.indexOf( "[index=" );
                }
              
                String documentElement = controller.getPageParameter( "element" );
                if( (contentCount > 1) && (documentElement == null) && (index == -1) )
                    return true;
            }
            return false;
        }
        
        /**
         * Example: "application/msword" with file name "Report.DOCX" is looked up as "report.docx"
         * in the container's mime mapping, and that type is used if the container returns a
         * non-empty one. Lower-casing with Locale.ENGLISH keeps the result the same under every
         * default locale. Other types and null inputs are returned unchanged.
         */
        String getMimeType( String mimeType, String fileName ) {
        	String retMimeType = mimeType;
        	
        	// A null mimeType is returned as it is. The three Office types are looked up by
        	// fileName only when there is one.
        	if (mimeType != null && fileName != null && (mimeType.equalsIgnoreCase( MS_WORD ) ||   
        			mimeType.equalsIgnoreCase( MS_EXCEL ) ||
        			mimeType.equalsIgnoreCase( MS_POWERPOINT ) ) ) {
        		String appMimeType = application.getMimeType( fileName.toLowerCase(Locale.ENGLISH) );
        		if (appMimeType != null && appMimeType.length() > 0)  {		
       				retMimeType = appMimeType;	
       			}
        	}
               	
        	return retMimeType;
        }
        
        // Retrieve specified document identified by document ID/
        protected Document getDocumentFromVersionSeries( String sObjectStoreID, String sObjectID, String sVSID ) 
        	throws Exception {
        	
            // The ids "current", "release" and "reservation" (any case) select a version of the
            // series given by sVSID; any other id is treated as a document ID. Only "release"
            // throws when the version is missing; "current" and "reservation" may return null. No
            // access check is made here, so the callers in getContentById run canAccessObjectStore
            // first.
            ObjectStore objectStore = ObjectFactory.getObjectStore( sObjectStoreID, session );
            
            Document doc;
            if( sObjectID.equalsIgnoreCase( "current" ) ) {
                VersionSeries vs = (VersionSeries) objectStore.getObject( BaseObject.TYPE_VERSIONSERIES, sVSID );
                doc = vs.getCurrentVersion();
            } else
            if( sObjectID.equalsIgnoreCase( "release" ) ) {
                VersionSeries vs = (VersionSeries) objectStore.getObject( BaseObject.TYPE_VERSIONSERIES, sVSID );
                doc = vs.getReleasedVersion();
                if( doc == null )
                    throw new WcmException( "server.WcmGetContentServlet.noReleaseVersion",
                                            "This document has no released version." );
            } else
            if( sObjectID.equalsIgnoreCase( "reservation" ) ) {
                VersionSeries vs = (VersionSeries) objectStore.getObject( BaseObject.TYPE_VERSIONSERIES, sVSID );
                doc = vs.getReservation();
            } else {
                doc = (Document) objectStore.getObject( BaseObject.TYPE_DOCUMENT, sObjectID );
            }
            
            return doc;
        }
        
        /**
         * A stream cached by handleRedirects under the document ID is taken and removed, so it is
         * used once; only when there is none, or the map lookup fails, is the element in iElement
         * opened fresh.
         */
        TransportInputStream getInputStream( Document doc ) {
            TransportInputStream inStream = null;
            Map streamMap = null;
            
            try {
               
                m_iaLogger.debug( DebugLevel.HIGH, "getInputStream(): getting input stream from the map" );
                streamMap = getInputStreamMap();
                inStream = (TransportInputStream)streamMap.remove( doc.getId() );
            } catch (Exception e) {
            	// we ignore the InputStream in the map
            }

            if (inStream == null) {
                
                m_iaLogger.debug( DebugLevel.HIGH, "getInputStream(): getting input stream by calling doc.getContentElement()" );
            	inStream = doc.getContentElement( iElement );
            }

            return inStream;
        }
        
        /**
         * Only fills sMimeType when it is still unset: for element 2 and above it asks the
         * element's stream, for element 1 the MimeType property. A missing property is printed and
         * ignored, because the streaming code reads the type from the content stream again.
         */
        protected void getMimeType( Document doc ) {
            try {
                if (sMimeType == null) {
                    
                    if (iElement > 1) {
                        TransportInputStream inStream = doc.getContentElement(iElement,true);
                        sMimeType = inStream.getMimeType();
                    }
                    else {
                        sMimeType = doc.getPropertyStringValue("MimeType");
                    }
                }
            } catch (PropertyNotFoundException e) {
            	// ignore as the mime type is read again from the content stream
            	System.out.println("cound not get mimeType property.  Exception = " + e);
            }
       }
        
        /**
         * The map is stored as a controller property, so it lives as long as the controller and is
         * shared by that controller's requests. LRUMap(1) holds one entry, so caching a new stream
         * evicts the previous one.
         */
        protected Map getInputStreamMap () throws Exception {
            
            Map m = (Map) controller.getProperty( "InputStreamMap" );

            if( m == null ) {
                m = new LRUMap( 1 ); // Remember only one input stream at a time
                controller.setProperty( "InputStreamMap", m );
            }
            
            return m;
        }
        
        /**
         * Counts the bytes by reading the stream to its end and then closes it, so the stream
         * cannot be reused afterwards. The first pass of the loop adds 0. On an IOException the
         * count so far is returned.
         */
        protected int getContentLength( InputStream inStream ) {

            int contentLength = 0;
            try {

                int nBytesRead = 0;
                byte[] nextBytes = new byte[ 8192 ];

                while( nBytesRead != -1 ) {
                    contentLength += nBytesRead;
                    nBytesRead = inStream.read( nextBytes );
                }
                inStream.close();
            } catch( IOException e ) {

                System.out.println( e );

                try {
                    inStream.close();
                } catch( IOException ee ) {
                }
            }
            return contentLength;
        }

        /**
         * Adds a Content-Disposition header for the given filename.
         *
         * @param filename
         * @param attachment
         */
        void setContentDisposition( String filename, boolean attachment, HttpServletResponse response ) {
            // Picks one of three header forms by browser support, checked in this order: a
            // URL-encoded plain filename=, an RFC 2231 filename*=utf8'' form, or the raw name in
            // quotes. A browser reporting both kinds of support gets the first form. With
            // attachment set, the value starts with "attachment;"; otherwise it has no disposition
            // type.
            StringBuffer buffer = new StringBuffer();
            UserAgent userAgent = UserAgent.getUserAgent( request );
            if( userAgent.hasEncodedFilenameSupport() ) {
                buffer.append( attachment ? "attachment;filename=" : "filename=" );
                buffer.append( WcmEncodingUtil.encodeUTF8URL( filename ) );
            } else if( userAgent.hasRFC2231Support() ) {
                buffer.append( attachment ? "attachment;filename*=utf8''" : "filename*=utf8''" );
                buffer.append( WcmEncodingUtil.encodeUTF8URL( filename ) );
            } else {
                buffer.append( attachment ? "attachment;filename=\"" : "filename=\"" );
                buffer.append( filename );
                buffer.append( "\"" );
            }
            response.addHeader( "Content-Disposition", buffer.toString() );
        }

        /**
         * A non-empty id selects one document (or a named version of the series); otherwise the
         * version series is loaded and its preferred version served through
         * getContentFromVersionSeries.
         */
        void handleDocument( ObjectStore objectStore ) throws Exception {
            if( this.sObjectID != null && this.sObjectID.length() > 0 ) {
                Document doc = getDocumentFromVersionSeries( this.sObjectStoreID, this.sObjectID, this.sVSID );
                getContentFromDocument( doc, false );
            } else {
                VersionSeries vs = (VersionSeries) objectStore.getObject( BaseObject.TYPE_VERSIONSERIES, this.sVSID );
                getContentFromVersionSeries( vs );
            }
        }

        /**
         * An objectStoreName value (an encoded label) takes precedence and is decoded; only when
         * it is absent or empty is objectStoreId used as given. id, vsId and folderId are read as
         * raw page parameters.
         */
        void initializeForGetContentById() {

            // Get object store name or ID.
            String encodedName = controller.getPageParameter( "objectStoreName" );

            if( (encodedName == null) || (encodedName.length() == 0) ) {
                // Support objectStoreName and objectStoreID
                // (objectStoreName = encoded label)
                this.sObjectStoreID = controller.getPageParameter( "objectStoreId" );
            } else {
                this.sObjectStoreID = WcmEncodingUtil.decodeLabel( encodedName );
            }

            // Get document ID and version series ID.
            this.sObjectID = controller.getPageParameter( "id" );
            this.sVSID = controller.getPageParameter( "vsId" );
            this.sFolderID = controller.getPageParameter( "folderId" );
        }

        /**
         * Example: id=current without vsId fails; id=5 alone or vsId=V alone passes. Only null is
         * rejected, so an empty id with a vsId passes and handleDocument then serves the version
         * series.
         */
        void validateDocumentQuery() throws WcmException {
            if( this.sObjectID == null && this.sVSID == null ) {
                throw new WcmException( "server.WcmGetContentServlet.invalidQueryStringParameters3",
                                        "Invalid query string parameters. The {0} and/or {1} need to be supplied.", "vsId", "id" );
            }

            // If id = current, release, or reservation, vsId is required.
            if( this.sObjectID != null && (this.sObjectID.equalsIgnoreCase( "current" ) || this.sObjectID.equalsIgnoreCase( "release" ) ||
                    this.sObjectID.equalsIgnoreCase( "reservation" )) ) {
                if( this.sVSID == null ) {
                    throw new WcmException( "server.WcmGetContentServlet.invalidQueryStringParameters3", "Invalid query string parameters. The {0} and/or {1} need to be supplied.",
                                            "vsId", "id" );
                }
            }
        }
    }

    /**
     * Answers HEAD requests for documents only, replying with 404 for other object types, appint
     * mode, external documents and errors.
     */
    protected class HeadRequest extends GetRequest {
        protected HeadRequest() {
            super();
        }

        @Override
        void handleRequest( HttpServletRequest httpRequest, HttpServletResponse httpResponse ) {
            super.initialize( httpRequest, httpResponse );

            try {
                controller.configurePage( application, request, 66304L );

                // Get the object type.
                String sObjectType = controller.getPageParameter( "objectType" );
                String multiContentsMode = controller.getPageParameter( "multiContentsMode" );
                // Only the document object type proceeds; the data provider is registered and the
                // element index parsed only in that case.
                if (sObjectType != null && WcmParameter.getObjectTypeInt( sObjectType ) == BaseObject.TYPE_DOCUMENT) {
                    // Handle session timeout condition only for document contents.
                    this.adp = new WcmAuthoringDataProvider();
                    controller.registerModule( this.adp );

                    // Check if content is requested thru non-browser clients (active content).
                    String str = controller.getPageParameter( "appintMode" );
                    if( str != null && str.equalsIgnoreCase( "true" ) ) {
                        sendErrorResponse( request, response, "Appint Mode is not supported for HEAD requests");
                        return;
                    }
                    try {
                        // A missing or non-numeric "element" parameter makes parseInt throw, and
                        // the element falls back to 1.
                        this.iElement = Integer.parseInt( controller.getPageParameter( "element" ) );
                    } catch( Exception e ) {
                        this.iElement = 1;
                    }
                }
                else {
                    sendErrorResponse( request, response, "Only objectType document is supported for HEAD requests");
                    return;
                }
                
                // The query is processed only when handleEvent returns true; otherwise nothing
                // more is written here and the response is left as handleEvent made it.
                if( controller.handleEvent( application, request, response ) ) {

                    processQueryParameters();
                    processQuery();
                }
            } catch( Exception e ) {             
                // Every failure in handling is logged and answered with 404 carrying the exception
                // message.
                renderException( e, WcmStringResources.getClientLocale( request ) );
            }
        }

        /**
         * Every error on the HEAD path is reported as 404 whatever its cause, with the given text
         * as the message.
         */
        private void sendErrorResponse( HttpServletRequest request,
                HttpServletResponse response, String message) throws IOException {
            
            // Indicate object not found, and leave.
            response.sendError( HttpServletResponse.SC_NOT_FOUND, message );
            
        }

        /**
         * Unlike the GET path there is no fallback to a folder: a bad reference or WcmException is
         * answered with 404.
         */
        @Override
        void getContentByPath() throws WcmException, IOException, Exception {

            String objectPath = getObjectPath();
            ObjectStore objectStore = getObjectStore();
            
            try {
                Document doc = (Document) objectStore.getObject( BaseObject.TYPE_DOCUMENT, objectPath );
                getContentFromDocument( doc, true );
            } catch( BadReferenceException brex ) {
                renderException( brex, this.locale );
            } catch( WcmException ex ) {
                renderException( ex, this.locale );
            }
        }
        
        /**
         * Logs the exception and sends it as an error response.
         * <p>
         * 
         * @param   e Exception Object.
         * @param   locale Locale Object.
         */
        private void renderException(Exception e, Locale locale) {
        	// An IOException while sending the error is wrapped in a RuntimeException, which
        	// leaves handleRequest and doAny.
        	loggerImpl.exception(e.getMessage(), e);
        	try {
        		sendErrorResponse(this.request, this.response, e.getMessage());	
            } catch(IOException ioe) {
            	RuntimeException rte = new RuntimeException( ioe );
            	throw rte;
        	}
        }

        /**
         * No objectType switch here: handleRequest has already rejected everything but documents,
         * so the query always goes to handleDocument.
         */
        @Override
        void getContentById() throws WcmException, IOException, Exception {
            initializeForGetContentById();
            if( this.sObjectStoreID == null )
                throw new WcmException( "server.WcmGetContentServlet.invalidQueryStringParameters1",
                                        "Invalid query string parameters. The {0}, {1} , and an identifier are required.",
                                        "objectStoreId/objectStoreName", "objectType" );

            validateDocumentQuery();

            // Check if user is trying to access a disallowed object store.
            if( !canAccessObjectStore( this.dataStore, this.locale, sObjectStoreID ) )
                throwObjectStoreAccessException();

            ObjectStore objectStore = ObjectFactory.getObjectStore( this.sObjectStoreID, session );
            handleDocument( objectStore );
        }

        /**
         * A localized WcmException is built only to log it and use its message as the 404 text;
         * nothing is thrown here apart from an IOException from sending the error.
         */
        protected void throwObjectStoreAccessException() throws WcmException, IOException {
            
            Exception exc = new WcmException(
                    this.locale,
                    "server.WcmGetContentServlet.noAccessToUnamedObjectStore",
                    "User does not have access to the Object Store" );
            loggerImpl.exception( exc );
            sendErrorResponse( this.request, this.response, exc.getMessage() );
        }

        @Override
        void getContentFromDocument( Document doc, boolean pathBased ) throws Exception {

            String url = null;

            // The mime type must be resolved first, because the external-service hook receives it.
            getMimeType(doc);

            // Check whether there is an external service to which we
            // need to redirect.
            if ( needRedirectToExternalService( sMimeType, dataStore, request ) ) {

                // For this particular version of the servlet, no action
                // is performed on external documents
                sendErrorResponse( request, response, "External documents are not supported by the HEAD request");
            }
            else {
                // Send the content headers only
                sendResponseHeaders(doc);
            }
        }

        /**
         * @param doc
         * @throws IOException 
         */
        private void sendResponseHeaders( Document doc ) throws IOException {
            String origQueryString = request.getQueryString();
            // getInputStream may take a stream cached by an earlier redirect instead of opening
            // the element.
            TransportInputStream inStream = getInputStream( doc );

            String filename = inStream.getFilename();
            // A negative size means the size is unknown; the content is then counted by reading
            // the whole stream, which closes it. Publish templates are reported as text/xml.
            int contentLength = (int) inStream.getContentSize();
            sMimeType = inStream.getMimeType();

            if( sMimeType != null && sMimeType.equalsIgnoreCase( "application/x-filenet-publishtemplate" ) ) {
                sMimeType = "text/xml";
            }

            if( contentLength < 0 ) {
                contentLength = getContentLength( inStream );
            }
            
            sendHeaders(filename, contentLength, sMimeType, response);
            inStream.close();
        }

        private void sendHeaders( String filename,
                int contentLength, String sMimeType, HttpServletResponse response ) {
            // An inline Content-Disposition is added only when a file name exists; the Office-type
            // mapping is applied to the content type, and the length header is set only when it is
            // not negative.
            if( filename != null && filename.length() > 0 )
                setContentDisposition( filename, false, response );
            response.setContentType( getMimeType( sMimeType, filename ) );
            if( contentLength >= 0 ) {
                response.setContentLength( contentLength );
            }
        }
        /**
         * Throws an exception. 
         * <p>
         * 
         * @param   e Exception Object.
         */
        void reportError( Exception e ) throws WcmException, IOException {

            String strErr = "<br>";

            // The cause is kept as the target exception; the error is logged and answered with 404
            // before being thrown, so the caller stops processing.
            WcmException ex = new WcmException( "server.WcmGetContentServlet.getContentFailed", "Getting document content has failed.{0} {1}", strErr, e.getLocalizedMessage() );
            ex.setTargetException( e );
            loggerImpl.exception( ex );
            sendErrorResponse( this.request, this.response, ex.getMessage() );
            throw ex;
        }
    }
    
    /**
     * Handles GET and POST: it reads the object type, appint mode, element, mode and redirect
     * switch in handleRequest, then processes the query and redirects, hands off or streams
     * content in getContentFromDocument.
     */
    protected class GetContentRequest extends GetRequest {
        
        private String sObjectType;
        private boolean appIntMode = false;
        private int mode = DEFAULT_MODE;
        /**
         * Cleared only by the exact parameter value "false"; needRedirect then never redirects.
         */
        boolean redirectsEnabled = true;
        
        protected GetContentRequest() {
            super();
        }
        
        @Override
        void handleRequest( HttpServletRequest httpRequest, HttpServletResponse httpResponse ) {
            super.initialize( httpRequest, httpResponse );

            try {
                controller.configurePage( application, request, 66304L );

                // Get the object type.
                this.sObjectType = controller.getPageParameter( "objectType" );
                // The authoring data provider is registered only for document requests; other
                // object types skip it.
                if (this.sObjectType != null && WcmParameter.getObjectTypeInt( this.sObjectType ) == BaseObject.TYPE_DOCUMENT) {
                    // Handle session timeout condition only for document contents.
                    this.adp = new WcmAuthoringDataProvider();
                    controller.registerModule( this.adp );
                }

                // Check if content is requested thru non-browser clients (active content).
                String str = controller.getPageParameter( "appintMode" );
                // Appint mode is on for "true" in any letter case.
                this.appIntMode = (str != null && str.equalsIgnoreCase( "true" ));
                
                try {
                    // A missing or non-numeric "element" value makes parseInt throw and the
                    // element falls back to 1; zero and negative numbers are kept as given.
                    this.iElement = Integer.parseInt( controller.getPageParameter( "element" ) );
                } catch( Exception e ) {
                    this.iElement = 1;
                }
                
                // In appint mode the modules are initialised first; a non-empty result or any
                // exception is taken to mean the user is not logged in, and the request ends after
                // a ResultXml header with error code 5 is set.
                if( this.appIntMode ) {
                    
                    try {
                        String initResult = controller.initializeModules( application, request, response, false, false );
                        if( initResult != null && initResult.length() != 0 ) {
                            // User not login.
                            response.setHeader( "ResultXml", "<?xml version=\"1.0\"?><response><errorcode>5</errorcode><description>Not Logged In.</description></response>" );

                            PrintWriter out = response.getWriter();
                            out.print( str );
                            return;
                        }
                    } catch( Exception e ) {
                        
                        // User not login.
                        response.setHeader( "ResultXml", "<?xml version=\"1.0\"?><response><errorcode>5</errorcode><description>Not Logged In.</description></response>" );

                        PrintWriter out = response.getWriter();
                        out.print( str );
                        return;
                    }
                }
                if( controller.handleEvent( application, request, response ) ) {

                    processQueryParameters();

                    // Get mode if it exists
                    String modeParameter = controller.getPageParameter("mode");
                    // The mode comes from the page parameter or, if that is absent, from a request
                    // attribute named "mode". Exact, case-sensitive matches: "content" gives
                    // CONTENT_MODE and "wcmPreview" gives WCM_PREVIEW_MODE; any other value,
                    // including "download" or "xyz", gives DOWNLOAD_MODE; no value gives
                    // DEFAULT_MODE.
                    if ( modeParameter == null ) {
                      modeParameter = (String) request.getAttribute("mode");
                    }
                    if ( modeParameter != null ) {
                     if ( modeParameter.equals( CONTENT_MODE_STRING ) ) {
                            this.mode = CONTENT_MODE;
                        } else if ( modeParameter.equals( WCM_PREVIEW_MODE_STRING ) ) {
                            this.mode = WCM_PREVIEW_MODE;
                        } else {
                           this.mode = DOWNLOAD_MODE;
                        }
                    }
                    else {
                        this.mode = DEFAULT_MODE;
                    }
                    
                    String s = controller.getPageParameter( "redirects" );
                    if ( s != null && s.equals( "false" ) ) {
                        this.redirectsEnabled = false;
                    }

                    // The mode and the redirect switch must be set before processQuery, because
                    // needRedirect, the search and publish-template branches and transferHeaders
                    // all read them.
                    processQuery();
                }
                return;
            } catch( Exception e ) {
                
                // Failures become an HTML error page with GetContent-Error and ResultXml headers,
                // written by renderException.
                renderException( e, WcmStringResources.getClientLocale( request ) );                
            }
        }
        
        private void handleMultiContentRedirect( Document doc ) throws Exception {

            // The field baseURL is extended in place, so this method assumes it runs at most once
            // per request.
            baseURL = baseURL + "/operations/DownloadMultiTransferElement.jsp?";

            // Check if using pathInfo.
            if( (this.pathInfo != null) && (this.pathInfo.length() > 0) ) {
                int i = this.pathInfo.indexOf( '/', 1 );
                if( i == -1 )
                    throw new WcmException( "server.WcmGetContentServlet.invalidPathFormat",
                                            "Invalid path-based URL format. Please verify your URL." );

                this.sObjectStoreID = this.pathInfo.substring( 1, i );
                baseURL = baseURL + "objectStoreName=" + WcmEncodingUtil.encodeLabel( this.sObjectStoreID ) + "&" + "objectType" + "=" +
                          WcmParameter.getObjectTypeString( BaseObject.TYPE_DOCUMENT ) + "&";
            }

            // Without path info, copy the page parameters into the redirect URL.
            else {
                Enumeration e = controller.getPageParameterNames();
                while( e.hasMoreElements() ) {
                    String name = (String) e.nextElement();
                    if( name != null && !name.equals( "id" ) && !name.equals( "iut" ) ) {
                        String value = controller.getPageParameter( name );
                        if( name.equals( "ut" ) || name.equals( "returnUrl" ) ) {
                            baseURL = baseURL + WcmEncodingUtil.encodeURL( name ) + "=" + WcmEncodingUtil.encodeURL( value ) + "&";
                        } else {
                            baseURL = baseURL + WcmEncodingUtil.encodeURL( name ) + "=" + WcmEncodingUtil.encodeURL( value ) + "&";
                        }
                    }
                }
            }

            // The real document ID is always appended last, so an "id" such as "current" from the
            // request never reaches the page.
            baseURL = baseURL + "id=" + doc.getId();

            sendRedirect( baseURL, response );
        }
        
        /**
         * Redirects to DownloadContent.jsp with the request parameters (except id and iut), the
         * document's ID, label, file name, version numbers and status, and its reservation ID if
         * it has one. Unlike the multi-content redirect it copies request parameters, not page
         * parameters.
         */
        private void handleContentWithActiveXControl( Document doc ) throws Exception {

           
            TransportInputStream inStream = doc.getContentElement( this.iElement );
            String fileName = inStream.getFilename();
           
            // Construct URL for DownloadContent.jsp
            WcmURLBuilder downLoadURL = new WcmURLBuilder(baseURL + "/operations/DownloadContent.jsp");
            
            // Collect relevant parameters from request
            Enumeration e = request.getParameterNames();
            while( e.hasMoreElements() ) {
                String name = (String) e.nextElement();
                if( name != null && !name.equals( "id" ) && !name.equals( "iut" ) ) {
                    String value = request.getParameter( name );
                    // The values of ut, returnUrl and targetUrl are URL-encoded here before being
                    // added; the other values are added as given.
                    if( name.equals( "ut" ) || name.equals( "returnUrl" ) || name.equals( "targetUrl" ) )    {
                        downLoadURL.addParameter( name, WcmEncodingUtil.encodeURL( value ) );
                    } else {
                        downLoadURL.addParameter( name, value );
                    }
                }
            }
            
            // Add document-specific parameters
            downLoadURL.addParameter( "id", doc.getId() );
            downLoadURL.addParameter( "label", doc.getName(), true );
            downLoadURL.addParameter( "fileName", fileName, true );
            
            try {
                // Any exception from reading the reservation, including a document without one,
                // just leaves out reservationId.
                String resvID = doc.getReservation().getId();
                downLoadURL.addParameter( "reservationId", resvID );
            }
            catch ( Exception err ) {  
                //document is not reserved
                //do nothing
            }
                        
            int majorVersion = doc.getPropertyIntValue( "MajorVersionNumber" );
            int minorVersion = doc.getPropertyIntValue( "MinorVersionNumber" );
            int versionStatus = doc.getPropertyIntValue( "VersionStatus" );
            downLoadURL.addParameter( "majorVersion", majorVersion );
            downLoadURL.addParameter( "minorVersion", minorVersion );
            downLoadURL.addParameter( "versionStatus", versionStatus );
            
            // Set the targetURL for the file chooser
            String targetURL = request.getParameter( "targetUrl" );
            // Without a targetUrl, the target becomes WcmCloseWindow.jsp whose refreshUrl is the
            // current request URL without isFileManagement, so the refresh always leads back here
            // with a redirect.
            if (targetURL == null){ //no targetURL was passed in
                
                // Request the current request url with query string
                String requestURL = request.getRequestURL().toString();
                String queryString = request.getQueryString();
                targetURL = requestURL + "?" + queryString;

                // remove "isFileManagement" from query string, so redirect will always happen
                WcmURLBuilder newTargetUrl = new WcmURLBuilder(targetURL); 
                newTargetUrl.removeParameter("isFileManagement");
                
                // Construct page that will close the filechooser and pass in refreshURL
                WcmURLBuilder url = new WcmURLBuilder(baseURL + "/WcmCloseWindow.jsp");
                url.addParameter("refreshUrl",WcmEncodingUtil.encodeURL( newTargetUrl.toString() ) );
                
                downLoadURL.addParameter( "targetUrl", WcmEncodingUtil.encodeURL( url.toString() ) );
            } 
            
            sendRedirect( downLoadURL.toString(), response);
            
        }

        /**
         * A path that does not name a document, signalled by BadReferenceException or a
         * WcmException, is tried again as a folder path.
         */
        @Override
        void getContentByPath() throws WcmException, IOException, Exception {
        	
            String objectPath = getObjectPath();
            ObjectStore objectStore = getObjectStore();
            
            try {
                Document doc = (Document) objectStore.getObject( BaseObject.TYPE_DOCUMENT, objectPath );
                getContentFromDocument( doc, true );
            } catch( BadReferenceException brex ) {
                // The path may be that of a folder, so we try to redirect to get folder content.
                redirectToGetFolderContent( objectStore, objectPath );
            }
            catch (WcmException ex) {
                redirectToGetFolderContent( objectStore, objectPath );
            }
            
        }
        
        /**
         * A folder found at the path is opened through the folder page from redirectURLs with an
         * HTTP redirect; the id parameter carries the encoded folder path. Example with the
         * fallback table: baseURL +
         * "/WcmObjectBookmark.jsp?objectStoreName=<label>&objectType=<folder type>&id=<encoded
         * path>". Any failure becomes "Object not found".
         */
        private void redirectToGetFolderContent( ObjectStore objectStore, String objectPath ) throws Exception {
        	
            try {
                Folder f = (Folder) objectStore.getObject( BaseObject.TYPE_FOLDER, objectPath );
                String fid = f.getId();
                String objectStoreName = objectStore.getName();
                String redirUrl = baseURL + 
                                  redirectURLs.getProperty( folderKey ) + "?" + 
                                  "objectStoreName" + "=" +
                                  WcmEncodingUtil.encodeLabel( objectStoreName ) + "&" +
                                  "objectType" + "=" + folderKey + "&" +
                                  "id" + "=" + WcmEncodingUtil.encodeURL( objectPath );
                response.sendRedirect( redirUrl );
            } catch( Exception e ) {
            	throw new WcmException( "server.WcmGetContentServlet.objectNotFound", "Object not found." );
            }
        }
        
        /**
         * Renders an error page that displays exception information.
         * <p>
         * 
         * @param   e Exception Object.
         * @param   locale Locale Object.
         */
        private void renderException(Exception e, Locale locale) {
            try {
                // Add GetContent-Error header to mean a GetContent error
                String message = WcmException.getLocalizedMessage(locale, e);
                // The localized message also goes into the GetContent-Error header, and
                // HTML-encoded into ResultXml with error code 100, so clients that do not parse
                // the page still see it.
                response.setHeader("GetContent-Error", message);
                
                response.setHeader("ResultXml", "<?xml version=\"1.0\"?>" +
                            "<response><errorcode>100</errorcode>" +
                                 "<description>" +
                            WcmEncodingUtil.encodeHTML(message) +
                                 "</description></response>");
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.println( "<html>\n" );
                out.println( "<head><title>" + WcmGetContentServlet.wsErrorPageTitle.toString(locale) + "</title></head>\n" );
                // The base element makes relative links in the message box resolve against the
                // site's base URL.
                out.println( "<base href='" + baseURL + "/'>\n" );
                out.println( "<link rel='stylesheet' href='" + baseURL + "/css/Wcm.css' type='text/css'>\n" );
                out.println( "<body class='wcmBody'>\n" );
                out.println( "<br>\n" );
                out.println( "<br>\n" );
                out.println( "<br>\n" );

                WcmErrorMessageBox box = new WcmErrorMessageBox(this.request,this.dataStore,e);
                // In default mode the box offers a close link instead of a return link; any other
                // mode offers the return link.
                if (this.mode == DEFAULT_MODE) {
                    // In default mode show the close link rather than the return link
                    box.setShowCloseAnchor(true);
                    box.setShowReturnAnchor(false);
                }
                else {
                    // Otherwise show return link
                    box.setShowReturnAnchor(true);
                }
                
                // Render the message box
                box.render(out);
                
                out.println( "</body>\n" );
                out.println( "</html>");
            } catch (Exception ex) {
                // Any failure while writing the error page is only printed, so the response may
                // end partly written.
                ex.printStackTrace();
            }
        }
            
        @Override
        void getContentById() throws WcmException, IOException, Exception {
        	
        	initializeForGetContentById();	

            // Get object type.
            this.sObjectType = controller.getPageParameter( "objectType" );

        	// Both an object store and an object type are required; a folder additionally needs an
        	// id.
        	if ((this.sObjectStoreID == null) || (this.sObjectType == null))
            	throw new WcmException( "server.WcmGetContentServlet.invalidQueryStringParameters1",
                        "Invalid query string parameters. The {0}, {1} , " +
                        "and an identifier are required.", "objectStoreId/objectStoreName", "objectType" );
    				
            int m_objectType = WcmParameter.getObjectTypeInt( this.sObjectType );
            if ( ( m_objectType == BaseObject.TYPE_FOLDER ) && (this.sObjectID == null))
            	throw new WcmException( "server.WcmGetContentServlet.invalidQueryStringParameters2", 
                        "Invalid query string parameters. The {0}, {1} , and {2} are required for folder.", 
                        "objectStoreId/objectStoreName", "objectType" , "id");
            
            // The id/vsId checks apply to every object type here, not only to documents.
            validateDocumentQuery();
                        
            // Check if user is trying to access a disallowed object store.
            if( !canAccessObjectStore( dataStore, this.locale, sObjectStoreID ) )
                throwObjectStoreAccessException();

            ObjectStore objectStore = ObjectFactory.getObjectStore( this.sObjectStoreID, session );
            switch( m_objectType ) {

                case BaseObject.TYPE_DOCUMENT: // document
                    handleDocument( objectStore );
                    break;

                case BaseObject.TYPE_FOLDER: // folder
                    // The stripped query string, without ut, iut and mode, is passed on to the
                    // folder page.
                    String redirUrl = baseURL + redirectURLs.getProperty( folderKey ) + "?" + this.queryString;

                    response.sendRedirect( redirUrl );
                    break;

                // In default mode a search is opened through its bookmark page; the objectType
                // text "searchtemplate" selects the search-template page, any other value the
                // search page. The other modes stream the saved search content like a document.
                case BaseObject.TYPE_STORED_SEARCH: // search
                    if( this.mode == DEFAULT_MODE ) {
                        // Redirect to the configured bookmark page for viewing in browser
                        String mimetype;
                        if (this.sObjectType.equals("searchtemplate")) {
                            mimetype = "application/x-filenet-searchtemplate";
                        } else {
                            mimetype = "application/x-filenet-search";
                        }
                        redirUrl = baseURL + redirectURLs.getProperty( mimetype );
                        
                        
                        String myQueryString = this.queryString;
                        String docId;
                        if( this.sObjectID != null && this.sObjectID.length() > 0 ) {
                            docId = this.sObjectID;
                            // Only "current" and "release" are resolved to a real ID. Example:
                            // "...&id=current&vsId=V" becomes "...&id=<released or current
                            // ID>&vsId=V"; "reservation" is passed on unchanged.
                            if( this.sObjectID.equalsIgnoreCase( "current" )
                                    || this.sObjectID.equalsIgnoreCase( "release" ) ) {
                                // Retrieve the document so that we can obtain the real document ID
                                Document doc = getDocumentFromVersionSeries( this.sObjectStoreID, this.sObjectID, this.sVSID );
                                docId = doc.getId();
                            }
                            
                            // Replace any current or release document ID with the real ID
                            if( !docId.equalsIgnoreCase( this.sObjectID ) ) {
                                myQueryString = WcmStringEditor.replace( myQueryString, this.sObjectID, docId, true );
                            }
                        } else {
                            VersionSeries vs = (VersionSeries) objectStore.getObject( BaseObject.TYPE_VERSIONSERIES, this.sVSID );
                            Document doc = getCurrentVersion( vs );
                            // Without an id, the ID of the series' preferred version is appended,
                            // following the order in getCurrentVersion.
                            myQueryString = myQueryString + '&' + "id" + '=' + doc.getId();
                        }

                        redirUrl = redirUrl + "?" + myQueryString;
                        response.sendRedirect( redirUrl );
                    } else {
                        // Stream content
                        if( this.sObjectID != null && this.sObjectID.length() > 0 ) {
                            Document doc = getDocumentFromVersionSeries( this.sObjectStoreID, this.sObjectID,
                                                                         this.sVSID );
                            getContentFromDocument( doc, false );
                        } else {
                            // Retrieve the version series
                            VersionSeries vs = (VersionSeries) objectStore.getObject( BaseObject.TYPE_VERSIONSERIES, this.sVSID );
                            getContentFromVersionSeries( vs );
                        }
                    }

                    break;

                case BaseObject.TYPE_PUBLISH_TEMPLATE: // publish template
                    // In default mode the publish-template page is used only if the table has an
                    // entry for it; otherwise, and in every other mode, the template is streamed,
                    // because the break is inside the redirect branch.
                    if( this.mode == DEFAULT_MODE ) {
                        // Redirect to the configured page
                        redirUrl = redirectURLs.getProperty( "application/x-filenet-publishtemplate" );
                        String myQueryString = this.queryString;
                        if( redirUrl != null ) {
                            if( this.sObjectID != null && this.sObjectID.length() > 0 ) {
                                String docId = this.sObjectID;
                                if( this.sObjectID.equalsIgnoreCase( "current" )
                                        || this.sObjectID.equalsIgnoreCase( "release" ) ) {
                                    // Retrieve the document so that we can obtain the real document ID
                                    Document doc = getDocumentFromVersionSeries( this.sObjectStoreID, this.sObjectID, this.sVSID );
                                    docId = doc.getId();
                                }

                                // Replace any current or release document ID with the real ID
                                if( !docId.equalsIgnoreCase( this.sObjectID ) ) {
                                    myQueryString = WcmStringEditor.replace( myQueryString, this.sObjectID, docId, true );
                                }
                            } else {
                                // Retrieve the version series
                                VersionSeries vs = (VersionSeries) objectStore.getObject( BaseObject.TYPE_VERSIONSERIES, this.sVSID );
                                Document doc = getCurrentVersion( vs );
                                myQueryString = myQueryString + '&' + "id" + '=' + doc.getId();
                            }

                            redirUrl = baseURL + redirUrl + "?" + myQueryString;
                            response.sendRedirect( redirUrl );
                            break;
                        }
                    }

                    if( this.sObjectID != null && this.sObjectID.length() > 0 ) {
                        Document doc = getDocumentFromVersionSeries( this.sObjectStoreID, this.sObjectID,
                                                                     this.sVSID );
                        getContentFromDocument( doc, false );
                    } else {
                        // Retrieve the version series
                        VersionSeries vs = (VersionSeries) objectStore.getObject( BaseObject.TYPE_VERSIONSERIES, this.sVSID );
                        getContentFromVersionSeries( vs );
                    }

                    break;

                case BaseObject.TYPE_CUSTOMOBJECT: // custom object
                    // The query string is joined to the custom-object page with '&', not '?'.
                    redirUrl = baseURL + redirectURLs.getProperty( customObjectKey ) + '&' + this.queryString;

                    response.sendRedirect( redirUrl );
                    break;

                default:
                    throw new WcmException( "server.WcmGetContentServlet.invalidObjTypeParameter", "Invalid {0} value, {1}.", "objectType", this.sObjectType );
            }
        }

        /**
         * Unlike the HEAD variant, this throws, so getContentById stops before the object store is
         * opened.
         */
        protected void throwObjectStoreAccessException() throws WcmException {

        	throw new WcmException( "server.WcmGetContentServlet.noAccessToUnamedObjectStore","User does not have access to the Object Store");        	
        }

        /**
         * Uses only the first containment path; a document filed in no folder returns false and is
         * served by ID. Example: store "OS1", path "/Docs/My File.txt" and element=2 yield baseURL
         * + servletPath + "/OS1" + the encoded path + "[index=2]". The follow-up request is
         * path-based, so it is not redirected again.
         */
        private boolean resolveToPathBasedURL( Document doc ) throws IOException {
            
        	String paths[] = doc.getContainmentPaths();
        	if( (paths != null) && (paths.length > 0) ) {        		        		
            	        
                String containmentPath = paths[0];
                String encodedPath = "";
                String encodedObjectStoreID = "";
                m_iaLogger.debug( DebugLevel.HIGH, "resolveToPathBasedURL(): useLegacyPathEncoding parameter is {0} will be used to encode containment path {1}",
                    (useLegacyPathEncoding ? "true; encodePath()" : "false; encodeUTF8URL()"), containmentPath );
                if ( useLegacyPathEncoding ) {
                    encodedPath = WcmEncodingUtil.encodePath( containmentPath );
                    encodedObjectStoreID = WcmEncodingUtil.encodePath( sObjectStoreID );
                }
                else {
                    // The UTF-8 encoder also escapes slashes, so encoded "%2f" is turned back into
                    // "/" to keep the folder structure, and single quotes become %27.
                    encodedPath = WcmEncodingUtil.encodeUTF8URL( containmentPath );
                    // Convert the encoded slashes
                    encodedPath = encodedPath.replaceAll( "%2f", "/" );
                    // Encode single quotes
                    encodedPath = encodedPath.replaceAll("'","%27");
                    encodedObjectStoreID = WcmEncodingUtil.encodeUTF8URL( sObjectStoreID );
                    encodedObjectStoreID = encodedObjectStoreID.replaceAll("'","%27");
                }

                m_iaLogger.debug( DebugLevel.HIGH, "resolveToPathBasedURL(): encoded containment path is {0}", encodedPath );
                // Rebuild the path based URL
                String targetURL = baseURL + servletPath + "/" + encodedObjectStoreID + encodedPath;

                // Append element index if necessary.
                String documentElement = controller.getPageParameter( "element" );
                // The index suffix is added only when the request gave an "element" parameter and
                // the parsed element is not 0.
                if( this.iElement != 0 && documentElement != null ) {
                    targetURL = targetURL + "[index=" + this.iElement + "]";
                }
                
                response.sendRedirect(targetURL);
                
                return true;
                
            }
        	
            return false;
        }
        
        /**
         * Checks the view permission on the given document.
         * <p>
         * 
         * @param   doc Document to be tested for access permission.
         * @throws  Exception if viewing is not allowed.
         */
        protected void checkRights(Document doc) throws Exception {
            // Check for access rights
            int accessMask = doc.getAccessMask();
            // The mask must contain every bit of RIGHT_VIEW_CONTENT for viewing to be allowed.
            boolean value = (accessMask & Permission.RIGHT_VIEW_CONTENT) == Permission.RIGHT_VIEW_CONTENT; // Check for
            // view access
            // right

            if (!value) {
                WcmException accessException = new WcmException(
                        "server.WcmGetContentServlet.insufficientPermissions",
                        "You do not have access rights to view this document.");
                // Without a referer the client is given the return URL
                // from the request.
                if (request.getHeader("referer") == null) {
                    // The return URL is attached only when the request has no Referer header.
                    accessException
                            .setReturnUrl(request.getParameter("returnUrl"));
                }
                throw accessException;
            }
        }

        /**
         * Redirects the request or streams the document's content to the browser,
         * depending on the mime type and the request mode.
         * <p>
         * 
         * @param   doc Document whose content is requested.
         * @param   pathBased True if the request used a path-based URL.
         */
        void getContentFromDocument( Document doc,
                                     boolean pathBased ) throws Exception {

            // Holds the redirect-table URL when a redirect was chosen; the NoContentInRefException
            // and BaseRuntimeException handlers use it to tell Java-viewer redirects apart from
            // the rest.
            String url = null;

            try {
                // Order of decisions: redirect table, then external-service hook, then path-based
                // redirect, then multi-content page, then ActiveX download, then streaming; the
                // first that applies wins.
                getMimeType(doc);
                // Check whether the document needs to be redirected.
                if( needRedirect( doc ) ) {
                    // needRedirect may have matched the "wcmPreview" key or the download table, so
                    // this main-table lookup by mime type can differ from the URL handleRedirects
                    // uses.
                    url = redirectURLs.getProperty( sMimeType );
                    // If the mime type allows showing the element list, then we should
                    // get the number of elements too.
                    if( hasMultiContent( doc ) && url.indexOf( "{SHOW_ELEMENT_LIST}" ) > 0 ) {
                        // The {SHOW_ELEMENT_LIST} test uses "> 0", so it matches only when the
                        // token is not at the very start of the URL.
                        handleMultiContentRedirect( doc );
                    } else {
                        handleRedirects( doc );
                    }
                }
                // Else, check whether there is an external service to which we need to redirect.
                else if( needRedirectToExternalService( this.sMimeType, this.dataStore, this.request ) ) {
                    
                    handleExternalDocument( doc, this.request, this.response, this.dataStore, this.mode, this.sMimeType );
                }
                else {
                    // In default mode, push an ID based request to a path-based URL
                    // if path-based URLs are enabled.
                    boolean redirectedToPathBased = false;
                    // Only default-mode requests made by ID are pushed to a path-based URL;
                    // requests that arrived by path are served directly.
                    if ( this.usePathBasedURL && this.mode == DEFAULT_MODE && !pathBased ) {
                        redirectedToPathBased = resolveToPathBasedURL( doc );
                    }
                    if ( !redirectedToPathBased ) {
                        // Check whether there are multiple content elements to be shown.
                        if( hasMultiContent( doc ) ) {
                            handleMultiContentRedirect( doc );
                        } else {
                            if (useActiveXControl( this.dataStore, this.locale, this.request, this.mode )) {

                                handleContentWithActiveXControl( doc );
                            } else {
    
                                // Get content, send it, and then close the input stream and output streams
                                streamContentToBrowser( doc );
                            }
                        }
                    }
                }
            } catch( InsufficientPermissionException securityException ) {
                // A permission failure anywhere in the steps above becomes the standard access
                // exception, with returnUrl attached only when there is no Referer header.
                WcmException accessException = new WcmException(
                        "server.WcmGetContentServlet.insufficientPermissions",
                        "You do not have access rights to view this document.");
                // Without a referer the client is given the return URL
                // from the request.
                if ( request.getHeader("referer") == null ) {
                    accessException.setReturnUrl( request.getParameter("returnUrl") );                    
                }
                throw accessException;
            } catch ( NoContentInRefException noContentException ) {
                              
                // A document with no content of its own is treated as a content reference and sent
                // to its external location, unless the chosen redirect was the Java viewer, in
                // which case it is reported as an error.
                if ( ( url != null ) && ( url.indexOf( "WcmJavaViewer.jsp" ) != -1 ) ) {

                    reportError1( noContentException );
                }
                else {

                    // this doc is a content ref; redirect to the URL
                    // stored there
                    handleExternalDocument( doc, 
                                            this.request, 
                                            this.response, 
                                            this.dataStore,
                                            this.mode,
                                            this.sMimeType );
                }
            } catch( BaseRuntimeException bre ) {
                
                // A runtime failure from the content store is handled the same way; if the
                // external redirect also fails, ResultXml is set to code 100 "No Content" and the
                // error is reported.
                if ( ( url != null ) && ( url.indexOf( "WcmJavaViewer.jsp" ) != -1 ) ) {
                    reportError1( bre );
                }
                else {
                    try {                            
                        handleExternalDocument( doc, 
                                                this.request, 
                                                this.response, 
                                                this.dataStore,
                                                this.mode,
                                                this.sMimeType );
                    }
                    catch( Exception e ) { 
                       
                        // set the ResultXml header
                        response.setHeader( "ResultXml",
                            "<?xml version=\"1.0\"?><response><errorcode>" +
                            "100</errorcode><description>No Content</description>" +
                            "</response>" );
   
                        reportError( e );
                    }
                }
            } catch( Exception e ) {
                // Every other failure is wrapped and rethrown by reportError.
                reportError( e );
            }
        }
        
        /**
         * Elements above 1 take their size from the element stream, giving null when it is 0 or
         * less; element 1 reads the ContentSize property, which may be null. handleRedirects adds
         * isCFS=yes when the result is null.
         */
        private String getContentSize(Document doc) throws Exception {
            String sContentSize = null;
            long contentSize = 0;
            if (this.iElement > 1) {
              TransportInputStream inStream = doc.getContentElement(this.iElement, true);
              contentSize = inStream.getContentSize();
              if (contentSize > 0)
                sContentSize = Long.toString(contentSize);
            }
            else {
              sContentSize = doc.getPropertyStringValue("ContentSize");
            }

            return sContentSize;
        }

        private boolean useWCMPreviewMode( int mode,
                                           String sMimeType
                                         ) {
            
            // Preview applies only to text types. Example: in wcmPreview mode "text/html" is
            // looked up under "wcmPreview", but "image/png" under its own mime type.
            return ( mode == WCM_PREVIEW_MODE && ( sMimeType != null ) && ( sMimeType.toLowerCase().startsWith( "text/" ) ) );
        }
        
        /**
         * Returns true if the document need to be redirected.
         * <p>
         * 
         * @param   doc Document object.
         *               
         * @return  True if the document needs to be redirected.
         */
        private boolean needRedirect( Document doc ) throws Exception {

            boolean returnValue = false;
            String url;
            // The lookup key is the "wcmPreview" key for text content in preview mode, otherwise
            // the mime type.
            String mimeType = useWCMPreviewMode( this.mode, this.sMimeType ) ? 
                                                 WCM_PREVIEW_MODE_STRING :
                                                 this.sMimeType;

            // No redirect in CONTENT_MODE, when redirects are switched off, or when the type is
            // unknown.
            if ( this.redirectsEnabled && this.mode != CONTENT_MODE && mimeType != null ) {
                
                // Download mode uses the optional download table; every other mode uses the main
                // table.
                if ( this.mode != DOWNLOAD_MODE ) {
                    url = redirectURLs.getProperty( mimeType );
                } else {
                    url = WcmGetContentServlet.redirURLdownload.getProperty( mimeType );
                }
    
                if ( url != null ) {
                    
                    // The IgnoreRedirect property can veto a configured redirect; a missing or
                    // unreadable property does not.
                    returnValue = !ignoreRedirect( doc );
    
                    // A URL that needs {WCM_BASE_URL} is used only when the site returns a
                    // non-empty base URL; otherwise the content is served another way.
                    if ( returnValue && ( url.indexOf( "{WCM_BASE_URL}" ) != -1 ) ) {
                        
                        // Only redirect if a WCM base url is available
                        returnValue = checkString( getWCMBaseURL( this.dataStore, this.locale ) );
                    }
                }
            }
            
            return returnValue;
        }
        
        // Set up the query string such that the bookmark JSP can use it.
        private String getJSPQueryString( Document doc ) throws Exception {

            // Builds the query string used for {JSP_QUERY_STRING} on path-based requests: object
            // store label, vsId, mime type, the object type derived from it, and folderId when
            // known.
            String queryString = null;

            if( checkString( this.sObjectStoreID ) ) {
                queryString = "objectStoreName" + '=' + WcmEncodingUtil.encodeLabel( this.sObjectStoreID );
            }

            // Side effect: a missing version series ID is filled in from the document, and later
            // steps of the same request see it.
            if( !checkString( this.sVSID ) ) {
                VersionSeries vs = doc.getVersionSeries();
                this.sVSID = vs.getId();
            }

            if( checkString( this.sVSID ) ) {
                queryString = queryString + '&' + "vsId" + '=' + WcmEncodingUtil.encodeURL( this.sVSID );
            }

            if( checkString( this.sMimeType ) ) {
                queryString = queryString + '&' + "mimeType" + '=' + WcmEncodingUtil.encodeURL( this.sMimeType );
            }

            if( checkString( this.sMimeType ) ) {
                queryString = queryString + '&' + "objectType" + '=' + getObjectType( this.sMimeType );
            }

            if( checkString( this.sFolderID ) ) {
                queryString = queryString + '&' + "folderId" + '=' + WcmEncodingUtil.encodeURL( this.sFolderID );
            }

            return queryString;
        }

        private void handleRedirects( Document doc ) throws Exception {

            // sObjectID is replaced by the document's real ID, so {OBJECT_ID} never carries
            // "current", "release" or "reservation".
            this.sObjectID = doc.getId();
            String sObjectTypeString = getObjectType( sMimeType );
            String redirectURL = "";
            // The table is chosen with the same rule as in needRedirect, so this lookup finds the
            // entry that made needRedirect return true.
            if ( this.mode != DOWNLOAD_MODE ) {
              redirectURL = redirectURLs.getProperty( useWCMPreviewMode( this.mode, this.sMimeType ) ? 
                      WCM_PREVIEW_MODE_STRING :
                      sMimeType 
              );
            } else {
              redirectURL = redirURLdownload.getProperty( sMimeType );
            }
            m_iaLogger.debug( DebugLevel.HIGH, "handleRedirects(): MIME Type is {0}", sMimeType );
            m_iaLogger.debug( DebugLevel.HIGH, "handleRedirects(): redirectURL is {0}", redirectURL );
            
            if( redirectURL.indexOf( "{VERIFY_CONTENT}" ) > -1 ) {
                
                // {VERIFY_CONTENT} is removed from the URL, and the element stream is opened now
                // and cached under the document ID; getInputStream on a later request takes it
                // from the map instead of opening the element again.
                m_iaLogger.debug( DebugLevel.HIGH, "handleRedirects(): Image Viewer related action - calling getContentElement and saving input stream in the Map" );
                redirectURL = WcmStringEditor.replace( redirectURL, "{VERIFY_CONTENT}", "", true );
                // For verify we will always use the iElement.
                TransportInputStream inStream = doc.getContentElement( this.iElement );
                Map m = getInputStreamMap();
                m.put( this.sObjectID, inStream );           
            }
           
            String redirectBase = baseURL;
            // When a WCM base URL is available the token is removed and that base replaces baseURL
            // as the prefix of the redirect.
            if( redirectURL.indexOf( "{WCM_BASE_URL}" ) != -1 ) {
                String wcmBaseURL = getWCMBaseURL( this.dataStore, this.locale );
                if ( checkString(wcmBaseURL)) {
                     redirectURL = WcmStringEditor.replace( redirectURL, "{WCM_BASE_URL}", "", true );
                     redirectBase = wcmBaseURL;
                }                
            }

            // Placeholders are only substituted in URLs that already carry a query; URLs without
            // '?' get a query built in the else branch instead.
            if( redirectURL.indexOf( "?" ) != -1 ) {
                redirectURL = WcmStringEditor.replace( redirectURL, "{OBJECT_ID}", WcmEncodingUtil.encodeURL( this.sObjectID ), true );

                // On an ID request both query placeholders take the stripped query string. The
                // path branch below only replaces tokens still left, so when both a query string
                // and a path are present the query string wins.
                if( checkString( queryString ) ) {
                    redirectURL = WcmStringEditor.replace( redirectURL, "{QUERY_STRING}", queryString, true );
                    redirectURL = WcmStringEditor.replace( redirectURL, "{JSP_QUERY_STRING}", queryString, true );
                }

                // On a path request {QUERY_STRING} becomes the decoded path and {JSP_QUERY_STRING}
                // the query built by getJSPQueryString.
                if( checkString( pathInfo ) ) {
                    redirectURL = WcmStringEditor.replace( redirectURL, "{QUERY_STRING}", pathInfo, true );
                    
                    String sJSPQueryString = getJSPQueryString( doc );
                    redirectURL = WcmStringEditor.replace( redirectURL, "{JSP_QUERY_STRING}", sJSPQueryString, true );
                }

                if( redirectURL.indexOf( "{VERSION_SERIES_ID}" ) > -1 ) {
                    if( !checkString( this.sVSID ) ) {
                        VersionSeries vs = doc.getVersionSeries();
                        this.sVSID = vs.getId();
                    }
                    redirectURL = WcmStringEditor.replace( redirectURL, "{VERSION_SERIES_ID}", WcmEncodingUtil.encodeURL( this.sVSID ), true );
                }

                if( checkString( this.sObjectStoreID ) ) {
                    redirectURL = WcmStringEditor.replace( redirectURL, "{OBJECT_STORE_NAME}", WcmEncodingUtil.encodeLabel( this.sObjectStoreID ), true );
                }

                if( checkString( sObjectTypeString ) ) {
                    redirectURL = WcmStringEditor.replace( redirectURL, "{OBJECT_TYPE}", sObjectTypeString, true );
                }

                if( checkString( this.sMimeType ) ) {
                    redirectURL = WcmStringEditor.replace( redirectURL, "{MIME_TYPE}", WcmEncodingUtil.encodeURL( this.sMimeType ), true );
                }

                if( checkString( this.sFolderID ) ) {
                    redirectURL = WcmStringEditor.replace( redirectURL, "{FOLDER_ID}", WcmEncodingUtil.encodeURL( this.sFolderID ), true );
                }

                // {TOKEN} becomes "ut=" plus the encoded user token, or is removed when no token
                // is returned or generating it fails.
                if( redirectURL.indexOf( "{TOKEN}" ) != -1 ) {
                    
                    try {
                        String token = this.controller.generateUserToken();
                        if( token != null ) {
                            String value = "ut=" + WcmEncodingUtil.encodeURL( token );
                            redirectURL = WcmStringEditor.replace( redirectURL, "{TOKEN}", value, true );
                        } else {
                            redirectURL = WcmStringEditor.replace( redirectURL, "{TOKEN}", "", true );
                        }
                    } catch( Exception e ) {
                        redirectURL = WcmStringEditor.replace( redirectURL, "{TOKEN}", "", true );
                    }
                }

                boolean m_bMacintosh = false;
                String header = request.getHeader( "User-Agent" );
                if( header != null && header.length() > 0 ) {
                    // A User-Agent containing "Macintosh" or "Mac_" marks a Mac client; for the
                    // Java viewer its requested session ID is appended to the URL.
                    m_bMacintosh = ( header.indexOf("Macintosh") != -1 || header.indexOf("Mac_") != -1 );
                }

                if( m_bMacintosh ) {
                    // passing in the session id in query string:
                    if( redirectURL.indexOf( "WcmJavaViewer.jsp" ) != -1 ) {
                        redirectURL = redirectURL + "&jsessionid=" + request.getRequestedSessionId();
                    }
                }
                
                // Java-viewer URLs also get the document's file name, isCFS=yes when
                // getContentSize gives null, and multiContentsMode=false in place of an
                // element-list token.
                if( redirectURL.indexOf( "WcmJavaViewer.jsp" ) != -1 ) {
                    
                    // set docName param for the JavaViewer
                    redirectURL = redirectURL + "&docName=" + WcmEncodingUtil.encodeLabel( doc.getFilename() );
                
                    // see if the document is a CFS document
                    String contentSize = getContentSize(doc);
                      
                    if ( contentSize == null ) {
                        redirectURL = redirectURL + "&isCFS=yes";
                    }
                    
                    if ( redirectURL.indexOf( "no_multi_elements" ) > 0 ) {
                       // Set the multiContentsMode parameter to false.
                      redirectURL = WcmStringEditor.replace( redirectURL, "{no_multi_elements}", "&multiContentsMode=false", true );
                    }
                    else if ( redirectURL.indexOf( "{SHOW_ELEMENT_LIST}" ) > 0 ) {
                      // This mime type allows the user to view each content part individually
                      redirectURL = WcmStringEditor.replace( redirectURL, "{SHOW_ELEMENT_LIST}", "&multiContentsMode=false", true );
                    }
                }
                
                if( redirectURL.indexOf( "CMJavaViewer.jsp" ) != -1 ) {
                    // Add the query parameters for the CMJavaViewer.
                  
                    // For multiple content documents, we need to pass the number
                    // of parts to the Java viewer.
                    int[] objectTypes = doc.getContentElementObjectTypes();
                    // Without a content element type array, one part is assumed.
                    int contentCount = (objectTypes != null ? objectTypes.length : 1);
                    
                    ObjectStore objectStore = ObjectFactory.getObjectStore( sObjectStoreID, session );

                    // get names of the folder and its containing folders:
                    Folder folder = (Folder) objectStore.getObject( BaseObject.TYPE_FOLDER, this.sFolderID );
                    String folderName = null;
                    // When a folder is found, its full path, built by getFolderPath, is passed to
                    // the viewer.
                    if( folder != null ) {
                        folderName = folder.getName();
                        folderName = getFolderPath( folder, folderName );
                        redirectURL = redirectURL + "&folderName=" + WcmEncodingUtil.encodeLabel( folderName );
                    }
                    redirectURL = redirectURL + "&mimetype=" + this.sMimeType;
                    redirectURL = redirectURL + "&numberParts=" + contentCount;
                    redirectURL = redirectURL + "&docName=" + WcmEncodingUtil.encodeLabel( doc.getFilename() );
                }
                
                // An HTTP redirect to the chosen base plus the completed relative URL.
                response.sendRedirect( redirectBase + redirectURL );
            } else {

                // Without '?' in the configured URL, a query string is built from the object
                // store's name (not its ID), the object type and, for path requests, the
                // document's version series. ID requests carry the id and vsId page parameters
                // when they are non-empty.
                ObjectStore os = ObjectFactory.getObjectStore( this.sObjectStoreID, session );
                String objectStoreName = os.getName();

                String newURL;
                if( this.getContentByPath ) {
                    VersionSeries vs = doc.getVersionSeries();
                    this.sVSID = vs.getId();
                    newURL = "objectStoreName" + '=' + WcmEncodingUtil.encodeLabel( objectStoreName ) + '&' + "objectType" + '=' + sObjectTypeString + '&' +
                             "vsId" + '=' + WcmEncodingUtil.encodeURL( this.sVSID );
                } else {
                    String id = controller.getPageParameter( "id" );
                    this.sVSID = controller.getPageParameter( "vsId" );
                    newURL = "objectStoreName" + '=' + WcmEncodingUtil.encodeLabel( objectStoreName ) + '&' + "objectType" + '=' + sObjectTypeString;
                    if( id != null && id.length() > 0 ) {
                        newURL = newURL + '&' + "id" + '=' + WcmEncodingUtil.encodeURL( id );
                    }
                    if( this.sVSID != null && this.sVSID.length() > 0 ) {
                        newURL = newURL + '&' + "vsId" + '=' + WcmEncodingUtil.encodeURL( this.sVSID );
                    }
                }

                // set the ResultXml header 
                response.setHeader( "ResultXml", "<?xml version=\"1.0\"?><response><errorcode>" +
                    "0</errorcode><description>Success</description>" +
                    "</response>" );

                // Example: "/WcmObjectBookmark.jsp" on a path request becomes
                // "/WcmObjectBookmark.jsp?objectStoreName=<label>&objectType=<type>&vsId=<encoded
                // ID>".
                response.sendRedirect( redirectBase + redirectURL + "?" + newURL );
            }
        }
        
        /**
         * Walks up the parents, prefixing each name, and stops at a missing parent or one with an
         * empty name. Example: c in b in a, below a parent with an empty name, gives "a/b/c".
         */
        private String getFolderPath( Folder folder, String folderPath ) throws IOException {
            
            Folder parentFolder = folder.getParentFolder();
            if( parentFolder != null && parentFolder.getName().length() > 0 ) {
                folderPath = parentFolder.getName() + "/" + folderPath;
                folderPath = getFolderPath( parentFolder, folderPath );
            }

            return folderPath;
        }
        
        /**
         * Streams the document content to the browser.
         * <p>
         *
         * @param   doc Document object whose content will be streamed to the browser.
         */
        private void streamContentToBrowser( Document doc ) throws IOException {
            
            // In default mode a request whose query contains ut is sent back to the same URL
            // rebuilt from the stripped query string. Example: "?id=5&ut=t" becomes "?id=5", so
            // the content is then fetched without the token.
            String origQueryString = this.request.getQueryString();
            if( origQueryString != null )
            {
                Map parameters = URLParser.parseQueryString( origQueryString );
    
                // If a token is present in default mode, redirect the user to
                // the same link without the ut parameter.
                if ( (parameters.containsKey( "ut" )) && (this.mode == DEFAULT_MODE) ) {
                    
                    String url = this.request.getRequestURL() + "?" + this.queryString;
                    sendRedirect( url, this.response );
                    return;
                }
            }
            
            // The stream may be one cached by an earlier redirect; the success ResultXml header is
            // set before any content is written.
            TransportInputStream inStream = getInputStream( doc );
            
            // set the ResultXml header 
            response.setHeader( "ResultXml", "<?xml version=\"1.0\"?><response><errorcode>" +
                "0</errorcode><description>Success</description>" +
                "</response>" );

            String filename = inStream.getFilename();
            // Publish templates are served as text/xml; a negative size means unknown.
            int contentLength = (int) inStream.getContentSize();
            sMimeType = inStream.getMimeType();

            if ( sMimeType != null && sMimeType.equalsIgnoreCase( "application/x-filenet-publishtemplate" ) ) {
                sMimeType = "text/xml";
            }
            
            if ( contentLength < 0 ) {
                // Counting consumes and closes the stream, so the element is opened again; the
                // reopened stream always comes from the document, not from the cache.
                contentLength = getContentLength( inStream );
                // Get InputStream again since size calculation consumed it
                inStream = doc.getContentElement(this.iElement);
            }
            
            // Headers are set after getOutputStream but before any byte is written, while the
            // response is still uncommitted.
            ServletOutputStream outStream = response.getOutputStream();
            
            // Send headers
            transferHeaders(filename, contentLength, sMimeType, response);
            
            // Perform content transfer.
            WcmGetContentServlet.transferContent( inStream, outStream );

            // Close the output stream and input stream.
            outStream.close();
            // The streams are closed again after transferContent, which may already have closed
            // them after an error.
            inStream.close();
        }
        
        /**
         * Download mode always sends application/octet-stream and, when a file name exists, an
         * attachment disposition. Other modes send an inline disposition, or an attachment one
         * when the Office switch is on, the browser asks for it, the type is an Office type and
         * the request was made by ID. Example: downloading "a.docx" gives octet-stream with
         * attachment.
         */
        private void transferHeaders( String filename,
                                      int contentLength,
                                      String sMimeType,
                                      HttpServletResponse response
                                                       
                                    ) {
            // Get mime-type information from ServletContext if we have
            // a filename available
            sMimeType = getMimeType(
                            this.mode == DOWNLOAD_MODE ? 
                                "application/octet-stream" : 
                                sMimeType,
                            filename );

            if ( this.mode == DOWNLOAD_MODE ) {
                if( filename != null && filename.length() > 0 )
                    setContentDisposition( filename, true, response );
            } else if( filename != null && filename.length() > 0 ) {
                // When the enableOfficeFilenameFix switch is set, office documents
                // get an attachment content-disposition header if the user
                // agent asks for it.
                if ( WcmGetContentServlet.enableOfficeFilenameFix ) {
                    
                    UserAgent userAgent = UserAgent.getUserAgent(request);
                    boolean useAttachmentHeader = userAgent.useAttachmentHeader() &&
                                                  isOfficeDocument(sMimeType) &&
                                                  getContentByPath == false;
                    setContentDisposition( filename, useAttachmentHeader, response );
                }
                else {
                    setContentDisposition( filename, false, response );
                }
            }
            // getMimeType runs again here, so Word, Excel and PowerPoint types are replaced by the
            // container's type for the file name; octet-stream passes through unchanged.
            response.setContentType( getMimeType( sMimeType, filename ) );
            // Content-Length is set only for a known, non-negative size.
            if( contentLength >= 0 ) {
                response.setContentLength( contentLength );
            }            
        }
        
        /**
         * The test reads the sMimeType field, not the argument. It matches types that start with
         * "application/" and contain officedocument, ms-word, ms-powerpoint, ms-excel or msword,
         * ignoring case. Example: "application/msword" matches; "text/plain" does not.
         */
        private boolean isOfficeDocument( String mimeType ) {
          
            boolean value = false;
            
            String lcMimeType = sMimeType != null ? sMimeType.toLowerCase() : "";
            value = ( lcMimeType.startsWith("application/") &&
                    ( lcMimeType.indexOf("officedocument") > -1 ||
                      lcMimeType.indexOf("ms-word") > -1 ||
                      lcMimeType.indexOf("ms-powerpoint") > -1 ||
                      lcMimeType.indexOf("ms-excel") > -1 ||
                      lcMimeType.indexOf("msword") > -1 
                    ) );
            
            return value;            
        }

        /**
         * Throws an exception. 
         * <p>
         * 
         * @param   e Exception Object.
         */
         void reportError( Exception e ) throws WcmException {
             
             // The separator is empty in appint mode and "<br>" otherwise; the cause is kept as
             // the target exception. On ID requests the thrown exception unwinds to handleRequest,
             // which renders the error page.
             String strErr = appIntMode ? "" : "<br>";
             WcmException ex = new WcmException( "server.WcmGetContentServlet.getContentFailed", "Getting document content has failed.{0} {1}", strErr, e.getLocalizedMessage() );
             ex.setTargetException( e );
             throw ex;
         }
         
         /**
          * Throws an exception.
          * <p>
          * 
          * @param   e Exception Object.
          */
          private void reportError1( Exception e ) throws WcmException {

              String strErr = appIntMode ? "" : "<br>";

              // A null localized message is replaced by an empty string before the text is
              // formatted; otherwise this works like reportError.
              String localizMessage = e.getLocalizedMessage();
              if( localizMessage == null ) {
                  localizMessage = "";
              }

              WcmException ex = new WcmException( "server.WcmGetContentServlet.getContentFailed", "Getting document content has failed.{0} {1}", strErr, localizMessage );
              ex.setTargetException( e );
              throw ex;
          }
    }

}
