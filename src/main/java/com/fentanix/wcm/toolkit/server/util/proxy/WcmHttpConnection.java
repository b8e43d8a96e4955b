package com.fentanix.wcm.toolkit.server.util.proxy;

import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * WcmHttpConnection is an abstract class that wraps an HTTP or HTTPS connection and 
 * represents the state of an HTTP/HTTPS request from the WCM servlet to a server application. 
 * WcmHttpProxyRequest and WcmHttpProxyResponse rely on a concrete subclass of
 * WcmHttpConnection, but they do not know which subclass they are dealing with.
 */
abstract class WcmHttpConnection {
    // Message header status code index, 0.
    protected static final int HTTP_RESPONSE_MESSAGE_INDEX = 0;
    
    // Start point in response headers, following message header, 1.
    static final int HTTP_HEADER_START_INDEX = 1;
   
    // Buffered output stream reference.
    protected BufferedOutputStream bos = null;
  
    // Buffered input stream reference.
    protected BufferedInputStream bis = null;
 
    // Origin server URL.
    protected URL url = null;
    
    // Origin server URL.
    protected String originUrl = null;

    // Origin server host name extracted from URL.
    protected String originHost = null;
    
    // Origin server URI extracted from URL.
    protected String originUri = null;

    // Origin server host port extracted from URL.
    protected int originPort = 0;
     
    // Protocol scheme of origin endpoint (i.e. http|https)
    protected String originScheme = WcmHttpConstants.HTTP_PROTOCOL;

    // HTTP request method (i.e., HTTP_GET, HTTP_POST)
    protected String method = null;

    // HTTP request protocol (i.e., HTTP1_0_MESSAGE_HEADER, HTTP1_1_MESSAGE_HEADER)
    protected String protocol = null;

    /**
     * Closes the buffered output and input streams of this connection.
	 *
     * @exception IOException If an I/O error occurs.
     */
	void close()
		throws IOException
	{
		// Output is closed first so buffered request bytes are flushed before the input side goes.
		// Each field is set to null so a later getBuffered call wraps a fresh stream from the
		// subclass.
		try
		{
			if (bos != null)
			{
				bos.close();
				bos = null;
			}
		}
		finally
		{
			if (bis != null)
			{
				bis.close();
				bis = null;
			}
		}
	};

    /**
     * Intializes an HTTP(s) connection.
     *
     * @param  httpUrl          HTTP URL to the destination application.
     * @param  httpMethod       HTTP request method (i.e., HTTP_GET, HTTP_POST).
     * @param  httpProtocol     HTTP request protocol (i.e., HTTP1_0_MESSAGE_HEADER, HTTP1_1_MESSAGE_HEADER).
     * @param  httpURIDecoration String containing decorations to append to URI used in request line. Will be null when no decorations supplied.
     *
     * @exception IOException If an I/O error occurs.
     */	
    void init(String httpUrl, String httpMethod, String httpProtocol, String httpURIDecoration)
        throws IOException, WcmException
    {
        // Method and protocol are stored before the URL is parsed, so they keep the new values
        // even when the URL is rejected.
        method = httpMethod;
        protocol = httpProtocol;

        try
        {
            url = new URL(httpUrl);
            originUrl = httpUrl;
            originHost = url.getHost();
            originUri = url.getFile();
            originScheme = url.getProtocol();
            if (originUri.length() == 0)
                originUri = "/";
            // Check for URI decorations
            if (httpURIDecoration != null)
            {
                // Check for trailing '/'
                boolean endsWithSlash = originUri.endsWith("/");
                // For GET a trailing slash is replaced by '?': "/app/" with decoration "a=1" gives
                // "/app?a=1". For other methods with a trailing slash the decoration's first
                // character is dropped, whatever it is: "/app/" with "/x" gives "/app/x".
                if (method.equals(WcmHttpConstants.HTTP_GET))
                {
                    if (endsWithSlash)
                        // Drop slash
                        originUri = originUri.substring(0, originUri.length()-1);
                    // GET request decorations need to start with a '?'
                    originUri = originUri + "?";
                }
                else if (endsWithSlash)
                    httpURIDecoration = httpURIDecoration.substring(1);                    
                // Append decorations to URI
                originUri = originUri + httpURIDecoration;
            }
            // URL.getPort returns -1 when no port is written, and the scheme's default port is
            // then used, with 80 only when the scheme has none.
            originPort = url.getPort();
            if (originPort <= 0)
                originPort = url.getDefaultPort();
            if (originPort <= 0)
                originPort = WcmHttpConstants.HTTP_STANDARD_PORT;
        }
        catch (MalformedURLException mue)
        {            
            // The detail of the MalformedURLException is not carried into the WcmException.
            throw new WcmException("server.WcmHttpConnection.invalidURL",
                                   "Invalid HTTP URL.");
        }
    }

	/**
	 * Reads up to bufSize bytes from the current position into buf.
	 */
	int readData(byte buf[], int offset, int bufSize)
		throws IOException
	{
	    // May return fewer than bufSize bytes, and returns -1 at end of stream.
	    return getBufferedInputStream().read(buf, offset, bufSize);
	}

	/**
	 * Writes bufSize bytes to the output stream from buf at offset.
	 *
     * @exception IOException If an I/O error occurs.
	 */
	void writeData(byte buf[], int offset, int bufSize)
		throws IOException
	{
	    getBufferedOutputStream().write(buf, offset, bufSize);
	}
    
	/**
	 * Gets an output stream for writing bytes to this connection.
	 *
     * @exception IOException If an I/O error occurs.	 */
	BufferedOutputStream getBufferedOutputStream()
		throws IOException
	{
		// Created once and reused so every write goes through one buffer; a second wrapper over
		// the same stream would hold bytes back and send them out of order.
		if (bos == null)
		{
			bos = new BufferedOutputStream(getOutputStream());
		}
		return bos;
	};
     
	/**
	 * Gets an input stream for reading bytes from this connection.
	 *
     * @exception IOException If an I/O error occurs.
	 */
	BufferedInputStream getBufferedInputStream()
		throws IOException
	{
		// Line reads and body reads must share this one wrapper; a new BufferedInputStream would
		// lose whatever the previous one had already buffered.
		if (bis == null)
		{
			bis = new BufferedInputStream(getInputStream());
		}
		return bis;
	};

    /**
     * Gets the method used.
     */	
    String getMethod()
    {
        return method;
    };

    /**
     * Gets the protocol used.
     */	
    String getProtocol()
    {
        return protocol;
    };

    /**
     * Gets the host from the origin URL.
     */	
    String getOriginHost()
    {
       return originHost;
    };

    /**
     * Gets the URI from the origin URL.
     */	
    String getOriginUri()
    {
       return originUri;
    };

    /**
     * Gets the port from the origin URL.
     */	
    int getOriginPort()
    {
       return originPort;
    };

    /**
     * Reads a string of input stream until carriage return, then skips the following byte.
     */	
    String getString(InputStream is)
	    throws IOException
	{
		// Reads one byte at a time so nothing past the line is consumed. Stops at CR or end of
		// stream, so an unterminated line or a closed stream returns what was read, possibly "". A
		// bare LF is kept in the text.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] baTmp = new byte[1];
		baTmp[0] = 0;
		int len=0;
		int nRead = 0;

        do
        {
		    len++;
		    nRead = is.read(baTmp,0,1);
		    if ((baTmp[0] == 0x0d) || (nRead==-1))
			    break;
		    baos.write(baTmp,0,1);
	    } while (true);

	    // Consumes the byte after CR as the LF without checking it: "200 OK\r\n" yields "200 OK"
	    // with both end bytes gone.
	    is.read(baTmp,0,1);

        // Decoded with the platform default charset.
        return baos.toString();
       
    };

    /**
     * Reads a string, ending with carriage return, from a buffered input stream.
     *
     * @return the line read as a String
     * @exception IOException If an I/O error occurs.
     */
    protected String readLine()
    	throws IOException
    {    
        return getString(getBufferedInputStream());
    }
 
    /**
     * Writes a string to a buffered output stream and adds a carriage retun and line feed at the end.
     *
     * @param  outputLine	String to write.
     *
     * @exception IOException If an I/O error occurs.
     */
    protected void writeLine(String outputLine)
    	throws IOException
    {
        // Encoded with the platform default charset.
        getBufferedOutputStream().write(outputLine.getBytes());
        getBufferedOutputStream().write(WcmHttpConstants.CRLF.getBytes());
    }
    
	/**
	 * Gets an output stream for writing bytes to this connection.
	 *
	 * <p>Subclasses call {@code getBufferedOutputStream} to
	 * get an output stream to write bytes to this connection.</p>
	 *
     * @exception IOException If an I/O error occurs.
	 */
    protected abstract OutputStream getOutputStream()
	    throws IOException;

	/**
	 * Gets an input stream for reading bytes from this connection.
	 *
	 * <p>Subclasses call {@code getBufferedInputStream} to
	 * get an input stream to read bytes from this connection.</p>
	 *
     * @exception IOException If an I/O error occurs.
	 */
    protected abstract InputStream getInputStream()
	    throws IOException;

    /**
     * Reads the HTTP response message from the origin server.
     *
     * @return String containing the message.
     *
     * @exception IOException If an I/O error occurs.
     */
    abstract String getResponseMessage()
        throws IOException;

    /**
     * Writes the request message to the server.
     *
     * @exception IOException If an I/O error occurs.
     */
    abstract void writeRequestMessage()
        throws IOException;

    /**
     * Reads a requested header.
     *
     * @param  headerIndex  Index of header to read.
     * @return String containing the header (i.e., name: value).
     *
     * @exception IOException If an I/O error occurs.
     */
    abstract String getHeader(int headerIndex)
        throws IOException;

    /**
     * Writes a request header.
     *
     * @param  headerName   Name of header to write.
     * @param  headerValue  Value of header to write.
     *
     * @exception IOException If an I/O error occurs.
     */
    abstract void writeHeader(String headerName, String headerValue)
        throws IOException;

    /**
     * Writes a blank line following request headers.
     *
     * @exception IOException If an I/O error occurs.
     */
    abstract void writeHeader()
        throws IOException;
}
