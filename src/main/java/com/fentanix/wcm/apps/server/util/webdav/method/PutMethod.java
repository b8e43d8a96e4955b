package com.fentanix.wcm.apps.server.util.webdav.method;

import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.RemoteServerException;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.apps.server.controller.WebDAVController;
import com.fentanix.wcm.apps.server.util.webdav.WebDAVException;
import com.fentanix.wcm.apps.server.util.webdav.logger.WebDAVLogger;
import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVHeader;
import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVXMLUtil;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PutMethod extends WebDAVMethod
{
	HttpServletResponse response;

	private static final WebDAVLogger logger = WebDAVLogger.getLogger(PutMethod.class);

    public PutMethod(String uri, HttpServletRequest req, HttpServletResponse res, WebDAVController wc)
    {
        super(uri, req, res, wc);

        parseLockRequestBody(requestXML);

        if (logger.isInfoEnabled())
        {
            traceRequestHeaders(this.getClass().getName(), logger);
            traceRequestXML(this.getClass().getName(), logger);
        }

        String timeOutHeader = req.getHeader(WebDAVHeader.HEADER_TIMEOUT);
        
        // get the if header in order to determine if the user is locking an unlocked doc, unlocking a locked doc with the proper lock token, or trying to unlock
        // a locked doc with an improper lock token specified in the request
        requestedLockToken = extractRequestedLockToken(req.getHeader(WebDAVHeader.HEADER_IF));

        // extract the timeout header
        if (timeOutHeader != null)
        {
            // timeout header can be something like "TIMEOUT: Infinite, Second-4100000000" 
            // we will assume that they will accept the first timeout in the list and extract it accordingly
            StringTokenizer tokenizer = new StringTokenizer(timeOutHeader, ",");
            if (tokenizer.hasMoreTokens())
            {
                timeOutHeader = tokenizer.nextToken();
            }

            if (timeOutHeader != null && timeOutHeader.startsWith(WebDAVHeader.HEADER_SECOND_))
            {
                timeout = new Long(timeOutHeader.substring(timeOutHeader.lastIndexOf("-")+1));
            }
            else if (timeOutHeader == null || timeOutHeader.equalsIgnoreCase(WebDAVHeader.HEADER_TIMEOUT_INFINITE))
            {
                // the client is requesting an Infinite lock timeout
                timeout = new Long(INFINITE_TIMEOUT);
            }            
        }		    
	}

    public void execute()
    {
        try
        {
            // Do any preparation necessary for all WebDAVMethods
            super.execute();
            
            // execute the put
            executePut();
	            
            // If we made it here then we put the document successfully.
            _res.setStatus(HttpServletResponse.SC_CREATED);
        }
        catch (WebDAVException wde)
        {
            _res.setStatus(wde.getStatus());
        }
        catch (Exception e)
        {
        	if (logger.isErrorEnabled())
        		logger.error("Exception caught in PutMethod.execute() " + e.getMessage());
            _res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        if (logger.isInfoEnabled())
        {
            traceResponseXML(this.getClass().getName(), logger);
        }
    }


    private void executePut() throws WebDAVException, Exception
    {
        TransportInputStream content = new TransportInputStream(_req.getInputStream());

        try
        {
            ObjectStore objectStore = ObjectFactory.getObjectStore(_uri.getObjectStoreName(), webDAVDataProvider.getSession());
            BaseObject parent = webDAVDataProvider.getBaseObjectByPath(_uri.getParentPath());
            // the parent has to be a folder (object type 2)
            if (parent == null || parent.getObjectType() != BaseObject.TYPE_FOLDER)
                throw new WebDAVException(HttpServletResponse.SC_BAD_REQUEST);

            Folder folder = (Folder) parent;

            Document document = webDAVDataProvider.getDocumentViaParentFolder(folder, _uri.getObjectName());

            if (document == null)
            {
                // we don't have a document to update - make sure we can add a document to the parent folder
                if (  (folder.getAccessMask() & Permission.RIGHT_LINK) !=  Permission.RIGHT_LINK )
                    throw new WebDAVException(HttpServletResponse.SC_UNAUTHORIZED, logger, "User does not have proper access to execute put into folder: " + _uri.getAsFullPathUnencoded());
            }
            else
            {
                if ( !userHasPromoteVersionAccessToDocument(document) )
                {
                    throw new WebDAVException(HttpServletResponse.SC_UNAUTHORIZED, logger, "User does not have proper access to checkin document: " + _uri.getAsFullPathUnencoded());
                }
            }


            // Act on the document lock status which has been passed in on the request
            if (document!=null && document.isLocked())
            {
                // if the document is already locked, check the requestedToken to see if they can
                // access the document or not

                if( ((requestedLockToken == null) || (requestedLockToken.compareTo(Id.ZERO_ID)==0)) )
                {
                    try
                    {
                        document.getContent();
                        document.unlock();
                    }
                    catch(BadReferenceException  bre)
                    {
                        // ignored
                    } 
                    catch(RemoteServerException  rse)
                    {
                    	
                        String lockOwner = getLockOwnerProperty(document);                        
                        responseXML = WebDAVXMLUtil.getLockResponseElement(depth.getValue(), null, lockOwner, timeout.intValue(), putLockOwnerInHrefElement);
                        throw new WebDAVException(423);
                    }
                }
                else
                {
                    // a lock token was passed, so make sure it is the one of the current lock
                    try
                    {
                        Id currentLockToken = new Id(document.getPropertyStringValue("LockToken"));
                        if (currentLockToken != null && currentLockToken.compareTo(requestedLockToken) != 0)
                        {
                            // we passed in the Id of another lock
			    			String lockOwner = getLockOwnerProperty(document);                        
                            responseXML = WebDAVXMLUtil.getLockResponseElement(depth.getValue(), null, lockOwner, timeout.intValue(), putLockOwnerInHrefElement);
                            throw new WebDAVException(423);
                        }
                    }
                    catch (PropertyNotFoundException pnfe)
                    {
                        throw new WebDAVException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, logger, "PropertyNotFoundException caught while attempting to unlock document: " + _uri.getAsFullPathUnencoded());
                    }
                }
            }
            
	        String contentLength = _req.getHeader("Content-Length");
	        if ("0".equals(contentLength))
	            webDAVDataProvider.doPut(null, objectStore, document, folder, _uri.getObjectName());
	        else
	            webDAVDataProvider.doPut(content, objectStore, document, folder, _uri.getObjectName());
        }
        catch (Exception e)
        {
            throw e;
        }
    }

}
