package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.ae.toolkit.server.util.credentials.impl.CredentialsBeanImpl;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

/**
 * Walks the sections of a multipart request one at a time using the commons-fileupload streaming
 * API. Only the current section is available, and its stream can be read once, before advancing.
 */
public class WcmMimeFormParser
{
	private static WcmString multipartContentLost = new WcmString("toolkit.WcmMimeFormParser.multipartContentLost",
        "The submitted data was lost.  The most likely cause is SSO product configuration.  Please click the Return link below, and resubmit.");

    /**
	 * represents the name of an HTML input element
	 */
	public static String INPUT_NAME = "Content-Disposition.name";
	public static String INPUT_FILENAME = "Content-Disposition.filename";
	public static String MIME_TYPE = "Content-Type";

	private static boolean LOG_PERFORMANCE = false;

	private long lastReadSize;
	private boolean eod;
	private HttpServletRequest req;

	private FileItemIterator iter;
	private FileItemStream item;
	private String encoding;

	private static Vector fieldKeys = new Vector();
	private static Vector fileKeys;
	
	static
	{
		fieldKeys.add(INPUT_NAME);
		
		fileKeys = new Vector();
		fileKeys.add(INPUT_FILENAME);
		fileKeys.add(INPUT_NAME);
		fileKeys.add(MIME_TYPE);
	}

	/* This class only supports multipart forms */
	private WcmMimeFormParser()
	{
	}

	// Create a Mime form parser from the Http servlet request 
	public WcmMimeFormParser( HttpServletRequest request )
		throws IOException
	{
		req = request;
		eod = false;
		lastReadSize = 0;
	    try
	    {
			ServletFileUpload upload = new ServletFileUpload();
			encoding = request.getCharacterEncoding();
			upload.setHeaderEncoding(encoding);
			iter = upload.getItemIterator(req);
			// Positions on the first section so that item is set before any accessor uses it.
			getNextMimeSection();
		} catch (FileUploadException e) {
			// A request that is not multipart is left to getMimeEncodedParameters, which handles it.
			if (ServletFileUpload.isMultipartContent( req ))
				throw new IOException( e.getMessage() );
			e.printStackTrace();
		}
	}

	// Returns a hashtable of key/value pairs representing the parameters in this form.
	// The caller of this method needs to handle InputStream values of this table
 	public Hashtable getMimeEncodedParameters( WcmDataStore ds ) throws Exception
	{
		InputStream stream;
		Hashtable parameters = new Hashtable();

		// A request that is not multipart yields an empty table. If a field name repeats, only its
		// last value is kept.
		boolean isMultipart = ServletFileUpload.isMultipartContent( req );

		if (isMultipart)
		{
			// process uploaded files....
			while (isEOD() == false)
			{
				if (item.isFormField()) {
					stream = item.openStream();
					String key = item.getFieldName();
					String value = encoding != null ? Streams.asString(stream,encoding) : Streams.asString(stream);
					parameters.put(key, value );
					// For form fields this counts characters of the decoded value, not bytes.
					this.lastReadSize = value.length();
				} else {
					WcmUploadInputStream uis = WcmUploadInputStream.getInstance( ds, this, req );
					String key = item.getFieldName();
					//Value for this section is another input stream - caller must handle appropriately
					parameters.put( key, uis );
				}
				getNextMimeSection();
			}
		}
		//if we get zero parameters, perhaps multipart postdata was lost due to an SSO perimeter challenge.
		if (parameters.size() == 0)
		{
		    // An empty table is reported as lost data only when the credentials are in container
		    // JAAS mode with perimeter challenge. Otherwise the empty table is returned.
		    Object object = ds.getValue("aeToolkit.credentialsBean");
		    if (object != null && object instanceof CredentialsBeanImpl)
		    {
		        CredentialsBeanImpl baaCreds = (CredentialsBeanImpl)object;
		        if (baaCreds.isContainerJAASMode() && baaCreds.isPerimeterChallengeMode())
		            throw new Exception(multipartContentLost.toString());
		    }
		}
		return parameters;
	}


	public boolean isEOD()
	{
		return eod;
	}

	/**
	 * Holds characters for the last form field read by getMimeEncodedParameters, or bytes for the
	 * last section copied by writeSectionContent.
	 */
	public long getSectionContentLength()
	{
		return lastReadSize;
	}

	/**
	 * @return the value of the key specified for this section
	 */
	public String getSectionParameter(String key)
	{
		// Keys are compared exactly, and any other key returns null.
		if (key.equals(INPUT_NAME) ) {
			return item.getFieldName();
		}
		if (key.equals(INPUT_FILENAME) ) {
			return item.getName();
		}
		if (key.equals(MIME_TYPE))
			return item.getContentType();

		return null;
	}

	/**
	 * Returns an enumeration of the parameter keys available for this section
	 *
	 * @return the keys for a form field section or for a file section
	 */
	public Enumeration getSectionParameterKeys()
	{
		Enumeration sectionKeys = null;
		// The key vectors are static and shared by all instances.
		if (item.isFormField()) {
			sectionKeys = fieldKeys.elements();
		} else {
			sectionKeys = fileKeys.elements();
		}
		return sectionKeys;

	}

	/**
	 * Returns the content of this section decoded with the request encoding.  If
	 * the request has no encoding, the platform default charset is used.
	 *
	 * @return the content of the current mime section
	 */
    public String getSectionContent() throws IOException
	{
		ByteArrayOutputStream bas = new ByteArrayOutputStream();

		// writeSectionContent returns true whenever it returns normally, so read failures arrive
		// as an IOException.
		if (writeSectionContent(bas) ) {
			String sectionContent = "";
			if (this.encoding != null ) {
				sectionContent = new String(bas.toByteArray(),this.encoding);
			} else {
				sectionContent = new String(bas.toByteArray());
			}
			return sectionContent;
		}
		return null;
	}

	private boolean writeSectionContentWork(OutputStream os)
		throws IOException
	{
		InputStream inputStream;
		inputStream = item.openStream();
		// The final true makes Streams.copy close os, and the returned byte count becomes the
		// section length.
		this.lastReadSize = Streams.copy(inputStream, os, true);
		inputStream.close();
		return true;
	}

	// Writes content to the output stream.  Caller should ensure that output stream is open and writable.  The output stream is closed once the content has been copied.
	public boolean writeSectionContent( OutputStream os )
		throws IOException
	{
		// Timing is printed only when LOG_PERFORMANCE is on and the target is a FileOutputStream.
		if(LOG_PERFORMANCE && os != null && os instanceof FileOutputStream){
			System.out.println("writeSectionContent starting...");
			java.util.Date d1 = new java.util.Date();

			boolean result = writeSectionContentWork(os);

			java.util.Date d2 = new java.util.Date();
			long duration = d2.getTime() - d1.getTime();

			System.out.println("writeSectionContent finished - Milliseconds: " + duration + ", Total bytes: " + this.lastReadSize);
			return result;
		}
		else return writeSectionContentWork(os);
	}

	/**
	 * Returns true when no sections remain, not when one was found. After the end, item still
	 * refers to the last section. A FileUploadException is rethrown as an IOException that carries
	 * only its message.
	 */
	public boolean getNextMimeSection()
		throws IOException
	{
		try
		{
			if (iter.hasNext()) {
				item = iter.next();
				eod = false;
			} else {
				eod = true;
			}
		} catch (FileUploadException e) {
			throw new IOException( e.getMessage() );
		}
		return eod;
	}
}
