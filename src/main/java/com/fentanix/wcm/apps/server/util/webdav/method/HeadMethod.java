package com.fentanix.wcm.apps.server.util.webdav.method;

import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.apps.server.controller.WebDAVController;
import com.fentanix.wcm.apps.server.util.webdav.WebDAVException;
import com.fentanix.wcm.apps.server.util.webdav.logger.WebDAVLogger;
import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVHeader;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <pre>
 * HeadMethod implements the head method.
 * 
 * </pre>
 */
public class HeadMethod extends WebDAVMethod {

	/**
	 * Constructs a method for handling the head method.
	 * 
	 * @param uri
	 *            request uri
	 * @param req
	 *            HttpServletRequest
	 * @param res
	 *            HttpServletResponse
	 * @param controller
	 *            Controller
	 */
	public HeadMethod(String uri, HttpServletRequest req, HttpServletResponse res, WebDAVController controller) {
		// Call the parent constructor
		super(uri, req, res, controller);

		if (logger.isInfoEnabled()) {
			traceRequestHeaders(this.getClass().getName(), logger);
		}
	}

	/**
	 * Executes the head method.
	 */
	public void execute() {
		// super.execute() runs before the lookup. A WebDAVException from either step sets its own
		// status; any other exception becomes 400.
		try {
			super.execute();

			// execute HEAD
			executeHead();

			// Set the response code
			_res.setStatus(HttpServletResponse.SC_OK);
		} catch (WebDAVException wde) {
			// The status comes from the exception, so a missing object answers 404 with no headers
			// set.
			this._res.setStatus(wde.getStatus());
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("Exception caught in HeadMethod.execute() " + e.getMessage());
			}
			this._res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		if (logger.isInfoEnabled()) {
			traceResponseXML(this.getClass().getName(), logger);
		}
	}

	/**
	 * Retrieves the requested document and sets its response headers.
	 * 
	 */
	private void executeHead() throws WebDAVException, Exception {
		try {

			// The object is looked up by parent path and object name, not by full path.
			BaseObject baseObject = webDAVDataProvider.getObjectViaParent(_uri.getParentPath(), _uri.getObjectName());

			// A null lookup and a BadReferenceException both end in 404.
			if (baseObject == null) {
				// Throw exception
				throw new WebDAVException(HttpServletResponse.SC_NOT_FOUND, logger,
						"Unable to retrieve object url = " + _uri.getAsFullPathUnencoded());
			}

			// Only supported resources get the document headers
			if (baseObject instanceof Document && isSupportedResource((Document) baseObject)) {
				Document myDocument = (Document) baseObject;
				String mimeType = myDocument.getPropertyStringValue("MimeType");
				_res.setContentType(mimeType);

				// ETag is the document id without its enclosing braces
				String sEtag = myDocument.getId();
				// Drops the first and last character, then quotes the rest: "{ABC}" becomes
				// "\"ABC\"". The id must be at least two characters long.
				sEtag = sEtag.substring(1, (sEtag.length() - 1));
				sEtag = "\"" + sEtag + "\"";
				_res.setHeader("ETag", sEtag);
				
				// now determine the last modified date
				Calendar dateCalCreated = Calendar.getInstance();

				// Last-Modified is built from the DateCreated property.
				Date dateCreated = myDocument.getPropertyDateValue("DateCreated");
				dateCalCreated.setTime(dateCreated);
				// Setting GMT after setTime keeps the instant and makes the fields below read in
				// GMT.
				dateCalCreated.setTimeZone(TimeZone.getTimeZone("GMT"));

				// Get the weekday.
				int day = dateCalCreated.get(Calendar.DAY_OF_WEEK);
				// DAY_OF_WEEK runs 1 (Sunday) to 7 and MONTH runs 0 to 11, so weekDays is indexed
				// with the day minus one and months from 0.
				String weekDay = PropFindMethod.weekDays[day - 1];

				// Get the day
				weekDay += ", " + String.format("%02d", dateCalCreated.get(Calendar.DATE));
				// Get the month
				weekDay += " " + PropFindMethod.months[dateCalCreated.get(Calendar.MONTH)];
				// Get the year
				weekDay += " " + dateCalCreated.get(Calendar.YEAR);
				// Get the time
				weekDay += " " + String.format("%02d", dateCalCreated.get(Calendar.HOUR_OF_DAY));
				// The fields are zero-padded, so 09:05:03 is written "09:05:03".
				weekDay += ":" + String.format("%02d", dateCalCreated.get(Calendar.MINUTE));
				weekDay += ":" + String.format("%02d", dateCalCreated.get(Calendar.SECOND));

				weekDay += " " + "GMT";

				_res.setHeader(WebDAVHeader.HEADER_LAST_MODIFIED, weekDay);

				 _res.setHeader(WebDAVHeader.HEADER_ACCEPT_RANGES, "none");
				 
				 // setHeader replaces any earlier value, so the last call carries every
				 // Cache-Control directive.
				 _res.setHeader(WebDAVHeader.HEADER_CACHE_CONTROL, "private");
				 
				 /*
				 max-age 	Indicates the client is willing to accept a response whose age is no greater than the specified time (in seconds);
				 min-fresh 	Indicates the client wants a response that will still be fresh for at least the specified number of seconds.
				 max-stale  Indicates the client will accept a response that has exceeded its expiration time. If max-stale is  assigned a value, then the client 
				 			will accept a response that has exceeded its expiration time by no more than that amount of time.
				 */
				 _res.setHeader(WebDAVHeader.HEADER_CACHE_CONTROL, "private, max-age=86400");
				 
				 
				 //now write out the expires header value. Set it to one day in the future.
				 dateCalCreated = Calendar.getInstance();
				 // Expires is now plus one day in GMT. This matches max-age=86400, which is 24
				 // hours in seconds.
				 dateCalCreated.setTimeZone(TimeZone.getTimeZone("GMT"));
				 dateCalCreated.add(Calendar.DATE, 1);
				 
				 // Get the weekday.
				 day = dateCalCreated.get(Calendar.DAY_OF_WEEK);
				 weekDay = PropFindMethod.weekDays[day - 1];
				 
				 // Get the day
				 weekDay += ", " + String.format("%02d", dateCalCreated.get(Calendar.DATE));
				 
				 // Get the month
				 weekDay += " " + PropFindMethod.months[dateCalCreated.get(Calendar.MONTH)];
				 // Get the year
				 weekDay += " " + dateCalCreated.get(Calendar.YEAR);
				 // Get the time
				 weekDay += " " + String.format("%02d", dateCalCreated.get(Calendar.HOUR_OF_DAY));
				 weekDay += ":" + String.format("%02d", dateCalCreated.get(Calendar.MINUTE));
				 weekDay += ":" + String.format("%02d", dateCalCreated.get(Calendar.SECOND));
				 
				 weekDay += " " + "GMT";
				 
				 _res.setHeader(WebDAVHeader.HEADER_EXPIRES, weekDay);
				 
				TransportInputStream contentElementInputStream = myDocument.getContent();

				
				// The size is kept as a long, so sizes above 2147483647 bytes still fit.
				long nContentLength = contentElementInputStream.getContentSize();
				
				_res.setHeader("Content-Length", String.valueOf(nContentLength));
				
				// Close the input stream
	             contentElementInputStream.close();
				
			}

			// Objects that are not supported resources return with none of the document headers,
			// and execute() still sets 200.
			return;
		} catch (BadReferenceException brex) {
			// No object exists at that path
			throw new WebDAVException(HttpServletResponse.SC_NOT_FOUND, logger,
					"Unable to retrieve object url = " + this._uri.getAsFullPathUnencoded());
		}

	}

	static private final WebDAVLogger logger = WebDAVLogger.getLogger(HeadMethod.class);

}
