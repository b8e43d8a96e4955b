/*
 * Streams the documents in the session's multi-select state to the browser as one zip download.
 * Each GET or POST creates a GetContentRequest that, for a signed-in user, reads each selected
 * document's content through the user's session, writes it into a zip cache file with duplicate
 * entry names numbered, then sends that file as an attachment and deletes it. Without server
 * credentials the request is passed to a new Workplace controller instead. Any exception is
 * rendered as an HTML error page. The servlet context is kept in a static field that init sets, so
 * init must run before any request is handled.
 */
package com.fentanix.wcm.apps.server.servlet;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.apps.server.util.MultiSelectState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.ui.WcmErrorMessageBox;
import com.fentanix.wcm.toolkit.server.util.UploadDownloadFileUtil;
import com.fentanix.wcm.toolkit.server.util.UserAgent;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * Title: GetMultiContentServlet
 * </p>
 * <p>
 * Description: This servlet downloads the documents of the current multi-selection
 * as a single zip archive.
 * </p>
 */

public class GetMultiContentServlet extends HttpServlet {

	  /**
	   * Localized title of the error page, resolved for the request locale in renderException.
	   */
	  private static final WcmString wsErrorPageTitle = 
		      new WcmString ("server.WcmGetContentServlet.errorPageTitle", // $NON-NLS-1$
		                     "Error in content retrieval");   //$NON-NLS-1$
	  // The ServletContext is accessed statically from within inner classes.
	  protected static ServletContext application;

    /**
     * Handle a GET from the client. i.e. from a hyperlink or from populating a
     * browser window from a link.
     */
    public void doGet (HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
    	GetContentRequest getContentRequest = new GetContentRequest ();
        getContentRequest.handleGetContent (request, response);
    }

    /**
     * Handle a POST from the client the same way as a GET.
     */
    public void doPost (HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        doGet (request, response);
    }

    /**
     * A new controller is built for each request without credentials, with query time zone
     * switched off.
     */
    protected WcmController getController()
    {
        WcmWorkplaceController wpc = new WcmWorkplaceController();
        wpc.setQueryTimeZone(false);
        return wpc;
    }

    /** Initialize the servlet. */
    public void init (ServletConfig config)
            throws ServletException
    {
    	// Set before super.init so the inner request class finds it; every instance writes the
    	// same static field.
    	application = config.getServletContext();
        super.init(config);
    }

    /**
     * Transfers content from an input stream to an output stream. This method
     * uses an internal close-as-you-go technique when an exception is caught:
     * on failure, it attempts to close both input and output streams before
     * returning.
     * 
     * @param inStream
     *            The stream to get the content from.
     * @param outStream
     *            The stream to send the content to.
     */
    private static void transferContent (InputStream inStream, OutputStream outStream)
    {
        try
        {
            byte[] nextBytes = new byte[8192];
            int nBytesRead;

            // The loop starts with zero bytes read, so its first write is empty, then copies
            // 8192-byte blocks until read returns -1. The streams are closed here only when an
            // IOException occurs; on success the caller closes them.
            for (nBytesRead = 0; nBytesRead != -1; nBytesRead = inStream
                .read (nextBytes))
            {
                outStream.write (nextBytes, 0, nBytesRead);
            }
        }
        catch (IOException e)
        {
        	System.out.println(e);
            try
            {
                outStream.close();
                inStream.close();
            }
            catch (IOException ex)
            {
            }
        }
    }

    
    /**
     * Encapsulation of a GetContent request.
     * 
     */
    
    private class GetContentRequest
    {
        /**
         * Per-request state, filled at the start of handleGetContent and read by
         * setContentDisposition and renderException.
         */
        private WcmDataStore dataStore;
        private Session session;
        private String baseURL;
        private HttpServletRequest request;
        private HttpServletResponse response;
        
        /**
         * Names already used in the current archive and the next suffix number; the counter is
         * shared by all names in one archive, so it only grows.
         */
        private class FilenamesList {
            List filenames;
            int filenameNumber;
        }
        
        /**
         * Fetch the raw content of the selected documents, pack it into a
         * zip archive and write that to the servlet response stream as a
         * download.
         */
        private void handleGetContent (
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse)
        {
            this.request = httpRequest;
            this.response = httpResponse;
            this.dataStore =  WcmDataStore.get (application, request, true);
            this.baseURL = (String) dataStore
                    .getValue ("global.baseUrl");
            WcmServerCredentials credentials = dataStore.getServerCredentials();
            FilenamesList filenamesList = new FilenamesList();
            filenamesList.filenames = new Vector();
            // Suffix numbering starts at 1, so a second a.txt in the same archive becomes
            // a(1).txt.
            filenamesList.filenameNumber = 1;

            Locale locale = request.getLocale ();
            
            try
            {
                if (credentials != null)
                {
                    // Use the session of the signed-in user.
                    session = credentials.getSession ();
                    
                    String firstFilename = null;

                    String stateParameter =
                            request.getParameter("state");
                    String filenameParameter =
                            request.getParameter("filename");

                    // The zip is produced only when neither a state nor a filename parameter is
                    // present; otherwise a signed-in request gets no body from this method.
                    if ((stateParameter == null) && (filenameParameter == null))
                    {
                        // The archive is built in a cache file first, so its full length is known
                        // for Content-Length before any byte is sent to the client.
                        File cacheFile = UploadDownloadFileUtil.initDownloadCacheFile (locale, GetMultiContentServlet.application, null, null);
                        ZipOutputStream cacheOutputStream = new ZipOutputStream(new FileOutputStream(cacheFile));
                        MultiSelectState mss = MultiSelectState.getInstance(dataStore);
                        String objectStoreName = mss.objectStoreName;
                        ObjectStore objectStore = ObjectFactory.getObjectStore (objectStoreName, session);
                        try
                        {
                        for (int index = 0; index < mss.items.size(); index++)
                        {
                            MultiSelectState.Item oitem = (MultiSelectState.Item)mss.items.get(index);
                            // Each item carries its own object store, so the store looked up from
                            // the multi-select state before the loop is replaced on every pass.
                            objectStore = ObjectFactory.getObjectStore (oitem.getObjectStore(), session);
                            Document doc = (Document) objectStore.getObject (BaseObject.TYPE_DOCUMENT,
                                    oitem.getId());
                            TransportInputStream inStream = doc.getContent ();
                            String filename = inStream.getFilename ();
                            // The first document's file name later supplies the default archive
                            // name.
                            if (index == 0)
                            {
                                firstFilename = filename;
                            }
                            // The entry name is made unique within this archive first, because
                            // putNextEntry throws a ZipException on a duplicate name; if it still
                            // throws, the content stream is closed before the exception is
                            // rethrown.
                            ZipEntry myEntry = new ZipEntry(normalizeFilename(filename, filenamesList));
                    	    try
                    	    {
                    	      cacheOutputStream.putNextEntry(myEntry); 
                    	    }
                    	    catch (java.util.zip.ZipException ze)
                    	    {
                    		  inStream.close ();
                    		  throw ze;
                    	    }
                            // Read the content.
                	        try
                	        {
                	            byte[] nextBytes = new byte [8192];
                	            int nBytesRead;
                
                	            // The entry is closed only after its content has been fully
                	            // copied, and the content stream is closed whether or not the copy
                	            // succeeds.
                	            for (nBytesRead = 0; nBytesRead != -1; nBytesRead = inStream.read (nextBytes))
                	            {
                	                cacheOutputStream.write (nextBytes, 0, nBytesRead);
                	            }
                	            cacheOutputStream.closeEntry();
                	        }
                	        catch (IOException e)
                	        {
                	            throw e;
                	        }
                	        finally
                	        {
                	            inStream.close ();
                	        }
                        }
                        }
                        catch (Exception le)
                        {
                            // On any failure while building, the partial archive is closed quietly
                            // and its file deleted before the exception reaches renderException.
                            try { cacheOutputStream.close(); } catch (IOException ce) { }
                            cacheFile.delete();
                            throw le;
                        }
                        cacheOutputStream.close();
                        FileInputStream cacheInputStream = new FileInputStream(cacheFile);
                        int contentLength = (int) cacheFile.length();
                        ServletOutputStream outStream = response.getOutputStream();
                        // Without an explicit download name, the first file's name minus its last
                        // extension is used and stored in the multi-select state; report.final.pdf
                        // gives report.final, so the archive is sent as report.final.zip.
                        if (mss.downloadFileName == null)
                        {
                            int pos = firstFilename.lastIndexOf('.');
                            if (pos < 0)
                                mss.downloadFileName = firstFilename;
                            else
                                mss.downloadFileName = firstFilename.substring(0,pos);
                        }
                        String fileName = new StringBuffer().append(mss.downloadFileName).append(".zip").toString();
                        // Headers and content length are set before transferContent writes the
                        // body, since they cannot change once the response is committed.
                        setContentDisposition (fileName, true, response);
                        response.setContentType ("application/octet-stream");
                        response.setContentLength(contentLength);
            	        transferContent (cacheInputStream, outStream);
            	        cacheInputStream.close();
            	        outStream.close();
            	        // The file is checked again after delete because File.delete signals
            	        // failure by returning false rather than by throwing.
            	        if (cacheFile.exists())
            	        {
            	            try 
            	            {
            	                cacheFile.delete();
            	            }
            	            catch (Exception e)
            	            {
            	                System.out.println ("GetMultiContentServlet - cannot delete file " +
            	                        cacheFile.getCanonicalPath());
            	            }
            	            if (cacheFile.exists())
            	            {
                	                System.out.println ("GetMultiContentServlet - cannot delete file " +
                	                        cacheFile.getCanonicalPath());
            	            }
            	        }
                    }
                }
                else  // not logged in
                {
                    // With no credentials, a new controller configured for this page handles the
                    // request as an event and produces the response itself.
                    WcmController controller = getController ();
                    controller.configurePage(
                        GetMultiContentServlet.application, request, true);
                    controller.handleEvent(GetMultiContentServlet.application, request, response);
                }
            }
            catch (Exception e) // general exception
            {
                // Exceptions from both branches end here, including those rethrown while building
                // the archive.
                renderException (locale, e);
            }
        }

        /**
         * Sets the content disposition of the response.
         *
         * @param filename
         * @param attachment Whether to attach this file or not.
         * @param response The servlet response.
         */
        private void setContentDisposition (String filename, boolean attachment,
                HttpServletResponse response)
        {
            // Picks the filename form the client supports, as reported by UserAgent: a URL-encoded
            // UTF-8 name, the RFC 2231 filename* form with an empty language tag, or the raw name
            // in quotes.
            StringBuffer buffer = new StringBuffer();
            UserAgent userAgent = UserAgent.getUserAgent(request);

            if (userAgent.hasEncodedFilenameSupport())
            {
                buffer.append(attachment ? "attachment;filename="  // $NON-NLS-1$
                                         : "filename=");           // $NON-NLS-1$
                buffer.append(WcmEncodingUtil.encodeUTF8URL(filename));
            }
            else if (userAgent.hasRFC2231Support())
            {
                buffer.append(attachment ? "attachment;filename*=utf8''"       // $NON-NLS-1$
                                         : "filename*=utf8''");                // $NON-NLS-1$

                buffer.append(WcmEncodingUtil.encodeUTF8URL(filename));
            }
            else
            {
                buffer.append(attachment ? "attachment;filename=\"" : "filename=\""); // $NON-NLS-1$ // $NON-NLS-2$
                buffer.append(filename);
                buffer.append("\"");                                           // $NON-NLS-1$
            }

            response.addHeader("Content-Disposition", buffer.toString());     // $NON-NLS-1$
        }
        
        /**
         * Returns the name unchanged unless an earlier entry matches it case-insensitively; on a
         * match it inserts (n) before the original last dot, or appends it when there is no dot,
         * and rescans from the start because the new name can collide too. After a(1).txt and
         * a.txt, a further a.txt tries a(1).txt, collides, and ends as a(2).txt. The chosen name
         * is recorded for later calls.
         */
        private String normalizeFilename(String filename, FilenamesList filenamesList)
        {
            int pos = filename.lastIndexOf('.');
            StringBuffer internalFilename = new StringBuffer(filename);
            for (int index = 0; index < filenamesList.filenames.size(); index++)
            {
                String filenameFromList = (String)filenamesList.filenames.get(index);
                if (filenameFromList.compareToIgnoreCase(internalFilename.toString()) == 0)
                {
                    internalFilename = new StringBuffer(filename);
                    StringBuffer snumber = new StringBuffer().append("(").append(filenamesList.filenameNumber).append(")");
                    if (pos < 0)
                        internalFilename.append(snumber);
                    else
                        internalFilename.insert(pos, snumber);
                    filenamesList.filenameNumber++;
                    index = -1;
                }
            }
            filenamesList.filenames.add(internalFilename.toString());
            return internalFilename.toString();
        }
        
        /**
         * Writes the error as an HTML page and puts the localized message in a
         * GetMultiContent-Error header; the base and stylesheet links use the base URL read at the
         * start of the request. Any failure while writing is only printed.
         */
        private void renderException (Locale locale, Exception e)
        {
            try 
            {
                response.setHeader("GetMultiContent-Error", e.getLocalizedMessage());
                response.setContentType("text/html");
                PrintWriter out = response.getWriter();
                out.println("<html>\n");
                out.println(new StringBuffer().append("<head><title>") 
                        .append(wsErrorPageTitle.toString (locale)) 
                        .append ("</title></head>\n") .toString());
                out.println(new StringBuffer ().append ("<base href='").append (baseURL) 
                        .append ("/'>\n") .toString());
                out.println(new StringBuffer () .append ("<link rel='stylesheet' href='") .append (baseURL) 
                        .append ("/css/Wcm.css' type='text/css'>\n") .toString());
                out.println("<body class='wcmBody'>\n");
                out.println("<br>\n");
                out.println("<br>\n");
                out.println("<br>\n");
                
                // The message box renders the exception together with a return anchor inside the
                // page body.
                WcmErrorMessageBox box = new WcmErrorMessageBox(request, dataStore, e);
                box.setShowReturnAnchor(true);
                box.render (out);
                out.println("</body>\n");
                out.println("</html>");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
