package com.fentanix.wcm.toolkit.server.util.proxy;

import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 Proxies HTTP requests to the content server of the current session. Usage of this
 class is:

  <br><code>ServletContext application = request.getServletContext();
  <br>WcmHttpReverseProxy proxy = new WcmHttpReverseProxy(application, request);
  <br>if (proxy.getFailure() != null) {
  <br>&nbsp;&nbsp<b>Handle proxy creation failure
  <br>} else {
  <br>&nbsp;&nbsp;proxy.forwardProxyRequest(request);
  <br>&nbsp;&nbsp;proxy.returnProxyResponse(response);
  <br>} finally {
  <br>&nbsp;&nbsp;proxy.close();
  <br>}
  <br></code>
    
 close() should never be skipped.
*/

public class WcmHttpReverseProxy
{
   private Session session = null;
   private String originHost = null;
   private String originUri = null;
   private String originUrl = null;
   private WcmHttpConnection httpConn = null;
   private String failure = null;
   private boolean requestBodyNotRead = true;
   private String debugStart = null;
 
   /**
    * Never throws; a failed credential check is only reported through getFailure(), which the
    * caller must check.
    */
   public WcmHttpReverseProxy (ServletContext application, 
                                HttpServletRequest request)
   {
      this(application, request, null);
   }

   /**
        debugStart (which is normally null) is used as a prefix for
        debug output written to System.out; null disables that output.
     */
   public WcmHttpReverseProxy (ServletContext application, 
                                HttpServletRequest request, 
                                String debugStart)
   {
      this.debugStart = debugStart;
      try 
      {
          verifyCredentials(application, request);
          if (debugStart != null) System.out.println(
               debugStart + ": verifyCredentials passed");
      }
      catch (WcmException w) 
      { 
          failure = w.getLocalizedMessage();
          if (debugStart != null) System.out.println(
               debugStart + ": verifyCredentials failed with:" + failure);
      }
   }

   /**
    * Only the first call opens a connection; later calls ignore url and keep the existing one.
    */
   public void initHttpConnection(String url, HttpServletRequest request) 
                 throws IOException, WcmException
   {
        if (httpConn == null)
        {
           // Currently only the socket mechanism is used.
           httpConn = new WcmHttpSocketConnection();
           httpConn.init(url, request.getMethod(), request.getProtocol(),
                         getURIDecoration(request));
        }
   }

   /**
    * Both the stored credentials and their session must exist; either being null becomes a
    * WcmException.
    */
   private void verifyCredentials(ServletContext application, 
                                  HttpServletRequest request)
                             throws WcmException
   {
      WcmDataStore ds = WcmDataStore.get(application, request);
      WcmServerCredentials cred = 
         (WcmServerCredentials) ds.getValue("global.userCredentials");

      if (cred == null) throw new WcmException(
         "server.WcmHttpReverseProxy.credentialsNotAvailable",
         "Web Proxy: Credentials are not available.");

      // Get the Session
      session = cred.getSession();
      if (session == null) throw new WcmException(
         "server.WcmHttpReverseProxy.sessionNotAvailable",
         "Web Proxy: Session is not available.");
   }

   public void forwardProxyRequest (HttpServletRequest request)
           throws IOException, WcmException
   {
      WcmHttpProxyRequest proxyRequest = 
         new WcmHttpProxyRequest(request, debugStart);

      proxyRequest.readHeaders(this);
      proxyRequest.writeHeaders(this);
      // Set requestBodyNotRead to false before writeBody because
      // writeBody might throw an exception.
      requestBodyNotRead = false;
      // httpConn is only assigned in initHttpConnection, so that must have run before the body is
      // written.
      proxyRequest.writeBody(httpConn);
   }

   public void returnProxyResponse (HttpServletResponse response)
           throws IOException, WcmException
   {
      WcmHttpProxyResponse proxyResponse = 
         new WcmHttpProxyResponse(response, debugStart);

      proxyResponse.readHeaders(httpConn);
      proxyResponse.writeHeaders();
      proxyResponse.writeBody(httpConn);
   }

   /**
    * Nulling httpConn makes repeated close() calls harmless and lets initHttpConnection open a new
    * connection afterwards.
    */
   public void close() throws IOException
   {
      if (httpConn != null)
      {
          httpConn.close();
          httpConn = null;
      }
      if (debugStart != null) System.out.println(
          debugStart + ": WcmHttpReversProxy.close");
   }

   public String getRemoteServerUrl()
   { 
     return session!=null? session.getRemoteServerUrl() : null; 
   }

   public String getContentDownloadUrl()
   { 
     return session!=null? session.getRemoteServerDownloadUrl() : null; 
   }

   public String getContentUploadUrl()
   { 
     return session!=null? session.getRemoteServerUploadUrl() : null; 
   }

   public String getFailure()
   { 
     return this.failure; 
   }

   /**
    * Stays true until forwardProxyRequest starts writing the body, and stays false even if
    * writeBody then fails.
    */
   public boolean getRequestBodyNotRead()
   {
       return requestBodyNotRead;
   }

   Session getSession()
   { 
     return this.session; 
   }

   WcmHttpConnection getHttpConnection()
   { 
     return this.httpConn; 
   }

   /**
    * GET passes its query string, other methods their path info and query string (an upload names
    * its object store and document there); either may be null.
    */
   private String getURIDecoration (HttpServletRequest request)
   {
      if (request.getMethod().equalsIgnoreCase("GET"))
           return request.getQueryString();
      else if (request.getQueryString() != null)
           return (request.getPathInfo() == null ? "" : request.getPathInfo()) + "?" + request.getQueryString();
      else return request.getPathInfo();
   }

} // end WcmHttpReverseProxy
