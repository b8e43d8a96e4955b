/*
 * Carries one proxied HTTP exchange over a plain TCP or TLS socket to the host, port and scheme
 * set up by the superclass init. The request line, headers and closing blank line are written as
 * text lines, and the status line and response headers are read back one line at a time. init must
 * run before any other call, because every read, write and stream method goes through the socket
 * it opens. close releases that socket.
 */
package com.fentanix.wcm.toolkit.server.util.proxy;

import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
   WcmHttpSocketConnection is one implemention of the WcmHttpConnection
   superclass. It is the default implementation. An alternate implementation 
   could use java.net.HttpURLConnection.
*/
class WcmHttpSocketConnection extends WcmHttpConnection
{
   private Socket socket          = null;

   void init(String httpUrl, String httpMethod, 
             String httpProtocol, String httpURIDecoration) 
        throws IOException, WcmException
   {
      super.init (httpUrl, httpMethod, httpProtocol, httpURIDecoration);

      // The scheme match ignores case, so "HTTPS" also gets a TLS socket. Any other scheme gets a
      // plain socket on the same host and port.
      if (originScheme.equalsIgnoreCase("https"))
           socket = getSSLSocket (getOriginHost(), getOriginPort());
      else socket = getSocket(getOriginHost(), getOriginPort());

      // This turns off Nagle's algorithm, so short header lines are sent at once instead of
      // waiting to be combined.
      socket.setTcpNoDelay(true);
   }

   private Socket getSocket (String host, int port)
           throws UnknownHostException, IOException
   {
      return new Socket(host, port);
   }

   private Socket getSSLSocket (String host, int port) 
           throws IOException
   {
      SocketFactory sslFact =
         SSLSocketFactory.getDefault();

      SSLSocket sslSocket = (SSLSocket) sslFact.createSocket(host, port);
      SSLParameters sslParams = sslSocket.getSSLParameters();
      // Setting the "HTTPS" identification algorithm makes the TLS handshake check that the server
      // certificate matches the host name, not only that the certificate chain is valid.
      sslParams.setEndpointIdentificationAlgorithm("HTTPS");
      sslSocket.setSSLParameters(sslParams);
      return sslSocket;
   }

   void close() throws IOException
   {
      // The superclass closes first. The socket is then nulled, so a second close skips this
      // block.
      super.close();

      if (socket != null)
      {
          socket.close();
          socket = null;
      }
   }

   /**
    * The index is ignored and each call returns the next line from the stream. Callers must
    * therefore read headers in order, one call per header.
    */
   String getHeader(int index) throws IOException
   {
      return readLine();
   }

   String getResponseMessage() throws IOException
   {
      return readLine();
   }

   void writeRequestMessage() throws IOException
   {
      // The request line always says HTTP/1.0, whatever protocol string init received.
      writeLine(method + " " + getOriginUri() + " " + "HTTP/1.0");
   }

   void writeHeader(String headerName, String headerValue) throws IOException
   {
      writeLine(headerName + ": " + headerValue);
   }

   void writeHeader() throws IOException
   {
      writeLine("");
   }

   protected OutputStream getOutputStream() throws IOException
   {
      return socket.getOutputStream();
   }

   protected InputStream getInputStream() throws IOException
   {
      return socket.getInputStream();
   }

} // end WcmHttpSocketConnection
