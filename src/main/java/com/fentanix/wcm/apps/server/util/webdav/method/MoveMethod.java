package com.fentanix.wcm.apps.server.util.webdav.method;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.LockableObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.ReadableSecurityObject;
import com.fentanix.wcm.apps.server.controller.WebDAVController;
import com.fentanix.wcm.apps.server.util.webdav.Uri;
import com.fentanix.wcm.apps.server.util.webdav.Url;
import com.fentanix.wcm.apps.server.util.webdav.WebDAVException;
import com.fentanix.wcm.apps.server.util.webdav.logger.WebDAVLogger;
import com.fentanix.wcm.apps.server.util.webdav.util.Depth;
import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVHeader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * The WebDAV MOVE method.
 */
public class MoveMethod extends WebDAVMethod {

    // the Destination: header
    private Url destination; 

    // The Overwrite: header
    private Boolean overwrite;

    // Flag indicating whether we overwrite an existing object or not
    private Boolean overwriteCondition = null;

    /**
     * Reads the Depth, Destination and Overwrite headers once, when the request is built;
     * execute() and the move helpers only read these fields afterwards.
     */
    public MoveMethod(String uri, HttpServletRequest req, HttpServletResponse res, WebDAVController controller) {
        super(uri, req, res, controller);
        
        if (logger.isInfoEnabled())
            traceRequestHeaders(this.getClass().getName(), logger);
        
        depth = new Depth(req.getHeader(WebDAVHeader.HEADER_DEPTH));
        destination = new Url(req, req.getHeader("Destination"), controller);
        
        // Overwrite is off only when the header is present and not "T" in any case. A missing
        // header, "T" or "t" gives true; "F" or any other value gives false.
        String overwriteHeader = req.getHeader("overwrite");
        if((overwriteHeader != null) && (!overwriteHeader.equalsIgnoreCase("T"))) {
            overwrite = Boolean.FALSE;
        }
        else {
            overwrite = Boolean.TRUE;
        }
    }

    /**
     * On success, Location names the destination and 204 is the last status written. A
     * WebDAVException ends the request with its own status, such as 412 or 423, and any other
     * exception becomes 500.
     */
    public void execute() {
        try {
            super.execute(); // Will check authentication and parse the body.
            executeMove(responseXML);
            _res.setHeader("Location", destination.toString());
            _res.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } catch (WebDAVException wde) {
            _res.setStatus(wde.getStatus());
        } catch (Exception e) {
            if (logger.isErrorEnabled())
                logger.error("Exception caught in MoveMethod.execute() "+e.getMessage());
            _res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        // This runs on success and failure alike, so the trace also covers error responses.
        if (logger.isInfoEnabled())
            traceResponseXML(this.getClass().getName(), logger);
    }

    /**
     * The no-op, permission and lock checks all run before moveObject, so a refused request
     * changes nothing in the store.
     */
    private void executeMove(Document responseXML) throws WebDAVException, Exception {
        // Moving an object onto itself is a no-op
        if(_uri.toString().equals(destination.toString())) {
            // The thrown 204 leaves through execute()'s WebDAVException handler, and nothing is
            // touched. Source and destination are compared as whole strings.
            throw new WebDAVException(HttpServletResponse.SC_NO_CONTENT);
        }
        
        // The source object, its parent and the destination's parent are all resolved by path
        // before any decision is made.
        BaseObject objectToBeMoved = webDAVDataProvider.getObjectViaParent(_uri.getParentPath(), _uri.getObjectName());
        if (objectToBeMoved == null)
        {
            throw new WebDAVException(HttpServletResponse.SC_NOT_FOUND, logger, "Source object not found " + _uri.toString());
        }
        BaseObject sourceParent = webDAVDataProvider.getBaseObjectByPath(_uri.getParentPath());
        BaseObject targetParent = webDAVDataProvider.getBaseObjectByPath(destination.getParentPath());
        
        // Check whether user has sufficient access rights to move this object
        Folder sourceFolder;
        // A parent of type 4 is handled as an ObjectStore, and its root folder stands in for it in
        // the access checks below.
        if (sourceParent.getObjectType() == BaseObject.TYPE_OBJECT_STORE)
        {
            ObjectStore objectStore = (ObjectStore)sourceParent;
            sourceFolder = objectStore.getRootFolder();
        }
        else
        {
            sourceFolder = (Folder)sourceParent;
        }
        Folder targetFolder;
        if (targetParent.getObjectType() == BaseObject.TYPE_OBJECT_STORE)
        {
            ObjectStore objectStore = (ObjectStore)targetParent;
            targetFolder = objectStore.getRootFolder();
        }
        else
        {
            targetFolder = (Folder)targetParent;
        }        
        // A rename (same parent, new name) needs the right to modify the object's properties. A
        // move needs unlink access on the source folder and link access on the target folder.
        if(isRequestToRenameObject(_uri, destination)) {
            if(!userHasRightToModifyProperties((ReadableSecurityObject)objectToBeMoved)) {
                throw new WebDAVException(HttpServletResponse.SC_UNAUTHORIZED, logger, "Access not sufficient to rename object: "+_uri.getAsFullPathUnencoded());
            }
        }
        else {
            if((!userHasUnlinkAccessToFolder(sourceFolder)) || (!userHasLinkAccessToFolder(targetFolder))) {
                throw new WebDAVException(HttpServletResponse.SC_UNAUTHORIZED, logger, "Access not sufficient to move object: " + _uri.getAsFullPathUnencoded());
            }
        }
        
        // Check if object is locked. If so, we cannot move it
        if((objectToBeMoved.getObjectType() != BaseObject.TYPE_FOLDER)&&(objectToBeMoved.getObjectType() != BaseObject.TYPE_OBJECT_STORE)) {
            // Types 2 and 4 skip the lock check. Any other type is cast to a Document, and only
            // supported documents are checked for a lock.
            if (isSupportedResource((com.fentanix.wcm.api.Document)objectToBeMoved)) {
                if(isObjectLocked((LockableObject)objectToBeMoved)) {
                    // 423 Locked: a locked document is never moved or renamed.
                    throw new WebDAVException(423, logger, "Unable to move document because it is locked: " + _uri.getAsFullPathUnencoded());
                }
            }
        }
        
        // sourceUri is rebuilt from _uri, so the helpers can compare it with _uri to tell the
        // top-level call from recursive ones.
        moveObject(objectToBeMoved, new Uri(_uri.toString(), webDAVController, false), new Url(destination), responseXML);
    }
    
    /**
     * This is where the move actually takes place.
     * Moving an object store is rejected with an error.
     * @param objectToBeMoved
     * @param sourceUri
     * @param destinationUrl
     * @throws WebDAVException
     * @throws Exception
     */
    private void moveObject(BaseObject objectToBeMoved,Uri sourceUri, Url destinationUrl, Document responseXML) throws WebDAVException, Exception{
        // Documents that fail isSupportedResource are left in place with no error and no status
        // set here.
        if(objectToBeMoved.getObjectType()==BaseObject.TYPE_FOLDER){
            moveFolder((Folder)objectToBeMoved,sourceUri, destinationUrl, responseXML);
        }
        else if (objectToBeMoved.getObjectType() == BaseObject.TYPE_OBJECT_STORE){
            // An object store as the source ends the request with status 502.
            throw new WebDAVException(HttpServletResponse.SC_BAD_GATEWAY,logger,"Unable to perform a move operation on an object store: "+_uri.getAsFullPathUnencoded());
        }
        // Only supported documents are moved/renamed
        else if(isSupportedResource((com.fentanix.wcm.api.Document)objectToBeMoved)){
            moveDocument((com.fentanix.wcm.api.Document)objectToBeMoved, sourceUri, destinationUrl, responseXML);
        }
    }

    
    
    /**
     * We have to handle the following scenarios with the overwrite condition:
     * Target Exists? | Overwrite? | Return Code          | Action
     * -------------- |  --------- | -------------------- | ------
     * Yes            | T          | 204 No Content       | Allowed
     * Yes            | F          | 412 Precondition     | FAIL
     * No             | N/A        | 201 Created          | Allowed
     * @param folder
     * @param sourceUri
     * @param destinationUrl
     * @throws WebDAVException
     * @throws Exception
     */
    private void moveFolder(Folder folder,Uri sourceUri, Url destinationUrl, Document responseXML)throws WebDAVException,Exception{
        // A folder rename only changes its FolderName property, and the folder stays in the same
        // parent.
        if(isRequestToRenameObject(sourceUri, destinationUrl)) {
            // Rename operation
            Properties properties = ObjectFactory.getProperties();
            Property nameProperty = ObjectFactory.getProperty("FolderName");
            nameProperty.setValue(destinationUrl.getObjectName());
            properties.add(nameProperty);
            folder.setProperties(properties);
        }
        else {
            // Move operation
            if(!sourceUri.getObjectStoreName().equals(destinationUrl.getObjectStoreName())){
                // Moves across object stores are refused with 403 before the destination is looked
                // up.
                throw new WebDAVException(HttpServletResponse.SC_FORBIDDEN,logger,"Moving objects between object stores is not permitted");
            }
            // Whether a folder already sits at the destination decides between merging and a plain
            // move.
            BaseObject existingDestinationObject = webDAVDataProvider.getObjectViaParent(destinationUrl.getParentPath(),destinationUrl.getObjectName());
            // With Overwrite false, an existing folder at the destination fails with 412 and
            // nothing moves. A non-folder there does not block the move.
            if((overwrite == false) && (existingDestinationObject != null) && (existingDestinationObject.getObjectType() == BaseObject.TYPE_FOLDER)){
                throw new WebDAVException(HttpServletResponse.SC_PRECONDITION_FAILED);
            }
            
            // overwrite case
            if(overwrite && (existingDestinationObject != null) && (existingDestinationObject.getObjectType()==BaseObject.TYPE_FOLDER)){
                // Only the first call sets overwriteCondition, so the top-level outcome decides
                // the final status and nested calls keep it.
                if(overwriteCondition == null) {
                    overwriteCondition = Boolean.TRUE;
                }
                // Recursively move every folder and document into the existing destination folder
                BaseObjects containees = folder.getContainees(new int[]{2,1});
                
                // Each child folder (2) and document (1) is moved into the existing folder by the
                // same rules, so folders with matching names merge level by level.
                for(int i = 0;i<containees.size();i++){
                    BaseObject containee = (BaseObject)containees.get(i);
                    // A child's source URI is the parent URI plus "/" plus its name; for example
                    // ".../a" and child "b" give ".../a/b".
                    Uri containeeSourceUri = new Uri(sourceUri.toString() + "/" + containee.getName(), webDAVController, false);
                    Url targetUrl = new Url(destinationUrl, containee.getName());
                    moveObject(containee,containeeSourceUri,targetUrl, responseXML);
                }
                
                // The source folder is deleted only if nothing is left in it after the merge. A
                // failed delete leaves it in place.
                containees = folder.getContainees(true);
                if(containees.size() == 0) {
                	try {
                		folder.delete();
                	}catch(Exception e){
                		// a failure to delete the emptied source folder is ignored
                	}
                }
            }
            else {
                /*
                 * Doesn't exist, just move the target
                 * if the parent of the destination is not an object store, get the parent folder, otherwise get
                 * the object store and use its root folder.
                 */
            	if(overwriteCondition == null) {
            	    // The destination did not exist as a folder, so the top-level result is
            	    // "created" unless an outer call already set the flag.
            	    overwriteCondition = Boolean.FALSE;
            	}
                // When the destination's parent path equals the store name, the destination is at
                // the top of the store, and the folder goes into the store's root folder.
                if(destinationUrl.getParentPath().equals(destinationUrl.getObjectStoreName())){
                    ObjectStore objectStore = (ObjectStore)webDAVDataProvider.getBaseObjectByPath(destinationUrl.getObjectStoreName());
                    Folder destinationFolder = objectStore.getRootFolder();
                    try {
                        folder.move(destinationFolder);
                    }
                    catch(Exception e){
                        // move failures are ignored
                    }
                }
                else {
                    Folder destinationFolder = (Folder)webDAVDataProvider.getBaseObjectByPath(destinationUrl.getParentPath());
                    try {
                        folder.move(destinationFolder);
                    }
                    catch(Exception e){
                        // move failures are ignored
                    }
                }
            }
        }
        // Only the call for the request's own URI sets a status, and only when responseXML is
        // null: 204 after a merge into an existing folder, 201 otherwise.
        if(_uri.toString().equals(sourceUri.toString()) && responseXML == null)
	      if(overwriteCondition != null) {
        	  if(overwriteCondition.booleanValue() == true) {
        		  //set the response to an overwrite 204
        		  _res.setStatus(HttpServletResponse.SC_NO_CONTENT);
        	  }
        	  else {
        	     //Set new resource created 201
        		 _res.setStatus(HttpServletResponse.SC_CREATED);  
        	  }
        		 
          }
    }
    
    /** 
     * Renames a document within its folder, or files it into the destination folder
     * and unfiles it from the source folder.
     * The response status is only set for the top-level object of the request.
    */
    private void moveDocument(com.fentanix.wcm.api.Document document, Uri sourceUri, Url destinationUrl, Document responseXML) throws WebDAVException, Exception{
        // A rename changes the containment name in the current parent, then sets DocumentTitle to
        // the same name.
        if(isRequestToRenameObject(sourceUri, destinationUrl)) {
            // Rename operation.
            Folder parentFolder = (Folder)webDAVDataProvider.getBaseObjectByPath(sourceUri.getParentPath());
            // An invalid containment name is reported as BAD REQUEST
            try{
            	document.setContainmentName(parentFolder,destinationUrl.getObjectName());
            } catch(Exception e){
            	throw new WebDAVException(HttpServletResponse.SC_BAD_REQUEST,logger,e.getMessage());
            }
            // The title is set only after the containment name is accepted, so a rejected name
            // leaves both unchanged.
            Properties properties = ObjectFactory.getProperties();
            Property titleProperty = ObjectFactory.getProperty("DocumentTitle");
            titleProperty.setValue(destinationUrl.getObjectName());
            properties.add(titleProperty);
            document.setProperties(properties);
            // At the top level, a document rename reports 204, not 201.
            if(overwriteCondition == null) {
               overwriteCondition = Boolean.TRUE;
            }
        }
        else {
            // Move operation.
            if(!sourceUri.getObjectStoreName().equals(destinationUrl.getObjectStoreName())){
                throw new WebDAVException(HttpServletResponse.SC_FORBIDDEN,logger,"Moving objects between object stores is not permitted");
            }
            
            // move or file
            if(destinationUrl.getParentPath().equals(destinationUrl.getObjectStoreName())){
                // A document must be filed in a folder, so a destination directly under the store
                // is refused with 403.
                throw new WebDAVException(HttpServletResponse.SC_FORBIDDEN,logger,"Unable to move a document directly to an object store: "+destinationUrl.getAsUnencodedString());
            }
            
            // Get the source parent folder, and intended destination folder.
            Folder sourceFolder = (Folder)webDAVDataProvider.getBaseObjectByPath(sourceUri.getParentPath());
            Folder destinationFolder = (Folder)webDAVDataProvider.getBaseObjectByPath(destinationUrl.getParentPath());
            
            // File the document with the desired name in the destination folder.
            document.file(destinationFolder, true, destinationUrl.getObjectName());
            
            // And lastly, unfile the document from the source folder.
            document.unfile(sourceFolder);
            // A document moved to another folder reports 201 when it is the top-level object.
            if(overwriteCondition == null) {
           	   overwriteCondition = Boolean.FALSE;
            }
        }
        // As in moveFolder, nested calls leave the response status alone.
        if(_uri.toString().equals(sourceUri.toString()) && responseXML == null)
  	      if(overwriteCondition != null) {
            if(overwriteCondition.booleanValue() == true) {
          	  //set the response to an overwrite 204
          	  _res.setStatus(HttpServletResponse.SC_NO_CONTENT);
            }
            else {
           	   //Set new resource created 201
           	   _res.setStatus(HttpServletResponse.SC_CREATED);  
            }
        		 
          }
    }

    private boolean isObjectLocked(LockableObject object) {
        return object.isLocked();
    }
    
    private boolean userHasLinkAccessToFolder(ReadableSecurityObject folder) throws Exception {
    	// Link access means bit 0x10 (16) is set in the caller's access mask; other bits are
    	// ignored.
    	return ((folder.getAccessMask() & Permission.RIGHT_LINK) == Permission.RIGHT_LINK);
    }
    
    private boolean userHasUnlinkAccessToFolder(ReadableSecurityObject folder) throws Exception {
        // Unlink access means bit 0x20 (32) is set in the caller's access mask.
        return ((folder.getAccessMask() & Permission.RIGHT_UNLINK) == Permission.RIGHT_UNLINK);
    }

    private boolean userHasRightToModifyProperties(ReadableSecurityObject object) throws Exception {
    	// The right to modify properties means bit 2 is set in the object's access mask.
    	return ((object.getAccessMask() & Permission.RIGHT_WRITE) == Permission.RIGHT_WRITE);
    }
    /**
     * Parents equal and names different means a rename. For example, /os/a/x to /os/a/y is a
     * rename, but /os/a/x to /os/b/x is a move. The same parent and name returns false.
     */
    private boolean isRequestToRenameObject(Uri sourceUri, Url destinationUrl) {
    	boolean isRenameRequest = false;
    	
        String sourceParentPath = sourceUri.getParentPath();
    	String destinationParentPath = destinationUrl.getParentPath();
    	
    	if(sourceParentPath.equals(destinationParentPath)) {
    		if(!sourceUri.getObjectName().equals(destinationUrl.getObjectName())) {
    			isRenameRequest = true;
    		}
    	}
    	
    	return isRenameRequest;
    }
    
    private static final WebDAVLogger logger = WebDAVLogger.getLogger(MoveMethod.class);
}
