package com.fentanix.wcm.apps.server.util.integration;

import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.toolkit.server.util.WcmHTTPUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * ISRAWrapper sends requests to the ISRA servlet over HTTP or HTTPS in order to read document content, properties,
 * security information and annotations.
 */
public class ISRAWrapper
{
    public static final String CODE_SUCCESS = "success";

    private static final String HTTP_PROTOCOL = "http";

    private static final String HTTPS_PROTOCOL = "https";

    private String servletURL;

    private String userId;

    private String password;

    private String userToken;

    private String serverName;

    /**
     * Constructor that sets the servlet URL and userId and password to use when constructing the ISRA Servlet URLs.
     */
    public ISRAWrapper(String servletURL, String serverName, String userId, String password)
    {
        this.serverName = serverName;
        this.servletURL = servletURL;
        this.userId = userId;
        this.password = password;
    }

    /**
     * Constructor that sets the servlet URL and user token to use when constructing the ISRA Servlet URLs.
     */
    public ISRAWrapper(String servletURL, String serverName, String userToken)
    {
        this.serverName = serverName;
        this.servletURL = servletURL;
        this.userToken = userToken;
    }

    /** Create the initial URL for building any ISRA servlet requests. */
    private WcmURLBuilder buildInitialURL(String command)
    {
        WcmURLBuilder b = new WcmURLBuilder(servletURL);
        b.addParameter("op", command);
        b.addParameter("serverName", WcmEncodingUtil.encodeURL(serverName));
        // Exactly one credential form is sent: the token when present, otherwise userId and
        // password.
        if (userToken != null)
        {
            b.addParameter("ut", WcmEncodingUtil.encodeURL(userToken));
        }
        else
        {
            b.addParameter("userId", WcmEncodingUtil.encodeURL(userId));
            b.addParameter("password", WcmEncodingUtil.encodeURL(password));
        }
        return b;
    }

    /**
     * Returns the TransportInputStream for the specific page number of the document that corresponds to the ID passed
     * in.
     * @param id - The document ID.
     * @param pageNumber - The page of the document to retrieve.
     * @return TransportInputStream
     */
    public TransportInputStream getDocumentContent(String id, String pageNumber) throws Exception
    {
        WcmURLBuilder b = buildInitialURL("GetDocumentContent");
        b.addParameter("id", id);
        b.addParameter("pageNumber", pageNumber);

        // use URL
        String url = b.toString();

        URL u = new URL(url);
        String fileName;
        int contentSize;
        String contentType;
        InputStream in;

        // Only an http URL is cast to HttpURLConnection. https and any other scheme use the plain
        // URLConnection. Both branches read the same headers.
        if (u.getProtocol().equalsIgnoreCase(HTTP_PROTOCOL))
        {
            HttpURLConnection c = (HttpURLConnection) u.openConnection();

            // get header fields from header keys
            fileName = c.getHeaderField("filename");
            // getContentLength returns -1 when the length is unknown, and that value is passed on
            // unchanged.
            contentSize = c.getContentLength();
            contentType = c.getContentType();
            in = c.getInputStream();
        }
        else
        {
            URLConnection c = u.openConnection();

            // get header fields from header keys
            fileName = c.getHeaderField("filename");
            contentSize = c.getContentLength();
            contentType = c.getContentType();
            in = c.getInputStream();
        }

        TransportInputStream tis = new TransportInputStream(in, contentSize, 1, contentType,
                fileName);

        return tis;
    }

    /**
     * Returns the properties of the document with the ID passed in.
     * @param id - The document ID.
     * @return String value of the properties in XML format.
     */
    public String getDocumentProperties(String id) throws Exception
    {
        WcmURLBuilder b = buildInitialURL("GetDocumentProperties");
        b.addParameter("id", id);

        String url = b.toString();
        String result;
        // Compares the first five characters with "https", ignoring case. "http:" takes the plain
        // HTTP branch. The servlet URL must be at least five characters long.
        if (url.substring(0, 5).equalsIgnoreCase(HTTPS_PROTOCOL))
        {
            result = WcmHTTPSUtil.sendHTTPSRequestUTF8(url);
        }
        else
        {
            result = WcmHTTPUtil.sendHTTPRequestUTF8(url);
        }
        return result;
    }

    /**
     * Return the security descriptor XML.
     * @return String value of the security information in XML format.
     */
    public String getSecurityInfo() throws Exception
    {
        WcmURLBuilder b = buildInitialURL("GetSecurityInfo");

        String url = b.toString();

        String result;
        if (url.substring(0, 5).equalsIgnoreCase(HTTPS_PROTOCOL))
        {
            result = WcmHTTPSUtil.sendHTTPSRequestUTF8(url);
        }
        else
        {
            result = WcmHTTPUtil.sendHTTPRequestUTF8(url);
        }
        return result;
    }

    /**
     * Return the user's security descriptor XML.
     * @return String value of the user's security information in XML format.
     */
    public String getUserSecurityInfo() throws Exception
    {
        WcmURLBuilder b = buildInitialURL("GetUserSecurityInfo");

        String url = b.toString();

        String result;
        if (url.substring(0, 5).equalsIgnoreCase(HTTPS_PROTOCOL))
        {
            result = WcmHTTPSUtil.sendHTTPSRequestUTF8(url);
        }
        else
        {
            result = WcmHTTPUtil.sendHTTPRequestUTF8(url);
        }
        return result;
    }

    /**
     * Returns an String which contains the annotations XML for the specific page when the document id and page number
     * are passed in.
     * @param id - The document ID.
     * @param pageNumber - The page of the document to retrieve.
     * @return String value of the annotations in XML format.
     */
    public String getAnnotations(String id, String pageNumber) throws Exception
    {
        WcmURLBuilder b = buildInitialURL("GetAnnotations");
        b.addParameter("id", id);
        b.addParameter("pageNumber", pageNumber);

        String url = b.toString();

        String result;
        if (url.substring(0, 5).equalsIgnoreCase(HTTPS_PROTOCOL))
        {
            result = WcmHTTPSUtil.sendHTTPSRequestUTF8(url);
        }
        else
        {
            result = WcmHTTPUtil.sendHTTPRequestUTF8(url);
        }
        return result;
    }

    /**
     * Posts the annotations XML to the servlet and returns its response.
     * @param annotationsXML - The String containing the annotations in XML format.
     * @return String response of the servlet.
     */
    public String saveAnnotations(String annotationsXML) throws Exception
    {
        WcmURLBuilder b = buildInitialURL("SaveAnnotations");

        String url = b.toString();

        String result;

        // The same scheme test picks the HTTPS or plain posting helper.
        if (url.substring(0, 5).equalsIgnoreCase(HTTPS_PROTOCOL))
        {
            result = httpspost(url, annotationsXML);
        }
        else
        {
            result = post(url, annotationsXML);
        }

        return result;
    }

    /**
     * Returns the XML containing information about whether or not the connection succeeded.
     */
    public String checkConnection() throws Exception
    {
        WcmURLBuilder b = buildInitialURL("Connect");

        String url = b.toString();
        String result;
        if (url.substring(0, 5).equalsIgnoreCase(HTTPS_PROTOCOL))
        {
            result = WcmHTTPSUtil.sendHTTPSRequestUTF8(url);
        }
        else
        {
            result = WcmHTTPUtil.sendHTTPRequestUTF8(url);
        }

        return result;
    }

    /**
     * Method to send the XML parameter to a servlet. Returns a String with the response.
     */
    private static String post(String servletURL, String xmlParamter) throws Exception
    {
        // Construct data

        URL url = new URL(servletURL);
        // Open a connection to the URL.
        URLConnection urlConn = url.openConnection();

        // Indicate that we want to write to the HTTP request body
        urlConn.setDoInput(true);
        // Enabling output makes an HTTP connection send a POST carrying the body written below.
        urlConn.setDoOutput(true);
        // Caching is turned off so each request reaches the servlet.
        urlConn.setUseCaches(false);
        // This is the MIME type of the data we are sending
        urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        DataOutputStream printout = new DataOutputStream(urlConn.getOutputStream());

        try
        {
            // Send the request data.
            // data should be in the format xml=this+is+the+xml+content
            String content = "xml=" + WcmEncodingUtil.encodeLabel(xmlParamter);
            // writeBytes keeps only the low eight bits of each char, so the encoded content must use
            // single-byte characters.
            printout.writeBytes(content);
            printout.flush();
        }
        finally
        {
            printout.close();
        }

        // Get response data.
        InputStream input = urlConn.getInputStream();
        StringWriter sw = new StringWriter();
        try
        {
            // The reader decodes the response as UTF-8.
            InputStreamReader r = new InputStreamReader(input, "UTF-8");
            char[] buf = new char[1024];

            // Reads at most 1023 chars per call into the 1024-char buffer. The loop ends when read
            // returns -1.
            int numRead = r.read(buf, 0, buf.length - 1);

            while (numRead >= 0)
            {
                sw.write(buf, 0, numRead);
                numRead = r.read(buf, 0, buf.length - 1);
            }
        }
        finally
        {
            // Closing the input stream ends the exchange. The output stream was already closed after
            // the body was written.
            input.close();
        }

        String result = sw.toString();

        return result;
    }

    /** Method to send the XML to a specific HTTPS URL. Returns a String with the response. */
    private static String httpspost(String servletURL, String xmlParamter) throws Exception
    {
        // Construct data

        URL url = new URL(servletURL);
        // Open a connection to the URL.
        URLConnection urlConn = url.openConnection();

        // Indicate that we want to write to the HTTP request body
        urlConn.setDoInput(true);
        // Same steps as post. The https scheme of the URL alone selects the secure connection.
        urlConn.setDoOutput(true);
        urlConn.setUseCaches(false);
        // This is the MIME type of the data we are sending
        urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        DataOutputStream printout = new DataOutputStream(urlConn.getOutputStream());

        try
        {
            // data should be in the format xml=this+is+the+xml+content
            String content = "xml=" + WcmEncodingUtil.encodeLabel(xmlParamter);
            // The body has the form xml=<encoded XML>, matching the declared form-urlencoded content
            // type.
            printout.writeBytes(content);
            printout.flush();
        }
        finally
        {
            printout.close();
        }

        // Get response data.
        InputStream input = urlConn.getInputStream();
        StringWriter sw = new StringWriter();
        try
        {
            InputStreamReader r = new InputStreamReader(input, "UTF-8");
            char[] buf = new char[1024];

            // The response is read in chunks of at most 1023 chars until read returns -1.
            int numRead = r.read(buf, 0, buf.length - 1);

            while (numRead >= 0)
            {
                sw.write(buf, 0, numRead);
                numRead = r.read(buf, 0, buf.length - 1);
            }
        }
        finally
        {
            input.close();
        }

        String result = sw.toString();

        return result;
    }
}
