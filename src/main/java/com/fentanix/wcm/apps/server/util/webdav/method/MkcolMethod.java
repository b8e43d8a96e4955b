package com.fentanix.wcm.apps.server.util.webdav.method;

import com.fentanix.wcm.api.UniquenessConstraintException;
import com.fentanix.wcm.apps.server.controller.WebDAVController;
import com.fentanix.wcm.apps.server.util.webdav.WebDAVException;
import com.fentanix.wcm.apps.server.util.webdav.logger.WebDAVLogger;
import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVHeader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <pre>
 * MkcolMethod implements the mkcol method.
 * 
 * </pre>
 */
public class MkcolMethod extends WebDAVMethod {

	/**
	 * Constructs a method for handling the MKCOL method.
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
	public MkcolMethod(String uri, HttpServletRequest req, HttpServletResponse res, WebDAVController controller) {
		// Call the parent constructor
		super(uri, req, res, controller);

		if (logger.isInfoEnabled()) {
			traceRequestHeaders(this.getClass().getName(), logger);
		}
	}

	/**
	 * Executes the mkcol method.
	 */
	public void execute() {
		// super.execute() runs first. Any failure there or in executeMkcol() skips the 201 and
		// headers below.
		try {
			super.execute();

			// execute MKCOL
			executeMkcol(); // executeMkcol() may throw exception

			// Set the response code and return
			_res.setStatus(HttpServletResponse.SC_CREATED);
			// A successful MKCOL sends no body, so the length is set to zero.
			_res.setContentLength(0);

			// Prevent caching. Force HTTP 1.0 and 1.1 specific directives.
			_res.setHeader(WebDAVHeader.HEADER_CACHE_CONTROL, "no-cache");
			_res.setHeader(WebDAVHeader.HEADER_PRAGMA, "no-cache");
		} catch (WebDAVException wde) {
			// An existing name gives 405 from executeMkcol().
			_res.setStatus(wde.getStatus());
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("Exception caught in MkcolMethod.execute() " + e.getMessage());
			}
			// Any other failure gives 500, as the rethrow in executeMkcol() expects.
			this._res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

		if (logger.isInfoEnabled()) {
			traceResponseXML(this.getClass().getName(), logger);
		}
	}

	/**
	 * Creates the folder.
	 */
	private void executeMkcol() throws WebDAVException, Exception {
		String path = _uri.getParentPath();
		String folderName = _uri.getObjectName();

		try {
			// The new folder is created under the parent path and named by the last path segment.
			webDAVDataProvider.createSubFolder(path, folderName);
			return;
		} catch (Exception e) { // capture and handle thrown exception from
								// createSubFolder(path, folderName)
			if (e instanceof UniquenessConstraintException) {
				// Method not allowed
				throw new WebDAVException(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			}

			// Only non-uniqueness failures are logged here, then rethrown unchanged.
			if (logger.isErrorEnabled()) {
				logger.error("Exception caught in MkcolMethod.executeMkcol() " + e.getMessage());
			}

			// Throw exception back up to execute(), which sets a 500
			throw e;
		}

	}

	/** The logger. */
	static private final WebDAVLogger logger = WebDAVLogger.getLogger(MkcolMethod.class);

}
