/*
 * Does the same proxy job through java.net.HttpURLConnection. The connection builds the request
 * line and header block itself from the method and properties set here, so the line-writing hooks
 * do nothing. Headers can only be set until the output or input stream is first fetched, because
 * that opens the connection. Response headers are read by index instead of as a sequence of lines.
 */
package com.fentanix.wcm.toolkit.server.util.proxy;

import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
   WcmHttpURLConnection is one implemention of the WcmHttpConnection
   superclass. This implementation uses java.net.HttpURLConnection.
*/
class WcmHttpURLConnection extends WcmHttpConnection
{
   private HttpURLConnection urlConn = null;

   void init(String httpUrl, String httpMethod, 
             String httpProtocol, String httpURIDecoration)
                 throws IOException, WcmException
   {
      super.init(httpUrl, httpMethod, httpProtocol, httpURIDecoration);

      // Uses the url field filled in by super.init, so that call has to come first.
      urlConn = (HttpURLConnection) url.openConnection();

      // Output must be enabled for getOutputStream to work, so that a request body can be
      // forwarded.
      urlConn.setDoOutput(true);
      urlConn.setDoInput(true);
      urlConn.setUseCaches(false);
      urlConn.setAllowUserInteraction(false);

      // HttpURLConnection rejects a method name it does not support with a ProtocolException.
      urlConn.setRequestMethod(httpMethod);  
   }

   void close() throws IOException
   {
       super.close();
       if (urlConn != null)
       {
           urlConn.disconnect();
           urlConn = null;
       }
   }


   String getHeader(int index) throws IOException
   {
       String strHeader;
       String strHeaderValue;

       // A null key, as happens past the last field, gives an empty string instead of a "Name:
       // value" line.
       strHeader = urlConn.getHeaderFieldKey(index);
       if (strHeader != null) 
       {
            strHeaderValue = urlConn.getHeaderField(index);
            strHeader = strHeader + ": " + strHeaderValue;
       }
       else strHeader = "";

       return strHeader;
   }

   String getResponseMessage() throws IOException
   {
        // Header field 0 holds the status line
        return urlConn.getHeaderField(0);
   }

   /**
    * HttpURLConnection writes the request line itself from the URL and the method set in init.
    */
   void writeRequestMessage()
   {
        // Nothing has to be written here
        return;
   }

   void writeHeader(String headerName, String headerValue)
   {
       // Must be called before the connection opens, or HttpURLConnection throws an
       // IllegalStateException.
       urlConn.setRequestProperty(headerName, headerValue);
   }

   void writeHeader()
   {
        // Nothing has to be written here
   }

   protected OutputStream getOutputStream() throws IOException 
   { 
       return urlConn.getOutputStream();
   }
       

   protected InputStream getInputStream() throws IOException
   {
       // For an error status, HttpURLConnection throws an IOException here instead of returning
       // the body.
       return urlConn.getInputStream();
   }

} // end WcmHttpURLConnection
