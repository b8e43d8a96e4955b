package com.fentanix.wcm.apps.server.util.integration;

import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.toolkit.server.util.UploadDownloadFileUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmUploadInputStream;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.util.URLParser;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A FormCommandService saves the incoming form data (or an uploaded file) to a temporary file and redirects to the
 * servlet named in the command service prefs, passing the file path along.
 * 
 */
public class FormCommandService implements CommandService
{
    public FormCommandService()
    {
    }

    /**
     * Save incoming form data to a file and redirect to the servlet specified.
     * @param command Incoming command to be processed.
     * @param setWindowId SetWindowid for the calling window.
     * @param proxyReturnURL Proxy URL to return to after executing this integration point.
     * @param commandPrefs Command Services prefs.
     * @param response Current HttpResponse object used to redirect to the servlet.
     * @param wwc Current WcmWorkplaceController Object.
     * @throws WcmException
     */
    public void handleCommand(CommandCall command, String setWindowId, String proxyReturnURL,
            WcmPrefsObject commandPrefs, HttpServletResponse response, WcmWorkplaceController wwc) throws WcmException
    {
        try
        {
            // Retrieve the query string
            String queryString = command.getQueryString();
            // Parse the query string into a Map
            Map queryMap = com.fentanix.wcm.toolkit.util.URLParser.parseQueryString(queryString);
            // Remove the returnUrl parameter
            WcmEncodingUtil.decodePath(getParameterString(queryMap.remove("returnUrl")));

            // Remove the commandID parameter
            getParameterString(queryMap.remove("_commandId"));
            // Remove the returnURL prefix parameter
            getParameterString(queryMap.remove("_responseURL"));

            // Retrieve the base URL
            WcmDataStore dataStore = wwc.getDataStore();

            String baseUrl = (String) dataStore.getValue("global.baseUrl");

            String filePath = null;
            // Get the 'data' parameter or upload a local file.
            String formData = null;
            boolean formDataOnQueryString = false;

            if (queryMap != null)
            {
                formData = getParameterString(queryMap.get("data"));
                // A non-empty "data" on the query string is dropped and the flag set, so the
                // posted "data" parameter is then skipped and only an uploaded file can supply
                // content. The "data" entry stays in queryMap and is forwarded in the redirect
                // query string.
                if (formData != null && formData.length() > 0)
                { // this is not coming
                    // from a post, its a get
                    formData = null;
                    formDataOnQueryString = true;
                }
            }

            // check from the post
            Map parameters = command.getParameters();

            if (!formDataOnQueryString)
            {
                // Only reached when the query string had no usable "data". An empty value here
                // counts as no form data.
                formData = getParameterString(parameters.get("data"));
            }

            // Form data wins over an upload. An empty string is treated like a missing parameter.
            if (formData != null && formData.length() > 0)
            {
                // Create a temporary file
                java.io.File file = UploadDownloadFileUtil.initUploadCacheFile(wwc, "postFormData", ".xml");
                // Tell Java to delete the file when the VM exits
                file.deleteOnExit();
                // Open an output stream to the file
                java.io.FileOutputStream fos = new java.io.FileOutputStream(file);
                // Write the formData String to the file
                fos.write(formData.getBytes("UTF-8"));
                // Close the file output stream
                fos.flush();
                fos.close();
                // Save the file path
                filePath = file.getAbsolutePath();
            }
            else
            {
                // Without form data, copy the file uploaded in the "fileName" parameter.

                WcmUploadInputStream uploader = (WcmUploadInputStream) parameters.get("fileName");

                // A zero-byte or missing upload leaves filePath null. The redirect then carries no
                // filePath or deleteContent parameter.
                if ((uploader != null) && (uploader.getContentSize() > 0))
                {

                    String fullFilePath = uploader.getFilename();
                    if (fullFilePath != null)
                    {
                        // Strip the directory part of the client file path
                        int pos = fullFilePath.lastIndexOf("\\");
                        // The later of the last backslash and the last "/" ends the directory
                        // part, so a client path like "C:\dir\a.xml" yields "a.xml", and
                        // "/home/u/a.xml" yields "a.xml" as well.
                        if (pos < fullFilePath.lastIndexOf("/"))
                            pos = fullFilePath.lastIndexOf("/");
                        String fileName;
                        if (pos != -1)
                        {
                            fileName = fullFilePath.substring(pos + 1);
                        }
                        else
                            fileName = fullFilePath;

                        // Create a temporary file
                        File file = UploadDownloadFileUtil.initUploadFile(wwc, fileName);
                        file.deleteOnExit();

                        java.io.ByteArrayOutputStream fileBuffer = new java.io.ByteArrayOutputStream();

                        byte[] buf = new byte[4096];
                        int byteRead = 0;
                        // read returns -1 at end of stream. Each chunk of at most 4096 bytes is
                        // kept as it was uploaded and later written to the file unchanged.
                        while ((byteRead = uploader.read(buf, 0, buf.length)) > -1)
                        {
                            fileBuffer.write(buf, 0, byteRead);
                        }

                        uploader.close();

                        java.io.FileOutputStream fos = new java.io.FileOutputStream(file);
                        fos.write(fileBuffer.toByteArray());
                        fos.flush();
                        fos.close();

                        filePath = file.getAbsolutePath();

                    }
                }

            }
            // Add the servlet/jsp prefix
            String servletName = commandPrefs.getString("servlet");

            // Build the url
            String redirectUrl = new StringBuffer().append(baseUrl).append("/").append(servletName).toString();
            // The temporary file path goes to the servlet together with deleteContent=true.
            if (filePath != null)
            {
                String prefill = getParameterString(queryMap.get("prefill"));

                // The prefill value is removed before the query string is built and appended once
                // as "get". This way the servlet never sees prefill=post.
                if (prefill != null && prefill.equalsIgnoreCase("post"))
                {
                    queryMap.remove("prefill");
                    // pass along all parms
                    redirectUrl = new StringBuffer().append(redirectUrl).append("?").append(
                            com.fentanix.wcm.toolkit.util.URLParser.buildQueryString(queryMap).toString()).toString();
                    redirectUrl = new StringBuffer().append(redirectUrl).append("&prefill=get").toString();
                }
                else
                {
                    // pass along all parms
                    redirectUrl = new StringBuffer().append(redirectUrl).append("?").append(
                            com.fentanix.wcm.toolkit.util.URLParser.buildQueryString(queryMap).toString()).toString();
                }

                // Append the file path and the delete parameter
                redirectUrl = new StringBuffer().append(redirectUrl).append("&filePath=").append(
                        URLEncoder.encode(filePath)).toString();
                redirectUrl = new StringBuffer().append(redirectUrl).append("&deleteContent=true").toString();
            }
            else
            {
                // Every branch appends "?", so the "&" parameters added next always follow a query
                // separator.
                redirectUrl = new StringBuffer().append(redirectUrl).append("?").append(
                        com.fentanix.wcm.toolkit.util.URLParser.buildQueryString(queryMap).toString()).toString();
            }
            // Pass the calling window id and the return URL on to the servlet.
            redirectUrl = new StringBuffer().append(redirectUrl).append("&formCommandWindowId=").append(setWindowId)
                    .append("&").append("returnUrl").append("=").append(WcmEncodingUtil.encodeURL(proxyReturnURL))
                    .toString();

            // Any failure here or above, including the file writes, surfaces as the WcmException
            // built below.
            response.sendRedirect(redirectUrl);
        } // End try.
        catch (Exception e)
        {
            Locale locale = wwc.getClientLocale();
            WcmException we = new WcmException(locale, "server.ServletCommandService.handleCommand",
                    "Exception in ServletCommandService handleCommand");
            we.setTargetException(e);
            throw we;
        } // End catch.
    } // End handleCommand.

    /**
     * Retrieve the result from the integrated jsp/servlet.
     * @throws WcmException
     */
    public ResponseCall getResponseCall(CommandCall command, String windowId, HttpServletRequest request,
            WcmWorkplaceController wwc) throws WcmException
    {
        // Initialize the ResponseCall variable.
        ResponseCall responseCall = null;

        try
        {
            // Make a copy of the request parameters and remove setWindowId
            Map newMap = new HashMap(request.getParameterMap());
            // The request's parameter map is copied because the servlet API returns it
            // unmodifiable. Only the copy loses setWindowId.
            newMap.remove("setWindowId");
            // Creates a new ResponseCall.
            responseCall = IntegrationUtil.createResponseCall(wwc, newMap);
            // Returns the ResponseCall.
            return responseCall;
        }
        catch (Exception e)
        {
            Locale locale = wwc.getClientLocale();
            WcmException we = new WcmException(locale, "server.ServletCommandService.responseCall",
                    "Exception in Exception in ServletCommandService responseCall");
            we.setTargetException(e);

            throw we;
        }

    }

    /**
     * This command service has no modules to register.
     */
    public boolean registerModules(WcmWorkplaceController wwc) throws WcmException
    {
        // No modules are registered. Returning true reports success.
        return true;
    }

    /**
     * Accepts a String, or the first element of a String[]. Anything else, including null, gives
     * null. Non-empty values are URL-decoded, so "a+b%2Fc" becomes "a b/c". An empty string is
     * returned unchanged.
     */
    private String getParameterString(Object value)
    {
        String stringValue = null;

        if (value instanceof String)
        {
            stringValue = (String) value;
        }
        else if (value instanceof String[])
        {
            String[] temp = (String[]) value;
            stringValue = temp[0];
        }

        if (stringValue != null && stringValue.length() > 0)
        {
            stringValue = URLDecoder.decode(stringValue);
        }
        return stringValue;
    }
}
