package com.fentanix.wcm.apps.server.servlet;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.apps.server.util.WPRMUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmErrorMessageBox;
import com.fentanix.wcm.toolkit.server.util.UploadDownloadFileUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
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
 *  The servlet extracts text and binary content from the server API and transfers
 * it back to the client.
 */
public class GetMultiTransferElementServlet extends HttpServlet
{
    public GetMultiTransferElementServlet()
    {
        super();
    }

    /** Error Page Title */
    private static final WcmString wsErrorPageTitle = new WcmString("server.GetMultiTransferElementServlet.errorPageTitle", "Error in content retrieval");

    protected static ServletContext application;

    /** 
     * Collects the requested content elements of a document into a zip
     * archive and transfers that archive to the client.
     *
     * @param request the current HttpServletRequest object.
     * @param response the current HttpServletResponse object.
     * @throws ServletException
     * @throws IOException
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        GetContentRequest getContentRequest = new GetContentRequest();
        getContentRequest.handleGetContent(request, response);
    }

    /** 
     * Handled the same way as {@link #doGet}.
     *
     * @param request the current HttpServletRequest object.
     * @param response the current HttpServletResponse object.
     * @throws ServletException
     * @throws IOException
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        this.doGet(request, response);
    }

    /**
     *  Get a controller to front this servlet.
     *  @return The controller for this servlet.
     */
    protected WcmController getController()
    {
        // A new controller is built on each call, so settings applied here do not carry over
        // between requests.
        WcmController c = new WcmWorkplaceController();
        ((WcmWorkplaceController) c).setQueryTimeZone(false);
        return c;
    }

  	/**
  	 *	Save the supplied servlet context.
     * 
     *  @param config The container configuration object.
     */
    public void init(ServletConfig config) throws ServletException
    {
        // The field is static, so every instance of this servlet stores the same context here, and
        // GetContentRequest reads it.
        application = config.getServletContext();
        super.init(config);
    }

    /**
     * Transfers content from the supplied input stream to the
     * supplied output stream.
     *
     * @param is the input stream.
     * @param os the output stream.
     */
    static protected void transferContent(InputStream is, OutputStream os)
    {
        // Both streams are closed here only when the copy fails. On success they stay open and the
        // caller closes them. The error is printed, not rethrown.
        try
        {
            // The loop writes before it reads. The first pass writes zero bytes, and a read that
            // returns -1 ends the loop before that value can reach write; putting the read first
            // would need its own end check.
            byte nextBytes[] = new byte[8192];
            int nBytesRead = 0;
            while (nBytesRead != -1)
            {
                os.write(nextBytes, 0, nBytesRead);
                nBytesRead = is.read(nextBytes);
            }
        }
        catch (IOException ioEx)
        {
            System.out.println(ioEx);
            try
            {
                os.close();
                is.close();
            }
            catch (IOException ioExIgnore)
            {
                /*
                 * If the close method throws an IOException, ignore it.
                 */
            }
        }
    }

    /**
     * This class performs the getContent request from end to end
     */
    protected class GetContentRequest
    {
        /**
         * A new instance is made for each request in doGet, and handleGetContent is called only
         * from there, so these fields hold one request's state and are never shared across
         * threads.
         */
        private WcmDataStore dataStore;
        private Session session;
        private String baseURL;
        private HttpServletRequest request;
        private HttpServletResponse response;

        /**
         * Holds the names already placed in the current archive and the next number to insert on a
         * clash. It starts at 1 for each request.
         */
        protected class FilenamesList {
            List filenames;
            int filenameNumber;
        }
              
        /**
         * Sets up the response and delegate handling to the appropriate methods
         *
         * @param httpRequest the current HttpServletRequest object.
         * @param httpResponse the current HttpServletResponse object.
         */
        private void handleGetContent(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
        {
            request = httpRequest;
            response = httpResponse;
            dataStore = WcmDataStore.get(application, request, true);
            baseURL = (String) dataStore.getValue("global.baseUrl");
            WcmServerCredentials credentials = dataStore.getServerCredentials();
            FilenamesList filenamesList = new FilenamesList();

            filenamesList.filenames = new Vector();
            filenamesList.filenameNumber = 1;
            java.util.Locale locale = request.getLocale();
            try
            {
                if (credentials != null)
                {
                    session = credentials.getSession();

                    String firstFilename = null;
                    // The archive is built in a cache file first, so its full length is known for
                    // Content-Length before any byte is sent.
                    File cacheFile = UploadDownloadFileUtil.initDownloadCacheFile(locale, application, null, null);
                    WcmAuthoringDataProvider adp = new WcmAuthoringDataProvider();
                    WcmController controller = getController();
                    controller.configurePage(application, request, true);
                    controller.registerModule(adp);  
                    ZipOutputStream cacheOutputStream = new ZipOutputStream(new FileOutputStream(cacheFile));
                    FileInputStream cacheInputStream = null;
                    try
                    {

                    String documentIDs = request.getParameter("documentIDs");
                    String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
                    String id = request.getParameter("id");

                    // All three parameters are required. If any is missing, the WcmException below
                    // is rendered as an error page by the outer catch.
                    if (documentIDs != null && objectStoreName != null && id != null)
                    {
                        String[] selectedDocumentIDs = WPRMUtil.transformToStringArray(documentIDs);
                        for (int i = 0; i < selectedDocumentIDs.length; i++)
                        {
                            // Each selected ID is parsed as an int. A non-numeric ID throws
                            // NumberFormatException, which the outer catch renders as an error
                            // page.
                            TransportInputStream is = adp.getDocumentElement(objectStoreName, id, BaseObject.TYPE_DOCUMENT, Integer.parseInt(selectedDocumentIDs[i]));
                            String filename = is.getFilename();
                            if (i == 0)
                            {
                                firstFilename = filename;
                            }
                            ZipEntry myEntry = new ZipEntry(normalizeFilename(filename, filenamesList));
                            try
                            {
                                cacheOutputStream.putNextEntry(myEntry);
                            }
                            catch (ZipException ze)
                            {
                                is.close();
                                throw ze;
                            }

                            try
                            {
                                byte nextBytes[] = new byte[8192];

                                int nBytesRead = 0;
 
                                while (nBytesRead != -1)
                                {
                                    cacheOutputStream.write(nextBytes, 0, nBytesRead);
                                    nBytesRead = is.read(nextBytes);
                                }
                                cacheOutputStream.closeEntry();
                            }
                            finally
                            {
                                is.close();
                            }
                        }

                        // The archive must be closed before its length is read and before the file
                        // is reopened for reading. Closing writes the zip central directory,
                        // without which the file is incomplete and its length is short.
                        cacheOutputStream.close();

                        //  now return the document to the client
                        cacheInputStream = new FileInputStream(cacheFile);

                        int contentLength = (int)cacheFile.length(); 

                        ServletOutputStream outStream = response.getOutputStream();

                        int pos;
                        // The download name is the first document's file name up to its last dot,
                        // plus .zip: "report.v2.doc" gives "report.v2.zip". firstFilename is set
                        // only on the first pass, so if no ID was processed it stays null and the
                        // resulting exception goes to the outer catch.
                        if ((pos = firstFilename.lastIndexOf('.')) == -1)
                        {
                            pos = firstFilename.length();
                        }
                        String downloadFileName = firstFilename.substring(0, pos);
                        response.addHeader("Content-Disposition", new StringBuffer().append("attachment;filename=").append(downloadFileName).append(".zip").toString());
                        response.setContentType("application/octet-stream");
                        response.setContentLength(contentLength);

                        transferContent(cacheInputStream, outStream);

                        cacheInputStream.close();
                        outStream.close();
                    }
                    else 
                    {
                        throw new WcmException(locale, "server.GetMultiTransferElementServlet.wrongParameter", "Invalid input parameters");
                    }                    
                    }
                    finally
                    {
                        if (cacheInputStream != null)
                        {
                            cacheInputStream.close();
                        }
                        cacheOutputStream.close();
                    }
                }
                else
                {
                    // Without credentials no content is produced, and the request goes to the
                    // controller's event handling instead.
                    WcmController controller = getController();
                    controller.configurePage(application, request, true);
                    controller.handleEvent(application, request, response);
                }
            }
            catch (Exception e)
            {
                renderException(locale, e); 
            }            
        }

        /**
         * Makes the file name unique within the archive by inserting a
         * running number before the extension if the name was already used.
         */
        protected String normalizeFilename(String filename, FilenamesList filenamesList)
        {
            int pos;
            // pos is the last dot, or the end when there is no dot, so "readme" becomes
            // "readme(1)".
            if ((pos = filename.lastIndexOf('.')) == -1)
            {
                pos = filename.length();
            }

            // On a case-insensitive match the number is inserted before the last dot of the given
            // name, the shared counter advances, and the result is checked again. With "a.txt" already listed and
            // filenameNumber at 1, "A.TXT" becomes "A(1).TXT" and the counter becomes 2. A later
            // clash on "b" then gives "b(2)", because all names share one counter.
            StringBuffer internalFilename = new StringBuffer(filename);
            for (int i = 0; i < filenamesList.filenames.size(); i++)
            {
                String filenameFromList = (String)filenamesList.filenames.get(i);
                if (filenameFromList.compareToIgnoreCase(internalFilename.toString()) == 0)
                {
                    StringBuffer snumber = new StringBuffer().append("(").append(filenamesList.filenameNumber).append(")");
                    internalFilename = new StringBuffer(filename);
                    internalFilename.insert(pos, snumber);
                    filenamesList.filenameNumber++;
                    i = -1;
                }
            }
            // Every returned name is recorded, renamed ones included, so later names are checked
            // against what actually went into the archive.
            filenamesList.filenames.add(internalFilename.toString());
            return internalFilename.toString();
        }   

        /**
         *  Render the given exception in a response stream, part of an HTML page.
         *  @param exception The <code>Exception</code> to render.
         */
        protected void renderException(java.util.Locale locale, Exception exception)
        {
            try
            {
                // If the response stream was already taken with getOutputStream, getWriter throws
                // IllegalStateException and the page is not written. The catch below absorbs that.
                response.setHeader("GetMultiContent-Error", exception.getLocalizedMessage());
                response.setContentType("text/html");
                PrintWriter out = response.getWriter();
                out.println("<html>\n");
                out.println("<head><title>"+wsErrorPageTitle.toString(locale)+"</title></head>\n");
    			out.println("<base href='"+baseURL+"/'>\n");
    			out.println( "<link rel='stylesheet' href='"+baseURL+"/css/Wcm.css' type='text/css'>\n");
                out.println("<body class='wcmBody'>\n");
                out.println("<br>\n");
                out.println("<br>\n");
                out.println("<br>\n");

                WcmErrorMessageBox mbox = new WcmErrorMessageBox(request, dataStore, exception);
                mbox.setShowReturnAnchor(true);
                mbox.render(out);

                out.println("</body>\n");
                out.println("</html>");
            }
            catch (Exception ioException)
            {
                // if we can't render any more, we have no hope of reasonable handling, so just drop it on the floor.
                ioException.printStackTrace();
            }
        }
     }

}
