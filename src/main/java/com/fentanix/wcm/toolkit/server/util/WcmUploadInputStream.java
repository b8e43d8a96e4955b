package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * A specialized transport input stream that allows an application to upload
 * a file directly from an HTML form.
 * It requires the use of the provided WcmMimeFormParser and uses the same
 * temporary disk cache for uploads/downloads.
 * 
 */
public class WcmUploadInputStream extends TransportInputStream
{
    // Class Description:
    // WcmUploadInputStream extends TransportInputStream.  It implements
    // InputStream which allows for the reading of a file from a disk cache.
    // The file is fully processed before the WcmUploadStream is created.
    private static final String UNKNOWN_MIME_TYPE = "application/octet-stream";
    /**
     * One map is shared by all instances and is used only for extension lookups when other sources
     * give no type.
     */
    private static final MimetypesFileTypeMap mimetypesMap = new MimetypesFileTypeMap();
    private File tempFile = null;
    /**
     * Holds the length reported when the instance is built; getContentSize returns it unchanged.
     */
    private long contentLength = 0;
    private String originalFileName = null;
    private String tempFileName = null;
    private boolean found = false;
    private boolean open = false;
    /**
     * When this is null, getMimeType skips the servlet-context lookup.
     */
    private ServletContext sc = null;

    /**
     * Constructs an WcmUploadInputStream.
     * 
     * @param is InputStream for reading a file.
     * @param pTheFile Opened file on disk for reading.
     * @param pContentLength Length of the uploaded file.
     * @param pMimeType MIME type for the file, may be null.
     * @param pOriginalFileName Name of the file as it was uploaded.
     * @param pCacheFileName Name of the cache file used as a temp file. 
     * @param pFound True if a valid user selected file was found and opened.
     * @param pOpen True if the temp file is still open.  
     * @param sc Servlet context used for MIME type lookups, may be null.
     */
    private WcmUploadInputStream(FileInputStream is, File pTheFile,
        long pContentLength, String pMimeType, String pOriginalFileName,
        String pCacheFileName, boolean pFound, boolean pOpen, ServletContext sc ) {
        // Call the super.
        super(is);

        // Iniitialize the property values.
        tempFile = pTheFile;
        contentLength = pContentLength;
        // The type from the form is stored as given; getMimeType refines it when read.
        setMimeType(pMimeType);
        originalFileName = pOriginalFileName;
        tempFileName = pCacheFileName;
        found = pFound;
        open = pOpen;
        this.sc = sc;
        
    }
    
    /**
     * Returns a WcmUploadInputStream object for the requested form field.
     * 
     * @param req HTTP request object.
     * @param inputName Name of the html form element to find.  May pass null 
     *                  to find the first field that is a file type.
     * @return An initialized WcmUploadInputStream object, or an invalid one
     *         if no matching field was found.
     */
    public static WcmUploadInputStream getInstance(WcmDataStore ds, 
        HttpServletRequest req, String inputName) throws IOException
    {
        WcmUploadInputStream uis = null;
        
        // Use toolkit parser to find Input names, only temporary to place 
        // contents in FS.
        WcmMimeFormParser mfp = new WcmMimeFormParser( req );
        // The scan stops at the first matching section or at the end of the data.
        while(!mfp.isEOD() && uis == null)
        {
            String name = mfp.getSectionParameter(WcmMimeFormParser.INPUT_NAME);
            String fname = mfp.getSectionParameter(
                WcmMimeFormParser.INPUT_FILENAME );
            // With a name, only that field matches; with a null name, the first section carrying a
            // filename matches.
            if(inputName != null && inputName.equals(name) ||
                inputName == null && fname != null)
            {
                // Create a temp file.
                File theFile;
                try {
                    theFile = UploadDownloadFileUtil.initUploadCacheFile(
                        req.getLocale(),
                        req.getSession().getServletContext(),
                        null,
                        null);
                } catch ( WcmException e ) {
                    throw new IOException( wsCacheFileError.toString(req.getLocale()) );
                }
                // The whole section is written to disk and closed before a reading stream is
                // opened on the same file, so the returned stream sees the complete content.
                FileOutputStream fos = new FileOutputStream( theFile );

                // Streams out the form data to the temporary file.
                try {
                    mfp.writeSectionContent( fos );
                } catch ( IOException e ) {
                    fos.close();
                    theFile.delete();
                    throw e;
                }

                // Close out the stream post write.
                fos.close();
                
                // Can focus to work off temporary file now.
                uis = new WcmUploadInputStream(new FileInputStream( theFile),
                    theFile, mfp.getSectionContentLength(), 
                    mfp.getSectionParameter(WcmMimeFormParser.MIME_TYPE),
                    fname, theFile.getPath(), true, true, 
                    req.getSession().getServletContext() );
            }
            else
            {
                // Go to next section to see if its the right input.
                mfp.getNextMimeSection(); // skip form elements
            }    
        }
        // If file was not found, uninitialized object is otherwise returned.
        if(uis == null)
            uis = new WcmUploadInputStream(null, null, 0, null, null, null, 
                false, false, null);
        // The result is never null. With no match it reports false from isValid() and isOpen(),
        // and its close() does nothing.
        return uis;
    }

    /* 
     * =========================================================================
     * method for uploading via multipart MIME from an existing parser instead
     * of request data as used by getInstance( ds, req, inputName )
     * =========================================================================
    */
    
    /**
     * Returns a WcmUploadInputStream for the current section of the parser
     * if it is a file, otherwise null.
     */    
    public static WcmUploadInputStream getInstance(WcmDataStore ds,
        WcmMimeFormParser mfp, HttpServletRequest req ) throws IOException
    {
        // Unlike the request-based variant, this returns null rather than an invalid instance when
        // nothing is found.
        WcmUploadInputStream uis = null;
        
        // Use toolkit parser to get the file in the current section.
        if(!mfp.isEOD())
        {
            String fname = mfp.getSectionParameter(
                WcmMimeFormParser.INPUT_FILENAME );
            // Only sections that carry a filename are treated as files. This method does not call
            // getNextMimeSection.
            if( fname != null)
            {
                File theFile = null;
                
                try {
                    theFile = UploadDownloadFileUtil.initUploadCacheFile(
                        req.getLocale(),
                        req.getSession().getServletContext(),
                        null,
                        null);
                } catch ( WcmException e ) {
                    throw new IOException( wsCacheFileError.toString(req.getLocale()) );
                }
                // Create a temp file.
                FileOutputStream fos = new FileOutputStream( theFile );

                // Streams out the form data to the temporary file.
                try {
                    mfp.writeSectionContent( fos );
                } catch ( IOException e ) {
                    fos.close();
                    theFile.delete();
                    throw e;
                }

                // Close out the stream post write.
                fos.close();
                
                // Can focus to work off temporary file now.
                uis = new WcmUploadInputStream(new FileInputStream( theFile),
                    theFile, mfp.getSectionContentLength(),
                    mfp.getSectionParameter(WcmMimeFormParser.MIME_TYPE),
                    fname, theFile.getPath(), true, true, 
                    req.getSession().getServletContext() );
            }
        }
        return uis;
    }
    
    /* 
     * =========================================================================
     * method for uploading files converted to hexadecimal text.
     * =========================================================================
    */


    /**
     * Returns a WcmUploadInputStream for hexadecimal encoded file data read
     * from the given reader.
     * 
     * @param req HTTP request object.
     * @return An initialized WcmUploadInputStream object.
     */
    public static WcmUploadInputStream getInstance(WcmDataStore ds, 
        BufferedReader buff, HttpServletRequest req, String fileName) throws IOException
    {
        boolean bEOF = false;
        File f = null;
        
        String strLine;
        strLine = buff.readLine();

        try {
            f = UploadDownloadFileUtil.initUploadCacheFile(
                req.getLocale(),
                req.getSession().getServletContext(),
                null,
                null);
        } catch ( WcmException e ) {
            throw new IOException( wsCacheFileError.toString(req.getLocale()) );
        }
        PrintWriter fout=new PrintWriter(new OutputStreamWriter(
            new FileOutputStream(f), "ISO-8859-1"));
        try {
        // A null first line ends input at once and leaves the cache file empty.
        if(strLine == null)
            bEOF = true;
        while (!bEOF)
        {
            int iLen = strLine.length();
            // Decode pairs of lower case hex digits into characters.
            for (int idx = 0; idx < iLen - 1; idx += 2)
            {
                // Since 'a' - '0' is 49, subtracting 39 maps 'a' to 'f' onto 10 to 15: the pair
                // "4a" gives 4 * 16 + 10 = 74. The loop stops at iLen - 1, so an odd trailing
                // character is skipped.
                int tens = strLine.charAt(idx) - '0';
                if (tens > 9)
                   tens -= ('a' - '0') - 10; 
                int ones = strLine.charAt(idx + 1) - '0';
                if (ones > 9)
                   ones -= ('a' - '0') - 10; 
                int val  = tens * 16 + ones;
                fout.print((char)val);
            }    
            strLine = buff.readLine();
            if( strLine == null )
                bEOF = true;
            else if (strLine.indexOf("</FileData>") != -1)
                bEOF = true;
        }
        } catch ( IOException e ) {
            fout.close();
            f.delete();
            throw e;
        }
        // The writer is closed before f.length() is read, so the recorded length covers everything
        // written. The empty MIME type makes getMimeType fall back to the servlet and extension
        // lookups.
        fout.flush();
        fout.close();
        
        // Can focus to work off temporary file now.
        WcmUploadInputStream uis = new WcmUploadInputStream(
            new FileInputStream( f), f, f.length(), "", fileName, 
            f.getPath(), true, true, req.getSession().getServletContext());
        return uis;
    }
        
    // end conversion method.
    
    /**
     * Return the content size of the object on disk.
     * @return long size of the cache file.
     */
    public long getContentSize()
    {
        return contentLength;
    }

    /**
     * Indicates whether the given MIME type is missing or the generic
     * octet-stream type.
     */
    private boolean isUnknownMimeType(String mimeType)
    {
        // The generic octet-stream type counts as unknown, so a browser-sent default does not stop
        // a more specific lookup.
        return mimeType == null || mimeType.length() == 0 || 
            mimeType.equalsIgnoreCase(UNKNOWN_MIME_TYPE);
    }
    
    /**
     * Return the MIME type of the object.
     * @return String from the servlet context for the file name if it knows
     * one, otherwise the type from the multi-part mime form. If that is
     * unknown, the type is looked up by file extension. If the type is still
     * unknown then null is returned.
     */
    public String getMimeType() 
    {
        // Precedence runs servlet context, then form-supplied type, then file extension. A type
        // known to the container replaces the browser's.
        String mimeTypeValue = super.getMimeType();
        if (sc != null)
        {
            // Lower-casing with Locale.ENGLISH keeps the extension match independent of the
            // default locale's case rules.
            String servletMimeType = 
                sc.getMimeType(originalFileName.toLowerCase(Locale.ENGLISH));
            if (servletMimeType != null)
            {
                mimeTypeValue = servletMimeType;
            }
        }
        if (isUnknownMimeType(mimeTypeValue))
        {
            // MimetypesFileTypeMap answers application/octet-stream for unknown extensions, so the
            // result is checked again below.
            mimeTypeValue = mimetypesMap.
                getContentType(originalFileName.toLowerCase(Locale.ENGLISH));
        }
        if (isUnknownMimeType(mimeTypeValue))
        {   
            // Callers get null rather than the octet-stream placeholder when no real type is
            // known.
            mimeTypeValue = null;
        }
        return mimeTypeValue;
    }

    /**
     * The the name of the file as uploaded from the browser.
     * @return String.
     */
    public String getFilename()
    {
        return originalFileName;
    }
    
    /**
     * @return The temp file name used for persistance.
     */
    public String getTempFileName()
    {
    	return tempFileName;
    }
    
    /**
     * Indicates if the requested file was found and the object creation 
     * was successful.
     * @return True if a requested file was found and successfully opned.
     */
    public boolean isValid()
    {
        // False only for the placeholder returned when no matching field was found.
        return found;
    }

    /**
     * Is the stream still open for reading.
     * @return True if the stream is open.
     */
    public boolean isOpen()
    {
        return open;
    }
    
    /**
     * Close the stream and delete the temporary file.
     * @throws IOException If an I/O error occurs.
     */
    public void close() throws IOException
    {
        // The open flag makes a second close a no-op. The stream is closed before the temp file is
        // deleted because some file systems refuse to delete a file that is still open.
        if(open)
        {
          super.close();
          open = false;
          tempFile.delete();
        }
    }
    
    /**
     * Error message used when the upload cache file cannot be created.
     */
    private static final WcmString wsCacheFileError = new WcmString(
        "toolkit.WcmUploadInputStream.invalidUploadDirectory",
        "Site Administrator must set valid ''uploadDir'' in web.xml");
}
