package com.fentanix.wcm.api.impl.content;

import com.fentanix.wcm.api.Annotation;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.RpcContext;
import com.fentanix.wcm.api.impl.SessionImpl;
import com.fentanix.wcm.api.impl.WcmString;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;

//
// ContentSave uploads a content element of a document or annotation
// to the remote upload servlet configured for the session.
//
// The upload is done over a raw socket with a hand-built HTTP request,
// sending the body with chunked transfer encoding.
//
public class ContentSave
{
   //*** CONSTANTS

   private static final int BUF_SIZE = 8192;                // buffer size for all I/O
   private static final int CHUNKED_BUF_SIZE = 8192;        // buffer size for transfer-encoding=chunked

   private static final int DEFAULT_HTTP_PORT = 80;
   private static final int DEFAULT_HTTPS_PORT = 443;
   private static final String HTTPS_PROTOCOL = "HTTPS";

   private static final int CR_CODE = '\r';
   private static final int LF_CODE = '\n';
   private static final String CRLF = "\r\n";               // HTTP line terminator

   // special header in the request which carries extra XServlet parameters
   private static final String X_OBJECTSTORE_ID = "X-ObjectStore-Id";
   private static final String X_DOCUMENT_ID = "X-Document-Id";
   private static final String X_PARAMETERS = "X-Parameters";
   private static final String X_UNKNOWN = "unknown";   // filler for missing file type

   private static final String HTTP_DEFAULT_CHARSET = "ISO8859_1";
   private static final String SSL_SOCKET_CLASS = "org.apache.soap.util.net.SSLUtils";
   private static final String SSL_SOCKET_BUILDER = "buildSSLSocket";

   //*** DATA MEMBERS

   private ResponseStatus status = null;
   private String location;

   private static Method shutdownOutput = null;
   static {
      try {
         // look up Socket.shutdownOutput reflectively, if the runtime has it
         shutdownOutput = Socket.class.getMethod("shutdownOutput",null);
      } catch (Exception x) {
         // The lookup failure is only logged. The field stays null.
         ExceptionUtil.logCatch(x);
         shutdownOutput = null;
      }
   }

   //*** METHODS

   private static final Logger logger = Logger.getLogger(ContentSave.class);

   public void saveContent(RpcContext gc)
   {
      SessionImpl thisSession      = gc.getSessionForCredentials();
      SessionImpl config           = gc.getSessionForConfiguration();
      String proxyHost             = config.getProxyHost();
      int proxyPort                = config.getProxyPort();

      BaseObjectImpl obj           = gc.getTargetBaseObject();
      String did = null;
      String aid = null;
      if (obj instanceof Annotation) {
         aid = obj.getIdLocally();
      }
      else if (obj instanceof Document) {
         did = obj.getIdLocally();
      }
      String osid                  = obj.getObjectStoreIdLocally();
      String token                 = thisSession.getToken();
      String servletURL            = config.getRemoteServerUploadUrl();
      // Only the first element of the contentElements vector is uploaded.
      TransportInputStream content = (TransportInputStream)((java.util.Vector) gc.getNamedParameter("contentElements")).get(0);
      boolean checkin              = ((Boolean) gc.getNamedParameter("doCheckin")).booleanValue();
      boolean classify             = ((Boolean) gc.getNamedParameter("AutoClassify")).booleanValue();

      // throw an exception if any mandatory inputs are missing
      if (did==null || did.length()==0) {
         // An annotation supplies aid and a document supplies did. Any other target, or an empty
         // id, is rejected.
         if (aid==null || aid.length()==0) {
            String msg = WcmString.localize(thisSession.getLocale(), "api.ContentSave.badObjID", "ContentSave: missing or bad object ID parameters");
            IllegalArgumentException x = new IllegalArgumentException(msg);
            logMe(x);
            throw x;
         }
      }
      // Content element numbers start at 1. A number below 1 is rejected.
      if (osid==null || osid.length()==0  ||
          token==null || token.length()==0  ||
          servletURL==null || servletURL.length()==0  ||
          content==null || content.getContentElement()<1 )
      {
            String msg = WcmString.localize(thisSession.getLocale(), "api.ContentSave.missingParam", "ContentSave: missing or bad parameters");
            IllegalArgumentException x = new IllegalArgumentException(msg);
            logMe(x);
            throw x;
      }

      if (!checkin)
         classify = false;    // autoclassify is only valid when doing checkin

      status = null;         // reset for a new execution
      // location names the current I/O step. An IOException message reports it, and "??" means no
      // step was reached yet.
      location = "??";       // current i/o transaction


      try {
         saveViaSocket(gc,osid,did,aid,token,servletURL,content,
                       thisSession, config, proxyHost, proxyPort,
                       checkin, classify);
      } catch ( IOException x ) {
         ExceptionUtil.logCatch(x);
         Locale locale = thisSession.getLocale();
         throw new BaseRuntimeException(WcmString.localize(locale, "api.ContentSave.ioException", "ContentSave {0}: {1}", location, x.toString()));

      }

      // let the response status raise any error reported by the server

      Locale locale = thisSession.getLocale();
      // status is always set here: reading a response either sets it or throws. check raises the
      // error the server reported, if any.
      status.check("ContentSave", locale);
      return;
   }


   //--------------------------------------
   //
   // Uploads the content over a raw socket, using chunked transfer
   // encoding so the content length need not be known in advance.
   //

   private void saveViaSocket(RpcContext gc, String osid, String did, String aid, String token, String servletURL,
                              TransportInputStream content,
                              SessionImpl sessionForCredentials, SessionImpl config, String proxyHost, int proxyPort,
                              boolean checkin, boolean classify) throws IOException
   {
      java.util.Hashtable moreHeaders    = config.getTransportHeaders();
      Socket sock                        = null;
      OutputStream os                    = null;
      InputStream is                     = null;

      String fileType                    = null;
      String fileName                    = null;

      fileType =  content.getMimeType();
      fileName =  fetchFilename(content, sessionForCredentials);   // may be null or w/o extension
      content.getContentSize();

         location = "new.URL";
         StringBuffer serverURL  = new StringBuffer(servletURL);
         serverURL.append("?obsid=").append(ArgCoding.encode(osid,false));
         // only one of the document and annotation ids is set
         if (did != null)
            serverURL.append("&docid=").append(ArgCoding.encode(did,false));
         else if (aid != null)
            serverURL.append("&annoid=").append(ArgCoding.encode(aid,false));
         // the element number is only sent when it is not the first one
         if (content.getContentElement() > 1 )
            serverURL.append("&elem=").append( java.lang.Integer.toString(content.getContentElement()));

         URL url = null;
         try {
            url = new URL(serverURL.toString() );
         } catch (MalformedURLException x) {
            ExceptionUtil.logCatch(x);
            Locale locale = sessionForCredentials.getLocale();
            throw new BaseRuntimeException(WcmString.localize(locale, "api.ContentRetrieval.malformedUrl", "ContentRetrieval: invalid server URL: {0}", servletURL));
         }

         // open a TCP/IP socket to the server, or to the proxy if one is configured
         boolean httpSecure = url.getProtocol().equalsIgnoreCase (HTTPS_PROTOCOL);  // true if https:
         int portRequested = url.getPort();
         // -1 means the URL names no port, so the scheme's default is used.
         if (portRequested == -1)
            portRequested = httpSecure? DEFAULT_HTTPS_PORT : DEFAULT_HTTP_PORT;
         String hostToUse = url.getHost();
         int portToUse = portRequested;
         // The proxy is used only when both a non-empty host and a positive port are set.
         // Otherwise the connection goes straight to the URL's host.
         final boolean useProxy = (proxyHost != null && proxyHost.length()>0 )  && (proxyPort > 0) ;
         if (useProxy) {
            hostToUse = proxyHost;
            portToUse = proxyPort;
         }

         if (httpSecure) {
            try {
            // reflectively invoke method buildSSLSocket

            Class<?> sslSock = Class.forName(SSL_SOCKET_CLASS);
            // The SSL socket is built reflectively from the class named in SSL_SOCKET_CLASS.
            Method buildSSLSock = sslSock.getMethod (SSL_SOCKET_BUILDER, new Class[] {
              String.class, int.class, String.class, int.class} );
            Object retVal = buildSSLSock.invoke(null, new Object []{ url.getHost(), new Integer(portRequested), useProxy? proxyHost : null, new Integer(useProxy? proxyPort : 0)} );
            sock  = (Socket) retVal;

            }
            catch (Exception x) {
                // Any failure here, including a missing class, becomes a BaseRuntimeException
                // rather than an IOException. It therefore carries no location.
                ExceptionUtil.logCatch(x);
                Locale locale = sessionForCredentials.getLocale();
                throw new BaseRuntimeException(WcmString.localize(locale,
                    "api.ContentSave.buildSSLSocket",
                    "ContentSave error in setting up for HTTPS protocol: {0}",
                    x.toString())); }
         }
         else {
            location = "new.Socket";
            sock = new Socket( hostToUse, portToUse);
         }

         // Nagle's algorithm is turned off so the header and each chunk are sent without waiting
         // to coalesce.
         try {
         sock.setTcpNoDelay (true);
         sock.setKeepAlive (true);  // lets a lost connection be detected

         // hand-build the HTTP request header

         StringBuffer sbHeader = new StringBuffer(600);
                                   // Through a proxy the request line carries the absolute URL.
                                   // Directly to the server it carries only the path and query.
                                   sbHeader.append("POST ").append(useProxy? url.toString() : url.getFile()).append(" HTTP/1.1").append(CRLF);
                                   // The port is always written, even when it is the default 80 or
                                   // 443.
                                   appendHeader( sbHeader,"Host",  new StringBuffer().append(url.getHost()).append(':').append(portRequested).toString());
                                   appendHeader( sbHeader,"Accept",  "*/*" );
                                   appendHeader( sbHeader,"User-Agent",  "FileNET WCM ContentSave 1.0" );
                                   appendHeader( sbHeader,"X-Authorization",  token );
         String params =  new StringBuffer().append("elem=").append(content.getContentElement()).toString();
         if (checkin) {
            params = new StringBuffer().append(params).append("; checkin").toString();
            if (classify) {
               params = new StringBuffer().append(params).append("; autoclassify").toString();
            }
         }
         String appId = gc.getAppId();
                                   // For example, element 2 with checkin and classify gives
                                   // "elem=2; checkin; autoclassify; appId=" followed by the app
                                   // id.
                                   appendHeader( sbHeader,X_PARAMETERS,  new StringBuffer().append(params).append("; appId=").append(appId).toString());
                                   // The server closes the connection after its response. The
                                   // socket is not reused.
                                   appendHeader( sbHeader,"Connection",  "close" );

         // send any extra headers from the session's transport headers table

         if (moreHeaders != null && moreHeaders.size() > 0) {
            location = "moreHeaders.keys";
            java.util.Enumeration enum2 =  moreHeaders.keys();
            while (enum2.hasMoreElements()) {
               location = "keys.nextElement";
               String theKey = (String) enum2.nextElement();
               location = "setRequestProperty.keys";
                                   appendHeader( sbHeader,theKey,  (String) moreHeaders.get(theKey)); }
         }

         if (fileName != null && fileName.length() > 0)
                                   appendHeader( sbHeader,"Content-Disposition",  new StringBuffer().append("attachment; filename=").append(ArgCoding.encode(fileName,false)).toString());  // must be encoded
         // A missing MIME type is sent as "unknown", so a Content-Type header is always present.
         if (fileType==null || fileType.length() == 0)
                                   fileType = X_UNKNOWN;
                                   appendHeader( sbHeader,"Content-Type",  fileType);

         // build and send the HTTP header

                                   int offset = 0;
                                   // Chunked encoding is why no Content-Length header is sent.
                                   appendHeader( sbHeader,"Transfer-Encoding",  "chunked");

                                   sbHeader.append(CRLF);    // end of header

         location = "sock.getOutputStream";
         os = sock.getOutputStream();
         location = "sock.getInputStream";
         is = sock.getInputStream();

         location = "new.BufferedInputStream";
         // The content stream is buffered so the chunk reads of up to 8192 bytes are served from
         // memory.
         InputStream bufferedContent =  new BufferedInputStream (content);
         location = "write.header";
                                    // Header bytes are encoded as ISO-8859-1. Characters outside
                                    // that set become '?'.
                                    os.write ( sbHeader.toString().getBytes(HTTP_DEFAULT_CHARSET) );        // send prolog
         sendBodyChunked(bufferedContent,os,is,sessionForCredentials); // until HTTP chunked trailer

         // read the response values -- including the status at the end of any 100 (CONT) responses
         if (status == null || status.getCode() == 100 ) {
            String s =  readResponse( is );
            parseResponse( s,sessionForCredentials);
            if (status.getCode() == 100 ) {

               // read the final status that follows a 100 response
               s = readResponse(is );
               parseResponse(s,sessionForCredentials);
         }}

         } finally {
           sock.close();
         }

      return;
   }
   //--------------------------------------

   private void saveViaURLConnection ( String osid, String did, String aid,
                                       TransportInputStream content,
                                       SessionImpl sessionForCredentials, SessionImpl config, String proxyHost, int proxyPort,
                                       boolean checkin, boolean classify) throws IOException
   {
      java.util.Hashtable moreHeaders  = config.getTransportHeaders();
      String token                       = sessionForCredentials.getToken();
      String servletURL                = config.getRemoteServerDownloadUrl();
      HttpURLConnection urlConnection = null;
      long fileLength                  = 0;
      String fileType                  = null;
      String fileName                  = null;

      fileType =  content.getMimeType();
      fileName =  fetchFilename(content, sessionForCredentials);   // may be null or w/o extension
      fileLength =  content.getContentSize();

         java.lang.StringBuffer serverURL  = new java.lang.StringBuffer(servletURL);
         serverURL.append("?obsid=").append(ArgCoding.encode(osid,false));
         if (did != null)
            serverURL.append("&docid=").append(ArgCoding.encode(did,false));
         if (aid != null)
            serverURL.append("&annoid=").append(ArgCoding.encode(aid,false));
         // the element number is only sent when it is not the first one
         if (content.getContentElement() > 1 )
            serverURL.append("&elem=").append( java.lang.Integer.toString(content.getContentElement()));

         java.net.URL url = null;
         try {
            url = new java.net.URL(serverURL.toString() );
         } catch (MalformedURLException x) {
            ExceptionUtil.logCatch(x);
            Locale locale = sessionForCredentials.getLocale();
            throw new BaseRuntimeException(WcmString.localize(locale, "api.ContentRetrieval.malformedUrl", "ContentRetrieval: invalid server URL: {0}", servletURL));
         }


         location = "openConnection";
         urlConnection = (HttpURLConnection) url.openConnection();
         urlConnection.setDoInput(true);
         urlConnection.setDoOutput(true);
         urlConnection.setUseCaches(false);

         // create the expected required HTTP headers

         location = "setRequestProperty";
         urlConnection.setRequestProperty("X-Authorization",  token );
         urlConnection.setRequestProperty(X_OBJECTSTORE_ID, ArgCoding.encode(osid,false));
         urlConnection.setRequestProperty(X_DOCUMENT_ID, ArgCoding.encode(did,false));
         String params  = new StringBuffer().append("elem=").append(content.getContentElement()).toString();
         if (checkin) {
            params = new StringBuffer().append(params).append("; checkin").toString();
            if (classify) {
               params = new StringBuffer().append(params).append("; autoclassify").toString();
         }}
         String appId = "myAppId";
         urlConnection.setRequestProperty(X_PARAMETERS,  new StringBuffer().append(params).append("; appId=").append(appId).toString());

         // additional headers in the session's transport headers table
         if (moreHeaders != null && moreHeaders.size() > 0) {
            location = "moreHeaders.keys";
            java.util.Enumeration enum2 =  moreHeaders.keys();
            while (enum2.hasMoreElements()) {
               location = "keys.nextElement";
               String theKey = (String) enum2.nextElement();
               location = "setRequestProperty.keys";
               urlConnection.setRequestProperty(theKey, (String) moreHeaders.get(theKey));
         }}

         if (fileName != null && fileName.length() > 0)
            urlConnection.setRequestProperty("Content-Disposition",  new StringBuffer().append("attachment; filename=").append(ArgCoding.encode(fileName,false)).toString());
         if (fileType==null || fileType.length() == 0)
            fileType = X_UNKNOWN;
         // Unlike the socket upload, this path encodes the content type with ArgCoding.
         urlConnection.setRequestProperty("Content-Type",  ArgCoding.encode(fileType,true));

         // write the data -- WITHOUT any MIME or chunking encoding
         location = "getOutputStream";
         java.io.OutputStream os = new BufferedOutputStream( urlConnection.getOutputStream() );
         sendBody(content,os,fileLength,null,sessionForCredentials);
         os.close();

         int responseCode = -1;

         try {
            responseCode = urlConnection.getResponseCode();
            status = new ResponseStatus(responseCode, urlConnection.getResponseMessage());

         } catch (FileNotFoundException x) {
            // fall back to the raw HTTP status line
            ExceptionUtil.logCatch(x);
            // When the response code cannot be read, the status is built from header field 0,
            // which is the raw status line.
            status = new ResponseStatus(urlConnection.getHeaderField(0));

         }

         // The X-Status-Detail header is read only for error statuses.
         if (status.isError()) {
            // this debugging response header can be sent when errors occur in the server
            status.parseStatusDetail(urlConnection.getHeaderField( "X-Status-Detail" ));
         }
   }
   //--------------------------------------

//
// Append a header in form "Name: Value"
//
   private void appendHeader (
       StringBuffer sb,
       String header, String val )
   {
       sb .append( header ) .append( ": " ) .append( val ) .append( CRLF );
   }


   // payload send with a known length (or -1 to read until eof).
   //
   // usually, the entire request is sent to the server.
   // May break the send if the server responds in the middle of any transfer.

   private void sendBody (
        InputStream is, OutputStream os, long fileLength,
        InputStream spi, SessionImpl sessionForCredentials )
             throws IOException
   {
        // A zero-length body writes nothing and returns without a flush.
        if (fileLength==0)   // end of a zero-length file
              return;

        final int SIZE;
        int buflen = BUF_SIZE;
        long theSend = 0;                    // total bytes sent to the server so far
        // A body shorter than 8192 bytes gets a buffer of exactly its length. For example, a
        // 100-byte file uses a 100-byte buffer.
        if (fileLength < buflen && fileLength != -1 ) {
              SIZE = buflen = (int) fileLength; }
        else  SIZE = BUF_SIZE;
        location = "new.fixed";
        byte[] pBuf = new byte[buflen];      // payload buffer

        int nRead;                           // # of bytes on this read
        String spstr;                        // server's response string
        // With a known length the loop ends when exactly that many bytes were sent. With -1 it
        // ends only at EOF or on a non-100 response.
        while (theSend != fileLength) {      // must exactly use all the file while reading
            if (spi != null && spi.available() > 0) {
                location = "readResponse";
                spstr = readResponse(spi);
                location = "parseResponse";
                parseResponse(spstr,sessionForCredentials);
                if (status.getCode() != 100 )  // 100 = continue
                   break;
            }
            location = "in.read";
            nRead = is.read(pBuf,0,buflen);
            if (nRead != -1) {
               theSend += nRead;
               location = "out.write";
               os.write(pBuf,0,nRead);
            }
            else {
               // Running out of input before a known length is reached is an error. For a length
               // of -1, EOF simply ends the body.
               if (fileLength != -1) {
                  String msg = WcmString.localize(sessionForCredentials.getLocale(), "api.ContentSave.inputStreamShort", "Unexpected EOF in InputStream");
                  IOException x = new IOException(msg);
                  logMe(x);
                  throw x;
               }
               break;
            }
    }

    os.flush();
 }
   //--------------------------------------

//
// sendBodyChunked sends the body with HTTP chunked transfer encoding.
// Each chunk is framed in place in the buffer: the data is read at
// offset 6, its hex length (up to 4 digits) and CRLF are written just
// before it, and a CRLF just after it.
//


   private void sendBodyChunked ( InputStream is, OutputStream os,
        InputStream spi,
        SessionImpl sessionForCredentials
        )
             throws IOException
   {
        final int SIZE = CHUNKED_BUF_SIZE;
        final int X_SIZE = SIZE + 8;
        location = "new.chunked";
        byte[] pBuf = new byte[X_SIZE];      // payload buffer

        long sent = 0;
        int nRead;                           // # of bytes on this read
        String spstr;                        // server's response string
        while (true) {
            // The server may answer before the upload ends. Any reply other than 100 stops the
            // reading of content, but the terminating chunk is still written.
            if (spi != null && spi.available() > 0) {
                location = "readResponse chunked";
                spstr = readResponse(spi);
                location = "parseResponse chunked";
                parseResponse(spstr,sessionForCredentials);
                if (status.getCode() != 100 )  // 100 = continue
                   break;
            }
            location = "readChunked";
            // Data is read at offset 6 so that up to 4 hex digits (positions 0-3) and a CRLF (4-5)
            // fit in front of it. At most 8192 bytes, whose hex length "2000" is 4 digits.
            nRead = is.read(pBuf,6,SIZE);
            if (nRead <= 0 )
               break;
            String hi = java.lang.Integer.toHexString(nRead);
            // put the hex size in the pBuf
            int endi = 4;
            int cbhi = hi.length();
            // The hex length is right-aligned to end at position 4, so the frame starts at 4 minus
            // its digit count. For example, 300 bytes gives "12c" and starti 1.
            int starti = endi - cbhi;
            for (int ii = 0; ii < cbhi; ii++) pBuf[starti+ii] = (byte) hi.charAt(ii);
            // set the CRLFs around the data
            endi += nRead + 4;
            pBuf[4] = CR_CODE;
            pBuf[5] = LF_CODE;
            pBuf[endi-2] = CR_CODE;
            pBuf[endi-1] = LF_CODE;
            location = "writeChunked";
            // One write sends size line, data and trailing CRLF. For 300 bytes that is 3 + 2 + 300
            // + 2 = 307 bytes from position 1.
            os.write(pBuf,starti,endi-starti);
            sent += nRead;
        }

        location = "writeTerminator";
        // A zero-size chunk followed by an empty line ends the chunked body with no trailer
        // headers.
        byte[] ob = new byte[] {0x30, //'0'
                CR_CODE, LF_CODE,
                CR_CODE, LF_CODE};
        os.write (ob);
        location = "flush output";
        os.flush();
 }
   //--------------------------------------



   private String readResponse (InputStream is
                   ) throws IOException
   {
        location = "new.resp";
        byte[] pBuf = new byte[BUF_SIZE];      // payload buffer
        String s = null;
        location = "read.resp";
        // Only what a single read returns is parsed, up to 8192 bytes. The bytes are decoded with
        // the platform default charset. At end of stream null is returned, and parseResponse
        // reports it as no response.
        int nRead = is.read(pBuf);
        if (nRead > 0)
           s = new String(pBuf,0,nRead);
        return(s);
   }
   //--------------------------------------

   // parser looks for simple things in the server's response:
   // the status line and, on errors, the X-Status-Detail header.

   private void parseResponse (String s,SessionImpl sessionForCredentials) throws IOException
   {
       // normally, there is ALWAYS a response message of at least "HTTP/ 200 OK"
       if (s==null) {
          String msg =  WcmString.localize(sessionForCredentials.getLocale(), "api.ContentSave.noResponse", "No response from server");
          throw new IOException(msg); }

       // scan begin of response

       int cp2 = 0;
       int eresp =  s.length();
       char ch = s.charAt(cp2) ;
       // Leading line breaks are skipped, such as the blank line that ends a preceding 100
       // response.
       while (ch==CR_CODE || ch==LF_CODE) {  // strip all leading line breaks
             ch = s.charAt(++cp2); }

       // rest of the string presumed to be well-formed response
       int cpSep1 = s.indexOf(CR_CODE,cp2);
       if (cpSep1==-1) {
          String msg =  WcmString.localize(sessionForCredentials.getLocale(), "api.ContentSave.badResponse", "Invalid HTTP response from server");
          IOException x = new IOException(msg);
          logMe(x);
          throw x;}
       String statusLine = s.substring(cp2,cpSep1);
       status = new ResponseStatus(statusLine);

       if (status.isError()) {
           // start just after the status line
           final String extra = "X-Status-Detail";
           int cbex = extra.length();
           cp2 = cpSep1 + 2;
           int cpSep2;
           // Each header line is checked only while enough characters remain to hold the header
           // name. This keeps the substring below in range.
           while (cp2 + cbex < eresp) {
              cpSep1 = cp2;
              cpSep2 = s.indexOf(CR_CODE,cpSep1);
              if (cpSep2==-1)
                 break;
              // Lines are assumed to end in CRLF, so the next line starts two characters past the
              // CR.
              cp2 = cpSep2 +2;                        // start at the next
              if (s.substring(cpSep1,cpSep1+cbex).equalsIgnoreCase(extra)) {
                 // The +1 skips the colon after the header name. The value is trimmed of
                 // surrounding spaces.
                 status.parseStatusDetail(s.substring(cpSep1+cbex+1,cpSep2).trim()); // data if ANY trailing
                 break;
           }}
       }
       return;
   }

   //--------------------------------------

   private String fetchFilename (TransportInputStream content, SessionImpl sessionForCredentials)
   {
      final String fn =  content.getFilename();
      String       fileName         = fn;   // null ok
      // An empty filename is treated as none, so no Content-Disposition header is sent.
      if (fn == null || fn.length()==0)
         fileName = null;
      else {
         // truncate away any local directory paths
         int ffs = Math.max(fileName.lastIndexOf('/'),fileName.lastIndexOf('\\'));
         // A name ending in a separator has no file part and is rejected.
         if (ffs == fileName.length()-1) {
            String msg = WcmString.localize(sessionForCredentials.getLocale(), "api.ContentSave.badFilename", "ContentSave: the filename is invalid");
            IllegalArgumentException x = new IllegalArgumentException(msg);
            logMe(x);
            throw x;
         }
         else if (ffs >= 0) {                                        // "/myfile.xxx"
            fileName = fileName.substring(ffs+1); }
   }     return (fileName);
   }

 private static void logMe(Throwable t)
 {
    // Only logs, and only when error logging is enabled. Callers still throw the exception.
    if (logger.isErrorEnabled()) {
      logger.error(t.getClass().getName() + " - [throw] " + t.getMessage());
   }
 }
}
