package com.fentanix.wcm.apps.server.util.integration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTPS requests from this server to another one, the counterpart of WcmHTTPUtil for https URLs.
 */
public class WcmHTTPSUtil
{
    /**
     * Sends a GET request to the https URL and returns the response body, read as UTF-8. An error
     * status throws an IOException.
     */
    public static String sendHTTPSRequestUTF8(String url) throws IOException
    {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setUseCaches(false);
        try
        {
            InputStream in = connection.getInputStream();
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0)
                    bytes.write(buffer, 0, n);
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            finally
            {
                in.close();
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
