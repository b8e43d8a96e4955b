package com.fentanix.wcm.apps.server.util.webdav.method;

import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.InsufficientPermissionException;
import com.fentanix.wcm.apps.server.controller.WebDAVController;
import com.fentanix.wcm.apps.server.util.webdav.Uri;
import com.fentanix.wcm.apps.server.util.webdav.WebDAVException;
import com.fentanix.wcm.apps.server.util.webdav.logger.WebDAVLogger;
import com.fentanix.wcm.apps.server.util.webdav.util.Depth;
import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVHeader;
import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVStatus;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * DeleteMethod handles the WebDAV DELETE method.
 * 
 *
 */
public class DeleteMethod extends WebDAVMethod
{

	/**
	 * Deletes a resource from the server.
	 * 
	 * @param xmlDTD
	 *            XML document type definition.
	 * @param req
	 *            HttpServletRequest from client
	 * @param res
	 *            HttpServletResponse for client
	 * @param webDAVController
	 *            extended Controller to provide function for dispatch
	 */
	public DeleteMethod(String xmlDTD, HttpServletRequest req, HttpServletResponse res, WebDAVController webDAVController)
	{
		super(xmlDTD, req, res, webDAVController);
		if (logger.isInfoEnabled())
			traceRequestHeaders(this.getClass().getName(), logger);
		depth = new Depth(req.getHeader(WebDAVHeader.HEADER_DEPTH));
		// This token unlocks locked documents before they are deleted.
		requestedLockToken = extractRequestedLockToken(req.getHeader(WebDAVHeader.HEADER_LOCK_TOKEN));
	}

	public void execute()
	{
		try
		{
			super.execute();
			// Set the response code first to SC_NO_CONTENT. If everything
			// goes fine, there is no change required. If a failure is
			// detected it
			// will need to be changed to SC_MULTI_STATUS when adding to the
			// XML
			_res.setStatus(HttpServletResponse.SC_NO_CONTENT);

			executeDelete(_uri, null);
		}
		catch (WebDAVException wde)
		{
			_res.setStatus(wde.getStatus());
		}
		catch (Exception e)
		{
			if (logger.isErrorEnabled())
			{
				logger.error("Exception caught in DeleteMethod.execute() " + e.getMessage());
			}
			// Here, unexpected exceptions produce 400, whereas CopyMethod uses 500.
			_res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		if (logger.isInfoEnabled())
			traceResponseXML(this.getClass().getName(), logger);
	}

	/**
	 * Does the actual removal of the object from the data store. If a failure
	 * occurs an XML error element is added as appropriate. This method operates
	 * recursively.
	 * 
	 * @param href
	 *            Uri of the item to be deleted
	 * @param object
	 *            the repository object
	 * @throws Exception
	 *             cannot delete object.
	 * @throws WebDAVException
	 *             when the object can't be retrieved.
	 */
	private void executeDelete(Uri href, BaseObject object) throws WebDAVException, Exception
	{
		// Retrieve the object
		if (object == null)
		{
			// Recursive calls pass in the child object, so only the top-level call looks it up by
			// path.
			object = webDAVDataProvider.getObjectViaParent(href.getParentPath(), href.getObjectName());
		}
		if (object == null)
		{
			// A missing object ends the request with status 204 through execute.
			throw new WebDAVException(HttpServletResponse.SC_NO_CONTENT, logger, "Unable to retrieve object url = "
					+ href.getAsFullPathUnencoded());
		}

		if (object.getObjectType() == BaseObject.TYPE_FOLDER)
		{
			Folder folder = (Folder) object;
			try
			{
				// This section walks the containees of the folder deleting
				// items recursively
				BaseObjects containees = folder.getContainees(new int[]
				{ 2, 1 });
				// Each child handles its own failures, so the loop continues after a failed child.
				// The folder delete is still attempted afterwards and may add a second entry for
				// this folder.
				for (int i = 0; i < containees.size(); i++)
				{
					BaseObject containee = (BaseObject) containees.get(i);
					Uri containeeUri = new Uri(href.toString() + "/" + containee.getName(), webDAVController, false);
					executeDelete(containeeUri, containee);
				}
				// Delete the folder itself now that the containees have been
				// removed
				folder.delete();
			}
			catch (Exception e)
			{
				if (e instanceof InsufficientPermissionException)
				{
					// 403: Indicates the user did not have sufficient
					// permissions to perform a task
					appendErrorElement(href, HttpServletResponse.SC_FORBIDDEN);
					// Failures are recorded per href, and the overall status becomes 207
					// multistatus.
					_res.setStatus(WebDAVStatus.DAV_MULTI_STATUS);
				}
				else if (e instanceof BadReferenceException)
				{
					// 404: Indicates the referenced object no longer can be
					// found
					appendErrorElement(href, HttpServletResponse.SC_NOT_FOUND);
					_res.setStatus(WebDAVStatus.DAV_MULTI_STATUS);
				}
				else
				{
					appendErrorElement(href, HttpServletResponse.SC_BAD_REQUEST);
					_res.setStatus(WebDAVStatus.DAV_MULTI_STATUS);
				}
			}
		}
		else if (object instanceof Document)
		{
			Document document = (Document) object;
			try
			{
				if (document.isLocked())
				{
					// Unlock with the requested lock token if one was supplied
					try
					{
						// A null or zero token falls back to unlocking without a token.
						if (requestedLockToken != null && requestedLockToken.compareTo(Id.ZERO_ID) != 0)
						{
							document.unlock(requestedLockToken.toString());
						}
						else
						{
							document.unlock();
						}
					}
					catch (Exception e)
					{
						appendErrorElement(href, 423);
						_res.setStatus(WebDAVStatus.DAV_MULTI_STATUS);
					}
				}
				// If unlocking failed, the document stays in place and only the 423 entry reports
				// it.
				if (!document.isLocked())
					document.delete();
			}
			catch (Exception e)
			{
				if (e instanceof InsufficientPermissionException)
				{
					// 403: Indicates the user did not have sufficient
					// permissions to perform a task
					appendErrorElement(href, HttpServletResponse.SC_FORBIDDEN);
					_res.setStatus(WebDAVStatus.DAV_MULTI_STATUS);
				}
				else if (e instanceof BadReferenceException)
				{
					// 404: Indicates the referenced object no longer can be
					// found
					appendErrorElement(href, HttpServletResponse.SC_NOT_FOUND);
					_res.setStatus(WebDAVStatus.DAV_MULTI_STATUS);
				}
				else
				{
					appendErrorElement(href, HttpServletResponse.SC_BAD_REQUEST);
					_res.setStatus(WebDAVStatus.DAV_MULTI_STATUS);
				}
			}
		}
		else
		{
			// 403 Forbidden
			appendErrorElement(href, HttpServletResponse.SC_FORBIDDEN);
			// Objects that are neither folders nor documents are never deleted and are reported as
			// 403.
			_res.setStatus(WebDAVStatus.DAV_MULTI_STATUS);
		}
	}

	private final static WebDAVLogger logger = WebDAVLogger.getLogger(DeleteMethod.class);

}
