/*
 * Caches per-session query results as XML strings, grouped by object store and then keyed by
 * "type:folderId", next to a per-instance key/value map and one static map shared by every
 * instance. getCacheManager fetches the instance held in a WcmDataStore, or creates and stores
 * one. getResults runs up to four searches for a folder through runQuery, which reads and fills
 * the folder cache only when caching is requested. It then splices each result's object list into
 * one response and parses that into a DOM. The folder-clearing methods drop entries for a folder
 * itself or for the parents of a changed object, and also empty the deleted-container list.
 */
package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.Folders;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmSoftReferenceMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * CacheManager manages a cache of FileNet P8 objects for the current 
 * WCM session.
 */
public class CacheManager 
{
   /* Modes for clear() */
   public static final int    CONTAINER = 0;
   /**
    * Modes for the five-argument clear; any value other than CONTAINER takes the containee path.
    */
   public static final int    CONTAINEE = 1;

    /* 
       A master object cache map for all object stores accessed in the current session.
       Key = object store, value = Map of object items in the store
    */
   private Map objectStoreCache;
   /**
    * Per-instance key/value store used only by put(String,Object), get(String) and clear().
    */
   private Map generalCache;
   /**
    * Ids added by setDeletedContainer; the whole list is emptied whenever clearContainer or
    * clearContainee runs.
    */
   private List deletedContainers;
   /**
    * One map for all instances, wrapped with Collections.synchronizedMap so its single calls are
    * synchronized.
    */
   private static Map generalStaticMap = Collections.synchronizedMap( new WcmSoftReferenceMap() );

   /**
    * Key under which getCacheManager keeps the instance in the WcmDataStore.
    */
   private static final String CACHE_MANAGER_KEY = "_cacheManager";

   // Cache type names, used as prefixes of the keys in an object store's folder cache
   private static final String DOCUMENT_CACHE_TYPE = "Document";
   private static final String STORED_SEARCH_CACHE_TYPE = "StoredSearch";
   private static final String FOLDER_CACHE_TYPE = "Folder";
   private static final String CUSTOM_OBJECT_CACHE_TYPE = "CustomObject";

   /**
    * Leaves every map null; initializeCache must run before any instance method, which
    * getCacheManager does.
    */
   public CacheManager()
   {
   } 

   public void initializeCache()
   {
       objectStoreCache = new WcmSoftReferenceMap();
       generalCache = new WcmSoftReferenceMap();
       deletedContainers = new ArrayList();
   } 

   /**
    * Being a list, the same id can be added twice; ArrayList.remove in removeDeletedContainer
    * drops one occurrence, so isContainerDeleted stays true until every copy is removed.
    */
   public void setDeletedContainer( String containerId )
   {
       deletedContainers.add( containerId );   
   }

   public boolean isContainerDeleted( String containerId )
   {
       return deletedContainers.contains( containerId );
   }

   public void removeDeletedContainer( String containerId )
   {
       deletedContainers.remove( containerId );
   }

   public static CacheManager getCacheManager( WcmDataStore ds ) throws Exception
   {
       CacheManager cm = (CacheManager) ds.getValue( CACHE_MANAGER_KEY );
       // First call for a data store creates, initializes and stores the instance; later calls
       // return the stored one.
       if ( cm == null )
       {
           cm = new CacheManager();
           cm.initializeCache();                  
           ds.setValue( CACHE_MANAGER_KEY, cm ); 
       }
       return cm;
   }

   public void put( String key, Object value )
   {
       generalCache.put( key, value );
   }

   public static void putStatic( String key, Object value )
   {
       generalStaticMap.put( key, value );
   }

   public static Object getStatic( String key )
   {
       return generalStaticMap.get( key );   
   }

   public Object get( String key )
   {
       return generalCache.get( key );
   }

    public static void clearStaticCache() 
    {
        generalStaticMap.clear();          
    }

    public void clear() 
    {
        generalCache.clear();          
    }

// Used to determine the last time a given folder was updated
    public long getTimeLastUpdated( FilterData filterData )
    {
        String objectStoreName = filterData.getObjectStoreName();
        // The folder name from FilterData serves as the folder id part of the cache key.
        String folderID = filterData.getFolderName();
        long timeLastUpdated = 0L;
        Map folderCache = (Map) objectStoreCache.get( objectStoreName );
        if ( folderCache != null )
        {
             String key = new StringBuffer( FOLDER_CACHE_TYPE ).append( ":" ).append( folderID ).toString();
             // Only the Folder-type entry is consulted; with no store map or no such entry the
             // result stays 0.
             ObjectCollection objectCollection = (ObjectCollection) folderCache.get( key );   
             if ( objectCollection != null )
             {
                 timeLastUpdated = objectCollection.creationTime;
             }  
        }  
        return timeLastUpdated; 
    } 


// Cache the XML under a "cacheType:folderId" key in the folder cache of the object store.
    private void put( String objectStoreName, String folderId, String cacheType, String returnedXML, String[] properties ) 
    {
        Map folderCache = (Map) objectStoreCache.get( objectStoreName );
        if ( folderCache == null ) 
        { // if no folders are cached in this object store yet, add a Map for them
            folderCache = new WcmSoftReferenceMap();
            objectStoreCache.put( objectStoreName, folderCache );
        }
        // Replaces any earlier entry for the same type and folder, which also resets its creation
        // time.
        folderCache.put( new StringBuffer( cacheType ).append( ":" ).append( folderId ).toString(), new ObjectCollection( returnedXML, properties ) );
    }


    /**
     * A null array yields an empty set, and duplicate names collapse to one.
     */
    private static Set getPropertiesSet( String[] properties )
    {  
        Set theSet = new HashSet();  
        if ( properties != null )
        {
            for ( int idx = 0; idx < properties.length; idx++ )
            {
                theSet.add( properties[idx] );
            }
        }
        return theSet;     
    }

    private String get( String objectStoreName, String folderId, String cacheType, String[] properties ) 
    {
        Map folderCache = (Map) objectStoreCache.get( objectStoreName );
        Set getSet = getPropertiesSet( properties );                    
        String returnedXML = null;
        if ( folderCache != null ) 
        {
            String key = new StringBuffer( cacheType ).append( ":" ).append( folderId ).toString();
            ObjectCollection objectCollection = (ObjectCollection) folderCache.get( key );
            if ( objectCollection != null )
            {
                // Example: cached {A,B} with request {A} is a hit; request {A,C} misses and
                // evicts; cached {} always hits; request {} against cached {A} gives getSize 0, so
                // it misses and evicts.
                int getSize = getSet.size();
                int size = objectCollection.properties.size();
                boolean containsAll = ( ( getSize > 0 ) && ( size > 0 ) && objectCollection.properties.containsAll( getSet ) ) ;
                if ( ( size == 0 ) || containsAll )
                { // an empty cached property set means all properties are in the XML; otherwise it must hold all requested ones
                    returnedXML = objectCollection.returnedXML;
                } 
                else 
                {
                    folderCache.remove( key ); // if no match for what was requested, remove wrong data from cache and return null
                }
            }  
        }
         return returnedXML;
    }


    private void clear( String objectStoreName, String folderId, String cacheType ) 
    {
        Map folderCache = (Map) objectStoreCache.get( objectStoreName );
        if ( folderCache != null ) 
        {
            folderCache.remove( new StringBuffer( cacheType ).append( ":" ).append( folderId ).toString() );
        }
    }

// Delete a folder object from the cache.
    public void clearContainer( Folder folder )
    {
        clearContainer( folder.getObjectStoreId(), folder.getId() );
    }

// Delete a folder object from the cache.
    public void clearContainer( String objectStoreName, String folderId ) 
    {
        // All four types are dropped for the folder, whichever of them were filled.
        clear( objectStoreName, folderId, FOLDER_CACHE_TYPE );  
        clear( objectStoreName, folderId, STORED_SEARCH_CACHE_TYPE );  
        clear( objectStoreName, folderId, DOCUMENT_CACHE_TYPE );  
        clear( objectStoreName, folderId, CUSTOM_OBJECT_CACHE_TYPE );  
        // Empties the entire deleted-container list, not just this folder's id.
        deletedContainers.clear();
    }


// Clear folder cache info for all the parent folders of the passed in document.
    public void clearContainee( Document document )
    {
        // getParentIds turns the containers into a String[], which clearContainee's own
        // getParentIds call then returns unchanged.
        clearContainee( document.getObjectStoreId(), CacheManager.CONTAINEE, getParentIds( document.getContainers()) );   
    }


// Clear folder cache info for all the parent folders of the passed in folder.
    public void clearContainee( Folder folder )
    {
        // A single parent folder becomes a one-element id array.
        clearContainee( folder.getObjectStoreId(), BaseObject.TYPE_FOLDER, getParentIds( folder.getParentFolder() ) );   
    }                                


    public void clearContainee( String objectStoreName, int objectType, Object parentInfo )
    {
        String cacheType = null;
        String[] parentIds = getParentIds( parentInfo );
        // A type matching no case leaves cacheType null, so nothing is removed, yet the
        // deleted-container list is still emptied below; publish templates share the document
        // cache.
        switch ( objectType )
        {
           case BaseObject.TYPE_FOLDER : cacheType = FOLDER_CACHE_TYPE;
                                  break;
           case BaseObject.TYPE_CUSTOMOBJECT : cacheType = CUSTOM_OBJECT_CACHE_TYPE;
                                  break;
           case BaseObject.TYPE_DOCUMENT : cacheType = DOCUMENT_CACHE_TYPE;
                                  break;
           case BaseObject.TYPE_PUBLISH_TEMPLATE : cacheType = DOCUMENT_CACHE_TYPE;
                                  break;
           case BaseObject.TYPE_STORED_SEARCH : // stored search
                                  cacheType = STORED_SEARCH_CACHE_TYPE;
                                  break;
        }        

        if ( cacheType != null ) 
        {
            for ( int index = 0; index < parentIds.length; index++ )
            {
                // Null entries in the id array are skipped instead of building a "type:null" key.
                if ( parentIds[index] != null ) 
                {
                    clear( objectStoreName, parentIds[index], cacheType ); 
                }
            }
        }
        deletedContainers.clear();
    }


    public void clear( String objectStoreName, String objectId, int mode, int objectType, String[] parentIds ) 
    {
       if ( mode == CacheManager.CONTAINER )
       {
           clearContainer( objectStoreName, objectId );
       } 
       else
       {
           // The String[] is passed as an Object; a null array becomes an empty one in
           // getParentIds, so only the deleted-container list is cleared.
           clearContainee( objectStoreName, objectType, parentIds );
       }
    }


    private static String[] getParentIds( Object parentInfo ) 
    {  
        String[] parentIds = null;
        if ( parentInfo instanceof String[] )
        { // Array of container ids
            parentIds = (String[]) parentInfo;  
        }
        else if  ( parentInfo instanceof Folder )
        { // Just clear the folder cache of the parent
            parentIds = new String[1];
            parentIds[0] = ((Folder)parentInfo).getId();
        }
        else if  ( parentInfo instanceof Folders )
        { // Get the container(s)
            Folders folders = (Folders)parentInfo;
            int numbfolders = folders.size();
            int idx = 0;
            // The array is sized from size() before iterating, and ids are filled in iterator
            // order.
            parentIds = new String[ numbfolders ];
            Iterator iter = folders.iterator();
            while ( iter.hasNext() )
            {   
                parentIds[idx++] = ((Folder)iter.next()).getId();
            }
        }
        else 
        {
            // Any other input, including null, gives an empty array so the callers' loops run zero
            // times.
            parentIds = new String[0];
        }
        return parentIds;
    }

    public org.w3c.dom.Document getResults( Session session, FilterData filterData ) throws Exception
    {
        // This overload passes true, so the cache is neither read nor written.
        return getResults( session, filterData, true );
    }

    public org.w3c.dom.Document getResults( Session session, FilterData filterData, boolean ignoreCache ) throws Exception
    {
        String objectStoreName = filterData.getObjectStoreName();
        String folderID = filterData.getFolderName();
        StringBuffer sb = new StringBuffer("<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n<objectset>");
        // Searches run in this order, which fixes the order of object lists in the merged XML; the
        // stored-search count is folded into the document count.
        int numDocuments = runQuery( filterData, ignoreCache, objectStoreName, folderID, session, sb, BaseObject.TYPE_STORED_SEARCH, STORED_SEARCH_CACHE_TYPE );
        int numFolders = runQuery( filterData, ignoreCache, objectStoreName, folderID, session, sb, BaseObject.TYPE_FOLDER, FOLDER_CACHE_TYPE );
        numDocuments += runQuery( filterData, ignoreCache, objectStoreName, folderID, session, sb, BaseObject.TYPE_DOCUMENT, DOCUMENT_CACHE_TYPE );
        int numCustomObjects = runQuery( filterData, ignoreCache, objectStoreName, folderID, session, sb, BaseObject.TYPE_CUSTOMOBJECT, CUSTOM_OBJECT_CACHE_TYPE );
        int totalCount = numDocuments + numFolders + numCustomObjects;
        // Counts go after all object lists, still inside objectset, in the same shape
        // getCountValue parses.
        sb.append(new StringBuffer("<count>").append(totalCount).append("</count>").toString());  
        sb.append(new StringBuffer("<customobjectcount>").append(numCustomObjects).append("</customobjectcount>").toString()); 
        sb.append(new StringBuffer("<foldercount>").append(numFolders).append("</foldercount>").toString()); 
        sb.append(new StringBuffer("<documentcount>").append(numDocuments).append("</documentcount>").toString());        
        sb.append("</objectset></response>");  
        String mergedXML = sb.toString();
        org.w3c.dom.Document results = WcmXMLUtil.getDocumentFromString( mergedXML ); 
        return results;
    }

    private int runQuery( FilterData filterData, boolean ignoreCache, String objectStoreName, 
                          String folderID, Session session, StringBuffer sb, int objectType, String cacheType ) throws Exception
    {
        String sql = filterData.makeStatement( objectType ); 
        String[] properties = filterData.getSelectProps( objectType );
        // A null or empty statement appends nothing and contributes 0 to the counts.
        if ( ( sql != null ) && ( sql.length() > 0 ) )
        { 
            String xml = null;
            if ( !ignoreCache )
            {
                // Returns null on a miss or a property mismatch, and the mismatch case has already
                // evicted the entry.
                xml = get( objectStoreName, folderID, cacheType, properties );  
            }
            if ( xml == null )
            {
                int type = objectType;
                if ( type == -100 ) 
                { // stored searches are executed as document searches
                    type = 1;
                } 
                xml = filterData.executeSearchXML( sql, type, session ); 
                if ( !ignoreCache ) 
                {
                    // The requested property list is stored with the XML so a later get can check
                    // that it covers a new request.
                    put ( objectStoreName, folderID, cacheType, xml, properties );
                }
            }
            // The cache keeps the full XML; only the part between objectset and count is appended.
            sb.append( stripXML( xml ) );          
            return getCountValue( xml );
        }
        return 0;
    }

    private static String stripXML( String xml )
    {  
        // Example: for "<objectset>X<count>2</count></objectset>" the first "<objectset>" and the
        // last "<count>" bound the result "X".
        String text = substringBetween( xml, "<objectset>", "<count>", false );
        return text;
    }

    private static int getCountValue( String xml ) throws Exception
    {
        String count = substringBetween( xml, "<count>", "</count>", true );
        // Integer.parseInt throws NumberFormatException if the text between the tags is not an
        // integer.
        return Integer.parseInt( count );  
    }


    public static String substringBetween( String str, String open, String close, boolean searchBackwards )
    {  
        // The open tag is found from the end or the start as asked, while the close tag is always
        // its last occurrence; with "<count>2</count>" and searchBackwards the result is "2".
        int start = ( searchBackwards ? str.lastIndexOf(open) : str.indexOf(open) ); 
        int end   = str.lastIndexOf(close);  
        return str.substring( start + open.length(), end );
    }



    /**
     * One cached search result: its XML, the property names it was fetched with, and when it was
     * stored.
     */
    private static class ObjectCollection 
    {
        public Set properties;
        public String returnedXML;
        public long creationTime;

        public ObjectCollection( String returnedXML, String[] properties ) 
        {
            this.returnedXML = returnedXML;
            this.properties = getPropertiesSet( properties );   
            // The time in milliseconds that getTimeLastUpdated reports for Folder entries.
            this.creationTime = System.currentTimeMillis();
        }
    }
}
