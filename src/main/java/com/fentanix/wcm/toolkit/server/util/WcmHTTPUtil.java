package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.wcm.toolkit.server.servlet.WcmCredentialsServlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * HTTP requests from this server to another one (e.g. a remote sign-in server), and query string
 * parsing.
 */
public class WcmHTTPUtil
{
    /**
     * Sends a GET request and returns the response body, read as UTF-8.
     */
    public static String sendHTTPRequestUTF8(String url) throws IOException
    {
        return sendHTTPRequestUTF8(url, null);
    }

    /**
     * Sends a GET request with the given Cookie header (none for null) and returns the response
     * body, read as UTF-8. An error status throws an IOException.
     */
    public static String sendHTTPRequestUTF8(String url, String cookie) throws IOException
    {
        HttpURLConnection connection = open(url, cookie);
        try {
            return readBody(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends a request to the credentials servlet at the URL and returns what it wrote: a token or
     * the sign-in's next page. The servlet marks an outcome with its status header instead: an
     * error is thrown with the text it wrote, an invalid session gives "nosession", and no token
     * gives null.
     */
    public static String sendHTTPCredentialsRequest(String url) throws IOException
    {
        HttpURLConnection connection = open(url, null);
        try {
            String body = readBody(connection);
            String status = connection.getHeaderField(WcmCredentialsServlet.SERVLET_STATUS_HEADER);
            if (status == null)
                return body;
            if (status.equals(WcmCredentialsServlet.STATUS_ERROR))
                throw new IOException(body);
            return status.equals(WcmCredentialsServlet.STATUS_NOSESSION) ? status : null;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Splits a query string into its parameters, URL-decoded as UTF-8. Each value is a String[]
     * with the values of that name in order.
     */
    public static Hashtable parseQueryString(String queryString)
    {
        Hashtable result = new Hashtable();
        if (queryString == null)
            return result;
        StringTokenizer pairs = new StringTokenizer(queryString, "&");
        while (pairs.hasMoreTokens()) {
            String pair = pairs.nextToken();
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, StandardCharsets.UTF_8);
            String value = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) : "";
            String[] old = (String[]) result.get(name);
            String[] values;
            if (old == null) {
                values = new String[] { value };
            } else {
                values = new String[old.length + 1];
                System.arraycopy(old, 0, values, 0, old.length);
                values[old.length] = value;
            }
            result.put(name, values);
        }
        return result;
    }

    private static HttpURLConnection open(String url, String cookie) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setUseCaches(false);
        if (cookie != null)
            connection.setRequestProperty("Cookie", cookie);
        return connection;
    }

    private static String readBody(HttpURLConnection connection) throws IOException
    {
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
