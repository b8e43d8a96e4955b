package com.fentanix.wcm.apps.server.util.webdav.method;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.apps.server.controller.WebDAVController;
import com.fentanix.wcm.apps.server.util.webdav.WebDAVException;
import com.fentanix.wcm.apps.server.util.webdav.logger.WebDAVLogger;
import com.fentanix.wcm.apps.server.util.webdav.util.Depth;
import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVHeader;
import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVStatus;
import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <pre>
 * LockMethod implements the lock method.
 * 
 * </pre>
 */
public class LockMethod extends WebDAVMethod {

	/** the lock owner returned to the client **/
	private String lockOwner = null;

	/** indicates whether this is a lock-null request **/
	private boolean isLockNullRequest = false;

	/** properties fetched before locking a document **/
	private static String[] lockProperties = { "LockOwner", "LockToken", "LockTimeout", "DateLastModified" };

	/**
	 * Constructs a method for handling the lock method.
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
	public LockMethod(String uri, HttpServletRequest req, HttpServletResponse res, WebDAVController controller) {
		// Call the parent constructor
		super(uri, req, res, controller);

		// Parse the XML entity in request
		parseLockRequestBody(requestXML);

		if (logger.isInfoEnabled()) {
			traceRequestHeaders(this.getClass().getName(), logger);

			traceRequestXML(this.getClass().getName(), logger);
		}

		// Get the depth
		depth = new Depth(req.getHeader(WebDAVHeader.HEADER_DEPTH));

		// Does the "If" header exist?
		requestedLockToken = extractRequestedLockToken(req.getHeader(WebDAVHeader.HEADER_IF));

		// With "Second-3600, Infinite", only "Second-3600" is used.
		String timeOutValue = req.getHeader(WebDAVHeader.HEADER_TIMEOUT);

		// only the first of several comma-separated timeout values is used
		if (timeOutValue != null) {
			StringTokenizer st = new StringTokenizer(timeOutValue, ",");
			if (st.hasMoreTokens()) {
				timeOutValue = st.nextToken();
			}
		}

		if (timeOutValue != null && timeOutValue.startsWith(WebDAVHeader.HEADER_SECOND_)) {
			// Takes the text after the last '-', so "Second-3600" gives 3600. Non-numeric text
			// throws NumberFormatException from the constructor.
			timeout = new Long(timeOutValue.substring(timeOutValue.lastIndexOf("-") + 1));
		} else if (timeOutValue == null || timeOutValue.equalsIgnoreCase(WebDAVHeader.HEADER_TIMEOUT_INFINITE)) {
			// An absent or Infinite timeout becomes Integer.MAX_VALUE. Any other value leaves
			// timeout as it was.
			timeout = new Long(Integer.MAX_VALUE);
		}
	}

	/**
	 * Executes the lock method.
	 */
	public void execute() {
		// A shared lockscope is rejected with 412 before super.execute() runs.
		if (lockscope != null && lockscope.equals("D:shared")) {
			if (logger.isErrorEnabled()) {
				logger.error("Invalid lockscope value passed in by client");
			}

			// Return 412
			this._res.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
		}

		else {
			try {
				super.execute();

				// execute LOCK
				executeLock();

				// A lock-null request created the resource, so it gets 201.
				if(this.isLockNullRequest){
					// isLockNullRequest is set by executeLock() when the resource did not exist,
					// so the order matters.
					_res.setStatus(HttpServletResponse.SC_CREATED);
				}else{
					_res.setStatus(HttpServletResponse.SC_OK);
				}

				_res.setContentType("text/xml; charset=\"UTF-8\"");

				// if there was a lockowner set, let's use it
				if (this.requestedLockOwner != null) {
					// A lock owner from the request replaces the one that executeLock() read back.
					this.lockOwner = this.requestedLockOwner;
				}

				// Add the LockToken header
				_res.addHeader(WebDAVHeader.HEADER_LOCK_TOKEN, WebDAVHeader.HEADER_OPAQUE_LOCK_TOKEN + ":" + lockToken);

				// Create the multistatus element containing the lock token
				responseXML = WebDAVXMLUtil.getLockResponseElement(depth.getValue(), lockToken, lockOwner, timeout
						.intValue(), putLockOwnerInHrefElement);

				// Write the xml to response
				byte[] outBytes = WcmXMLUtil.saveToString(responseXML).getBytes("UTF-8");
				_res.getOutputStream().write(outBytes);
			} catch (WebDAVException wde) {
				_res.setStatus(wde.getStatus());
				try {
					// Only the 423 paths in executeLock() set responseXML. It reports the current
					// owner and no token.
					if (responseXML != null) {
						byte[] outBytes = WcmXMLUtil.saveToString(responseXML).getBytes("UTF-8");
						_res.getOutputStream().write(outBytes);
					}
				} catch (Exception e) {
					if (logger.isErrorEnabled()) {
						logger.error("Exception caught in LockMethod.execute() " + e.getMessage());
					}
					// If writing the error body fails, the status becomes 500 instead.
					this._res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			} catch (Exception e) {
				if (logger.isErrorEnabled()) {
					logger.error("Exception caught in LockMethod.execute() " + e.getMessage());
				}
				// Any exception other than WebDAVException answers 400.
				this._res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			}

			if (logger.isInfoEnabled()) {
				traceResponseXML(this.getClass().getName(), logger);
			}
		}
	}

	/**
	 * Locks the document, creating it first for a lock-null request.
	 * 
	 */
	private void executeLock() throws WebDAVException, Exception {
		// A null result means nothing exists at the path, which leads to the lock-null branch.
		EngineObject baseObject = this.webDAVDataProvider.getObjectByPath(this._uri.toStringWithoutEntireNetwork());

		if (baseObject != null) {

			// If this is not a Document, we have a conflict so return a 412.
			if (baseObject instanceof Document) {

				Document doc = (Document) baseObject;

				// Loads LockOwner so that setLockOwnerProperty can read the cached property
				// without another fetch.
				doc.fetchProperties(lockProperties);

				// Without promote-version access the answer is 401, before any lock state is
				// examined.
				if (!this.userHasPromoteVersionAccessToDocument(doc)) {
					throw new WebDAVException(HttpServletResponse.SC_UNAUTHORIZED, logger,
							"User access is insufficient to lock document " + this._uri.getAsFullPathUnencoded());
				}

				// first determine if the document is already locked. if so,
				// then we update its timeout.
				if (doc.isLocked()) {
					// a non-zero lock token asks to refresh the existing lock
					if (this.requestedLockToken != null && this.requestedLockToken.compareTo(Id.ZERO_ID) != 0) {
						// This branch runs only when the requested token differs from Id.ZERO_ID.
						try {
							// next determine if the existing lock token
							// differs from the requested one. if so, this is
							// an error.
							Id currentLockToken = doc.get_LockToken();
							// An empty current token is accepted. A non-empty token that differs
							// from the requested one gives 423 Locked.
							if (!currentLockToken.toString().equals("")
									&& !(currentLockToken.compareTo(this.requestedLockToken) == 0)) {
								throw new WebDAVException(WebDAVStatus.DAV_STATUS_LOCKED);
							} else {
								// update the lock timeout for that locked
								// document.
								doc.updateLock(this.timeout);
								this.lockToken = currentLockToken;
								// The new timeout is saved before the owner is written, and the
								// owner write saves again.
								doc.save(RefreshMode.REFRESH);

								// set the lock owner passed in by the user
								this.lockOwner = this.setLockOwnerProperty(doc, this.requestedLockOwner);
							}
						} catch (EngineRuntimeException e) {
							// E_OBJECT_LOCKED gives 423 with the current owner and a timeout of
							// -1. Other engine errors give 500.
							if (e.getExceptionCode() == ExceptionCode.E_OBJECT_LOCKED) {
								// probably another WebDAV client has locked the
								// document!
								// return a 423 Locked, and set the lockOwner
								this.lockOwner = this.getLockOwnerProperty(doc);

								this.responseXML = WebDAVXMLUtil.getLockResponseElement(depth.getValue(), null,
										this.lockOwner, -1, this.putLockOwnerInHrefElement);

								throw new WebDAVException(WebDAVStatus.DAV_STATUS_LOCKED);
							} else {
								// we should return a 500
								throw new WebDAVException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, logger, e.getMessage());
							}
						}
					}

					else {
						/*
						 * Unlock the object and lock it again so the lock
						 * token is renewed with the new timeout.
						 */
						try {
							// Each step is saved before the next, so the new lock gets a fresh
							// token and the new timeout.
							doc.unlock();
							doc.save(RefreshMode.REFRESH);

							doc.lock(this.timeout.intValue(), this.requestedLockOwner);
							doc.save(RefreshMode.REFRESH);

							// fetch the lock token
							this.lockToken = doc.get_LockToken();
							// fetch the lock owner that was stored.
							this.lockOwner = doc.get_LockOwner();
						} catch (Exception ex) {
							// probably another WebDAV client has locked the
							// document!
							// return a 423 Locked, and set the lockOwner
							this.lockOwner = this.getLockOwnerProperty(doc);

							this.responseXML = WebDAVXMLUtil.getLockResponseElement(depth.getValue(), null,
									this.lockOwner, -1, this.putLockOwnerInHrefElement);

							// Any failure during unlock or relock is reported as 423 with the
							// current owner.
							throw new WebDAVException(WebDAVStatus.DAV_STATUS_LOCKED);
						}

					}

				}// end of docIsLocked

				else {
					// lock the object and save it
					try {
						// lockToken and lockOwner are read only after the save, because the stored
						// values are what go back to the client.
						doc.lock(this.timeout.intValue(), this.requestedLockOwner);
						doc.save(RefreshMode.REFRESH);
						this.lockToken = doc.get_LockToken();
						// fetch the lock owner that was stored.
						this.lockOwner = doc.get_LockOwner();

					} catch (EngineRuntimeException e) {
						if (e.getExceptionCode() == ExceptionCode.E_OBJECT_LOCKED) {
							// probably another WebDAV client has locked the
							// document!
							// return a 423 Locked, and set the lockOwner
							this.lockOwner = this.getLockOwnerProperty(doc);

							this.responseXML = WebDAVXMLUtil.getLockResponseElement(depth.getValue(), null,
									this.lockOwner, -1, this.putLockOwnerInHrefElement);

							throw new WebDAVException(WebDAVStatus.DAV_STATUS_LOCKED);
						} else {
							// we should return a 500
							throw new WebDAVException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, logger, e.getMessage());
						}
					}

				}

			} else {
				// Any existing object that is not a Document answers 412.
				throw new WebDAVException(HttpServletResponse.SC_PRECONDITION_FAILED);
			}
		} else {
		
			//process a lock null request since the file does not exist.
			this.isLockNullRequest = true;
			
			//get the parent folder in order to upload the content.
			BaseObject parent = this.webDAVDataProvider.getBaseObjectByPath(this._uri.getParentPath());
			
			// The parent must exist and report the folder object type before it is cast to Folder.
			// Otherwise the answer is 400.
			if(parent == null || parent.getObjectType() != BaseObject.TYPE_FOLDER){
				//return a 400 because the lock null request could not be carried out.
				throw new WebDAVException(HttpServletResponse.SC_BAD_REQUEST);
			}
			
			// Bit 0x10 must be set in the folder access mask. After doPut the path resolves to a
			// document, so the recursive call takes the locking branch. isLockNullRequest stays
			// true there, so the answer is 201.
			Folder folder = (Folder) parent;
			
			//ensure that the user has the needed access right on the folder.
			if(((folder.getAccessMask() & Permission.RIGHT_LINK )== Permission.RIGHT_LINK)){
				//add the document to the parent location
				webDAVDataProvider.doPut(null, _uri.getObjectStoreName(), this._uri.getObjectName(), this._uri.getParentPath());
				
				//now that the lock null request succeeded, carry out the LOCK
				this.executeLock();
			}else{
				throw new WebDAVException(HttpServletResponse.SC_UNAUTHORIZED);
			}
		}

	}
	
	
	
	/**
	 * Sets the lockowner property value of a document.
	 * @param oDoc a com.fentanix.api.core.Document
	 * @param requestingUser the String representing the principal description.
	 * @return String representing the name of the lock owner for the locked webdav resource.
	 */
	private String setLockOwnerProperty(Document oDoc, String requestingUser) throws Exception{
		// Relies on LockOwner having been fetched in executeLock(). Without that fetch the cached
		// property would be missing.
		String retVal = null;
		
		// Get the "cached" copy of the property fetched earlier.
		Property lockOwner = oDoc.getProperties().get("LockOwner");
		
		// With putLockOwnerInHrefElement, "user1" is stored as "hrefuser1".
		if (this.putLockOwnerInHrefElement) {
			// prepend "href" to the user account
			lockOwner.setObjectValue("href" + requestingUser);
		} else {
			// just set the lockOwner
			lockOwner.setObjectValue(requestingUser);
		}
		// REFRESH makes get_LockOwner return the stored value.
		oDoc.save(RefreshMode.REFRESH);

		// fetch the lock owner that was stored and save it as the returned value.
		retVal = oDoc.get_LockOwner();
		
		return retVal;
	}

	/** The logger. */
	static private final WebDAVLogger logger = WebDAVLogger.getLogger(LockMethod.class);

}
