package com.fentanix.wcm.apps.server.util.webdav.method;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.apps.server.controller.WebDAVController;
import com.fentanix.wcm.apps.server.util.webdav.WebDAVException;
import com.fentanix.wcm.apps.server.util.webdav.logger.WebDAVLogger;
import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVHeader;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implementation of the GET http request method
 * Depending on the uri, various responses to the request are conveyed. 
 * 1. If the uri points to the entire network, an html response, listing the object stores, is transmitted to the client.
 * 2. If the uri points to an object store or a folder, an html response, listing its folders and documents, is transmitted to the client.
 * 3. If the uri points to a document, the content of the document is transmitted to the client.
 *
 */
public class GetMethod extends WebDAVMethod {
	
	/** 
     * constructor
     * 
     * @param uri: The uri of the requested resource.
     * @param req: The HttpServletRequest object of the method request.
     * @param res: The HttpServletResponse object of the method request.
     * @param controller: The servlet which serviced the request.
     */
	public GetMethod( String uri, HttpServletRequest req, HttpServletResponse res, WebDAVController controller ) {
		super( uri, req, res, controller );
		if ( logger.isInfoEnabled() ) {
			// The request headers are traced only when info logging is enabled.
			traceRequestHeaders( this.getClass().getName(), logger );
		}
	} // constructor
	
    /** 
     * Executes the request.
     * 
     * An http response code will be set in the HttpServletResponse object. 
     * If an object was found through the uri and a response body was 
     * transmitted, the body will be in the HttpServletResponse 
     * output stream.
     * A WebDAVException sets its own status code; any other exception
     * sets 400 Bad Request.
     */
	public void execute() {
		try {
			// The base class runs first. A WebDAVException it throws skips executeGet and sets
			// that exception's status.
			super.execute();
			executeGet();
			_res.setStatus( HttpServletResponse.SC_OK );
		}
		catch ( WebDAVException wde ) {
			// The status code is carried by the exception, so a missing object gives 404 and a
			// failed copy gives 400.
			_res.setStatus( wde.getStatus() );
		}
		catch ( Exception e ) {
			if ( logger.isErrorEnabled() ) {
				logger.error( "Exception caught in GetMethod.execute() " + e.getMessage() );
			}
			_res.setStatus( HttpServletResponse.SC_BAD_REQUEST );
		}
		
		if ( logger.isInfoEnabled() ) {
			traceResponseXML( this.getClass().getName(), logger );
		 }
	} // execute
	
	private void executeGet() throws WebDAVException, Exception {
		boolean writeHTMLResponse = false;
		boolean writeForRoot = false;
		
		BaseObject object = null;
		
		//For the entire network, an html list of the object stores is generated.
		//Otherwise the object at the uri is looked up: a supported document has its
		//content streamed, an object store or folder gets an html listing.
		if ( _uri.isEntireNetwork() ) {
			writeHTMLResponse = true;
			writeForRoot = true;
		}
		else { // is not entire network
			
			// An empty parent path together with an empty object name means the URI names an
			// object store itself, not an object inside it.
			if ( _uri.getParentPath().equals( "" ) && _uri.getObjectName().equals( "" ) ) {
				// Get the object store from the root URI.
				object = ObjectFactory.getObjectStore ( _uri.getObjectStoreName(), webDAVDataProvider.getSession() );  
			}
			else {
				//get the content engine object associated with the path name
				object = webDAVDataProvider.getObjectViaParent( _uri.getParentPath(), _uri.getObjectName() );
			}
			if ( object == null ) {
				throw new WebDAVException( HttpServletResponse.SC_NOT_FOUND, logger, "Unable to retrieve object url = " + _uri.getAsFullPathUnencoded() );
			}
			
			// A document that isSupportedResource rejects falls through to the type check below
			// and ends in the 404 branch.
			if ( object instanceof Document && this.isSupportedResource( (Document)object ) ) {
				
				Document document = (Document)object;
				
				//get the mime type of the document and set it on the response
				String mimeType = document.getPropertyStringValue( "MimeType" );
				_res.setContentType( mimeType );
				
				//set the e-tag header. strip the curly braces and add quotes
				String eTag = document.getId();
				// Drops the first and last character of the id and wraps the rest in double
				// quotes, e.g. {ABC-123} becomes "ABC-123". The id must be at least two characters
				// long or substring throws, which execute reports as 400.
				eTag = eTag.substring( 1, eTag.length() - 1 );
				eTag = "\"" + eTag + "\"";
				_res.setHeader( WebDAVHeader.HEADER_ETAG, eTag );
				
			    //set the Last-Modified header. format: Tue, 15 Nov 1994 12:45:26 GMT
				Calendar calendar = Calendar.getInstance();
				// A null DateCreated makes setTime throw, and execute turns that into 400.
				Date date = document.getPropertyDateValue( "DateCreated" );
				calendar.setTime( date );
				// Setting the zone after setTime keeps the same instant and recomputes the fields,
				// so every field read below is in GMT.
				calendar.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
				
				int weekday = calendar.get( Calendar.DAY_OF_WEEK );
				// Calendar.DAY_OF_WEEK runs from 1 (SUNDAY) to 7, hence the minus one. weekDays
				// must hold seven names starting with Sunday.
				String rfc1123Date = PropFindMethod.weekDays[weekday - 1];
				rfc1123Date = rfc1123Date + ", ";
				rfc1123Date = rfc1123Date + twoDigits( calendar.get( Calendar.DAY_OF_MONTH ) );
				rfc1123Date = rfc1123Date + " ";
				// Calendar.MONTH is zero-based (JANUARY is 0), so it indexes months directly.
				rfc1123Date = rfc1123Date + PropFindMethod.months[calendar.get( Calendar.MONTH )];
				rfc1123Date = rfc1123Date + " ";
				rfc1123Date = rfc1123Date + calendar.get( Calendar.YEAR );
				rfc1123Date = rfc1123Date + " ";
				rfc1123Date = rfc1123Date + twoDigits( calendar.get( Calendar.HOUR_OF_DAY ) );
				rfc1123Date = rfc1123Date + ":";
				rfc1123Date = rfc1123Date + twoDigits( calendar.get( Calendar.MINUTE ) );
				rfc1123Date = rfc1123Date + ":";
				rfc1123Date = rfc1123Date + twoDigits( calendar.get( Calendar.SECOND ) );
				rfc1123Date = rfc1123Date + " GMT";
				_res.setHeader( WebDAVHeader.HEADER_LAST_MODIFIED, rfc1123Date );
				
				//indicate that this server can not handle byte range requests in a GET request
				_res.setHeader( WebDAVHeader.HEADER_ACCEPT_RANGES, "none" );
				
				//indicate that the content can be cached by the client for a certain amount of time
				_res.setHeader( WebDAVHeader.HEADER_CACHE_CONTROL, "private" );
				// 86400 seconds is 24 hours, the same span the Expires header below is set to.
				_res.addHeader( WebDAVHeader.HEADER_CACHE_CONTROL, "max-age=86400" );
				_res.setHeader( "Pragma", "no-cache" );

				//set the Expires header to one day from now
				calendar = Calendar.getInstance();
				calendar.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
				calendar.setTimeInMillis( System.currentTimeMillis() );
				// Calendar.add carries into the month and year, so 31 Dec gives 1 Jan of the next
				// year.
				calendar.add( Calendar.DAY_OF_MONTH, 1 );
				weekday = calendar.get( Calendar.DAY_OF_WEEK );
				rfc1123Date = PropFindMethod.weekDays[weekday - 1];
				rfc1123Date = rfc1123Date + ", ";
				rfc1123Date = rfc1123Date + twoDigits( calendar.get( Calendar.DAY_OF_MONTH ) );
				rfc1123Date = rfc1123Date + " ";
				rfc1123Date = rfc1123Date + PropFindMethod.months[calendar.get( Calendar.MONTH )];
				rfc1123Date = rfc1123Date + " ";
				rfc1123Date = rfc1123Date + calendar.get( Calendar.YEAR );
				rfc1123Date = rfc1123Date + " ";
				rfc1123Date = rfc1123Date + twoDigits( calendar.get( Calendar.HOUR_OF_DAY ) );
				rfc1123Date = rfc1123Date + ":";
				rfc1123Date = rfc1123Date + twoDigits( calendar.get( Calendar.MINUTE ) );
				rfc1123Date = rfc1123Date + ":";
				rfc1123Date = rfc1123Date + twoDigits( calendar.get( Calendar.SECOND ) );
				rfc1123Date = rfc1123Date + " GMT";
				_res.setHeader( WebDAVHeader.HEADER_EXPIRES, rfc1123Date );
				
				//get the document content as a transport input stream
				TransportInputStream inStream = document.getContent();
				
				//set the content length header
				int contentLength = (int)inStream.getContentSize();
				// The headers and the content length have to be set before the output stream is
				// written, because once the response is committed later header changes have no
				// effect.
				_res.setContentLength( contentLength );
				
				//transfer the data in the transport input stream to the servlet response output stream
				try {
					ServletOutputStream outStream = _res.getOutputStream();
					transferContent( inStream, outStream );

					//important to close both streams to ensure everything is flushed out
					outStream.close();
				}
				finally {
					inStream.close();
				}
			} // end if resource is document
			else if ( object.getObjectType() == BaseObject.TYPE_OBJECT_STORE || object.getObjectType() == BaseObject.TYPE_FOLDER ) { // object store or folder
				//build and return an html response
				writeHTMLResponse = true;
			}
			else {
				throw new WebDAVException( HttpServletResponse.SC_NOT_FOUND, logger, "Unable to retrieve object url = " + _uri.getAsFullPathUnencoded() );
			}
		}
		
		if ( writeHTMLResponse ) {
			if ( writeForRoot ) {
				writeEntireNetworkHTMLResponse();
			}
			else {
				// The object is non-null here, because writeHTMLResponse is only set without
				// writeForRoot after a successful lookup. Type 4 is an object store and anything
				// else reaching here is type 2, a folder, so the casts hold.
				if ( object.getObjectType() == BaseObject.TYPE_OBJECT_STORE ) { // object store
					writeObjectStoreHTMLReponse( (ObjectStore)object );
				}
				else {
					writeFolderHTMLResponse( (Folder)object );
				}
			}
		}
		
	} // executeGet
	
	private void writeEntireNetworkHTMLResponse() throws Exception {
		_res.setContentType( "text/html; charset=utf-8" );
		Writer writer = _res.getWriter();
		//header
		HtmlCreatePage( "Content Engine Object Stores", writer );
		HtmlBeginHeading( 1, writer );
		HtmlWriteText( "Content Engine Object Stores", writer );
		HtmlEndHeading( 1, writer );
		HtmlHorizontalRule( writer );
		
		///body
		
		List objectStores = navigationDataProvider.getObjectStoreNames( false );
		for ( int i = 0; i < objectStores.size(); i++ ) {
			//get the object store name and descriptive text
			String objectStoreName = (String)objectStores.get( i );
			// Each store is opened with the server credentials' session, not the data provider's
			// session used for the lookup in executeGet.
			ObjectStore objectStore = ObjectFactory.getObjectStore( objectStoreName, getController().getDataStore().getServerCredentials().getSession() );
			String descriptiveText = objectStore.getPropertyStringValue( "DescriptiveText" );
			
			//build up the relative url for the link
			String relativeUrl = (String)getController().getServletContext().getAttribute( "root" );
			relativeUrl = relativeUrl + "/";
			relativeUrl = relativeUrl + _uri.getParentPath();
			// The separator is added only after a non-empty parent path, to avoid a double slash.
			// With root /dav and store OS1, an empty parent gives /dav/OS1 and parent a/b gives
			// /dav/a/b/OS1.
			if ( !_uri.getParentPath().equals( "" ) ) {
				relativeUrl = relativeUrl + "/";
			}
			relativeUrl = relativeUrl + objectStoreName;
			
			HtmlHyperLink( relativeUrl, objectStoreName, writer );
			HtmlWriteText( "\t\t", writer );
			HtmlWriteText( descriptiveText, writer );
			HtmlLineBreak( writer );
		}
		
		writer.write( "<hr>\r\n" );
		
		HtmlEndPage( writer );
	} // writeEntireNetworkHTMLResponse
	
	private void writeObjectStoreHTMLReponse( ObjectStore objectStore ) throws Exception {
		_res.setContentType( "text/html; charset=utf-8" );
		Writer writer = _res.getWriter();
		//header
		HtmlCreatePage( "Index of Object Store", writer );
		HtmlBeginHeading( 1, writer );
		HtmlWriteText( "Object Store ", writer );
		HtmlWriteText( _uri.getAsFullPathUnencoded(), writer );
		HtmlEndHeading( 1, writer );
		HtmlHorizontalRule( writer );
		
		///body
		//get the root folder
		Folder folder = objectStore.getRootFolder();
		
		//list the contained folders of the root folder
		BaseObjects containees;
		int [] types = new int [1];
		types[0] = 2; // folders
		containees = folder.getContainees( types );
		for ( int i = 0; i < containees.size(); i++ ) {
			Folder subFolder = (Folder)containees.get( i );

			//build up the relative url for the link
			String relativeUrl = (String)getController().getServletContext().getAttribute( "root" );
			relativeUrl = relativeUrl + "/";
			// Links here take the form root/store/parent/child, e.g. /dav/OS1/Reports.
			relativeUrl = relativeUrl + objectStore.getName() + "/";
			relativeUrl = relativeUrl + _uri.getParentPath();
			if ( !_uri.getParentPath().equals( "" ) ) {
				relativeUrl = relativeUrl + "/";
			}
			relativeUrl = relativeUrl + subFolder.getName();
			HtmlHyperLink( relativeUrl, subFolder.getName(), writer );
			HtmlLineBreak( writer );
		}
		
		//list the contained documents of the root folder
		types[0] = 1; // documents
		String [] p8Properties = new String [1];
		p8Properties[0] = "Name";
		containees = folder.getContainees( types, p8Properties );
		for ( int i = 0; i < containees.size(); i++ ) {
			Document document = (Document)containees.get( i );

			// Unsupported documents are left out of the listing, matching the 404 a GET on them
			// returns.
			if ( isSupportedResource( document ) ) {

				//build up the relative url for the link
				String relativeUrl = (String)getController().getServletContext().getAttribute( "root" );
				relativeUrl = relativeUrl + "/";
				relativeUrl = relativeUrl + objectStore.getName() + "/";
				relativeUrl = relativeUrl + _uri.getParentPath();
				if ( !_uri.getParentPath().equals( "" ) ) {
					relativeUrl = relativeUrl + "/";
				}
				relativeUrl = relativeUrl + document.getName();
				
				HtmlHyperLink( relativeUrl, document.getName(), writer );
				HtmlLineBreak( writer );
			} // end if supported resource
		} // end for each object
		
		writer.write( "<hr>\r\n" );
		
		HtmlEndPage( writer );
	} // writeObjectStoreHTMLReponse

	private void writeFolderHTMLResponse( Folder folder ) throws Exception {
		_res.setContentType( "text/html; charset=utf-8" );
		Writer writer = _res.getWriter();
		//header
		HtmlCreatePage( "Index of Folder", writer );
		HtmlBeginHeading( 1, writer );
		HtmlWriteText( "Folder ", writer );
		HtmlWriteText( _uri.getAsFullPathUnencoded(), writer );
		HtmlEndHeading( 1, writer );
		HtmlHorizontalRule( writer );
		
		///body
		//list the contained folders of the folder
		BaseObjects containees;
		int [] types = new int [1];
		types[0] = 2; // folders
		containees = folder.getContainees( types );
		for ( int i = 0; i < containees.size(); i++ ) {
			Folder subFolder = (Folder)containees.get( i );
			
			//build up the relative url for the link
			String relativeUrl = (String)getController().getServletContext().getAttribute( "root" );
			relativeUrl = relativeUrl + "/";
			relativeUrl = relativeUrl + _uri.getParentPath();
			if ( !_uri.getParentPath().equals( "" ) ) {
				relativeUrl = relativeUrl + "/";
			}
			// Links here take the form root/parent/folder/child, e.g. parent a with folder b and
			// child c gives /dav/a/b/c.
			relativeUrl = relativeUrl + folder.getName() + "/";
			relativeUrl = relativeUrl + subFolder.getName();
			HtmlHyperLink( relativeUrl, subFolder.getName(), writer );
			HtmlLineBreak( writer );
		}
		
		//list the contained documents of the folder
		types[0] = 1; // documents
		String [] p8Properties = new String [1];
		p8Properties[0] = "Name";
		containees = folder.getContainees( types, p8Properties );
		for ( int i = 0; i < containees.size(); i++ ) {
			Document document = (Document)containees.get( i );

			if ( isSupportedResource( document ) ) {
				
				//build up the relative url for the link
				String relativeUrl = (String)getController().getServletContext().getAttribute( "root" );
				relativeUrl = relativeUrl + "/";
				relativeUrl = relativeUrl + _uri.getParentPath();
				if ( !_uri.getParentPath().equals( "" ) ) {
					relativeUrl = relativeUrl + "/";
				}
				relativeUrl = relativeUrl + folder.getName() + "/";
				relativeUrl = relativeUrl + document.getName();
				HtmlHyperLink( relativeUrl, document.getName(), writer );
				HtmlLineBreak( writer );
			} // end if supported resource
		} // end for each object
		
		writer.write( "<hr>\r\n" );
		
		HtmlEndPage( writer );
	} // writeFolderHTMLResponse

	//************COMMON HTML FUNCTIONS***********************
	private void HtmlEndPage( Writer writer ) throws Exception {
	  WriteString( "</BODY>\r\n", writer );
	  WriteString( "</HTML>\r\n", writer );
	}
	private void HtmlLineBreak( Writer writer ) throws Exception {
		WriteString( "<BR>\r\n", writer );
	}
	private void HtmlCreatePage( String title, Writer writer ) throws Exception {
	  writer.write( "<HTML>\r\n" );
	  // The head, and with it the utf-8 charset declaration, is written only when a non-empty
	  // title is given.
	  if ( ( title != null ) && !title.equals( "" ) ) {
		writer.write( "<HEAD>\r\n" );  
		writer.write( "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=utf-8\">\r\n" );
		writer.write( "<TITLE>\r\n" );
		HtmlWriteText( title, writer );
		writer.write( "</TITLE></HEAD>\r\n" );
	  }
	  writer.write( "<BODY>\r\n" );
	}
	private void HtmlHyperLink( String relativeUrl, String displayName, Writer writer ) throws Exception {
		WriteString( "<A HREF=\"", writer );
		//url encode the link target
		this.HtmlWriteURLText( relativeUrl, writer );
		WriteString( "\">", writer );
		this.HtmlWriteText( displayName, writer );
		WriteString( "</A>\r\n", writer );
	}
	private void HtmlWriteURLText( String text, Writer writer ) throws Exception {
		WriteString( WcmEncodingUtil.encodeUTF8URL( text ), writer );
	}
	private void HtmlBeginHeading( int nHeading, Writer writer ) throws Exception {
		// The level is written as its decimal value, e.g. 1 gives <H1>. HtmlEndHeading must be
		// called with the same level.
		Integer integer = new Integer( nHeading );
	    WriteString( "<H" + integer.toString() + ">", writer);  
	}
	private void HtmlEndHeading( int nHeading, Writer writer ) throws Exception {
	    Integer integer = new Integer( nHeading );
	    WriteString( "</H" + integer.toString() + ">", writer );  
	}
	private void HtmlHorizontalRule( Writer writer ) throws Exception {
		WriteString( "\r\n<HR>\r\n", writer );
	}
	/**
	 * Escapes <, >, & and " so names and titles show as text, e.g. a<b&c becomes a&lt;b&amp;c.
	 * Other characters pass through unchanged. text must not be null, since a null throws and
	 * execute reports it as 400.
	 */
	private void HtmlWriteText( String text, Writer writer ) throws Exception {
	    //escape the html special characters
	    StringBuffer buffer = new StringBuffer();
	    for ( int i = 0; i < text.length(); i++ ) {
	    	if ( text.charAt(i) == '<' ) {
	    		buffer.append( "&lt;" );
	    	}
	    	else if ( text.charAt(i) == '>' ) {
	    		buffer.append( "&gt;" );
	    	}
	    	else if ( text.charAt(i) == '&' ) {
	    		buffer.append( "&amp;" );
	    	}
	    	else if ( text.charAt(i) == '"' ) {
	    		buffer.append( "&quot;" );
	    	}
	    	else {
	    		buffer.append( text.charAt(i) );
	    	}
	    }
	
		this.WriteString( buffer.toString(), writer );
	}
	private void WriteString( String text, Writer writer ) throws Exception {
		writer.write( text );
	}
	//************END COMMON HTML FUNCTIONS*******************

	
    /** 
     * Copies content from the input stream to the output stream.
     *
     * @param inStream: Input stream to read from.
     * @param outStream: Output stream to write to.
     * @exception WebDAVException.
     */
	private static void transferContent( InputStream inStream, OutputStream outStream ) throws WebDAVException {
		
		try {
			byte byteBuffer[] = new byte[8192];
			int numBytes = 0;
			
			// The loop writes before it reads. The first pass writes zero bytes, each later pass
			// writes what the previous read returned, and a -1 ends the loop without a write. For
			// 20000 bytes the reads return 8192, 8192, 3616 and then -1.
			while ( numBytes != -1 ) {
				outStream.write( byteBuffer, 0, numBytes );
				numBytes = inStream.read( byteBuffer );
			}
		}
		catch ( IOException e ) {
			try {
				outStream.close();
				inStream.close();
			}
			catch ( IOException ex ) {
				throw new WebDAVException( 
					HttpServletResponse.SC_BAD_REQUEST, 
					logger, 
					"Exception thrown while attempting to transfer content: " + e.getMessage() 
				);
			}
			throw new WebDAVException( 
				HttpServletResponse.SC_BAD_REQUEST, 
				logger, 
				"Exception thrown while attempting to transfer content: " + e.getMessage() 
			);
		}
	} // transferContent
	
	/**
	 * Formats a value as at least two digits, e.g. 5 becomes 05.
	 */
	private static String twoDigits( int value ) {
		return ( value < 10 ? "0" : "" ) + value;
	}
	
	/**
	 * The logger is static so that the static transferContent can pass it to WebDAVException.
	 */
	private static final WebDAVLogger logger = WebDAVLogger.getLogger( GetMethod.class );
	
} // GetMethod
