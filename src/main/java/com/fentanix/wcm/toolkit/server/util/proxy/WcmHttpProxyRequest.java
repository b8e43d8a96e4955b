package com.fentanix.wcm.toolkit.server.util.proxy;

import com.fentanix.wcm.api.CannotDetokenizeException;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

//
// WcmHttpProxyRequest class is responsible for receiving a client HTTP request message and
// processing its content. WcmHttpProxyRequest understands HTTP/1.1 Transfer-Encoding
// constructs.
//
class WcmHttpProxyRequest
{
    private HttpServletRequest request = null;
    private boolean isChunked = false;
    private WcmHttpHeader header = null;
    private String debugStart = null;

    private WcmHttpProxyRequest()
    {
    }

    WcmHttpProxyRequest(HttpServletRequest request, String debugStart)
    {
        this.request = request;
        this.debugStart = debugStart;
        this.header = new WcmHttpHeader();
    }

    void readHeaders(WcmHttpReverseProxy proxy)
        throws WcmException
    {
        // Retrieve all headers
        Enumeration e = request.getHeaderNames();
        String headerName = null;
        String headerValue = null;

        // The servlet API lets getHeaderNames return null when the container denies header access;
        // with no headers there is no token, so this fails with the same message.
        if (e == null)
            throw new WcmException("server.WcmProxyHttpRequest.httpAuthHeaderNot Available",
                                   "HTTP authorization header is not available.");

        while (e.hasMoreElements())
        {
            headerName = (String)e.nextElement();
            headerValue = request.getHeader(headerName);

            // Normalize malformed soapaction values and header name prefixes
            if (headerName.equalsIgnoreCase("soapaction"))
            {
                // A soapaction value of a single backslash becomes an empty quoted string, "".
                if (headerValue.equals("\\"))
                    headerValue = "\"\"";
            }
            else
            {
                // Strips a four-character prefix of backslash, quote, quote, space from other
                // header names.
                if (headerName.startsWith("\\\"\" "))
                    headerName = headerName.substring(4);
            }

            header.addHeader(headerName, headerValue);
			
            if (debugStart != null)
            {
                // Keep the authentication token out of the debug output
                String loggedValue = headerName.equalsIgnoreCase("X-Authorization") ? "********" : headerValue;
                System.out.println(debugStart + ": request header   " + headerName + ": " + loggedValue);
            }
        }

        //determine if chunked
        isChunked = getChunked();
        if (debugStart != null)
            System.out.println(debugStart + ": request chunked=" + isChunked);
	
        // Check for authentication header
        String authToken = header.getHeaderValue("X-Authorization");
        // Looked up ignoring case. A missing or empty token fails before the session is consulted.
        if (authToken == null || authToken.length() == 0)
            throw new WcmException("server.WcmProxyHttpRequest.httpAuthHeaderNot Available",
                                   "HTTP authorization header is not available.");
        
		// Get session information
        String clientUserId   = null;
        String serverUserId   = null;
		
        Session session = proxy.getSession();

        // Both user ids are set only after both tokens detokenize; a CannotDetokenizeException
        // leaves them null and the check below rejects the request.
        try
        {
            // Client supplied token might not be valid
            HashMap cmap = session.fromToken(authToken);
            // Server owned token, if invalid this is a real problem
            HashMap smap = session.fromToken(session.getToken());
            clientUserId  = (String)cmap.get("userid");
            serverUserId  = (String)smap.get("userid");
            // Locale problems are ignored so they never fail authentication.
            try
            {
                String strLoc  = (String)cmap.get("locale");
                String strCountry = "";
                String strLanguage = "";

                if (strLoc != null)
                {
                    // "en_US" gives language "en" and country "US"; "en_US_POSIX" gives the same
                    // and drops the rest; "en" has no underscore, so language stays "" and country
                    // becomes "en".
                    int nfirst_ = strLoc.indexOf("_");
                    int nsec_ = strLoc.indexOf("_", nfirst_ +1);
                    if(nfirst_ > 0) strLanguage = strLoc.substring(0,nfirst_);
                    if(nsec_ > 0) strCountry = strLoc.substring(nfirst_+1,nsec_);
                    else{strCountry = strLoc.substring(nfirst_+1);}

                    Locale loc = new Locale(strLanguage,strCountry);
                    session.setLocale(loc);
                }

            }
            catch(Exception excp) {}
        }
        catch (CannotDetokenizeException cde) {}

        // Either token could not be resolved to a user id, or the tokens belong to different users
        if (clientUserId  == null || serverUserId == null || !clientUserId.equalsIgnoreCase(serverUserId))
            throw new WcmException("server.WcmProxyHttpRequest.httpAuthHeaderInvalid",
                                   "HTTP authorization header is not properly constructed.");

        if (debugStart != null)
            System.out.println(debugStart + ": request authentication header okay");                
    }

    /**
     * Order matters: request line, REQUEST_HEADERS, GENERAL_HEADERS, the rest, then a blank line.
     * Each listed putHeaders removes what it writes, so the last call sends only leftovers. The
     * header edits must come before any of it.
     */
    void writeHeaders(WcmHttpReverseProxy proxy)
        throws IOException, WcmException
    {
        // X-Authorization always exists here because readHeaders rejects requests without it, so
        // the client token is always replaced by the server token. Host is replaced only when the
        // client sent one. The client's Connection header is not forwarded.
        WcmHttpConnection httpConn = proxy.getHttpConnection();
        
        // Replace the authorization header with the server token.
        header.updateHeader("X-Authorization", proxy.getSession().getToken());
        
        // Replace original host header with host portion of origin URL.
        header.updateHeader(WcmHttpConstants.HOST_HEADER,
                                 httpConn.getOriginHost());
           
        // Remove connection header.
        header.removeHeader(WcmHttpConstants.CONNECTION_HEADER);

        // Write request message to server.
        httpConn.writeRequestMessage();

        // Put valid HTTP request headers in proper order
		header.putHeaders(WcmHttpConstants.REQUEST_HEADERS, httpConn);
        
        // Put general headers.
		header.putHeaders(WcmHttpConstants.GENERAL_HEADERS, httpConn);
        
        // Put remaining headers.
        header.putHeaders(httpConn);

        // Write blank line following headers.
        httpConn.writeHeader();

        if (debugStart != null)
            System.out.println(debugStart + ": request headers forwarded");
    }

    void writeBody(WcmHttpConnection httpConn)
        throws IOException
    {
        // GET bodies are never forwarded; the flush sends the buffered request line and headers.
        if (httpConn.getMethod().equals(WcmHttpConstants.HTTP_GET))
        {    
            // HTTP GET request without message body.
            httpConn.getBufferedOutputStream().flush();
            return;
        }
        else
        {
            // Retrieve the client's message body.
            BufferedInputStream bis = new BufferedInputStream(request.getInputStream());                    
            // Transfer-Encoding was forwarded unchanged, so a chunked body must keep its chunk
            // framing.
            if (isChunked)
            {
                writeRequestBody(httpConn, bis, httpConn.getBufferedOutputStream());
            }
            else
                writeRequestBody(getContentLength(), bis, httpConn.getBufferedOutputStream());
        }
        
        if (debugStart != null)
            System.out.println(debugStart + ": request body forwarded");
    }

    private long getContentLength()
    {
        // getContentLength returns -1 when the length is unknown, which the copy treats as read
        // until end of stream.
        return request.getContentLength();          
    }

    private boolean getChunked()
    {
        boolean chunked = false;
        String cs = header.getHeaderValue(WcmHttpConstants.TRANSFER_ENCODING_HEADER);
        if (cs != null)
            chunked = matchRegion(cs, WcmHttpConstants.CHUNKED_ATTRIBUTE);

        return chunked;
    }

    /**
     * Case-insensitive substring test: "gzip, Chunked" matches "chunked".
     */
    private boolean matchRegion(String source, String match)
    {
        int matchSize = match.length();
        int sourceSize = source.length();
        for (int ix = 0; ix <= sourceSize - matchSize; ix++)
            if (source.regionMatches(true, ix, match, 0, matchSize))
                return true;

        return false;
    }

    /**
     * Re-sends the body with chunk framing. The container hands the body over with the client's
     * chunk framing already removed, so each block read (at most 4096 bytes) goes out as one chunk,
     * and the end of the body as the zero-size chunk.
     */
    private void writeRequestBody(WcmHttpConnection httpConn, InputStream in, OutputStream out)
        throws IOException
    {
        String chunkSizeToken = null;
        int chunkSize = 1;
        int buffSize = 4096 + 2;
        byte[] buffer = new byte[buffSize];
        
        while (chunkSize > 0)
        {
            // Read the next block; 0 at the end of the body.
            chunkSize = Math.max(in.read(buffer, 0, buffSize - 2), 0);
            chunkSizeToken = Integer.toHexString(chunkSize);

            // Write chunk size token out first.
            out.write(chunkSizeToken.getBytes());
            out.write(WcmHttpConstants.CRLF.getBytes());
            
            // Write the chunk, followed by its CR/LF
            if (chunkSize > 0)
            {
                out.write(buffer, 0, chunkSize);
                out.write(WcmHttpConstants.CRLF.getBytes());
            }
            if (debugStart != null)
                System.out.println(debugStart + ": request body chunk length=" + chunkSize);
        }
        
        // Write final CR/LF
        out.write(WcmHttpConstants.CRLF.getBytes());

        // Flush the buffered output stream
        out.flush();            
    }

    private void writeRequestBody(long contentSize, InputStream in, OutputStream out)
        throws IOException
    {
        if (debugStart != null)
            System.out.println(debugStart + ": request body length=" + contentSize);
            
        if (contentSize == 0)
            return;
        
        // Long.MAX_VALUE marks an unknown length; the loop below then ends only at end of stream.
        if (contentSize == -1)
            // -1 implies a read from the input stream
            // until it returns -1 itself for end or stream.
            contentSize = Long.MAX_VALUE;
        
        byte[]  buffer = null;

        int buffSize = 4 * 1024;
        int readRequest = buffSize;
        // A body under 4096 bytes gets a buffer of exactly its size: 100 bytes are read into a
        // 100-byte buffer.
        if (contentSize < buffSize)
        {
            buffSize = (int)contentSize;
            readRequest = (int)contentSize;
        }
        buffer = new byte[buffSize];

        long totalBytes = 0;
        int bytesRead = 0;
        while (totalBytes != contentSize)
        {    
            bytesRead = in.read(buffer, 0, readRequest);
            if (bytesRead != -1)
            {
                totalBytes = totalBytes + bytesRead;
                out.write(buffer, 0, bytesRead);
            }
            else
            {
                // -1 from read is acceptable if
                // content is marked as dynamically
                // terminated.
                if (contentSize != Long.MAX_VALUE)
                    throw new IOException("read failed");
                break;
            }
        }

        // Flush the buffered output stream
        out.flush();
    }
}
