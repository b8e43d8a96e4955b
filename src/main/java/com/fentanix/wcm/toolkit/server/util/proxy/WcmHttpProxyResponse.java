/*
 * Relays an origin server's reply to a servlet client in three ordered calls: readHeaders pulls
 * the status line and header lines from a WcmHttpConnection, writeHeaders turns the status line
 * into a servlet status and copies the headers, and writeBody streams the body. readHeaders must
 * run first because it stores the status line, the header list, the chunked flag and the content
 * length that the later steps read. A chunked body loses its framing while copied, and the
 * transfer-encoding header is dropped to match; any other body is copied by its Content-Length, or
 * until the origin's stream ends when that header is missing.
 */
package com.fentanix.wcm.toolkit.server.util.proxy;

import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

//
// WcmHttpProxyResponse class is responsible for receiving a server HTTP response message and
// processing its content. WcmHttpProxyResponse understands HTTP/1.1 Transfer-Encoding
// constructs.
//
class WcmHttpProxyResponse
{
    /**
     * -1 means the origin sent no Content-Length, so the body is read until the stream ends.
     */
    private long contentLength = -1;
    /**
     * The origin's status line, for example "HTTP/1.1 200 OK", later parsed by getResponseStatus.
     */
    private String responseMessage = null;
    private boolean isChunked = false;
    private HttpServletResponse response = null;
    private WcmHttpHeader header = null;
    private String debugStart = null;

    private WcmHttpProxyResponse()
    {
    }

    WcmHttpProxyResponse(HttpServletResponse response, String debugStart)
    {
        this.response = response;
        this.debugStart = debugStart;

        // Create header object.
        header = new WcmHttpHeader();
        
        if (debugStart != null)
            System.out.println(debugStart + ": beginning response");
    }

    void readHeaders(WcmHttpConnection conn)
        throws IOException, WcmException
    {
        int ix = WcmHttpConnection.HTTP_HEADER_START_INDEX;
        String headerRaw = null;
        String headerName = null;
        String headerValue = null;
        
        // Get response message.
        responseMessage = conn.getResponseMessage();
        if (debugStart != null)
            System.out.println(debugStart + ": response message=" + responseMessage);

        while (true)
        {
            // Get response header.
            headerRaw = conn.getHeader(ix);
                
            // Check for blank line(end of headers).
            if (headerRaw.equals(""))
                break;

            ix = ix + 1;
            int index = headerRaw.indexOf(':');
            if (index != -1)
            {
                headerName = headerRaw.substring(0,index).trim();
                headerValue = headerRaw.substring(index+1).trim();
                header.addHeader(headerName, headerValue);
                if (debugStart != null)
                    System.out.println(debugStart + ": response header  " + headerName + ": " + headerValue);
            }
            else
                throw new WcmException("server.WcmProxyHttpResponse.invalidHttpHeader",
                                       "Invalid HTTP header format.");
        }

        // Determine how content is transmitted so the body can be read.
        setChunkedState();
        // A non-numeric Content-Length makes Long.parseLong throw NumberFormatException out of
        // readHeaders.
        setContentLength();
        if (debugStart != null)
            System.out.println(debugStart + ": response chunked=" + isChunked + " content-length=" + contentLength);
    }

    /**
     * The transfer-encoding header is dropped because writeBody sends the body without chunk
     * framing.
     */
    void writeHeaders()
        throws IOException, WcmException
    {
        // Set response status.
        response.setStatus(getResponseStatus(responseMessage));

        // Remove transfer-encoding header if set.
        if (header.headerExists(WcmHttpConstants.TRANSFER_ENCODING_HEADER))
            header.removeHeader(WcmHttpConstants.TRANSFER_ENCODING_HEADER);

        // Write remaining response headers.
        header.putHeaders(response);
        
        if (debugStart != null)
            System.out.println(debugStart + ": response headers forwarded");
    }

    /**
     * The servlet output stream is wrapped anew on each call; both body writers flush it, and the
     * zero-length case returns before writing anything.
     */
    void writeBody(WcmHttpConnection httpConn)
        throws IOException
    {
        BufferedOutputStream bos = null;
        bos = new BufferedOutputStream(response.getOutputStream());                    

        if (isChunked)
        {
            writeResponseBody(httpConn, httpConn.getBufferedInputStream(), bos);
        }
        else
            writeResponseBody(getContentLength(), httpConn.getBufferedInputStream(), bos);
    }

    private long getContentLength()
    {
        return contentLength;
    }

    /**
     * The match is a case-insensitive substring search, so "gzip, Chunked" also counts as chunked.
     */
    private void setChunkedState()
    {
        isChunked = false;
        // set isChunked
        String cs = header.getHeaderValue(WcmHttpConstants.TRANSFER_ENCODING_HEADER);
        if (cs != null)
            isChunked = matchRegion(cs, WcmHttpConstants.CHUNKED_ATTRIBUTE);
    }

    private boolean matchRegion(String source, String substring)
    {
        int matchSize = substring.length();
        int sourceSize = source.length();
        // When the source is shorter than the match the loop never runs and the result is false;
        // for "Chunked" against "chunked" only position 0 is tried, and it matches.
        for (int ix = 0; ix <= sourceSize - matchSize; ix++)
            if (source.regionMatches(true, ix, substring, 0, matchSize))
                return true;

        return false;
    }

    private void setContentLength()
    {
        String cs = header.getHeaderValue(WcmHttpConstants.CONTENT_LENGTH_HEADER);
        if (cs == null)
            // Read input stream until closed.
            contentLength = -1;
        else
            contentLength = Long.parseLong(cs.trim());
    }
    
    /**
     * For "HTTP/1.1 404 Not Found" the spaces sit at 8 and 12, substring(8,12) is " 404" and trim
     * gives 404; a line such as "HTTP/1.1 200" with no second space, or a null line, ends up in
     * the catch block.
     */
    private int getResponseStatus(String statusLine)
        throws IOException, WcmException
    {
        //
        // Status takes the form of: <http-version-string> <space> <status-string> <space> <status-message>        
        //
        
        int status = 0;
        try
        {
            String strStatus = null;
            int index1 = statusLine.indexOf(' ');
            if (index1 != -1)                
            {
                int index2 = statusLine.indexOf(' ',index1+1);
                if (index2 != -1)
                {
                    strStatus = statusLine.substring(index1,index2);
                    status = Integer.parseInt(strStatus.trim());
                    return status;
                }
            }

            throw new WcmException("server.WcmProxyHttpResponse.invalidHttpResponseMessage",
                                   "Invalid HTTP response message.");
        }
        catch (Exception exc)
        {
        	// Any parse failure, including the WcmException thrown above, becomes 502 Bad Gateway
        	// rather than an exception to the caller.
        	status = HttpServletResponse.SC_BAD_GATEWAY;
        	exc.printStackTrace(System.err);
            System.err.println("WcmHttpProxyResponse - Invalid response received:");
            System.err.println(statusLine);
		}

		return status;
    }

    /**
     * Each size line is read up to CR by getString, which then skips one byte, and is parsed as
     * bare hex, so "1a" gives 26; a size line carrying a ';' extension makes parseInt throw
     * NumberFormatException. A zero size ends the loop at once.
     */
    private void writeResponseBody(WcmHttpConnection httpConn, InputStream in, OutputStream out)
        throws IOException
    {
        String chunkSizeToken = null;
        int chunkSize = 1;
        int bytesRead = 0;
        int totalBytes = 0;
        // 4096 + 2 lets a 4096-byte chunk and its CR/LF come back in a single read.
        int buffSize = 4096 + 2;
        byte[] buffer = new byte[buffSize];
        
        while (true)
        {            
            // Get chunk size token.
            chunkSizeToken = httpConn.getString(in);
            
            // Convert chunk size token to int.
            chunkSize = Integer.parseInt(chunkSizeToken.trim(), 16);
            if (chunkSize == 0)
                break;
            if (chunkSize < 0)
                throw new IOException("invalid chunk size");

            // Retrieve chunk, including CR/LF, and write the chunk data without its CR/LF.
            bytesRead = 0;
            totalBytes = 0;
            // Kept as long because chunkSize + 2 overflows int when chunkSize is
            // Integer.MAX_VALUE.
            long remaining = (long)chunkSize + 2;
            long dataRemaining = chunkSize;
            while (remaining > 0)
            {
                bytesRead = in.read(buffer, 0, (int)Math.min((long)buffSize, remaining));
                if (bytesRead == -1)
                {
                    throw new IOException("read failed");
                }
                // Only data bytes are written and the trailing CR/LF is counted but dropped: for a
                // 26-byte chunk a read of 28 writes 26, while a read of 27 followed by a read of 1
                // writes 26 and then 0.
                int dataBytes = (int)Math.min((long)bytesRead, dataRemaining);
                if (dataBytes > 0)
                    out.write(buffer, 0, dataBytes);
                dataRemaining -= dataBytes;
                remaining -= bytesRead;
            }
            if (debugStart != null)
                System.out.println(debugStart + ": response body chunk length=" + chunkSize);
        }

        // Flush the buffered output stream
        out.flush();            
    }

    private void writeResponseBody(long contentSize, InputStream in, OutputStream out)
        throws IOException
    {
        if (contentSize == 0)
            return;

        // Long.MAX_VALUE marks an unknown length, so the loop can end only through the -1 branch
        // below.
        if (contentSize == -1)
            // -1 implies a read from the input stream
            // until it returns -1 itself for end or stream.
            contentSize = Long.MAX_VALUE;

        byte[]  buffer = null;

        int buffSize = 4 * 1024;
        int readRequest = buffSize;
        // Bodies shorter than 4 KB get an exact-size buffer, for example 100 bytes for a
        // Content-Length of 100.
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
            bytesRead = in.read(buffer,0,readRequest);
            if (bytesRead != -1)
            {
                totalBytes = totalBytes + bytesRead;
                out.write(buffer, 0, bytesRead);
                if (debugStart != null)
                    System.out.println(debugStart + ": response body length=" + bytesRead);
            }
            else
            {
                // -1 from read is acceptable if
                // content is marked as dynamically
                // terminated.
                if (contentSize != Long.MAX_VALUE)
                    throw new IOException("read failed");
                // Reaching end of stream before a declared length is a failure; with an unknown
                // length it is the normal end.
                break;
            }
        }

        // Flush the buffered output stream
        out.flush();            
    }
}
