package com.fentanix.wcm.apps.server.util.webdav.method;

import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.InsufficientPermissionException;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.ReadableSecurityObject;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.apps.server.controller.WebDAVController;
import com.fentanix.wcm.apps.server.util.webdav.Uri;
import com.fentanix.wcm.apps.server.util.webdav.Url;
import com.fentanix.wcm.apps.server.util.webdav.WebDAVException;
import com.fentanix.wcm.apps.server.util.webdav.logger.WebDAVLogger;
import com.fentanix.wcm.apps.server.util.webdav.util.Depth;
import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVHeader;
import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVStatus;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * CopyMethod handles the WebDAV COPY method.
 * 
 *
 */
public class CopyMethod extends WebDAVMethod
{
	private Url destination;
	private Boolean overwrite;
	/**
	 * Null until the first copyFolder or copyDocument call in a request decides it. TRUE means the
	 * top-level destination was replaced (204), FALSE means it was created (201). Nested calls
	 * never change a value that is already set.
	 */
	private Boolean overwriteCondition = null;

	public CopyMethod(String xmlDTD, HttpServletRequest req, HttpServletResponse res, WebDAVController webDAVController)
	{
		super(xmlDTD, req, res, webDAVController);
		if (logger.isInfoEnabled())
			traceRequestHeaders(this.getClass().getName(), logger);
		depth = new Depth(req.getHeader(WebDAVHeader.HEADER_DEPTH));
		destination = new Url(req, req.getHeader("Destination"), webDAVController);

		String overwriteHeader = req.getHeader("overwrite");

		// A missing header means overwrite. Any value other than "T" (case-insensitive) means no
		// overwrite.
		if (overwriteHeader == null || overwriteHeader.equalsIgnoreCase("T"))
		{
			overwrite = Boolean.TRUE;
		}
		else
		{
			overwrite = Boolean.FALSE;
		}
	}

	/**
	 * @see com.fentanix.wcm.apps.server.util.webdav.method.WebDAVMethod#execute()
	 */
	public void execute()
	{
		try
		{
			// A WebDAVException from either step sets its own status. Any other exception becomes
			// 500.
			super.execute();
			executeCopy();
		}
		catch (WebDAVException wde)
		{
			_res.setStatus(wde.getStatus());
		}
		catch (Exception e)
		{
			if (logger.isErrorEnabled())
			{
				logger.error("Exception caught in CopyMethod.execute() " + e.getMessage());
			}
			_res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		// The response trace runs on both success and failure.
		if (logger.isInfoEnabled())
			traceResponseXML(this.getClass().getName(), logger);
	}

	/**
	 * Executes the copy request from the client.
	 * 
	 * @throws WebDAVException
	 * @throws Exception
	 */
	private void executeCopy() throws WebDAVException, Exception
	{
		// Retrieve the Object to be copied
		BaseObject objectToBeCopied = webDAVDataProvider.getObjectViaParent(_uri.getParentPath(), _uri.getObjectName());
		if (objectToBeCopied == null)
		{
			throw new WebDAVException(HttpServletResponse.SC_NOT_FOUND, logger, "Source object not found " + _uri.toString());
		}

		// The source Uri is rebuilt from the request Uri so that copyFolder and copyDocument can
		// compare the two and recognise the top-level call.
		copyObject(objectToBeCopied, new Uri(_uri.toString(), this.webDAVController, false), new Url(destination), responseXML);
	}

	/**
	 * Performs a copy of the passed in object to the passed in destination
	 * 
	 * @param objectToBeCopied
	 *            object being copied
	 * @param sourceUri
	 *            uri of the object being copied
	 * @param destinationUrl
	 *            url of the copy destination
	 * @param responseXML
	 *            response XML document
	 * @throws Exception
	 */
	private void copyObject(BaseObject objectToBeCopied, Uri sourceUri, Url destinationUrl, Document responseXML) throws Exception
	{
		Folder targetFolder = null;
		BaseObject targetObject = webDAVDataProvider.getBaseObjectByPath(destinationUrl.getParentPath());
		// When the destination parent is an object store, the copy goes into its root folder.
		if (targetObject.getObjectType() == BaseObject.TYPE_OBJECT_STORE) // Object store: grab the root folder
		{
			ObjectStore objectStore = (ObjectStore) targetObject;
			targetFolder = objectStore.getRootFolder();
		}
		else
		// Have a (sub)folder
		{
			targetFolder = (Folder) targetObject;
		}
		// Make sure the user has permission to create an item in data store if
		// it does not
		// exist
		if (!userHasLinkAccessToFolder(targetFolder))
		{
			// This check runs again for every object in a recursive copy, so a folder merge stops
			// with 401 at the first target folder that fails it.
			throw new WebDAVException(HttpServletResponse.SC_UNAUTHORIZED, logger,
					"User does not have link access to the target folder " + targetFolder.getName());
		}
		// Documents that are not supported resources, and any other object types, are skipped
		// without setting a status.
		if (objectToBeCopied.getObjectType() == BaseObject.TYPE_FOLDER)
		{
			copyFolder((Folder) objectToBeCopied, sourceUri, destinationUrl, responseXML);
		}
		else if (objectToBeCopied.getObjectType() == BaseObject.TYPE_DOCUMENT && isSupportedResource((com.fentanix.wcm.api.Document)objectToBeCopied))
		{
			copyDocument((com.fentanix.wcm.api.Document) objectToBeCopied, sourceUri, destinationUrl, responseXML);
		}
		else if (objectToBeCopied.getObjectType() == BaseObject.TYPE_OBJECT_STORE)
		{
			throw new WebDAVException(HttpServletResponse.SC_BAD_GATEWAY, logger,
					"Copying object stores is not permitted.");
		}
	}

	/**
	 * Performs a copy of the passed in folder to the passed in destination
	 * 
	 * @param folder
	 *            folder being copied
	 * @param sourceUri
	 *            uri of the object being copied
	 * @param destinationUrl
	 *            url of the copy destination
	 * @param responseXML
	 *            response XML document
	 * @throws Exception
	 */
	private void copyFolder(Folder folder, Uri sourceUri, Url destinationUrl, Document responseXML) throws Exception
	{
		BaseObject existingDestinationObject = webDAVDataProvider.getObjectViaParent(destinationUrl.getParentPath(),
				destinationUrl.getObjectName());
		// The overwrite header must be true to allow copying of a folder
		// to the same destination as another folder (i.e. folder merge)
		if (!overwrite && existingDestinationObject != null && existingDestinationObject.getObjectType() == BaseObject.TYPE_FOLDER)
		{
			// An existing document at the destination does not block a folder copy; it falls
			// through to the create branch.
			throw new WebDAVException(HttpServletResponse.SC_PRECONDITION_FAILED);
		}
		// Do a folder merge on the parent for the copy
		else if (overwrite && existingDestinationObject != null && existingDestinationObject.getObjectType() == BaseObject.TYPE_FOLDER)
		{
			// If overwriteCondition does not indicate one way or the other the
			// default of true is used
			if (overwriteCondition == null)
				overwriteCondition = Boolean.TRUE;

			// Walk the containees of the sub folder
			BaseObjects containees = folder.getContainees(new int[]
			{ 2, 1 });
			// Each child goes through copyObject, so the permission and overwrite rules apply to
			// every child.
			for (int i = 0; i < containees.size(); i++)
			{
				BaseObject containee = (BaseObject) containees.get(i);
				Uri containeeSourceUri = new Uri(sourceUri.toString() + "/" + containee.getName(), webDAVController, false);
				// Here we need to handle the case of a document matched to a different name
				Url targetUrl;
				if (containee.getObjectType() == BaseObject.TYPE_DOCUMENT && isSupportedResource((com.fentanix.wcm.api.Document)containee))
				{
					com.fentanix.wcm.api.Document wcmDocument = (com.fentanix.wcm.api.Document)containee;
					// A document is copied under its containment name in this folder, not under
					// getName, because the two can differ. The first returned name is used.
					targetUrl = new Url(destinationUrl, wcmDocument.getContainmentNames(folder)[0]);
				}
				else
				{
					targetUrl = new Url(destinationUrl, containee.getName());
				}
				copyObject(containee, containeeSourceUri, targetUrl, responseXML);
			}
		}
		else
		{
			if (overwriteCondition == null)
			{
				overwriteCondition = Boolean.FALSE;
			}
			try
			{
				String newFolderName = destinationUrl.getObjectName();
				// The new folder must exist before its children are copied into it.
				webDAVDataProvider.createSubFolder(destinationUrl.getParentPath(), newFolderName);

				// Walk the containees of the sub folder
				BaseObjects containees = folder.getContainees(new int[]
				{ 2, 1 });
				for (int i = 0; i < containees.size(); i++)
				{
					BaseObject containee = (BaseObject) containees.get(i);
					Uri containeeSourceUri = new Uri(sourceUri.toString() + "/" + containee.getName(), webDAVController, false);
					// Here we need to handle the case of a document matched to a different name
					Url targetUrl;
					if (containee.getObjectType() == BaseObject.TYPE_DOCUMENT && isSupportedResource((com.fentanix.wcm.api.Document)containee))
					{
						com.fentanix.wcm.api.Document wcmDocument = (com.fentanix.wcm.api.Document)containee;
						targetUrl = new Url(destinationUrl, wcmDocument.getContainmentNames(folder)[0]);
					}
					else
					{
						targetUrl = new Url(destinationUrl, containee.getName());
					}
					copyObject(containee, containeeSourceUri, targetUrl, responseXML);
				}
			}
			catch (Exception e)
			{
				// Every failure here, including a child's WebDAVException, is rethrown as 500, and
				// the child's own status is lost.
				throw new WebDAVException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, logger, e.getMessage());
			}
		}

		// Only the top-level call sets the status, and only when there is no response document.
		// Nested calls leave the status to it.
		if (_uri.toString().equals(sourceUri.toString()))
		{
			// Indicates a move request or a copy of a folder directly
			if (responseXML == null && overwriteCondition != null)
			{
				if (overwriteCondition)
				{
					// File was replaced
					_res.setStatus(HttpServletResponse.SC_NO_CONTENT);
				}
				else
				{
					// File was created
					_res.setStatus(HttpServletResponse.SC_CREATED);
				}
			}
		}
	}

	/**
	 * Performs a copy of the passed in document to the passed in destination
	 * 
	 * @param document
	 *            document being copied
	 * @param sourceUri
	 *            uri of the object being copied
	 * @param destinationUrl
	 *            url of the copy destination
	 * @param responseXML
	 *            response XML document
	 * @throws Exception
	 */
	private void copyDocument(com.fentanix.wcm.api.Document document, Uri sourceUri, Url destinationUrl, Document responseXML) throws Exception
	{
		// Cannot copy a document directly to an object store
		if (destinationUrl.getParentPath().equals(destinationUrl.getObjectStoreName()))
		{
			// A parent path equal to the object store name would put the document at the store's
			// top level, so the copy is rejected with 403.
			throw new WebDAVException(HttpServletResponse.SC_FORBIDDEN, logger,
					"Unable to copy document directly to an object store.");
		}
		BaseObject existingDestinationObject = webDAVDataProvider.getObjectViaParent(destinationUrl.getParentPath(),
				destinationUrl.getObjectName());
		// The overwrite header must be true to allow copying of a document
		// to the same destination where a document already exists.
		if (!overwrite && existingDestinationObject != null && existingDestinationObject.getObjectType() == BaseObject.TYPE_DOCUMENT)
		{
			// An existing folder with the same name does not trigger 412; doPut is still
			// attempted.
			throw new WebDAVException(HttpServletResponse.SC_PRECONDITION_FAILED);
		}
		// If both an existing document and overwrite header is true we replace
		// the existing document contents with the document at the source
		// location
		else if (overwrite && existingDestinationObject != null && existingDestinationObject.getObjectType() == BaseObject.TYPE_DOCUMENT)
		{
			if (overwriteCondition == null)
				overwriteCondition = Boolean.TRUE;
			com.fentanix.wcm.api.Document existingDocument = (com.fentanix.wcm.api.Document) existingDestinationObject;
			try
			{
				// A lock token is used only when it is non-null and non-zero. If unlocking fails,
				// a 423 entry is recorded and the document is not deleted.
				if (existingDocument.isLocked())
				{
					// Unlock with the requested lock token if one was supplied
					try
					{
						if (requestedLockToken != null && requestedLockToken.compareTo(Id.ZERO_ID) != 0)
						{
							existingDocument.unlock(requestedLockToken.toString());
						}
						else
						{
							existingDocument.unlock();
						}
					}
					catch (Exception e)
					{
						appendErrorElement(new Uri(destinationUrl.toString(), webDAVController, false), 423);
						_res.setStatus(WebDAVStatus.DAV_MULTI_STATUS);
					}
				}
				if (!existingDocument.isLocked())
					existingDocument.delete();
			}
			catch (Exception e)
			{
				// Delete failures become multistatus entries, and the content is still written
				// afterwards.
				if (e instanceof InsufficientPermissionException)
				{
					appendErrorElement(new Uri(destinationUrl.toString(), webDAVController, false), HttpServletResponse.SC_FORBIDDEN);
					_res.setStatus(WebDAVStatus.DAV_MULTI_STATUS);
				}
				else if (e instanceof BadReferenceException)
				{
					appendErrorElement(new Uri(destinationUrl.toString(), webDAVController, false), HttpServletResponse.SC_NOT_FOUND);
					_res.setStatus(WebDAVStatus.DAV_MULTI_STATUS);
				}
				else
				{
					appendErrorElement(new Uri(destinationUrl.toString(), webDAVController, false), HttpServletResponse.SC_BAD_REQUEST);
					_res.setStatus(WebDAVStatus.DAV_MULTI_STATUS);
				}
			}
		}

		TransportInputStream content = document.getContent();

		webDAVDataProvider.doPut(content, destinationUrl.getObjectStoreName(), destinationUrl.getObjectName(),
				destinationUrl.getParentPath());

		// If overwriteCondition does not indicate one way or the other the
		// default of false is used
		if (overwriteCondition == null)
			overwriteCondition = Boolean.FALSE;

		// By this point overwriteCondition is always set. The status rules match those in
		// copyFolder: 204 for replaced, 201 for created.
		if (_uri.toString().equals(sourceUri.toString()))
		{
			// Indicates a move request or a copy of a document directly
			if (responseXML == null && overwriteCondition != null)
			{
				if (overwriteCondition)
				{
					// File was replaced
					_res.setStatus(HttpServletResponse.SC_NO_CONTENT);
				}
				else
				{
					// File was created
					_res.setStatus(HttpServletResponse.SC_CREATED);
				}
			}
		}
	}

	/**
	 * Checks to make sure the user has adequate permissions to link into the target folder.
	 * @param folder
	 *            folder to check
	 * @return true if adequate permission, otherwise false.
	 * @throws Exception
	 */
	private boolean userHasLinkAccessToFolder(ReadableSecurityObject folder) throws Exception
	{
		// Passes only when bit 0x10 is set. For example, mask 0x13 & 0x10 = 16 gives true, and
		// 0x0F & 0x10 = 0 gives false.
		if ((folder.getAccessMask() & Permission.RIGHT_LINK) == Permission.RIGHT_LINK)
			return true;
		else
			return false;
	}

	private final static WebDAVLogger logger = WebDAVLogger.getLogger(CopyMethod.class);

}
