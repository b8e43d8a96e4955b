/*
 * Lists a folder's sub-folders and containees as an XML string with a trailing count. execute
 * checks the target and the object store, then uses reqType against the requested class ids to
 * build an XmlFilterMap. The folder is loaded either by refresh or, when the object store still
 * lacks Id or DisplayName, in one batch together with the store. XmlHelper then writes the
 * folders, documents and custom objects that match, and the XML text becomes the response.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.core.CustomObject;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.core.RetrievingBatch;
import com.fentanix.api.core.WorkflowDefinition;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

/**
 *  Method implementation class
 */
public class ZMI_ContaineesXML extends MethodImplementation
{
    /**
     * returnType is written at the start of each execute and read by reqType, so reqType is only
     * meaningful after execute has set it. allTypes is the fallback when no ids are given.
     */
    private int[]         returnType = null;
    // Class ids of all returnable object types
    private final int[]   allTypes = 
                  { 1,       2, 
                          15,         -100,
                          -102,       -101,
                          -103,       1160,
                  };

    public   ZMI_ContaineesXML(Logger buzzLogger) { super(buzzLogger); }

  protected  String     conversionAuthor()      { return "aim"; }
  protected  int        tripsPerCall()          { return  1; }
  protected  String     tripsPerCallComment()   { return ""; }
  protected  int        tripsPerResultItem()    { return  1; }
  protected  String     tripsPerResultItemComment() { return ""; }
  protected  boolean    prefersRemoteVenue()    { return false; }
  protected  boolean    stronglyPrefersRemoteVenue()    { return false; }
  
  /**
   *  @param mctx the per-method-call context
   */
  protected  void       execute(MiContext mctx)
  {
	  /*
	   *   Get method name/parameters
	   */
      BaseObjectImpl objRef = mctx.getTargetObject();    
      if( objRef == null  )
      {
          throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale() );  // null ok for getTargetObject()
      }

      EngineObject eo = BdConverter.buzz2daphne(mctx,objRef,BdConverter.PROPS_NONE);
      Folder fldr = (Folder) eo;
      if( fldr == null )
      {
        // 2: folder server object type
        throw ExceptionUtil.getServerObjectFailed( mctx.rctx.getSessionForCredentials().getLocale(),
            2 );
      }

      // Whether hidden sub-folders are included
      Boolean includeHidden = (Boolean) mctx.rctx.getNamedParameter( "includeHidden" );
      // Array of int's passed to method (representing the buzz class id of the objects to be returned)
      returnType = (int[]) mctx.rctx.getNamedParameter("objTypesReturned");
      // A null or empty id array is replaced by allTypes, so every type is returned.
      if( returnType == null || returnType.length == 0 )
          returnType = allTypes;
      
      String[] propList = (String[])mctx.rctx.getNamedParameter("proplist");

      long count = 0;
      XmlFilterMap filterMap = new XmlFilterMap();
      XmlHelper    xml = new XmlHelper(mctx);

      BaseObjectImpl boiOS = (BaseObjectImpl) objRef.getObjectStore();
      ObjectStore os = null;
      os = (ObjectStore) BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_CONVENIENT);
      if( os == null )
      {
          throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale() );
      }
      RetrievingBatch batch = null;
      // If the store's Id or DisplayName is not loaded, a batch is started with the store and its
      // filter. The map is cleared afterwards so that the folder filter is built from scratch.
      if( !os.getProperties().isPropertyPresent( "Id" ) ||
          !os.getProperties().isPropertyPresent( "DisplayName" )  )
      {
        batch = RetrievingBatch.createRetrievingBatchInstance( mctx.getDomain() );
        filterMap.setFilterProperty( "ObjectStoreProps" );
        batch.add( os, filterMap.getPropertyFilter() );
        filterMap.clear();
      }
      
      /*
       *   Build PropertyFilter
       */

      boolean bcustobj = false,
              subflds = false,
              bdocs = false;
      // offset is the depth for the caller's property list. It becomes 2 when custom objects are
      // wanted, because they are reached through Containees and then Head; e.g. {15} puts the list
      // at depth 2.
      int offset = 1;
      
      if (reqType(2)) // Sub-folders
      {
    	  subflds = true;
          filterMap.setFilterProperty("SubFolders", 1);
          filterMap.setFilterProperty("FolderProps", 1);
      }
      
      if (reqType(15) ||
         (reqType(-102)) ||
         (reqType(-103)))
      {
    	  bcustobj = true;
          filterMap.setFilterProperty("Containees", 1);
          filterMap.setFilterProperty("Head", 2);
          filterMap.setFilterProperty("PropertiesProps", 2);
    	  offset++;
      }
 
      if (reqType(1) ||
          reqType(-100) ||
          reqType(-101) || reqType(1160))
      {
    	  bdocs = true;

    	  // When Containees is already fetched, documents also come through Head, so their
    	  // properties go to depth 2 and ContainedDocuments is not requested.
    	  if (!bcustobj)
          {
    		filterMap.setFilterProperty("ContainedDocuments", 1);
            filterMap.setFilterProperty("DocumentProps", 1);
          }
    	  else
          {
    	    filterMap.setFilterProperty("DocumentProps", 2);
          }
      }
      
      // With a non-empty list only those properties are requested at offset. Otherwise properties
      // of any type are requested at depth 1.
      if (propList.length > 0)
      {
    	  filterMap.setFilterProperty(propList, offset);
      }
      else
      {
          filterMap.setFilterType( FilteredPropertyType.ANY.getStringValue(), 1 );
      }
      
      /*
       * Retrieve the folder with the built property filter, batched with the
       * object store when its properties are missing.
       */
      if( batch == null )
      {
        // Fetch the objects again to get the property
        fldr.refresh( filterMap.getPropertyFilter() );
      }
      else
      {
        // The folder joins the batch so that the store and folder are fetched in one retrieval.
        // checkBatchExceptions then surfaces any per-item failure.
        batch.add( fldr, filterMap.getPropertyFilter() );
        batch.retrieveBatch();
        BdUtil.checkBatchExceptions( batch );
        batch = null;
      }
       

      if( subflds ) // Sub-folders
      {
    	  EngineCollection eoc = fldr.get_SubFolders();
          count = xml.addFolders(os, eoc, propList, includeHidden.booleanValue());
      }

     	  
      /*
       * 	Get the containees
       */
      if (bcustobj || bdocs)
      {
          EngineCollection containees = null;
          Object o;
          if (fldr.getProperties().isPropertyPresent("Containees"))
              o =  fldr.get_Containees();
          else
              o = fldr.get_ContainedDocuments();
          Iterator iter = ((EngineCollection)o).iterator();
		  while (iter.hasNext())
		  {			  
			  IndependentObject containee = null;

	          Object nextiter = iter.next();
	          // For a relationship the real containee is its Head. Object-not-found and
	          // access-denied errors leave containee null so the entry is skipped. Any other
	          // engine error is rethrown as a server exception carrying the original as cause.
	          if (nextiter instanceof ReferentialContainmentRelationship)
            {
              try
              {
                ReferentialContainmentRelationship rcr = (ReferentialContainmentRelationship) nextiter;
                containee = rcr.get_Head();
              }
              catch( EngineRuntimeException e )
              {
                if( e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND &&
                    e.getExceptionCode() != ExceptionCode.E_ACCESS_DENIED  )
                {
                  RuntimeException re = 
                      ExceptionUtil.contentEngineServerException( 
                          mctx.rctx.getSessionForCredentials().getLocale(),
                          e.getLocalizedMessage() );
                  ExceptionUtil.initCause( re, e );
                  throw re;
                }
              }
            }
			else if (nextiter instanceof Document)
			{ 
			  containee = (Document) nextiter;
			}

			// A custom object is counted only when custom objects were fetched and either id 15 or
			// a matching subclass id was requested. Documents follow the same rule with ids 1,
			// -100, -101 and 1160.
			if ((containee instanceof CustomObject && bcustobj))
			{
			  if (((reqType(15))
			|| ((reqType(-102)) && (BdUtil.isOfClass(containee, "PublishRequest")))
			|| ((reqType(-103)) && (BdUtil.isOfClass(containee, "PublishStyleTemplate"))))

			)
			{
			    if (xml.addCustomObject(os, (CustomObject) containee, propList))
			  count++;
			}
			}
			else if (containee instanceof Document && bdocs)
			{
			    if (((reqType(1))
			  || ((reqType(-100)) && (BdUtil.isOfClass(containee, "StoredSearch")))
			  || ((reqType(-101)) && (BdUtil.isOfClass(containee, "PublishTemplate")))
			  || ((reqType(1160)) && (containee instanceof WorkflowDefinition)))

			  )
			{
			    if (xml.addDocument(os, (Document) containee, propList, null))
			  count++;
			}
			  }
		  }
      }
      
      // count is the number of sub-folders from addFolders plus one for each containee the helper
      // reports as added.
      xml.addLong( "count", count );
      
      /*
       *   Set result in buzz
       */
      mctx.setResponse( xml.getXMLResponse().toString() );

  } 
  
  /**
   * Linear scan of returnType; the arrays have only a few entries.
   */
  private final boolean reqType(int type)
  {
	  for (int i = 0; i < returnType.length; i++)
	  {
		  if (type == returnType[i])
			  return true;
	  }
	  return false;
  }

}
