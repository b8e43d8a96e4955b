package com.fentanix.wcm.apps.server.util.webdav.dp;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.collection.FolderSet;
import com.fentanix.api.collection.ObjectStoreSet;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Documents;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.Folders;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.api.VersionSeries;
import com.fentanix.wcm.apps.server.controller.WebDAVController;
import com.fentanix.wcm.apps.server.presentation.util.ActionConfiguration;
import com.fentanix.wcm.apps.server.presentation.util.ActionDefinition;
import com.fentanix.wcm.apps.server.ui.info.records.RMInfoPage;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.WPRMUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmDesignerPropertiesUtil;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.WorkplaceException;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.apps.server.util.webdav.WebDAVException;
import com.fentanix.wcm.apps.server.util.webdav.logger.WebDAVLogger;
import com.fentanix.wcm.apps.server.util.webdav.util.EntryTemplateValidator;
import com.fentanix.wcm.apps.server.util.webdav.util.FolderTemplateAssociationUtil;
import com.fentanix.wcm.toolkit.server.base.WcmDpModule;
import com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.CacheManager;
import com.fentanix.wcm.toolkit.server.util.DeclareRecordsTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmAuthoringUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * WebDAVDataProvider Data Provider uses the common Workplace properties
 * to extract properties from the current session and provide a single 
 * point of interaction with the server interface.
 */
public class WebDAVDataProvider
    extends WcmDpModule
{
    ///////////////////////////////////////////////////////////////////////////
    // Static members
    ///////////////////////////////////////////////////////////////////////////
    public static final  String TYPE                     = "com.fentanix.wcm.apps.server.util.webdav.dp.WebDAVDataProvider";
    /**
     * Set in initialize from the controller's data store.
     */
    protected  CacheManager cache;
  	/**
  	 * Cached after the first successful getSession and never reset here.
  	 */
  	private 	 Session				session;
	private 	 WcmWorkflowUtil workflowUtil;
    /**
     * Assigned in initialize. getDomain and getObjectStoreSet read it, so initialize must run
     * before either of them.
     */
    private    WcmDataStore    dataStore;
    /**
     * Fetched lazily by getDomain and kept for the life of this provider.
     */
    private    Domain          domain;
  	/**
  	 * Shared by all instances. getMimeType uses it only after the stream and the servlet context
  	 * give no usable type.
  	 */
  	private static final MimetypesFileTypeMap mimetypesMap = new MimetypesFileTypeMap();
    private static final String UNKNOWN_MIME_TYPE = "application/octet-stream";
    /**
     * Selects the property descriptions used to build a new document from a template: no
     * system-generated, no system-owned, and datatype 1 excluded. The merge in
     * mergeTemplateAndPreviousVersionProperties uses a looser filter that also admits system-owned
     * descriptions whose setability is not 3.
     */
    private static final String XPATH_PROPDESCS = 
      "wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc[wcm:issysgen!=1][wcm:issysowned!=1][wcm:datatype!=1]";
    /**
     * Data store key under which the fetched domain is shared with other providers on the same
     * data store.
     */
    private static final String DOMAIN_KEY = "Domain";
    private static final String OBJECT_STORE_KEY = "ObjectStore";
    private static final String IS_HIDDEN_CONTAINER = "IsHiddenContainer";

    ///////////////////////////////////////////////////////////////////////////
    // Public setters and getters
    ///////////////////////////////////////////////////////////////////////////
    public WebDAVDataProvider()
        throws Exception
    {
        // The default module name is the class's simple name.
        this("WebDAVDataProvider");
    }
    public WebDAVDataProvider(String name)
        throws Exception
    {
        setName(name);
    }
    /**
     * Initializes the data store, the cache and the workflow utility.
     */
    public void initialize()
        throws Exception
    {
        // The workflow utility is built here so that it is registered with the controller at
        // initialization rather than at the first workflow launch.
        dataStore = getDataStore();
        cache = CacheManager.getCacheManager(getController().getDataStore());
        getWorkflowUtil();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public GET Definitional methods
    ///////////////////////////////////////////////////////////////////////////

    public Document getDocumentViaParentFolder(Folder parentFolder,String objectName)
        throws Exception
    {
        // Returns the first document whose first containment name in parentFolder equals
        // objectName. The comparison is case-sensitive and uses the containment name, not the
        // title. Returns null when nothing matches.
        Documents contained;
        Document containedDoc;
        String[] parentNames;

        // Type code 1 selects documents, and the Documents and Document casts below rely on that.
        int types[] = new int[1];
        types[0] = 1;
        contained = (Documents)parentFolder.getContainees(types);
        for(int i=0; i<contained.size(); i++)
        {
            containedDoc = (Document)contained.get(i);
            parentNames = containedDoc.getContainmentNames(parentFolder);
            // Only the first of the document's containment names in this folder is compared.
            if (objectName.equals(parentNames[0]))
            {
                return containedDoc;
            }
        }
        return null;
    }

    /**
     * Looks up objectName among the children of parentPath. Documents are checked first by
     * containment name, then subfolders by folder name, so a document wins over a folder with the
     * same name. parentPath must name a folder or an object store: any other object reaches the
     * ObjectStore cast below and fails there. Returns null when nothing matches.
     */
    public BaseObject getObjectViaParent(String parentPath,String objectName)
        throws Exception
    {
        BaseObject parent = getBaseObjectByPath(parentPath);
        if (parent.getObjectType() == BaseObject.TYPE_FOLDER)   //Folder
         {
             Folder parentFolder = (Folder) parent;
            Documents contained;
            Document containedDoc;
            String[] parentNames;
            int types[] = new int[1];
            types[0] = 1;
            contained = (Documents)parentFolder.getContainees(types);
            for(int i=0; i<contained.size(); i++)
            {
                containedDoc = (Document)contained.get(i);
                parentNames = containedDoc.getContainmentNames(parentFolder);
                if (objectName.equals(parentNames[0]))
                {
                    return containedDoc;
                }
            }

            //Check folders
            Folders contained2;
            Folder containedFolder;
            // The same array is reused, now with type code 2 to select folders.
            types[0] = 2;
            contained2 = (Folders)parentFolder.getContainees(types);
            for(int i=0; i<contained2.size(); i++)
            {
                containedFolder = (Folder)contained2.get(i);
                // Folders are matched by their own name, not by a containment name. The comparison
                // is case-sensitive.
                if (containedFolder.getName().equals(objectName))
                {
                    return containedFolder;
                }
                
            }
        }
        else
        {
            // Reached for a bare object store path. Only folders directly under the root folder
            // are searched here, not documents.
            ObjectStore os = (ObjectStore) parent;
            int types[] = new int[1];
            types[0] = 2;
            Folders contained2 = (Folders)os.getRootFolder().getContainees(types);
            for(int i=0; i<contained2.size(); i++)
            {
                Folder containedFolder = (Folder)contained2.get(i);
                if (containedFolder.getName().equals(objectName))
                {
                    return containedFolder;
                }
                
            }
        }
        return null;
    }

    /**
    * Get a a P8 API core interface corresponding to the path.
    */
    public EngineObject getObjectByPath(String path)
        throws Exception
        {
            // With no property set, only Id is fetched.
            return getObjectByPath(path, null);
        }

    /**
    * Get a a P8 API core interface corresponding to the path.
    */

    public IndependentObject getDocumentObjectByPath(String path, HashSet fetchProperties)
        throws Exception
    {
        // Returns the object store itself when the path has nothing after the store name.
        // Otherwise returns the document at the remaining path, loaded with only the requested
        // properties. An engine error is logged, not thrown, and null is returned.
        String osName;

        // Figure out the object store name and remainder of path if any:-
        int iFirstSlash = path.indexOf('/', 1);
        // The slash search starts at index 1, so a leading slash stays part of the store name.
        // "/OS1/a/b.doc" gives store "/OS1" and path "/a/b.doc"; "OS1/a/b.doc" gives "OS1" and
        // "/a/b.doc". The remainder keeps its leading slash.
        String remainderOfPath = "";

        if (iFirstSlash == -1)
                osName = path;
        else
        {
                osName = path.substring(0, iFirstSlash);
                remainderOfPath = path.substring(iFirstSlash);
        }

        // Get object store object.
        com.fentanix.api.core.ObjectStore os = getObjectStore(osName);
        // A bare store name returns the ObjectStore, so callers must check the type before
        // treating the result as a document.
        if (remainderOfPath.equals(""))
         return (IndependentObject) os;

        // Create document properties filter
        PropertyFilter pf = new PropertyFilter();
        
        // Each element must be a String property name. A null set fetches Id only.
        if ( fetchProperties != null ) {
			  Iterator it = fetchProperties.iterator();
			  while ( it.hasNext() ) {
			        pf.addIncludeProperty(new FilterElement(null,null,null,(String)it.next()));
			  }
		} else {
			pf.addIncludeProperty(new FilterElement(null,null,null,"Id"));
		}
	  
        // Retrieve Document.
        IndependentObject obj = null;
        try
        {
            obj = os.fetchObject("Document", remainderOfPath, pf);
        }
        catch (EngineRuntimeException e)
        {
            if (logger.isErrorEnabled())
            {
                logger.error(e.getMessage());
            }
        }

        return obj;
        
    }
    
    /**
     * Get the folder corresponding to the path, or the object store if the path names only an object store.
     * @param path
     * @param fetchProperties
     * @return the folder or object store, or null if the folder cannot be fetched
     * @throws Exception
     */
    public EngineObject getFolderObjectByPath(String path, HashSet fetchProperties)
    throws Exception
	{
	// Uses the same path split as getDocumentObjectByPath. A bare store name returns the
	// ObjectStore, so callers must check the type before using the result as a folder.
	String osName;
	
	// Figure out the object store name and remainder of path if any:-
	  int iFirstSlash = path.indexOf('/', 1);
	  String remainderOfPath = "";
	
	  if (iFirstSlash == -1)
		    osName = path;
	  else
	  {
		    osName = path.substring(0, iFirstSlash);
		    remainderOfPath = path.substring(iFirstSlash);
	  }
	
	  // Get object store object.
	  com.fentanix.api.core.ObjectStore os = getObjectStore(osName);
	  if (remainderOfPath.equals(""))
		  return (EngineObject) os;
	
	  // Create folder properties filter
	  PropertyFilter pf = new PropertyFilter();
	
	  // Each element must be a String property name. A null set fetches Id only.
	  if ( fetchProperties != null ) {
		  Iterator it = fetchProperties.iterator();
		  while ( it.hasNext() ) {
		        pf.addIncludeProperty(new FilterElement(null,null,null,(String)it.next()));
		  }
	  } else {
		pf.addIncludeProperty(new FilterElement(null,null,null,"Id"));
	  }
	  
	  EngineObject obj = null;
	  // Retrieve Folder.
	  try
	  {
		    // A failed fetch is logged and returns null rather than throwing.
		    obj = (EngineObject) os.fetchObject("Folder", remainderOfPath, pf);
	  }
	  catch (EngineRuntimeException e)
	  {
		    if (logger.isErrorEnabled())
		    {
		        logger.error(e.getMessage());
		    }
	  }
	
	  return obj;

	}   

    /**
     * Tries the path as a document first, and as a folder only when the document is not found. Any
     * other engine error from the document fetch is thrown to the caller. A failed folder fetch is
     * logged and returns null.
     */
    public EngineObject getObjectByPath(String path, HashSet fetchProperties)
        throws Exception
    {
        String osName;

        // Figure out the object store name and remainder of path if any:-
        int iFirstSlash = path.indexOf('/', 1);
        String remainderOfPath = "";

        if (iFirstSlash == -1)
                osName = path;
        else
        {
                osName = path.substring(0, iFirstSlash);
                remainderOfPath = path.substring(iFirstSlash);
        }

        // Get object store object.
        com.fentanix.api.core.ObjectStore os = getObjectStore(osName);
        if (remainderOfPath.equals(""))
         return (EngineObject) os;

        // Create properties filter
        PropertyFilter pf = new PropertyFilter();
        
        if ( fetchProperties != null ) {
			  Iterator it = fetchProperties.iterator();
			  while ( it.hasNext() ) {
			        pf.addIncludeProperty(new FilterElement(null,null,null,(String)it.next()));
			  }
		} else {
			pf.addIncludeProperty(new FilterElement(null,null,null,"Id"));
		}
	  
        // Retrieve Folder or Document.
        EngineObject obj = null;
        try
        {
            obj = (EngineObject) os.fetchObject("Document", remainderOfPath, pf);
        }
        catch (EngineRuntimeException e)
        {
            if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
            {
                try
                {
                    obj = (EngineObject) os.fetchObject("Folder", remainderOfPath, pf);
                }
                catch (EngineRuntimeException e2)
                {
                    if (logger.isErrorEnabled())
                    {
                        logger.error(e2.getMessage());
                    }
                    return null;
                }
            }
            else
            {
                throw e;
            }
        }

        return obj;
        
    }

    /**
    * Get a a P8 API core interface corresponding to the path.
    */
    public BaseObject getBaseObjectByPath(String fullObjectPath)
        throws Exception
    {
        // Uses the same path split as the P8 lookups above, but through the session API. A bare
        // store name returns the ObjectStore, which callers recognize by object type 4.
        String osName;

        // Figure out the object store name and remainder of path if any:-
        int iFirstSlash = fullObjectPath.indexOf('/', 1);
        String remainderOfPath = "";

        if (iFirstSlash == -1)
                osName = fullObjectPath;
        else
        {
                osName = fullObjectPath.substring(0, iFirstSlash);
                remainderOfPath = fullObjectPath.substring(iFirstSlash);
        }

        // Get object store object.
        ObjectStore os = ObjectFactory.getObjectStore(osName, getSession());
        if (remainderOfPath.equals(""))
         return (BaseObject)os;
        
        return os.getObject(0, remainderOfPath);
    }
    
  /**
   * Fetch the properties in this folder.
   * @param folder - this {@link com.fentanix.api.core.Folder folder} object.
   * @param requestedFolderProperties - A {@link java.util.HashSet} of the property symbolic names.
   * @return - A populated {@link com.fentanix.api.core.Folder folder} object.
   */
    public com.fentanix.api.core.Folder fetchFolderProperties(com.fentanix.api.core.Folder folder,HashSet requestedFolderProperties)
    throws Exception
	{
  	
        // Loads the requested properties into the given folder and returns that same instance. The
        // set must be non-null and hold String names.
        PropertyFilter pf = new PropertyFilter();

        Iterator it = requestedFolderProperties.iterator();
        while ( it.hasNext() ) {
              pf.addIncludeProperty(new FilterElement(null,null,null,(String)it.next()));
        }

        //Finally fetch properties with property filter
        folder.fetchProperties(pf);
        
        return folder;
	}
    
    public com.fentanix.api.core.Document fetchDocumentProperties(com.fentanix.api.core.Document document, HashSet requestedDocumentProperties)
    throws Exception
	{
    	
        // Loads the requested properties into the given document and returns that same instance.
        // The set must be non-null and hold String names.
        PropertyFilter pf = new PropertyFilter();

        Iterator it = requestedDocumentProperties.iterator();
        while ( it.hasNext() ) {
              pf.addIncludeProperty(new FilterElement(null,null,null,(String)it.next()));
        }

        //Finally fetch properties with property filter
        document.fetchProperties(pf);
        
        return document;
	}        
    
    /**
     * Query the documents contained in the specified folder.
     * @param objectStoreName Name of the owning object store.
     * @param folder The folder to query.
     * @param documentProperties - HashSet of the requested document properties
     * @return - An EngineCollection of rows for the contained documents
     */    
    public EngineCollection queryFolderForContainedDocuments(String objectStoreName, com.fentanix.api.core.Folder folder, HashSet documentProperties)
        throws Exception
    {
		// Build up "SELECT" clause.
		StringBuffer selectBuf = new StringBuffer(documentProperties.size() + 1);
		// The select list follows the set's iteration order. The set must not be empty, or the
		// list would begin with a comma. Example: {Id, DocumentTitle} gives "SELECT
		// d.Id,d.DocumentTitle,r.ContainmentName FROM Document d INNER JOIN ...". The size passed
		// to the StringBuffer is only its initial capacity.
		Iterator it = documentProperties.iterator();
		while(it.hasNext()) {
			selectBuf.append("d.");
			selectBuf.append(it.next());
			if (it.hasNext()) {
				selectBuf.append(",");
			}
		}

		// ContainmentName comes from the relationship row, so a document filed twice in this
		// folder yields one row per containment name.
		selectBuf.append(",");
		selectBuf.append("r.");
		selectBuf.append("ContainmentName");
		
		// Build up SearchSQL
		String sql = "SELECT ";
		sql += selectBuf.toString();
		sql += " FROM Document d INNER JOIN ReferentialContainmentRelationship r ON d.This=r.Head WHERE r.Tail = Object(";
		// The folder's Id restricts the rows to relationships whose tail is this folder.
		sql += folder.get_Id();
		sql += ")";
		
		SearchSQL searchSQL = new SearchSQL(sql);
        
        return executeObjectQuery(objectStoreName, searchSQL, null);
    }
    
    /**
     * Execute a SearchSQL object
     * @param objectStoreName
     * @param searchSQL
     * @param pageSize
     * @return the fetched rows
     * @throws Exception
     */
    public EngineCollection executeObjectQuery(String objectStoreName, SearchSQL searchSQL, Integer pageSize) throws Exception
    {
    	// The store comes from the per-name cache in getObjectStore.
    	com.fentanix.api.core.ObjectStore os = getObjectStore(objectStoreName);
    	
    	SearchScope scope = new SearchScope(os);
    	
    	// No property filter is given and the rows are continuable. A null page size leaves the
    	// page size to the server default.
    	return scope.fetchRows(searchSQL, pageSize, null, Boolean.TRUE);
    }

    /**
     * Fetch ObjectLockProperties
     * @param object
     * @return the document or folder with the lock properties, or null for any other object
     * @throws Exception
     */
    public EngineObject fetchObjectLockProperties(EngineObject object)
    throws Exception
    {
        // Fetch required properties needed for reserved.
        PropertyFilter pf = new PropertyFilter();
        pf.addIncludeProperty(new FilterElement(null,null,null,"LockOwner"));
        pf.addIncludeProperty(new FilterElement(null,null,null,"LockTimeout"));
        pf.addIncludeProperty(new FilterElement(null,null,null,"LockToken"));
        pf.addIncludeProperty(new FilterElement(null,null,null,"LastModifier"));
        pf.addIncludeProperty(new FilterElement(null,null,null,"DateLastModified"));
        // The depth limit of 2 applies to object-valued properties reached from the object.
        pf.setMaxRecursion(2);
        
        
        // The properties are fetched into the argument itself. Only documents and folders are
        // handled; anything else returns null without a fetch.
        if ( object instanceof com.fentanix.api.core.Document ) {
	        com.fentanix.api.core.Document doc = (com.fentanix.api.core.Document)object;
	        //Finally fetch properties with property filter
	        doc.fetchProperties(pf);
	        return doc;
        } else if ( object instanceof com.fentanix.api.core.Folder ) {
	        com.fentanix.api.core.Folder folder = (com.fentanix.api.core.Folder)object;
	        folder.fetchProperties(pf);
	        return folder;
        } else {
        	return null;
        }
    }

    // Fetches the contained documents, subfolders and the requested properties of the folder.
    public void fetchSubFolders(com.fentanix.api.core.Folder folder, HashSet folderProperties) throws Exception
    {

    	// The folder is loaded in place and nothing is returned. With recursion 2, the members
    	// reached through ContainedDocuments and SubFolders are fetched along with the folder.
    	// folderProperties must be non-null and hold String names.
    	PropertyFilter pf = new PropertyFilter();
    	
    	pf.addIncludeProperty(new FilterElement(null,null,null,"ContainedDocuments"));
    	pf.addIncludeProperty(new FilterElement(null,null,null,"SubFolders"));

    	Iterator it = folderProperties.iterator();
	    while ( it.hasNext() ) {
	        pf.addIncludeProperty(new FilterElement(null,null,null,(String)it.next()));
	    }
    	
    	// IsHiddenContainer is always requested, whatever the caller asked for.
    	pf.addIncludeProperty(new FilterElement(null,null,null,IS_HIDDEN_CONTAINER));

    	pf.setMaxRecursion(2);
    	folder.fetchProperties(pf);

    	return;
    }
      
  /**
   * createSubFolder - add an empty subfolder to this folder.
   * @param parentName The parent path, including object-store.
   * @param subFolderName - The new folders name.
   */	
	public Folder createSubFolder(String parentName, String subFolderName)
    throws Exception
	{
        // Object type 4 is an object store; its new folder goes under its root folder. Any other
        // type is cast to Folder.
        BaseObject bo = getBaseObjectByPath(parentName);
        if (bo.getObjectType() == BaseObject.TYPE_OBJECT_STORE) {
            ObjectStore os = (ObjectStore)bo;
            return os.getRootFolder().addSubFolder(subFolderName, null, null);
        } else {
            Folder folder = (Folder)bo;
            return folder.addSubFolder(subFolderName, null, null);
        }
	}
  
    ///////////////////////////////////////////////////////////////////////////
    // Public CHECKIN methods
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * The <code>getMimeType</code> method determines the mime type for the document content.
     * The servlet context and the list of known mime types are consulted by the document name.
     *
     * @param content The document content
     * @param objectName The name of the document
     * @return the mime type, or null if none other than the unknown type was found
     */
    private String getMimeType(TransportInputStream content, String objectName)
    {
            // Get the mime type for the document content
            String mimeType = content.getMimeType();
    
            // look up the ServletContext and see if the file type requires a special mime type
            ServletContext sc = getController().getServletContext();
            // A servlet context mapping for the name overrides the type carried by the stream.
            if (sc != null)
            {
                    // English casing keeps the lookup independent of the server's default locale,
                    // so "REPORT.PDF" and "report.pdf" match alike.
                    String servletMimeType = sc.getMimeType(objectName.toLowerCase(Locale.ENGLISH));
                    if (servletMimeType != null)
                    {
                            mimeType = servletMimeType;
                    }
            }
     
            // try to get the mime type from the list of "known" mimeTypes 
            if (mimeType == null || mimeType.length() == 0 || mimeType.equalsIgnoreCase(UNKNOWN_MIME_TYPE)) 
            {
                    // MimetypesFileTypeMap answers application/octet-stream for names it does not
                    // know, and the next check turns that into null.
                    mimeType = mimetypesMap.getContentType(objectName.toLowerCase(Locale.ENGLISH));
            }
    
            if (mimeType == null || mimeType.length() == 0 || mimeType.equalsIgnoreCase(UNKNOWN_MIME_TYPE)) 
            {
                    // Null tells the caller that no type more specific than the unknown type was
                    // found.
                    mimeType = null;
            }
    
            return mimeType;
    }

      /**
       * <p>Before setting its values, the entry template's property descriptions are updated to match those of
       * its associated class.</p>
       * 
       * <p>The class property descriptions are updated from the entry template and returned as a document.</p>
       * 
       * @param objectStoreName the name of the entry template's object store
       * @param entryTemplate the entry template
       * @return the updated property descriptions as a document
       * 
       * @throws Exception for any error
       */
      public org.w3c.dom.Document getUpdatedPropertyDescriptions(String objectStoreName, WcmEntryTemplate entryTemplate)
        throws Exception
      {
            // The class descriptions from the content engine are updated in place with the
            // template's descriptions and then returned. The template's normalized copy is only
            // read.
            String classId = entryTemplate.getClassDescId();
            
          // Get the CanonicalPropertyDescriptions
          WcmAuthoringDataProvider authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
            org.w3c.dom.Document docPropDescsCE = authoringDataProvider.getClassProperties(objectStoreName, classId, true);
            
            // Transform the PropertyDescriptions to normalized form
            org.w3c.dom.Document docPropDescsET = entryTemplate.getPropDescsNormalized();
            
            // Compare the two forms
            WcmDesignerPropertiesUtil propertiesUtil = new WcmDesignerPropertiesUtil();
            propertiesUtil.updatePropDescs(docPropDescsCE, docPropDescsET, true, true);
            return docPropDescsCE;
      }

    /**
     * Put a document into a specific folder.
     *
     * @param content the content of the document, or null for a reservation.
     * @param objectStoreName The name of the object store.
     * @param documentName The name of the document.
     * @param parentPath The path of the folder where the document is to be filed.
     */
    public void doPut(TransportInputStream content, String objectStoreName, String documentName, String parentPath) 
        throws Exception 
        {
            ObjectStore os = ObjectFactory.getObjectStore(objectStoreName, getSession());
            BaseObject parent = getBaseObjectByPath(parentPath);
            Folder parentFolder = null;
            Document currentVersionDocument = null;
            
            // Only a folder can receive a PUT. A path naming an object store, a document, or
            // nothing at all is refused with 400.
            if (parent != null && parent.getObjectType() == BaseObject.TYPE_FOLDER)
            {
                parentFolder = (Folder) parent;
                // An existing document with this containment name turns the PUT into an update of
                // that document.
                currentVersionDocument = getDocumentViaParentFolder(parentFolder, documentName);
                doPut (content, os, currentVersionDocument, parentFolder, documentName); 
            }
            else
            {
                throw new WebDAVException(HttpServletResponse.SC_BAD_REQUEST, logger,
                    "Attempting to put to a URL that does not represent a folder - "+ parentPath);
            }
        
        }
        
        /**
         * The dispatch order matters. A null body always creates a reservation, even when the name
         * already exists. Content for a name with a pending reservation fills that reservation.
         * Otherwise content either checks in a new version or adds a new document.
         */
        public void doPut (TransportInputStream content, 
            ObjectStore os, 
            Document currentVersionDocument, 
            Folder parentFolder,
            String documentName) 
        throws Exception
        {
            
                // Handle reservation
                if (content == null)
                {
                    putReservation (os, parentFolder, documentName); 
                }
                // Handle a new document with content
                else if (currentVersionDocument == null)  
                {
                    putNewDocumentWithContent (content, os, parentFolder, documentName);
              }
                // Handle content for a pending reservation
                else if (getModuleProperty("reservation_" + currentVersionDocument.getId()) != null)
                {
                    // The reservation marker is removed before the content is stored. If storing
                    // then fails, the next PUT for this name takes the check-in path.
                    setModuleProperty("reservation_" + currentVersionDocument.getId(), null);
                    putReservationContent (content, os, parentFolder, currentVersionDocument, documentName);
                }    
                // Handle document update
                else
                {
                    putDocumentCheckin (content, os, currentVersionDocument, documentName); 
                }
            
      }
        
    /**
     * getFolderTemplateAssociation retrieves entry templates associated with a folder.
     * @param objectStore What object store? 
     * @param folder The folder to inspect for association(s).
     * @return WcmPrefsObject the entry template association
     */
    private WcmPrefsObject getFolderTemplateAssociation(ObjectStore objectStore, Folder folder)
      throws Exception
    {
        
        // Returns null both when the folder has no association and when the association carries no
        // template object.
        WcmPrefsObject association = null;
        WcmAuthoringDataProvider authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        
        FolderTemplateAssociationUtil folderTemplateAssociationUtil = new FolderTemplateAssociationUtil();
        folderTemplateAssociationUtil.initialize((WebDAVController)getController(), authoringDataProvider);
        association =folderTemplateAssociationUtil.getEntryTemplateFromFolderAssociation(objectStore, folder);

        // if there is no association, return null
         if (association == null || association.getAttribute("template") == null)
        {
               return null;
         }
        return association;
         
    }
    
    /**
     * putDocumentCheckin performs a checkin of a new document version.
     * @param content What content to check in.
     * @param objectStore What object store holds the document?
     * @param document The document to update.
     * @param documentName The name of the document.
     */
    private void putDocumentCheckin (TransportInputStream content,
             ObjectStore objectStore, 
             Document document, 
             String documentName)
            throws Exception
    {
    	// A template is applied only when the document records an entry template id, the
    	// template's useforcheckin instruction is "1", and the template validates. Otherwise the
    	// new version receives the content alone.
    	WcmAuthoringDataProvider authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        EntryTemplateValidator entryTemplateValidator = null;
        Properties documentProperties = null;
        boolean autoClassify = false;
        WcmEntryTemplate entryTemplate = null;
        boolean usingTemplate = false;
        boolean switchClass = false;
        String templateId = document.getPropertyStringValue("EntryTemplateId");
        if (templateId != null)
        {
            // The template is loaded from the store recorded on the document, which can differ
            // from the document's own store.
            String documentEntryTemplateObjectStoreName = document.getPropertyStringValue("EntryTemplateObjectStoreName");
            ObjectStore templateObjectStore = (documentEntryTemplateObjectStoreName != null) ? ObjectFactory.getObjectStore(documentEntryTemplateObjectStoreName, getSession()) : objectStore;
            // The recorded id is mapped to the template's current version before loading.
            templateId = authoringDataProvider.getCurrentVersionDocID(templateObjectStore.getId(), templateId, BaseObject.TYPE_DOCUMENT);
            entryTemplate = new WcmEntryTemplate();
            entryTemplate.setAuthoringDataProvider(authoringDataProvider);
            entryTemplate.doLoadFromId(documentEntryTemplateObjectStoreName, templateId);
            
            // The document uses an entry template; is it enabled for checkin?
            String useForCheckin = entryTemplate.getInstructionValue("useforcheckin");
            if (useForCheckin != null && useForCheckin.equals("1"))
            {
                entryTemplateValidator = new EntryTemplateValidator(authoringDataProvider);
                if (entryTemplateValidator.validateEntryTemplate(entryTemplate))
                {
                    // class change?  Or same class?
                    if (entryTemplate.getClassDescId().equals(document.getClassId()))
                    {
                        documentProperties = mergeTemplateAndPreviousVersionProperties(objectStore, entryTemplate, document);
                        
                    }
                    else // class change
                    {
                        switchClass = true;
                        // documentName is null here, so any DocumentTitle supplied by the template
                        // is kept.
                        documentProperties = createPropertiesFromTemplate(entryTemplate, templateId, null);                        
                    }
                    String autoClassifyInst = entryTemplate.getInstructionValue("autoclassify");
                    autoClassify = (autoClassifyInst != null && autoClassifyInst.equalsIgnoreCase("1"));
                    // usingTemplate implies entryTemplateValidator is set, and the post-check-in
                    // steps below rely on that.
                    usingTemplate = true;
                }
            }

        }
        try
        {
            // Use the user provided mime type when it exists.
        	if (content.getMimeType() == null || content.getMimeType().equals(""))
            {
                // getMimeType can return null, in which case no type is set on the content.
                content.setMimeType(getMimeType(content, documentName));
            }

            if (content.getFilename() == null || content.getFilename().equals(""))
            {
                content.setFilename(documentName);
            }
        
            // Be sure to find the working copy.
            VersionSeries vs = document.getVersionSeries();
            // The reservation is preferred; the current version is used only when there is no
            // reservation.
            document = vs.getReservation();
            if ( document == null ) {
                document = vs.getCurrentVersion();
            }

            // Do we need to check out the document
            if (!vs.getPropertyBooleanValue("IsReserved"))
            {
                document = document.checkout();
            }
        
            // Checkin the document, first set the content, and properties if there is a template
            document.setContent(content, false, false);
            if (usingTemplate)
            {
                if (switchClass)
                {
                    document.changeClass(entryTemplate.getClassDescId(), documentProperties, null);                    
                }
                else
                {
                    if (documentProperties != null && documentProperties.size() > 0)                    
                    {
                        document.setProperties(documentProperties);                            
                    }
                }
            }
            document.checkin(autoClassify);

            // Set the authoring state for the post processing
            WcmAuthoringState authorState = WcmAuthoringState.getInstance(authoringDataProvider);
            // The workflow and record steps below read the document id and object store from this
            // state, so it must be filled before them.
            authorState.selectedID = document.getId();
            authorState.objectStoreName = objectStore.getName();
            authorState.objectType = 1;
            if (usingTemplate)
            {
                if (entryTemplateValidator.hasWorkflow())
                {
                    if (entryTemplateValidator.hasWorkflowWarnings())
                    {
                        if (logger.isWarningEnabled())
                        {
                            logWarnings("Attempt to launch Workflow for document " + document.getName() + " failed: ", entryTemplateValidator.getWorkflowWarnings());
                        }
                    }
                    else
                    {
                       doWorkflowProcessing(entryTemplate, document);
                    }
                }
                // Declare the document as a record
                if (entryTemplateValidator.hasDeclareRecord())
                {
                    if (entryTemplateValidator.hasDeclareRecordWarnings())
                    {
                        if (logger.isWarningEnabled())
                        {
                            logWarnings("Unable to launch Declare Record Template due to the following validation errors: ", entryTemplateValidator.getDeclareRecordWarnings());
                        }
                    }
                    else
                    {
                        // A failed record declaration is logged and swallowed; the new version is
                        // already checked in by this point.
                        try
                        {
                            DeclareRecordsTemplate recordTemplate = getRecordsTemplate(entryTemplate);
                            if (recordTemplate != null)
                            {
                                doDeclareRecordWork(entryTemplate, recordTemplate);
                            }
                            
                        }
                        catch (Exception e)
                        {
                            if (logger.isWarningEnabled())
                            {
                                logger.warn("Attempt to Declare Record for document " + document.getName() + " failed.", e);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Every failure, including one from the workflow launch, becomes a 400 carrying the
            // original message. The version may already be checked in when this happens.
            throw new WebDAVException(HttpServletResponse.SC_BAD_REQUEST, logger,
                    "Save (Checkin) document failed: " + e.getMessage());
        }
    }
    
    /**
     * putNewDocumentWithContent adds a document with content.
     * @param content What content to add?
     * @param objectStore Into what object store?
     * @param parentFolder Into what folder?
     * @param documentName What name?
     */
    private void putNewDocumentWithContent (TransportInputStream content,
             ObjectStore objectStore, 
             Folder parentFolder,
             String documentName)
            throws Exception
    {
        // Adds a new document. The folder's entry template is applied when one is associated and
        // it validates. Otherwise the default class is used and the name becomes the
        // DocumentTitle.
        WcmAuthoringDataProvider authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
    	EntryTemplateValidator entryTemplateValidator = null;
        WcmPrefsObject association = getFolderTemplateAssociation(objectStore, parentFolder);
        String documentClass = "{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}";
        Properties documentProperties = null;
        Permissions documentPermissions = null;
        boolean autoClassify = false;
        WcmEntryTemplate entryTemplate = null;
        boolean usingTemplate = false;
        
        if (association != null && association.getAttribute("template") != null)
        {
            entryTemplate = (WcmEntryTemplate)association.getAttribute("template");
            entryTemplateValidator = new EntryTemplateValidator(authoringDataProvider);
            if (entryTemplateValidator.validateEntryTemplate(entryTemplate))
            {
                String templateVersionSeriesId = (String)association.get("templateVersionSeriesId");
                // The association holds the template's version series id. The id of its current
                // version is what gets written into the document's EntryTemplateId.
                String templateId = authoringDataProvider.getCurrentVersionDocID(objectStore.getName(), templateVersionSeriesId);
                documentProperties = createPropertiesFromTemplate(entryTemplate, templateId, documentName);
                documentPermissions = createPermissionsFromTemplate(entryTemplate);
                String autoClassifyInst = entryTemplate.getInstructionValue("autoclassify");
                autoClassify = (autoClassifyInst != null && autoClassifyInst.equalsIgnoreCase("1"));
                documentClass = entryTemplate.getClassDescId();
                usingTemplate = true;
            }
            else
            {
                if (logger.isWarningEnabled())
                {
                    logTemplateValidationWarnings("Unable to use Entry Template to add document due to the following property validation errors: ", entryTemplateValidator.getEntryTemplateValidationErrors());
                }            
            }
        }

        // Covers both cases: no template at all, and a template that failed validation. In the
        // second case any template properties are replaced, and the full name, extension included,
        // becomes the title.
        if (entryTemplateValidator == null || entryTemplateValidator.getEntryTemplateValidationErrors().size() > 0)
        {
            // Without a usable template, the document name becomes the title.
            documentProperties = ObjectFactory.getProperties();
            Property n = ObjectFactory.getProperty("DocumentTitle");
            n.setValue(documentName);
            documentProperties.add(n);
        }

        try
        {
            // Use the user provided mime type when it exists.
        	if (content.getMimeType() == null || content.getMimeType().equals(""))
            {
                content.setMimeType(getMimeType(content, documentName));
            }

            if (content.getFilename() == null || content.getFilename().equals(""))
            {
                content.setFilename(documentName);
            }

            Document document = (Document) objectStore.createObject(documentClass, documentProperties, documentPermissions);
            
            // The order is content, then check-in, then filing. A failure while filing leaves a
            // checked-in document outside the folder, and the PUT still reports 400.
            document.setContent(content, false, false);
            // Checkin the document
            document.checkin(autoClassify);
            // File the new document into the invoking folder
            document.file(parentFolder, true);

            // Set the authoring state for the post processing
            WcmAuthoringState authorState = WcmAuthoringState.getInstance(authoringDataProvider);
            authorState.selectedID = document.getId();
            authorState.objectStoreName = objectStore.getName();
            authorState.objectType = 1;
            // With an entry template, launch its workflow and declare the document as a record if requested
            if (usingTemplate)
            {
            	if (entryTemplateValidator.hasWorkflow())
                {
                    if (entryTemplateValidator.hasWorkflowWarnings())
                    {
                        if (logger.isWarningEnabled())
                        {
                            logWarnings("Attempt to launch Workflow for document " + document.getName() + " failed: ", entryTemplateValidator.getWorkflowWarnings());
                        }
                    }
                    else
                    {
                       doWorkflowProcessing(entryTemplate, document);
                    }
                }
            // Declare the document as a record
                if (entryTemplateValidator.hasDeclareRecord())
                {
                    if (entryTemplateValidator.hasDeclareRecordWarnings())
                    {
                        if (logger.isWarningEnabled())
                        {
                            logWarnings("Unable to launch Declare Record Template due to the following validation errors: ", entryTemplateValidator.getDeclareRecordWarnings());
                        }
                    }
                    else
                    {
                        try
                        {
                            DeclareRecordsTemplate recordTemplate = getRecordsTemplate(entryTemplate);
                            if (recordTemplate != null)
                            {
                                doDeclareRecordWork(entryTemplate, recordTemplate);
                            }
                            
                        }
                        catch (Exception e)
                        {
                            if (logger.isWarningEnabled())
                            {
                                logger.warn("Attempt to Declare Record for document " + document.getName() + " failed.", e);  
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Every failure becomes a 400 carrying the original message.
            throw new WebDAVException(HttpServletResponse.SC_BAD_REQUEST, logger,
                    "Add document failed: " + e.getMessage());
        }
    }
    
    /**
     * putReservationContent adds content to a reservation.
     * @param content What content to add?
     * @param objectStore Into what object store?
     * @param parentFolder Into what folder?
     * @param document The reserved document
     * @param documentName What name?
     */
    private void putReservationContent (TransportInputStream content,
             ObjectStore objectStore, 
             Folder parentFolder,
             Document document,
             String documentName)
            throws Exception
    {
        // Fills the document reserved by putReservation. The folder's current template supplies
        // the properties, not the template that applied when the reservation was made.
        WcmAuthoringDataProvider authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
    	EntryTemplateValidator entryTemplateValidator = null;
        WcmPrefsObject association = getFolderTemplateAssociation(objectStore, parentFolder);
        Properties documentProperties = null;
        Permissions documentPermissions = null;
        boolean autoClassify = false;
        WcmEntryTemplate entryTemplate = null;
        boolean usingTemplate = false;
        
        if (association != null && association.getAttribute("template") != null)
        {
            entryTemplate = (WcmEntryTemplate)association.getAttribute("template");
            entryTemplateValidator = new EntryTemplateValidator(authoringDataProvider);
            if (entryTemplateValidator.validateEntryTemplate(entryTemplate))
            {
                String templateVersionSeriesId = (String)association.get("templateVersionSeriesId");
                String templateId = authoringDataProvider.getCurrentVersionDocID(objectStore.getName(), templateVersionSeriesId);
                documentProperties = createPropertiesFromTemplate(entryTemplate, templateId, documentName);
                String autoClassifyInst = entryTemplate.getInstructionValue("autoclassify");
                autoClassify = (autoClassifyInst != null && autoClassifyInst.equalsIgnoreCase("1"));
                usingTemplate = true;
            }
            else
            {
                if (logger.isWarningEnabled())
                {
                    logTemplateValidationWarnings("Unable to use Entry Template to add document due to the following property validation errors: ", entryTemplateValidator.getEntryTemplateValidationErrors());
                }            
            }
        }
        
        // As with a new document, the full name becomes the title when no template applies.
        if (entryTemplateValidator == null || entryTemplateValidator.getEntryTemplateValidationErrors().size() > 0)
        {
            // Without a usable template, the document name becomes the title.
            documentProperties = ObjectFactory.getProperties();
            Property n = ObjectFactory.getProperty("DocumentTitle");
            n.setValue(documentName);
            documentProperties.add(n);
        }

        try
        {
            // Use the user provided mime type when it exists.
            if (content.getMimeType() == null || content.getMimeType().equals(""))
            {
                content.setMimeType(getMimeType(content, documentName));
            }

            if (content.getFilename() == null || content.getFilename().equals(""))
            {
                content.setFilename(documentName);
            }

            // Be sure to find the working copy.
            VersionSeries vs = document.getVersionSeries();
            // The reservation is preferred; the current version is used only when there is no
            // reservation.
            document = vs.getReservation();
            if ( document == null ) {
                document = vs.getCurrentVersion();
            }

            // Do we need to check out the document
            if (!vs.getPropertyBooleanValue("IsReserved"))
            {
                document = document.checkout();
            }
        
            // Checkin the document
            document.setContent(content, false, false);
              // The template properties or the fallback title overwrite the values set when the
              // reservation was made.
              if (((documentProperties != null) & (documentProperties.size() > 0)))                    
            {
                document.setProperties(documentProperties);                            
            }
            if (documentPermissions != null) {
                document.setPermissions(documentPermissions);
            }
            document.checkin(autoClassify);

            // Set the authoring state for the post processing
            WcmAuthoringState authorState = WcmAuthoringState.getInstance(authoringDataProvider);
            authorState.selectedID = document.getId();
            authorState.objectStoreName = objectStore.getName();
            authorState.objectType = 1;
            // With an entry template, launch its workflow and declare the document as a record if requested
            if (usingTemplate)
            {
                if (entryTemplateValidator.hasWorkflow())
                {
                    if (entryTemplateValidator.hasWorkflowWarnings())
                    {
                        if (logger.isWarningEnabled())
                        {
                            logWarnings("Attempt to launch Workflow for document " + document.getName() + " failed: ", entryTemplateValidator.getWorkflowWarnings());
                        }
                    }
                    else
                    {
                       doWorkflowProcessing(entryTemplate, document);
                    }
                }
            // Declare the document as a record
                if (entryTemplateValidator.hasDeclareRecord())
                {
                    if (entryTemplateValidator.hasDeclareRecordWarnings())
                    {
                        if (logger.isWarningEnabled())
                        {
                            logWarnings("Unable to launch Declare Record Template due to the following validation errors: ", entryTemplateValidator.getDeclareRecordWarnings());
                        }
                    }
                    else
                    {
                        try
                        {
                            DeclareRecordsTemplate recordTemplate = getRecordsTemplate(entryTemplate);
                            if (recordTemplate != null)
                            {
                                doDeclareRecordWork(entryTemplate, recordTemplate);
                            }
                            
                        }
                        catch (Exception e)
                        {
                            logger.warn("Attempt to Declare Record for document " + document.getName() + " failed.", e);                            
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            throw new WebDAVException(HttpServletResponse.SC_BAD_REQUEST, logger,
                    "Add document failed: " + e.getMessage());
        }
    }

    /**
     * Cuts at the last dot. "report.v2.docx" gives "report.v2", "notes" is unchanged, and
     * ".profile" gives an empty string.
     */
    private String stripFileExtension(String s) {
        if ( s.indexOf(".") > -1 )
            return s.substring(0, s.lastIndexOf("."));
        else
            return s;
    }
    /**
     * putReservation adds a document as a reservation.
     * @param objectStore Into what object store?
     * @param parentFolder Into what folder?
     * @param documentName What name?
     */
    private void putReservation (ObjectStore objectStore, 
             Folder parentFolder, 
             String documentName)
            throws Exception
    { 
        // Creates a document without content, files it under documentName, and marks it as a
        // pending reservation. The next PUT with content for that name fills it.
        WcmAuthoringDataProvider authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        EntryTemplateValidator entryTemplateValidator = null;
        WcmPrefsObject association = getFolderTemplateAssociation(objectStore, parentFolder);
        String documentClass = "{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}";
        Properties documentProperties = null;
        Permissions documentPermissions = null;
        
        if (association != null && association.getAttribute("template") != null)
        {
            WcmEntryTemplate entryTemplate = (WcmEntryTemplate)association.getAttribute("template");
            entryTemplateValidator = new EntryTemplateValidator(authoringDataProvider);
            if (entryTemplateValidator.validateEntryTemplate(entryTemplate))
            {
                String templateVersionSeriesId = (String)association.get("templateVersionSeriesId");
                String templateId = authoringDataProvider.getCurrentVersionDocID(objectStore.getName(), templateVersionSeriesId);
                documentClass = entryTemplate.getClassDescId();
                documentProperties = createPropertiesFromTemplate(entryTemplate, templateId, documentName);
                documentPermissions = createPermissionsFromTemplate(entryTemplate);
            }

        }

        // Unlike the content paths, this fallback title drops the file extension.
        if (entryTemplateValidator == null || entryTemplateValidator.getEntryTemplateValidationErrors().size() > 0)
        {
            // Without a usable template, the document name without extension becomes the title.
            documentProperties = ObjectFactory.getProperties();
            Property n = ObjectFactory.getProperty("DocumentTitle");
            n.setValue(stripFileExtension(documentName));
            documentProperties.add(n);
        }

        try
        {
            // The document is created with the template's class, properties and permissions only
            // when the template validated.
            Document document = (Document) objectStore.createObject(documentClass, documentProperties, documentPermissions);
            
            // File the new document into the invoking folder
            document.file(parentFolder, true, documentName);

            authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
            // Set the authoring state for the post processing
            WcmAuthoringState authorState = WcmAuthoringState.getInstance(authoringDataProvider);
            authorState.selectedID = document.getId();
            authorState.objectStoreName = objectStore.getName();
            authorState.objectType = 1;
            // The marker key is "reservation_" plus the document id; doPut looks up and clears the
            // same key. It is set only after filing has succeeded.
            setModuleProperty("reservation_" + document.getId(), document);
        }
        catch (Exception e)
        {
            throw new WebDAVException(HttpServletResponse.SC_BAD_REQUEST, logger,
                    "Add document failed: " + e.getMessage());
        }
    }
  /** 
   * createPermissionsFromTemplate extracts permissions from an entry template.
   * @param entryTemplate What entry template to use?
   */
  private Permissions createPermissionsFromTemplate ( WcmEntryTemplate entryTemplate )
        throws Exception
  {
      WcmAuthoringDataProvider authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
      return authoringDataProvider.createPermissions(entryTemplate.getPermissions(), true); 
  }

  /** 
   * mergeTemplateAndPreviousVersionProperties creates properties for a checkin to a new version using the entry template and the previous version.
   * @param objectStore What object store?
   * @param entryTemplate What entry template?
   * @param document What document/previous version?
   */
  private Properties mergeTemplateAndPreviousVersionProperties(ObjectStore objectStore, WcmEntryTemplate entryTemplate, Document document)
    throws Exception
  {
      // Builds the new version's properties from the previous version's values, with the
      // template's changes transferred onto them, against the document's current class.
      Properties documentProperties = null;
      WcmAuthoringDataProvider authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

      // Get the properties for the previous document and update the values with the entry template
      // First update the properties from the entry template and document class as follows:
	  // (1) Get the CanonicalPropertyDescriptions for the destination class
	  org.w3c.dom.Document docPropDescsCE = authoringDataProvider.getClassProperties(objectStore.getName(), document.getClassId(), true);
	  
	  // (2) Transform the PropertyDescriptions from the entry template to normalized form
	  org.w3c.dom.Document docPropDescsET = entryTemplate.getPropDescsNormalized();
	  
	  // (3) Compare the two forms - class properties and entry template PropertyDescs
	  WcmDesignerPropertiesUtil propertiesUtil = new WcmDesignerPropertiesUtil();
	  
	  propertiesUtil.updatePropDescs(docPropDescsCE, docPropDescsET, true, true);
      
      // (4) Get the form changes
      List propDescList = XPathUtil.selectNodes(docPropDescsCE.getDocumentElement(), 
          "wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc[wcm:issysgen!=1][wcm:issysowned!=1 or wcm:setability!=3][wcm:datatype!=1]", 
          XPathUtil.WCM_NS);
      
      // (5) Get the CE properties
      org.w3c.dom.Document propertiesCE = authoringDataProvider.getProperties(objectStore.getName(), document.getId(), BaseObject.TYPE_DOCUMENT, null, false);
      
      // (6) Transfer the property changes
      org.w3c.dom.Document properties = entryTemplate.getPropertiesNormalized(propDescList, propertiesCE, true);
      
      // (7) Now create properties for update to the destination class 
      NodeList propertiesNodeList = WcmAuthoringUtil.getPropertiesNodeList(properties);
      // The properties are created in the document's store, not in the template's store.
      documentProperties = authoringDataProvider.createProperties(objectStore.getName(), propertiesNodeList);
      return documentProperties;
  }

  /** 
   * createPropertiesFromTemplate creates properties from the entry template.
   * @param entryTemplate What entry template?
   * @param templateId The entry template id.
   * @param documentName The initial document name; can be null
   */
  private Properties createPropertiesFromTemplate(WcmEntryTemplate entryTemplate, String templateId, String documentName)
    throws Exception
  {
      // Builds properties for the template's class using the template's own object store. When the
      // template yields no property nodes, it returns an empty set with no EntryTemplateId.
      WcmAuthoringDataProvider authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
      
      // Update the property descriptions for the entry template with the canonical
      org.w3c.dom.Document propDescsDocument = getUpdatedPropertyDescriptions(entryTemplate.getObjectStoreName(), entryTemplate);
      
      // Get normalized properties for the entry template (document)
      List propDescList = XPathUtil.selectNodes(propDescsDocument.getDocumentElement(), 
          XPATH_PROPDESCS, 
          XPathUtil.WCM_NS);
      org.w3c.dom.Document propertiesDocument = entryTemplate.getPropertiesNormalized(propDescList, true);
      
      // Use to update the entry template with security policy if necessary
      
      WcmXMLProperties propsXML = WcmXMLProperties.getXMLProperties(propertiesDocument);
      NodeList propertiesNodeList = WcmAuthoringUtil.getPropertiesNodeList(propertiesDocument);
      WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(propertiesDocument);
      
      // Now create properties for checkin to the destination object store
      String securityPolicyId = entryTemplate.getSecurityPolicyId();
      // The security policy is written only into the XML properties, after the node list used
      // below has been taken.
      if (securityPolicyId != null) {
        propsXML.setObjectElement("SecurityPolicy", securityPolicyId, entryTemplate.getSecurityPolicyName(), BaseObject.TYPE_SECURITY_POLICY);
      }

      if (propertiesNodeList != null)
      {
        Properties properties = authoringDataProvider.createProperties(entryTemplate.getObjectStoreName(), propertiesNodeList);

        // Set the document name (if supplied) and the entry template identifier
        if (documentName != null)
        {
          // Does the document name exist?
          Property n = null;
          // Only the first DocumentTitle is removed. It is then re-added with the supplied name,
          // so there is exactly one such entry when the template had at most one.
          for (int i=0; i<properties.size(); i++) 
          {
            Property foundProp =  (Property)properties.get(i);
            if (foundProp.getName().equals("DocumentTitle"))
            {
              n = (Property)properties.remove(i);
              break;
            }
          }
          if (n == null)
          {
             n = ObjectFactory.getProperty("DocumentTitle");
          }
          n.setValue(documentName);
          properties.add(n);
          xmlProperties.createPropertyElement(null, documentName, "DocumentTitle", Integer.toString(8), false);
        }
        
        // putDocumentCheckin later reads EntryTemplateId and EntryTemplateObjectStoreName to find
        // this template again.
        Property p = ObjectFactory.getProperty("EntryTemplateId");
        p.setValue(templateId);
        properties.add(p);

        p = ObjectFactory.getProperty("EntryTemplateObjectStoreName");
        p.setValue(entryTemplate.getObjectStoreName());
        properties.add(p);
        
        return properties;
      }
      return ObjectFactory.getProperties();
              
  }

  /**
   * doWorkflowProcessing launches the entry template's workflow for the argument document unless one is already running.
   */
  private void doWorkflowProcessing(WcmEntryTemplate entryTemplate, Document document)
          throws Exception
      {
          // A workflow is launched only when no workflow recorded on the document is still
          // running.
          if (!isWorkflowRunning(getWorkflowUtil(), document))
          {
              WcmAuthoringDataProvider authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
              WcmEProcessDataProvider eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
             WcmAuthoringState authorState= WcmAuthoringState.getInstance(authoringDataProvider);
              // A clone of the authoring state becomes the global instance. The launch arguments
              // still come from the original, which holds the saved document's store and id.
              WcmAuthoringState authorStateClone = (WcmAuthoringState) authorState.clone();
              WcmAuthoringState.setGlobalInstance(authoringDataProvider, authorStateClone);
              entryTemplate.setAuthoringDataProvider(authoringDataProvider);
              entryTemplate.setEProcessDataProvider(eProcessDataProvider);
              entryTemplate.doLaunchWorkflow(authorState.objectStoreName, document.getName(), authorState.selectedID, 1);
          }
          
      }

  /**
   * getWorkflowUtil returns the workflow utility. Workflow implementation lives there.
   */
  private WcmWorkflowUtil getWorkflowUtil()
          throws Exception
      {
          // Created once per provider and registered with the controller only on that first call.
          if (workflowUtil == null)
          {
              WcmAuthoringDataProvider authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
              WcmEProcessDataProvider eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
              workflowUtil =  new WcmWorkflowUtil();
              workflowUtil.setName("WcmWorkflowUtil");
              workflowUtil.setEProcessDataProvider(eProcessDataProvider);
              workflowUtil.setAuthoringDataProvider(authoringDataProvider);
              getController().registerModule(workflowUtil);
          }
          return workflowUtil;
      }

  /**
   * isWorkflowRunning determines if the document has a running workflow.
   * 
   * @param workflowUtil the workflow utility class
   * @param document the document to test for running workflow
   * @return true if document has a running workflow
   * @throws Exception for any error
   */
  private boolean isWorkflowRunning(WcmWorkflowUtil workflowUtil,   Document document)
          throws Exception
      {
        // A recorded workflow number that is no longer running is cleared, so a later save can
        // launch a workflow again. The clear writes to authorState.selectedID rather than to
        // document, so callers must already have pointed the authoring state at this document, as
        // the put methods do.
        boolean isRunning = false;
          // Get the running workflow and determine if it is still active
          WcmAuthoringDataProvider authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
          WcmAuthoringState authorState= WcmAuthoringState.getInstance(authoringDataProvider);
          String[] properties = new String[1];
          properties[0] = "EntryTemplateLaunchedWorkflowNumber";
          org.w3c.dom.Document docProperties = authoringDataProvider.getProperties(document.getObjectStoreId(), document.getId(), document.getObjectType(), properties, true);
          WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(docProperties);
          String workflowNumber = xmlProperties.getPropertyValueByName(properties[0]);
          // No recorded number counts as not running.
          if (workflowNumber != null && workflowNumber.length() > 0)
          {
              if (workflowUtil.isWorkflowRunning(workflowNumber))
              {
                  isRunning = true;
              }
              else
              {
                  authoringDataProvider.setProperty(authorState.objectStoreName, authorState.selectedID, BaseObject.TYPE_DOCUMENT, "EntryTemplateLaunchedWorkflowNumber", "");
              }
          }
          
          return isRunning;
      }
  /**
   * doDeclareRecordWork declares the current document as a record.
   */
  private void doDeclareRecordWork(WcmEntryTemplate entryTemplate, DeclareRecordsTemplate recordTemplate)
          throws Exception
      {
          // startupRecordTemplate must run first, because it stores the classifications and the
          // record template properties and descriptions that are read below.
          WcmAuthoringDataProvider authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
          // authorState is taken before startupRecordTemplate switches the authoring state key, so
          // its selectedID and objectStoreName still belong to the saved document.
          WcmAuthoringState authorState = WcmAuthoringState.getInstance(authoringDataProvider);
          startupRecordTemplate(recordTemplate, entryTemplate);
          // Declare filed document as a record
          String objectIds = authorState.selectedID;
          // selectedID holds the document id as a string; it is turned into the id array that the
          // declaration takes.
          String docIds[] = WPRMUtil.transformToStringArray(objectIds);
          
          org.w3c.dom.Document domSelectedClassification = (org.w3c.dom.Document) getDataStore().getValue("domSelectedClassification");
          String[] folders = WPRMUtil.getClassifications(domSelectedClassification);
          String primaryClassificationId = (String)authoringDataProvider.getWindowProperty("PrimaryClassificationId");
          folders = WPRMUtil.sortClassification(folders, primaryClassificationId);
          org.w3c.dom.Document Properties = (org.w3c.dom.Document) authoringDataProvider.getWindowProperty("recordTemplateProperties");
          org.w3c.dom.Document PropDescs = (org.w3c.dom.Document) authoringDataProvider.getWindowProperty("recordTemplatePropDescs");
          WcmPropertiesUtil propsUtil = new WcmPropertiesUtil();    
          // The record template properties are validated against their descriptions before the
          // declaration.
          propsUtil.validate(Properties, PropDescs, false, this.locale, this.getName(), this.getController());
          
          // Switch to the record classification authoring state before declaring the record.
          WcmAuthoringState.setKey("_declareRecordsTemplateRMClassificationAuthState", this);          
          RecordsManageDataProvider recordsManageDataProvider = (RecordsManageDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider");
          recordsManageDataProvider.DeclareAsRecord(authorState.objectStoreName, docIds, recordTemplate.getObjectStoreName(), folders, Properties, null, recordTemplate.getClassDescId(), false);
      }

  /**
   * Get the session for this workplace.
   */
  public Session getSession() throws Exception
  {
		// The session is cached after the first successful fetch. A missing session is reported as
		// a 500.
		if (session != null) {
			return session;
		} else {
			WcmServerCredentials credentials = getDataStore().getServerCredentials();
			session = credentials.getSession();
			if (session != null) 
				return session;
			else
                            throw new WebDAVException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, logger,
                                "No session defined.");
		}
  }

/**
 * getRecordsTemplate returns the declare records template associated with the argument entry template.
 * 
 * @param entryTemplate what entry template to search for declare records template
 * @return the declare records template 
 * @throws Exception for any exception
 */
public DeclareRecordsTemplate getRecordsTemplate(WcmEntryTemplate entryTemplate)
        throws Exception
    {
        // Returns a template only when all of these hold: the entry template's recordstemplate
        // instruction is "0", the entry template names both a records template id and its store,
        // and canUserExecuteDeclare passes with the role check skipped. Otherwise returns null.
        DeclareRecordsTemplate recordTemplate = null;
        WcmAuthoringDataProvider authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        String value = entryTemplate.getInstructionValue("recordstemplate"); 
        // Is Records Management declaration enabled
        if (value != null && value.equalsIgnoreCase("0"))
        {
            // Do we have a template in entry template
            String recordTemplateId = entryTemplate.getRecordsTemplateId();
            String recordTemplateObjectStoreName = entryTemplate.getRecordsTemplateObjectStoreName();
            if (recordTemplateId != null && recordTemplateId.length() > 0 && recordTemplateObjectStoreName != null && recordTemplateObjectStoreName.length() > 0)
            {
                // The stored id is mapped through its version series to the current version.
                String sVerSerId = authoringDataProvider.getVersionSeriesIDFromDocID(recordTemplateObjectStoreName, recordTemplateId);
                recordTemplateId = authoringDataProvider.getCurrentVersionDocID(recordTemplateObjectStoreName, sVerSerId);
                recordTemplate = new DeclareRecordsTemplate();
                recordTemplate.setAuthoringDataProvider(authoringDataProvider);
                recordTemplate.doLoadFromId(recordTemplateObjectStoreName, recordTemplateId);
                // Check if user has enough rights
                if (canUserExecuteDeclare(true, entryTemplate, recordTemplate))
                {
                    // Stored as the DeclareRecords window property.
                    authoringDataProvider.setWindowProperty("DeclareRecords", recordTemplate, false);    
                } else {
                	recordTemplate = null;
                }
                
            }
        }
        return recordTemplate;
    }
    
    /**
     * canUserExecuteDeclare determines if the user can declare a template record.
     */
	protected boolean canUserExecuteDeclare(boolean skipAccessCheck, WcmEntryTemplate template, DeclareRecordsTemplate recordTemplate) throws Exception
	{
		// The checks run in this order: records management installed; roles, unless skipped; file
		// plan support of the record template's store; declare support of the entry template's
		// store; and the template class not being excluded. Stores without preferences are not
		// blocked, but a template without a class is.
		WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
		ActionDefinition ad = ActionConfiguration.getActionDefinition("declareAsRecord");
		AccessRoles accessRoles = AccessRoles.getInstance(getDataStore());
		
		// Check roles
	    Set userRoles = new HashSet();
	    // The user's roles and the system roles are checked together as one set.
	    userRoles.addAll(accessRoles.getUserRoles());
	    userRoles.addAll(accessRoles.getSystemRoleSet());
	    // check if RM installed
	    if  (!config.getSitePrefs().getIsRecordsManagementInstalled())
	    {
	    	return false;
	    }
	    // Check roles
	    if  (skipAccessCheck == false)
	    {
		    // An action with no roles configured passes this check.
		    if (!containsAny(userRoles, ad.getRoles()))
		    {
		    	return false;
		    }
	    }
		// Check if object is supported (for the object to be declared as a record)
		if (recordTemplate != null)
	    {
	        String fpos = recordTemplate.getObjectStoreName();
	        WcmObjectStorePrefs objectStorePref = config.getSitePrefs().getObjectStorePrefs(fpos);
	        if (objectStorePref != null && !objectStorePref.getSupportFilePlan() )
	        {
	        	return false;
	        }
	   }
	   // check if supported (for the overall designer template)
	   if (template != null) 
	   {
		   String os = template.getObjectStoreName();
		   WcmObjectStorePrefs objectStorePref = config.getSitePrefs().getObjectStorePrefs(os);
           if (objectStorePref != null && !objectStorePref.getSupportDeclareRecords() )
	       {
            	return false;
           }
           String docClass = template.getClassDescId();
           Set excludedClass = ad.getExcludedClasses();
           if (docClass == null || (excludedClass != null && excludedClass.contains(docClass)))
           {
           		return false;
           }           
	   }
	   return true;
	}
	
    /**
     * startupRecordTemplate starts-up the records template internal states to defaults.
     */
    private void startupRecordTemplate(DeclareRecordsTemplate recordTemplate, WcmEntryTemplate entryTemplate)
            throws Exception
    {
        // Prepares the record classification authoring and navigation states, and the window
        // properties, that doDeclareRecordWork reads. The authoring state key stays switched after
        // this returns.
        String value;
        // Reference the record classification state objects.
        WcmAuthoringState.setKey("_declareRecordsTemplateRMClassificationAuthState", this);
        WcmNavigationState.setKey("_declareRecordsTemplateRMClassificationNaviState", this);
        WcmAuthoringDataProvider authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        
        // Create the record template properties
        RecordsManageDataProvider recordsManageDataProvider = (RecordsManageDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider");
        // Recreate NavigationState for FilePlan selection
        WcmNavigationState nState = WcmNavigationState.getInstance(recordsManageDataProvider);
        WcmAuthoringState aState = WcmAuthoringState.getInstance(authoringDataProvider);
        String objectStoreName = recordTemplate.getObjectStoreName();
        // An empty store name leaves both states on their previous store.
        if(objectStoreName != null && objectStoreName.length() > 0)
        {
            aState.objectStoreName = objectStoreName;
            nState.objectStoreName = objectStoreName;
            nState.objType = 4;    
        }
        aState.classID = recordTemplate.getClassDescId();
        if(aState.classID != null && aState.classID.length() > 0)
        {
            // Get normalized Properties from Property Descriptions obtained from given class
            WcmDesignerPropertiesUtil propertiesUtil = new WcmDesignerPropertiesUtil();
            // (1) Get the CanonicalPropertyDescriptions
            org.w3c.dom.Document docPropDescsCE = recordsManageDataProvider.getClassProperties(objectStoreName, aState.classID, true);
            // (2) Transform the PropertyDescriptions to normalized form
            org.w3c.dom.Document docPropDescsET = recordTemplate.getPropDescsNormalized();
               // (3) Compare the two forms - properties descriptions can be out-of-date in the record template, so update before use
            propertiesUtil.updatePropDescs(docPropDescsCE, docPropDescsET, true);

            // Get PropDescsOrderList by position number and if available organize the property descriptions in that order.
            String[] propDescsOrderList = WcmDesignerPropertiesUtil.getPropDescsList(docPropDescsET);
            
            // The descriptions are reordered only when the record template gives an order.
            if(propDescsOrderList != null && propDescsOrderList.length > 0)
                propertiesUtil.organizePropertyDescritionsBySymbolicName(docPropDescsCE, propDescsOrderList);
            
            authoringDataProvider.setWindowProperty("recordTemplatePropDescs", docPropDescsCE, false);

            // (4) Transfer the property changes
            org.w3c.dom.Document docProperties = recordTemplate.getPropertiesNormalized();
            authoringDataProvider.setWindowProperty("recordTemplateProperties", docProperties, false);
        }

        value = recordTemplate.getInstructionValue("primaryclassification");
        // An empty instruction leaves any earlier window value in place; the same holds for the
        // two instructions below.
        if (value != null && value.length() > 0)
        {
            authoringDataProvider.setWindowProperty("PrimaryClassificationId", value, false);
        }

        value = recordTemplate.getInstructionValue("recordclassaccess");
        if (value != null && value.length() > 0)
        {
            authoringDataProvider.setWindowProperty("RecordClassAccess", value, false); 
        }

        value = recordTemplate.getInstructionValue("classificationlistaccess");
        if (value != null && value.length() > 0)
        {
            authoringDataProvider.setWindowProperty("ClassificationListAccess", value, false); 
        }

        aState.classID = recordTemplate.getClassDescId();
        aState.setValue("className", recordTemplate.getClassDescName());
	    
        WcmAuthoringState authorState = WcmAuthoringState.getInstance(authoringDataProvider);
        authorState.classID = entryTemplate.getClassDescId();
        org.w3c.dom.Document docProperties = (org.w3c.dom.Document) authoringDataProvider.getWindowProperty("OutputXML");
        org.w3c.dom.Document docRecordTemplateProperties = (org.w3c.dom.Document)  authoringDataProvider.getWindowProperty("recordTemplateProperties");
        org.w3c.dom.Document docRecordTemplatePropDescs = (org.w3c.dom.Document)  authoringDataProvider.getWindowProperty("recordTemplatePropDescs");        
        // Initialize the record template properties from OutputXML when it is available
        if (docRecordTemplateProperties != null && docRecordTemplatePropDescs != null && docProperties != null)
        {
           // The title pattern is applied again below because updateRecordProperties skips it when
           // OutputXML holds no properties.
           updateRecordProperties(docProperties, docRecordTemplateProperties);
           // Finally, initialize the document title pattern property for the record by default
           getDocumentTitlePattern(docRecordTemplateProperties);  
        }
        // OutputXML is used once; clearing it keeps a later declaration from copying the same
        // values.
        authoringDataProvider.setWindowProperty("OutputXML", null, false); 
   	    
        WcmNavigationDataProvider navigationDataProvider = (WcmNavigationDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
  	    org.w3c.dom.Document domSelectedClassification = null;
  	    WcmObjectStorePrefs objectStorePref = WcmWorkplaceConfig.getInstance(getController()).getSitePrefs().getObjectStorePrefs(recordTemplate.getObjectStoreName());
        // Zero means the containee kind for this store is not yet known. The first call probes
        // with 2 and records 2 on success or 1 on failure in the store preferences, so later calls
        // skip the probe.
        int allowedRMContainees = (objectStorePref != null) ? objectStorePref.getAllowedRMContainees() : 0;
        if (allowedRMContainees == 0 ) 
        {
            // Try the classification folder properties first; if that fails, fall back to classification nodes
            String[] rmProperties = RMInfoPage.getRMProperties(2);                
            try
            {
                // Initialize properties of classifications combobox (displayClassificationNode)
                domSelectedClassification = recordTemplate.getClassifications(navigationDataProvider, rmProperties);
                allowedRMContainees = 2;
            }
            catch (Exception e)
            {
                allowedRMContainees = 1;                
            }
            if (objectStorePref != null)
                objectStorePref.setAllowedRMContainees(allowedRMContainees);
        }
        // Initialize properties of classifications combobox (displayClassificationNode)
        String[] rmProperties = RMInfoPage.getRMProperties(allowedRMContainees);
        // Load the classifications if they were not loaded above
        if (domSelectedClassification == null)
        {
             // Reached when the probe was skipped or failed.
             domSelectedClassification = recordTemplate.getClassifications(navigationDataProvider, rmProperties);
        }
        // doDeclareRecordWork reads this value back from the data store.
        getDataStore().setValue("domSelectedClassification", domSelectedClassification);        
        
    }

  /**
   * updateRecordProperties syncronizes the record properties. 
   * @param srcXMLProperties Source Properties 
   * @param destXMLProperties Destination Properties - this function updates this destination 
   * @return Destination properties after update.
   */
  public org.w3c.dom.Document updateRecordProperties(org.w3c.dom.Document srcXMLProperties, org.w3c.dom.Document destXMLProperties)
      throws Exception
  {
    // For each source property whose symname exists in the destination, a non-empty single value
    // replaces the destination's value; otherwise a source values list replaces the destination's
    // values. Each replaced property is marked with state 1. Source properties without a match are
    // ignored. When the source has no properties, it returns null and leaves the title untouched.
    WcmXMLProperties srcDoc = new WcmXMLProperties(srcXMLProperties);
    WcmXMLProperties dstDoc = new WcmXMLProperties(destXMLProperties);

    NodeList list = srcDoc.getNodeList("/wcm:response/wcm:objectset/*[name()!='count']/wcm:properties/wcm:property");
    if (list != null && list.getLength() > 0)
    {
      for (int i = 0; i < list.getLength(); i++)
      {
        Node property = list.item(i);
        String symName = WcmXMLUtil.getChildElementText((Element)property, "symname");
        Element found = dstDoc.getElement("/wcm:response/wcm:objectset/*[name()!='count']/wcm:properties/wcm:property[wcm:symname='" + symName + "']");
        if (found != null)
        {  
           // Do we address source value or values?
           Element value = WcmXMLUtil.getChildElement((Element)property, "value");
           String textValue = WcmXMLUtil.getChildElementText((Element)property, "value");
           if (value != null && textValue != null && textValue.length() > 0)
           {  
               // importNode is required because a node owned by another DOM document cannot be
               // appended directly.
               Node cloned = dstDoc.getThis().importNode(value, true);
               dstDoc.createChildElement(found, "state", "1");
               Element oldValue = WcmXMLUtil.getChildElement(found, "value");
               if (oldValue != null)
                 found.removeChild(oldValue);
               found.appendChild(cloned);
           }
           else 
           {
               Element values = WcmXMLUtil.getChildElement((Element)property, "values");
               if (values != null) 
               {
                   Node cloned = dstDoc.getThis().importNode(values, true);
                   dstDoc.createChildElement(found, "state", "1");
                   Element oldValue = WcmXMLUtil.getChildElement(found, "values");
                   if (oldValue != null)
                     found.removeChild(oldValue);
                   found.appendChild(cloned);
               }
           }
        }
      }
      getDocumentTitlePattern(dstDoc.getThis());
      return dstDoc.getThis();
    }
    return null;
  }
  
  /**
   * Initialize document title pattern property for the current record class.
   * @param destXMLProperties The properties to update.
   * @return The updated properties.
   */
  protected org.w3c.dom.Document getDocumentTitlePattern(org.w3c.dom.Document destXMLProperties)
  throws Exception
  {
  // The current authoring key is saved here and restored before returning.
  String oldKey = WcmAuthoringState.getKey(this);
  // Switch to the record classification authoring state; the previous key is restored at the end.
  WcmAuthoringState.setKey("_declareRecordsTemplateRMClassificationAuthState", this);  	  		
  WcmAuthoringDataProvider authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
  WcmAuthoringState aState = WcmAuthoringState.getInstance(authoringDataProvider);
  WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
  // The title property name comes from the preferences of the store in the classification state,
  // which startupRecordTemplate set to the record template's store.
  WcmObjectStorePrefs osp = config.getObjectStorePrefs(aState.objectStoreName); 
  String docNameProp = osp.getDocumentNameProperty();
  
  WcmXMLProperties xDstProperties = WcmXMLProperties.getXMLProperties(destXMLProperties);
  
  // Initialize property value for the necessary properties
  String primaryClassificationId = (String)authoringDataProvider.getWindowProperty("PrimaryClassificationId");
  RecordsManageDataProvider recordsManageDataProvider = (RecordsManageDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider");
  String patternPropertiesDesc = recordsManageDataProvider.getDocumentTitle(aState.objectStoreName, aState.classID, primaryClassificationId);          
  // The destination title changes only when the pattern has a value element with text for that
  // property.
  if (patternPropertiesDesc != null)
  {
    WcmXMLPropDescs xPropDescs = WcmXMLPropDescs.getXMLPropDescs(WcmXMLUtil.getDocumentFromString(patternPropertiesDesc));
    Element propDesc = xPropDescs.getPropByName(docNameProp);
    if (propDesc != null)
    {
      Element value = WcmXMLUtil.getChildElement(propDesc, "value");
      if (value != null)
      {
        String docTitle = WcmXMLUtil.getChildElementText(propDesc, "value");
        if (docTitle != null)
        {  
           Element docElement = xDstProperties.getPropertyByName(docNameProp);
           Element valueElement = WcmXMLUtil.getChildElement(docElement, "value");
           if (valueElement == null)
           {
              valueElement = xDstProperties.getThis().createElement("value");
              docElement.appendChild(valueElement);
           }
           WcmXMLUtil.setElementText(valueElement, docTitle);
           }
      }
    }
  }
  WcmAuthoringState.setKey(oldKey, this);
  return destXMLProperties;
  }
    
    public com.fentanix.api.core.ObjectStore getObjectStore(String objectStoreName)
    throws Exception
    {
    	// Stores are cached per name under a key such as "ObjectStore:OS1::null". On a miss only
    	// the four properties below are fetched. Later fetchProperties calls load into this cached
    	// instance.
    	String key = getCacheKey(OBJECT_STORE_KEY,objectStoreName, null);				

	    com.fentanix.api.core.ObjectStore objectStore = (com.fentanix.api.core.ObjectStore)getClassProperty(key);
	    if (objectStore == null)
	    {
		    PropertyFilter pf = new PropertyFilter();

		    pf.addIncludeProperty(new FilterElement(null,null,null,"Name"));	
		    pf.addIncludeProperty(new FilterElement(null,null,null,"DateCreated"));	
		    pf.addIncludeProperty(new FilterElement(null,null,null,"DateLastModified"));
		    pf.addIncludeProperty(new FilterElement(null,null,null,"TopFolders"));

		    // The domain comes from getDomain, which fetches it once per provider.
		    objectStore = Factory.ObjectStore.fetchInstance(getDomain(), objectStoreName, pf);
		    setClassProperty(key, objectStore);
	    }

	    return objectStore;
    }
    
    public FolderSet getTopFoldersFromObjectStore(String objectStoreName, HashSet requestedFolderProperties) throws Exception
    {
        com.fentanix.api.core.ObjectStore os = getObjectStore(objectStoreName);

        PropertyFilter pf = new PropertyFilter();

        pf.addIncludeProperty(new FilterElement(null,null,null,"TopFolders"));

        Iterator it = requestedFolderProperties.iterator();
        while ( it.hasNext() ) {
              pf.addIncludeProperty(new FilterElement(null,null,null,(String)it.next()));
        }

        // To get TopFolders collection, we mark FolderName, TopFolders, and IsHiddenContainer properties.
        pf.addIncludeProperty(new FilterElement(null,null,null,"FolderName"));
        pf.addIncludeProperty(new FilterElement(null,null,null,IS_HIDDEN_CONTAINER));
        pf.setMaxRecursion(3);

        // The properties are fetched into the cached store object, so the top folders stay on it
        // for later callers.
        os.fetchProperties(pf);

        return os.get_TopFolders();
    }
    
	private Domain getDomain() throws Exception
	{
		// Fetched once per provider and shared through the data store under DOMAIN_KEY, so
		// getObjectStoreSet in another provider can reuse it.
		if (domain == null) {
		    PropertyFilter pf = new PropertyFilter();
		    pf.addIncludeProperty(new FilterElement(null,null,null,"ObjectStores"));
		    pf.addIncludeProperty(new FilterElement(null,null,null,"DateCreated"));	
		    pf.addIncludeProperty(new FilterElement(null,null,null,"Name"));	
		    pf.addIncludeProperty(new FilterElement(null,null,null,"DateLastModified"));
		    pf.setMaxRecursion(2);

		    String remoteServerUrl = getSession().getRemoteServerUrl();   	
		    try
		    {
                        // This 400 is caught below and rethrown as a 500 with the same message.
                        if (remoteServerUrl == null || remoteServerUrl.equals(""))
                            throw new WebDAVException(HttpServletResponse.SC_BAD_REQUEST, logger,
                               "Remote server url is invalid.");
                        // A url shorter than five characters throws here and also ends up as a
                        // 500.
                        Connection connection = Factory.Connection.getConnection(remoteServerUrl.substring(5));// Drop the 5-character prefix of the remote server url.
                        domain = Factory.Domain.fetchInstance(connection, null, pf);
		    }
		    catch (Exception e)
		    {
                        throw new WebDAVException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, logger, e.getMessage());
		    }

		    dataStore.setValue(DOMAIN_KEY, domain);
		}
		return domain;
	}

	public ObjectStoreSet getObjectStoreSet() throws WebDAVException
	{
			try {
				// Uses the field first, then the domain shared in the data store, and fetches only
				// when neither exists.
				if (domain == null) {
					domain = (Domain)dataStore.getValue(DOMAIN_KEY);
					if ( domain == null )
						domain = getDomain();
				}

				return getDomain().get_ObjectStores();
			} catch (Exception e) {
                            throw new WebDAVException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, logger, e.getMessage());
			} 	
	}
         public boolean getIsObjectStoreAccessible(com.fentanix.api.core.ObjectStore objectStore) throws Exception
         {
			Integer accessValue = objectStore.getAccessAllowed();
			boolean access = true;
			// 0x100000 and 1048576 are the same value, so this tests whether that bit is set.
			// Without the bit, access is refused. With it, access is allowed unless the store has
			// preferences whose roles fail the check.
			if ((accessValue.intValue() & 0x100000) == 1048576) 
			{
				WcmObjectStorePrefs ostp = WcmWorkplaceConfig
						.getInstance(getController()).getSitePrefs().getObjectStorePrefs(objectStore.get_Name());
				if (ostp != null) 
				{

					Set osta = ostp.getObjectStoreAccess();
					AccessRoles aroles = AccessRoles.getInstance(getController().getDataStore());
					access = aroles.checkRoleAccess(osta);
				}
			} else 
			{
				access = false;
			}
			return access;
         }
	
	private String getCacheKey(String cachePrefix, String  objectStoreID, String objectID)
	{
	    // Example: ("ObjectStore", "OS1", null) gives "ObjectStore:OS1::null". A null id is
	    // written as the text null.
	    StringBuffer keyBuf = new StringBuffer();
	    keyBuf.append(cachePrefix);
	    keyBuf.append(":");
	    keyBuf.append(objectStoreID != null ? objectStoreID: "null");
	    keyBuf.append(":"); // Leave an extra position with delimiter for a second id.
	    keyBuf.append(":");
		keyBuf.append(objectID != null ? objectID: "null");

	    return keyBuf.toString();
	}
   
    protected static boolean containsAny( Set container, Collection containees )
    {
        // Null containees means no restriction and returns true; an empty collection returns
        // false. A null container returns false whenever there are containees.
        if ( containees == null )
            return true;
        if ( container == null )
            return false;
        for (Iterator iter = containees.iterator(); iter.hasNext();)
        {
            Object containee = iter.next();
            if ( container.contains( containee ) )
                return true;
        }
        return false;
    }
    
    private void logWarnings(String mainMessage, ArrayList exceptions) 
    {
        Exception exception;
        for (int i=0; i<exceptions.size(); i++)
        {
            exception = (Exception)exceptions.get(i);
            
            // The first message follows the colon directly and later ones follow a comma, as in "X
            // failed: a, b". With no warnings, the main message is logged alone.
            if (mainMessage.endsWith(": "))
            {
                mainMessage = mainMessage + exception.getLocalizedMessage();
            }
            else 
            {
                mainMessage = mainMessage + ", " + exception.getLocalizedMessage();
            }
        }
     logger.warn(mainMessage);
    }
   
    private void logTemplateValidationWarnings(String mainMessage, ArrayList exceptions) {
    Exception exception;
    String errorMsg;
    for (int i=0; i<exceptions.size(); i++)
    {
        exception = (Exception)exceptions.get(i);
        // Workplace exceptions are prefixed with the property they concern; other exceptions are
        // indented by three spaces.
        if (exception instanceof WorkplaceException)
        {
            WorkplaceException workplaceException = (WorkplaceException) exception;
            errorMsg = "[Property Name: "+workplaceException.getPropertyName()+"] " +
                       workplaceException.getLocalizedMessage();
        }
        else
        {
            errorMsg = "   "+exception.getLocalizedMessage();
        }
            
        if (mainMessage.endsWith(": "))
        {
        mainMessage = mainMessage + errorMsg;
        }
        else 
        {
        mainMessage = mainMessage + ", " + errorMsg;
        }
    }
    logger.warn(mainMessage);
    }
  
/**
* Logger for this class
*/
private static final WebDAVLogger logger =
	WebDAVLogger.getLogger(WebDAVDataProvider.class);
}
