package com.fentanix.wcm.apps.server.servlet;

import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.apps.server.controller.WcmISController;
import com.fentanix.wcm.apps.server.util.WcmISServer;
import com.fentanix.wcm.apps.server.util.WcmISServerCredentials;
import com.fentanix.wcm.apps.server.util.integration.ISRAWrapper;
import com.fentanix.wcm.toolkit.server.base.UserTokenPolicyInterface;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.ui.WcmErrorMessageBox;
import com.fentanix.wcm.toolkit.server.util.ConfigurationUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmStringResources;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Servlet for retrieving Document content for IS-based documents.
 */
// Begin Class
// ================================================================================
public class WcmISGetContentServlet extends HttpServlet
// ================================================================================
{
   /**
    * Localized title for the HTML error page; falls back to the given English text when no
    * resource is found.
    */
   static private final WcmString wsErrorPageTitle = new WcmString("server.WcmISGetContentServlet.errorPageTitle","Error in content retrieval");

   /**
    * Store application state so that all classes in this package can access it.
	*/
   protected static ServletContext application;

   /**
    * Associates MIME types with content redirection URLs.
    */
   private static final Properties redirURLs = new Properties();

   /**
    * Retrieves the servlet context and fetches the redirection properties.
    */
   public void init(ServletConfig config) throws ServletException
   {
      // Stored statically so that GetContentRequest and the static transferContent can reach the
      // context; every request reads it, so it must be set before doGet runs.
      application = config.getServletContext();
      try
	  {
         // Defaults apply only when opening or loading the file throws; a readable file replaces
         // them entirely, so MIME types it leaves out are not redirected.
         InputStream in = ConfigurationUtil.getConfigFileInputStream("content_redir.properties",application);
         try
         {
            redirURLs.load(in);
         }
         finally
         {
            in.close();
         }
      }
      catch (Exception e)
      {
	     // If the content_redir.properties file can not be accessed
	     // or is not readable, set defaults.
         redirURLs.setProperty("image/tiff","/WcmJavaViewer.jsp?{JSP_QUERY_STRING}");
         // Both default MIME types go to the same viewer page, with the incoming query string
         // substituted for {JSP_QUERY_STRING}.
         redirURLs.setProperty("application/x-cold","/WcmJavaViewer.jsp?{JSP_QUERY_STRING}");
      }
      // Lets the base class keep the config so that getServletConfig and getInitParameter work
      // later.
      super.init(config); // call Super's init
   }

   /**
    * The servlet entry point is the doGet() method.
    */
   public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      // A fresh object per request, because it keeps request state in fields; sharing one across
      // threads would mix requests.
      GetContentRequest getContentRequest = new GetContentRequest();
      getContentRequest.handleGetContent(request,response);
   }

   /**
    * Delegates to the doGet() method.
    */
   public void doPost(HttpServletRequest request, HttpServletResponse response)
                     throws ServletException, IOException
   {
      // POST is handled exactly like GET, including reading the query string.
      doGet( request, response );
   }

   // Begin Class
   // ============================================================================
   private static class GetContentRequest
   // ============================================================================
   {
      /**
       * Fields are filled step by step by handleGetContent and the parse and connect methods; each
       * instance serves a single request.
       */
      private HttpServletRequest  request;
      private HttpServletResponse response;
      private String              sServletPath;
      private WcmDataStore        dataStore;
      private String              sBaseURL;       // the app server base path
      private String              sQueryString;
      private boolean             bDownloadMode;
	  private WcmISServer         isServer;
	  private int                 pageNumber;
	  private boolean             bGetAllPages;
	  private Long                objectId;
	  private boolean             bIgnoreRedirect;
	  private ISRAWrapper		  wrapper;
	  private String              sMimeType;


	  private int                 totalPages;
	  private Locale              clientLocale;

      // -----------------------------------------------------------------------

      /**
       * Retrieves the URL parameters, fetches the session data store, fetches
	   * the document content from IS, and streams it out to the user.
       */
      private void handleGetContent(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
      // ------------------------------------------------------------------------------------------
      {
         String sRedirectURL;
         boolean bRedirected = false;
         clientLocale = httpRequest.getLocale();
         request = httpRequest;
         response = httpResponse;
         sServletPath = request.getServletPath();
         // The session data store supplies the base URL and the workplace credentials used to log
         // in to IS.
         dataStore = WcmDataStore.get( application, request );
         sBaseURL = (String) dataStore.getValue( "global.baseUrl" );

         // reportError always throws, so any failure in the steps below ends here as an HTML error
         // page.
         try
	     {
            parseQueryString();  // validates and parses.

            // False means the login controller has already answered this request, so nothing more
            // is written.
            if ( getConnection() )
            {
		       // Download mode skips the property lookup, the page range check and redirection,
		       // and streams the content directly.
		       if ( !bDownloadMode )
		       {
                  getDocumentProperties(); // verify that the document exists and get mime type.

                  // Reached when the document has no mimeType and its docType has no fallback in
                  // getDocumentProperties.
                  if (sMimeType == null  || sMimeType.length() == 0)
				  {
 		             throw new WcmException(clientLocale,
										         "server.WcmGetISContentServlet.MimeTypeUnknown",
                                                 "Mime type unknown.  Document cannot be displayed." );
				  }
   	              // ignoreRedirect=true forces inline streaming even for MIME types that have a
   	              // redirect URL.
   	              if ( !bIgnoreRedirect )
                  {
	                 // Determine the URL this mimeType will be redirected to.
                     sRedirectURL = redirURLs.getProperty( sMimeType); // returns null if not found.
                     if (sRedirectURL != null)
                     {
                        handleRedirect(sRedirectURL,sQueryString);
                        // Once the redirect is sent, no content may be written to the response as
                        // well.
                        bRedirected = true;
                     }
                  }
               }

               if (bDownloadMode || !bRedirected) // not redirected, then read the document content from the IS.
              	   getDocumentContent();
            }
         }
         catch( Exception e )  // trap all exceptions
         {
		    renderException(clientLocale, e);
         }
       }

	  /**
       * Redirects request to the URL associated with mime type, with the
	   * properties required to process the request.
       * @param sRedirectURL  URL to be redirected.
       * @param sQueryString  URL parameter string.
       */
      private void handleRedirect(String sRedirectURL,String sQueryString) throws java.io.IOException
      // --------------------------------------------------------------
      {
         String sNewURL;
         int inx;
         // The {VERIFY_CONTENT} marker is removed so it never reaches the client URL.
         if ( sRedirectURL.indexOf("{VERIFY_CONTENT}") > -1 )
         {
            sRedirectURL = WcmStringEditor.replace(sRedirectURL, "{VERIFY_CONTENT}", "", true);
         }

         // With a "?" in the configured URL, the query string goes only where {JSP_QUERY_STRING}
         // appears. For example, "/WcmJavaViewer.jsp?{JSP_QUERY_STRING}" with
         // "id=5&objectType=document" gives baseUrl +
         // "/WcmJavaViewer.jsp?id=5&objectType=document".
         if (sRedirectURL.indexOf("?") !=  -1) // there are parameters in the URL.
		 {
            sRedirectURL = WcmStringEditor.replace(sRedirectURL, "{JSP_QUERY_STRING}", sQueryString, true);
            sNewURL = new StringBuffer().append(sBaseURL).append(sRedirectURL).toString();
		 }
		 else  // append the query string after the URL.
		 {
            sNewURL = new StringBuffer().append(sBaseURL).append(sRedirectURL).append("?").append(sQueryString).toString();
		 }

         // parseQueryString always sets bGetAllPages, so page information is always added to the
         // redirect.
         if (bGetAllPages)  // appending pageNumber and totalPages to original URL.
		 {                  // if pageNumber already exists, replace its value.
            // This matches the first occurrence of the text anywhere in the URL, not only a
            // parameter name.
            inx = sNewURL.indexOf("pageNumber");
            if (inx  < 0)   // not already on URL, so just append.
			{
               sNewURL = new StringBuffer().append(sNewURL).append("&pageNumber=").append(pageNumber).toString();
            }
            else
            {
               // Replaces only the value. For example, "...&pageNumber=0&id=5" with pageNumber 3
               // becomes "...&pageNumber=3&id=5". Anything after pageNumber is dropped when no "&"
               // follows it.
               String sTemp = sNewURL.substring(inx);
               sNewURL = new StringBuffer().append(sNewURL.substring(0,inx)).append("pageNumber").append("=").append(pageNumber).toString();
               inx = sTemp.indexOf("&");
               if (inx > 0)
                  sNewURL = new StringBuffer().append(sNewURL).append(sTemp.substring(inx)).toString();
            }
            sNewURL = new StringBuffer().append(sNewURL).append("&totalPages=").append(totalPages).toString();
		 }
		 // Drops the leading "/" of the servlet path, so "/getContent" becomes "getContent".
		 sNewURL = new StringBuffer().append(sNewURL).append("&servletName=").append(sServletPath.substring(1)).toString();

         response.sendRedirect( sNewURL );
      }

      // -----------------------------------------------------------------------

      /**
       * Fetches the isServer and the document ID from the query string.
       */
      private void parseQueryString() throws WcmException
      // ------------------------------------------------------------------------------------------
      {
		  try
		  {
             // The raw query string is kept so that it can be passed on in a redirect, minus the
             // two parameters removed below.
             sQueryString = request.getQueryString();
             // A request without a query string fails here and is reported through reportError.
             StringBuffer buf = new StringBuffer( sQueryString );
			 String winID = request.getParameter("requestedWindowId");
			 String uit = request.getParameter("iut");

             // Removes "requestedWindowId=..." and its trailing "&", so
             // "id=5&requestedWindowId=w1&objectType=document" becomes "id=5&objectType=document".
             // When it is the last parameter, the preceding "&" is removed instead, so
             // "id=5&requestedWindowId=w1" becomes "id=5".
             if(winID != null && winID.length() > 0)
             {
                int begin = sQueryString.indexOf("requestedWindowId");
                int end = sQueryString.indexOf("&", begin);
                if(end == -1)
			    {
                    begin--;
                    end = sQueryString.length()-1;
			    }
                buf.delete(begin, end+1);
				sQueryString = buf.toString();
             }

             if(uit != null && uit.length() > 0)
             {
                // The buffer is rebuilt from the already shortened string, because the indices
                // below are computed on that string.
                buf = new StringBuffer( sQueryString );
                int begin = sQueryString.indexOf("iut");
                int end = sQueryString.indexOf("&", begin);
                if(end == -1)
			    {
                    begin--;
                    end = sQueryString.length()-1;
			    }
                buf.delete(begin, end+1);
                sQueryString =buf.toString();
             }

             String sMode = request.getParameter("mode" );
             if ( sMode != null && sMode.equals( "download" ) ) bDownloadMode = true;
		     String sLibraryName = request.getParameter( "libraryName" );
             String sObjectId    = request.getParameter( "id" );
             String sObjectType  = request.getParameter( "objectType");
			 String sPageNumber  = request.getParameter( "pageNumber"); // page number
  			 String sIngoreRedirect = request.getParameter( "ignoreRedirect" );
  			 String sPage = request.getParameter( "page");
			 Locale locale = WcmStringResources.getClientLocale( request );

             // The server object is built before the id is checked, so an invalid id still fails
             // below.
             isServer = new WcmISServer( sLibraryName, dataStore, locale );

             if (sObjectId == null) throw  new WcmException(clientLocale,
				                                                    "server.WcmGetISContentServlet.invalidQueryStringParameters",
														            "Invalid query string parameter: The {0} is required.","id" );

             // A non-numeric id throws NumberFormatException, which is reported through
             // reportError.
             objectId = new Long( sObjectId );

             if (sObjectType == null) throw  new WcmException(clientLocale,
				                                                      "server.WcmGetISContentServlet.invalidQueryStringParameters",
                                                                      "Invalid query string parameter: The {0} is required.","objectType" );

             // Only the objectType "document" is accepted.
             if (sObjectType.compareTo("document") != 0 ) throw  new WcmException(clientLocale,
				                                                              "server.WcmGetISContentServlet.invalidObjectTypeParameter",
                                                                              "Invalid query string parameter: The {0} object type is not supported.",sObjectType );

			 // Page order: pageNumber unless it is missing, empty or 0, then page, then 1.
			 // Non-numeric values throw, and negative values pass through unchanged.
			 if (sPageNumber == null  || sPageNumber.length() == 0) // default value.
			 {
                if (sPage != null && sPage.length() > 0) // fall back to the page parameter.
			       pageNumber = new Integer(sPage).intValue();

                else    // otherwise use page 1.
 	               pageNumber = 1;
			 }

 		     else // If pageNumber exists and is 0, then check the page variable.
		     {
                pageNumber = new Integer(sPageNumber).intValue();
                if (pageNumber == 0)
		        {
                   if (sPage != null && sPage.length() > 0) // fall back to the page parameter.
  			             pageNumber = new Integer(sPage).intValue();
                   else // otherwise use page 1.
                         pageNumber = 1;
		        }
		     }
             bGetAllPages = true;
             // Only the exact string "true" enables ignoreRedirect.
             bIgnoreRedirect = (sIngoreRedirect != null  &&  sIngoreRedirect.equals("true") ? true : false);
		  }
		  catch (Exception e)
	      {
		       // Wraps every failure above, including the WcmExceptions thrown here, in a
		       // getContentFailed exception.
		       reportError(e,clientLocale);
	      }
	   }

      // -----------------------------------------------------------------------

      /**
       * Verifies that we have a valid IS credentials object.  If not, attempts
	   * to login to the IS server and/or update the expired token.
       *
       * @return true if the connection to IS is live, otherwise false.
       */
      private boolean getConnection() throws WcmException
      // ------------------------------------------------------------------------
      {
		  try
		  {
		     Locale locale = WcmStringResources.getClientLocale( request );

			 // Credentials already stored for this IS server are reused; the login path runs only
			 // when there are none.
			 WcmISServerCredentials serverCredentials = isServer.getCredentials(locale);

             if ( serverCredentials == null )
             {
                WcmController controller = new WcmISController();
                controller.configurePage( application, request );

                boolean bExplicitLoginRequired = false;
                WcmServerCredentials wpCredentials = dataStore.getServerCredentials();

                if ( wpCredentials == null )
                {
                   bExplicitLoginRequired = true;
                }
                else
                {
                   // Build an IS token out of the current client session.
                   String token = getTokenFromCurrentSession( wpCredentials,controller );
                   serverCredentials = new WcmISServerCredentials( isServer,token );
                   if ( serverCredentials.isValid() )
                   {
                      isServer.setCredentials( serverCredentials,locale );
                   }
                   else
                   {
                      bExplicitLoginRequired = true;
                   }
                }

                if ( bExplicitLoginRequired )
                {
                  // Sets the current server so that the controller's login handling applies to
                  // this library's server.
                  WcmISServer.setCurrentServerName( isServer.getServerName(),dataStore );

                  // A false result means the controller has answered the request itself, so the
                  // caller must stop.
                  boolean bNoRedirect = controller.handleEvent( application, request, response );
                  if ( !bNoRedirect ) return false;

                  // After a successful login the controller is expected to have stored the
                  // credentials on isServer.
                  serverCredentials = isServer.getCredentials( locale );
                  if ( serverCredentials == null )
   		          {
                      System.out.println( "controller.handleEvent() returned true but IS credential is not available." );
                      return false;
		          }
               }
            }
            wrapper = serverCredentials.getISRAWrapper();
		  }
		  catch (Exception e)
	      {
		       reportError(e,clientLocale);
	      }
          // Reached only without an exception, because reportError always throws.
          return true;
      }
      // -----------------------------------------------------------------------

      /**
       * Uses the isServer and the documentID to verify that the document
	   * exists. If it does, retrieves properties such as MimeType and
	   * totalPages, which are required downstream.
       *
       */
      private void getDocumentProperties()  throws WcmException
      // ------------------------------------------------------------------------
      {
          String results;
          String id = objectId.toString();

         // First verify that this document exists.  If it does not, an exception will be thrown.
		 // If it does exist, it returns the IS's MimeType string and totalPages for the document.

          try
          {
            results = wrapper.getDocumentProperties(id);
            // A null result or one beginning with "!" is treated as a missing document.
            if (results == null || results.startsWith("!"))
		      {
                  throw new WcmException(clientLocale,
                                         "server.WcmGetISContentServlet.ISDocumentDoesNotExist",
										 "Document with ID {0} does not exist.", id );
	          }
		      Document docObj = WcmXMLUtil.getDocumentFromString(results); // doc should be a Document Node.
              Element docNode = docObj.getDocumentElement();
              sMimeType = docNode.getAttribute("mimeType");
              // DOM getAttribute returns "" for an absent attribute, so a missing totalPages or
              // docType throws NumberFormatException here.
              totalPages = Integer.parseInt(docNode.getAttribute("totalPages"));
              int docType = Integer.parseInt(docNode.getAttribute("docType"));
              // Pages above totalPages are rejected. Values below 1 are not checked here.
              if (totalPages < pageNumber)  // out of range
	          {
 		           throw new WcmException(clientLocale,
										         "server.WcmGetISContentServlet.PageOutOfRange",
                                                 "The page you requested is out of range");
              }
              // Drops MIME parameters, so "image/tiff; name=x" becomes "image/tiff".
              if (sMimeType != null) // strip any parameters following ";" from the MimeType.
			  {
                 int inx = sMimeType.indexOf(";");
			     if (inx >= 0) sMimeType = sMimeType.substring(0,inx);
			  }
			  if (sMimeType == null || sMimeType.length() == 0) // may not have had a mimetype,
			  {                                               // so convert docType to mimeType.
                 // Only these docType codes get a fallback; any other leaves sMimeType empty and
                 // the caller reports an unknown MIME type.
                 if (docType == 0) sMimeType = "image/tiff";
                 else if (docType == 51 || docType == 49) sMimeType = "application/x-cold";
			  }
		  }
	      catch (Exception e)
	      {
		       reportError(e,clientLocale);
	      }
       }
       // -----------------------------------------------------------------------

      /**
       * Retrieves the requested page of content from the IS server and streams
	   * it out to the client.
       *
       */
      private void getDocumentContent()  throws WcmException
      // ------------------------------------------------------------------------
      {
          try
	      {
            String pageNumber = new Integer(this.pageNumber).toString();
    	    String id = objectId.toString();
            TransportInputStream tStream = wrapper.getDocumentContent(id,pageNumber);
            // The Content-Type comes from the content stream, not from the mimeType found in
            // getDocumentProperties.
            String mimeType = tStream.getMimeType();
            streamContentToBrowser( tStream,mimeType); // display this page.
		  }
	      catch (Exception e)
	      {
		       System.out.println("Exception in WcmISGetContentServlet.getDocumentContent: " + e);
		       reportError(e, clientLocale);
	      }
       }
       // -----------------------------------------------------------------------

      /**
       * Streams a single IS document to the client's servlet stream.
       *
	   * @param inStream the TransportInputStream (containing the document content) to send to the client.
	   * @param sMimeType the MimeType of the document.
       */
      private void streamContentToBrowser( TransportInputStream inStream, String sMimeType ) throws IOException
      // ------------------------------------------------------------------------
      {
         String filename = inStream.getFilename();
         int contentLength = (int) inStream.getContentSize();
         // Nothing has been written yet, so the headers set next still take effect.
         ServletOutputStream outStream = response.getOutputStream();
	     try
	     {
	        transferHeaders( filename,contentLength,sMimeType,response );
	        transferContent( inStream, outStream );
	     }
	     finally
	     {
	        // If transferContent failed, it has already closed both streams.
	        try
	        {
	           outStream.close();
	        }
	        finally
	        {
	           inStream.close();
	        }
	     }
       }

      // -----------------------------------------------------------------------

      /**
       * Transfers the headers the user's browser needs to display the document.
       *
       * @param filename the filename of the document.
       * @param contentLength the length of the document content in bytes.
       * @param sMimeType the mime type of the document.
       * @param response the HTTP response
       */
      private void transferHeaders( String filename,
                                            int      contentLength,
                                            String   sMimeType,
                                            HttpServletResponse response )
      // --------------------------------------------------------------------------------
      {
	     if ( bDownloadMode )
	     {
  	        // Download mode forces a generic type and an attachment disposition, so the browser
  	        // saves the file instead of displaying it.
  	        sMimeType = "application/octet-stream";
            if ( filename != null && filename.length() > 0 )
		    {
               response.addHeader( "Content-Disposition", new StringBuffer().append("attachment;filename=").append(filename).toString());
            }
         }
         //
         // Not in download mode - user should be able to save as filename.
         // but wants to be able to display the contents in the browser
         else if ( filename != null && filename.length() > 0 )
         {
            // Without "attachment", the browser may display the content but suggests the filename
            // when the user saves it.
            response.addHeader( "Content-Disposition", new StringBuffer().append("filename=").append(filename).toString());
         }
         response.setContentType( sMimeType );
         response.setContentLength( contentLength );
	  }

      // -----------------------------------------------------------------------

      /**
       * Transfers the document content to the client's browser.
       *
       * @param inStream the stream to be sent to the client
       * @param outStream the stream to the client
       */
      private static void transferContent( InputStream inStream, OutputStream outStream )
      // --------------------------------------------------------------------------------
      {
         try
         {
            // A context init parameter named "chuckSize". A missing or non-numeric value throws
            // NumberFormatException, which this catch block does not handle.
            String chuckSize = application.getInitParameter( "chuckSize" );
            int Size = Integer.parseInt(chuckSize);

	        byte nextBytes[] = new byte[Size];
	        int nBytesRead = 0;
	        // Writes before it reads, so the first pass writes zero bytes and the -1 end marker is
	        // never written.
	        while ( nBytesRead != -1 )
	        {
               outStream.write( nextBytes, 0, nBytesRead );
	           nBytesRead = inStream.read( nextBytes );
	        }
         }
         catch ( IOException e )
         {
	        // The IOException is not rethrown, so the caller continues as if the transfer had
	        // completed.
	        System.out.println(e);
	        try
	        {
	           outStream.close();
	           inStream.close();
	        }
	        catch ( IOException ex )
	        {
	        }
         }
      }
      // -----------------------------------------------------------------------

      private static void reportError( Exception e, Locale locale ) throws WcmException
      // ------------------------------------------------------------------------
      {
         WcmException ex;
         // The original message is HTML-escaped because the message template contains <br> and is
         // rendered into the error page.
         ex = new WcmException(locale,
					"server.WcmGetISContentServlet.getContentFailed",
					"Getting IS document content has failed.<br>{0}",
					escapeHtml( e.getMessage() ) );
            ex.setTargetException(e);
            throw ex;
      }

      /**
       * Returns null for null. For example, "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
       */
      private static String escapeHtml( String s )
      {
         if ( s == null ) return null;
         StringBuffer buf = new StringBuffer( s.length() );
         for ( int i = 0; i < s.length(); i++ )
         {
            char c = s.charAt( i );
            switch ( c )
            {
               case '&':  buf.append( "&amp;" );  break;
               case '<':  buf.append( "&lt;" );   break;
               case '>':  buf.append( "&gt;" );   break;
               case '"':  buf.append( "&quot;" ); break;
               case '\'': buf.append( "&#39;" );  break;
               default:   buf.append( c );
            }
         }
         return buf.toString();
      }

     /**
       * Prints an error message that indicates an error occurred while
	   * retrieving a document from a document server.
	   *
       * @param e the exception.
       */
      private void renderException(Locale locale, Exception e)
      {
         try
         {
            // The localized message is also sent in a response header for clients that do not
            // parse the HTML.
            response.setHeader( "GetISContent-Error", e.getLocalizedMessage() );
            response.setContentType( "text/html" );
            // getWriter throws IllegalStateException if getOutputStream was already called for
            // this response; that case ends in the catch below.
            PrintWriter out = response.getWriter();

            // Render the starting HTML.
            out.println( "<html>\n" );
            out.println( new StringBuffer().append("<head><title>").append(wsErrorPageTitle.toString(locale)).append("</title></head>\n").toString() );
            // With the base href, the relative stylesheet and the links in the message box resolve
            // against the application root.
            out.println( new StringBuffer().append("<base href='").append(sBaseURL).append("/'>\n").toString() );
            out.println( new StringBuffer().append("<link rel='stylesheet' href='").append(sBaseURL).append("/css/Wcm.css' type='text/css'>\n").toString());
            out.println( "<body class='wcmBody'>\n" );
            out.println( "<br>\n" );
            out.println( "<br>\n" );
            out.println( "<br>\n" );

            // Render the error message box.
            WcmErrorMessageBox box = new WcmErrorMessageBox( request, dataStore, e );
            // Outside download mode the box offers a close link; in download mode it offers a
            // return link instead.
            if ( !bDownloadMode )
            {
               box.setShowCloseAnchor( true );
               box.setShowReturnAnchor( false );
            }
            else
            {
               box.setShowReturnAnchor( true );
            }
            box.render( out );

            // Render the ending HTML.
            out.println( "</body>\n" );
            out.println( "</html>" );
         }
         catch( Exception ex )
         {
            ex.printStackTrace();
         }
      }

     // -----------------------------------------------------------------------
     // -----------------------------------------------------------------------
     }
     // End Class GetContentRequest

   /**
    * Create a token for the current session.
    *
    * @param cred WcmServerCredentials object from current session
    * @param controller the controller supplying the user token policy
    * @return String token
    */
   public static String getTokenFromCurrentSession( WcmServerCredentials cred, WcmController controller ) throws Exception
   // ----------------------------------------------------------------
   {
      UserTokenPolicyInterface utp = controller.getUserTokenPolicy();
      WcmRequestMap rMap = new WcmRequestMap();
      String appId = cred.getAppId();
      rMap.put( "appId", appId );

      String user = cred.getUserShortName();
      String password = cred.getPassword();
      // The token comes from the controller's user token policy, with the session's appId passed
      // in the request map.
      String token = utp.getUserToken( user, password, rMap, false );
      return token;
   }

}
