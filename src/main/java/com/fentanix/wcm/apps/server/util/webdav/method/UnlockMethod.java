/*
 * Handles a WebDAV UNLOCK request on a single document. The constructor reads the Depth and
 * Lock-Token headers and presets a 204 status, which stays unless execute replaces it. execute
 * runs the shared provider setup in the base class, rejects a request whose token is missing or
 * unparsable, and otherwise calls executeUnlock. executeUnlock looks the object up by path,
 * requires it to be a locked Document whose stored token matches, then unlocks and saves it. Each
 * failure is raised as a WebDAVException whose status execute copies into the response.
 */
package com.fentanix.wcm.apps.server.util.webdav.method;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.apps.server.controller.WebDAVController;
import com.fentanix.wcm.apps.server.util.webdav.WebDAVException;
import com.fentanix.wcm.apps.server.util.webdav.logger.WebDAVLogger;
import com.fentanix.wcm.apps.server.util.webdav.util.Depth;
import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVHeader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UnlockMethod extends WebDAVMethod
{
	private static final WebDAVLogger logger = WebDAVLogger.getLogger(UnlockMethod.class);
    public UnlockMethod(String uri, HttpServletRequest req, HttpServletResponse res, WebDAVController wc)
    {
        super(uri, req, res, wc);
        
        if (logger.isInfoEnabled())
        {
            traceRequestHeaders(this.getClass().getName(), logger);
        }

        depth = new Depth(req.getHeader(WebDAVHeader.HEADER_DEPTH));

        // get the lock token which the client wants to release from the Lock-Token header
        requestedLockToken = extractRequestedLockToken(req.getHeader(WebDAVHeader.HEADER_LOCK_TOKEN));

        // UNLOCKS with opaque lock tokens with a status of 204 no matter what
        _res.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    /**
     * super.execute() must run first because it fills webDAVDataProvider, which executeUnlock
     * needs for the path lookup.
     */
    public void execute()
    { 
    	try
        {
            // Do any preparation necessary for all WebDAVMethods
            super.execute();
            
            // Make sure that the token is properly specified by a request header
            if ( (requestedLockToken == null) || (requestedLockToken.compareTo(Id.ZERO_ID)==0) )
            {
                // extractRequestedLockToken returns Id.ZERO_ID for a missing header and for one
                // too short or malformed to parse, so both cases end here as 400.
                _res.setStatus( HttpServletResponse.SC_BAD_REQUEST );
            }
            else
            {
                executeUnlock();
            }
        }
        catch (WebDAVException wde)
        {
            // A WebDAVException from executeUnlock (404, 412, 423, 401 or 400) overrides the 204
            // preset in the constructor.
            _res.setStatus(wde.getStatus());
        }
        catch (Exception e)
        {
        	if (logger.isErrorEnabled())
        		logger.error("Error in UnlockMethod.execute() " + e.getMessage());
        	// Any other exception, for example from the provider lookup, is logged and answered
        	// with 500.
        	_res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        if (logger.isInfoEnabled())
        {
            traceResponseXML(this.getClass().getName(), logger);
        }
    }

    private void executeUnlock() throws Exception
    {
        EngineObject object = webDAVDataProvider.getObjectByPath(_uri.toStringWithoutEntireNetwork());
        
        if (object != null)
        {
            // for right now we will not return multi status if we are unsuccessful
        	if (object instanceof Document)
        	{
        		Document document = (Document)object;
                
                if (document.isLocked())
                {
                    try
                    {
                        // The token comparison runs only when the stored token is non-empty, so
                        // with an empty stored token any supplied token unlocks the document. A
                        // mismatch answers 423 Locked.
                        if (!document.get_LockToken().toString().equals("") 
                            && (document.get_LockToken().compareTo(requestedLockToken) != 0))
                        {
                            throw new WebDAVException(423, logger, "Document is locked: " + _uri.getAsFullPathUnencoded());
                        }
    
                        // Unlock and save run only after the token check passes; an engine error
                        // from either is mapped by the catch below.
                        document.unlock();
                        document.save(RefreshMode.REFRESH);				    	
                    }
                    catch(EngineRuntimeException ere)
                    {    
                        // An engine error with code E_OBJECT_LOCKED maps to 401; every other
                        // engine error maps to 400 with the engine message appended.
                        if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_LOCKED)
                        {
                            throw new WebDAVException(HttpServletResponse.SC_UNAUTHORIZED, logger, "The document is already locked: " + _uri.getAsFullPathUnencoded());
                        }
                        else
                        {
                            throw new WebDAVException(HttpServletResponse.SC_BAD_REQUEST, logger, "Exception caught while trying to lock document " + _uri.getAsFullPathUnencoded() + " " + ere.getMessage());
                        }
                    }
                }
                else
                {
                    // A document that is not locked answers 412.
                    throw new WebDAVException(HttpServletResponse.SC_PRECONDITION_FAILED, logger, "Document not locked: " + _uri.getAsFullPathUnencoded());
                }
        	}
            else
            {
                // Folders and other non-Document objects also answer 412.
                throw new WebDAVException(HttpServletResponse.SC_PRECONDITION_FAILED, logger, "Locking an object which is not a Document is not supported: " + _uri.getAsFullPathUnencoded());
            }
        }
        else
        {
            // No object at the path answers 404.
            throw new WebDAVException(HttpServletResponse.SC_NOT_FOUND, logger, "Document not found: " + _uri.getAsFullPathUnencoded());
        }

    }
}
